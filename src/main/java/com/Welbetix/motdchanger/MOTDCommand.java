/*
 * Handles the /motd command and its tab completion, but only for senders holding
 * motdchanger.admin, sending each subcommand to a helper that reads or changes state through the
 * plugin it was built with. Index arguments are parsed as integers and checked against the
 * plugin's current list before the plugin is called, and the plugin's synchronized methods check
 * the bounds again. Every path through onCommand returns true, so Bukkit never adds its own usage
 * message.
 */
package com.Welbetix.motdchanger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class MOTDCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin whose MOTD list, index and settings every subcommand reads or changes.
     */
    private final MOTDChanger plugin;

    public MOTDCommand(MOTDChanger plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check comes first, so even the help text is hidden from senders without
        // the permission.
        if (!sender.hasPermission("motdchanger.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, and any unknown word falls through to
        // the help text.
        switch (args[0].toLowerCase()) {
            case "list":
                listMotds(sender);
                break;

            case "current":
                showCurrentMotd(sender);
                break;

            case "set":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /motd set <index>");
                    return true;
                }
                setMotd(sender, args[1]);
                break;

            case "add":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /motd add <motd text>");
                    return true;
                }
                // All words after the subcommand are joined with single spaces; for example, "add
                // &aHello world" stores "&aHello world" before colour translation.
                addMotd(sender, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                break;

            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /motd remove <index>");
                    return true;
                }
                removeMotd(sender, args[1]);
                break;

            case "random":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /motd random <true|false>");
                    return true;
                }
                setRandomMode(sender, args[1]);
                break;

            case "reload":
                reloadConfig(sender);
                break;

            default:
                showHelp(sender);
                break;
        }

        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "===== MOTDChanger Commands =====");
        sender.sendMessage(ChatColor.YELLOW + "/motd list " + ChatColor.WHITE + "- List all available MOTDs");
        sender.sendMessage(ChatColor.YELLOW + "/motd current " + ChatColor.WHITE + "- Show the current MOTD");
        sender.sendMessage(ChatColor.YELLOW + "/motd set <index> " + ChatColor.WHITE + "- Set the current MOTD by index");
        sender.sendMessage(ChatColor.YELLOW + "/motd add <text> " + ChatColor.WHITE + "- Add a new MOTD");
        sender.sendMessage(ChatColor.YELLOW + "/motd remove <index> " + ChatColor.WHITE + "- Remove an MOTD by index");
        sender.sendMessage(ChatColor.YELLOW + "/motd random <true|false> " + ChatColor.WHITE + "- Enable/disable random mode");
        sender.sendMessage(ChatColor.YELLOW + "/motd reload " + ChatColor.WHITE + "- Reload configuration");
    }

    private void listMotds(CommandSender sender) {
        // This is the plugin's own list object, not a copy, and it is read here without the
        // plugin's lock.
        List<String> motds = plugin.getMotdList();
        // A load or a removal always leaves one entry, so this is only a safeguard.
        if (motds.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "No MOTDs configured.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "===== Available MOTDs =====");
        for (int i = 0; i < motds.size(); i++) {
            sender.sendMessage(ChatColor.YELLOW + "" + i + ": " + motds.get(i));
        }
    }

    private void showCurrentMotd(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "Current MOTD: " + plugin.getCurrentMotd());
    }

    private void setMotd(CommandSender sender, String indexStr) {
        try {
            int index = Integer.parseInt(indexStr);
            List<String> motds = plugin.getMotdList();

            // The plugin silently ignores an out-of-range index, so the check here is what lets
            // the sender see an error message.
            if (index < 0 || index >= motds.size()) {
                sender.sendMessage(ChatColor.RED + "Invalid index. Use /motd list to see available MOTDs.");
                return;
            }

            plugin.setCurrentMotd(index);
            // The message reads the entry straight from the list, which is the same one the plugin
            // just selected.
            sender.sendMessage(ChatColor.GREEN + "MOTD set to: " + motds.get(index));

        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid index. Please provide a number.");
        }
    }

    private void addMotd(CommandSender sender, String motd) {
        plugin.addMotd(motd);
        // The echo applies the same '&' translation that the plugin uses when it stores the entry,
        // so the sender sees the colours that pings will show.
        sender.sendMessage(ChatColor.GREEN + "New MOTD added: " + ChatColor.translateAlternateColorCodes('&', motd));
    }

    private void removeMotd(CommandSender sender, String indexStr) {
        try {
            int index = Integer.parseInt(indexStr);
            // A false result from the plugin means the index was outside the list, and the list is
            // left unchanged.
            if (plugin.removeMotd(index)) {
                sender.sendMessage(ChatColor.GREEN + "MOTD removed successfully.");
            } else {
                sender.sendMessage(ChatColor.RED + "Invalid index. Use /motd list to see available MOTDs.");
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid index. Please provide a number.");
        }
    }

    private void setRandomMode(CommandSender sender, String mode) {
        boolean randomMode;
        // The words true/yes/on and false/no/off are accepted in any case; any other word leaves
        // the mode unchanged.
        if (mode.equalsIgnoreCase("true") || mode.equalsIgnoreCase("yes") || mode.equalsIgnoreCase("on")) {
            randomMode = true;
        } else if (mode.equalsIgnoreCase("false") || mode.equalsIgnoreCase("no") || mode.equalsIgnoreCase("off")) {
            randomMode = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Invalid value. Use 'true' or 'false'.");
            return;
        }

        // The plugin keeps the new flag in memory and also saves it to config.yml, so it survives
        // a reload.
        plugin.setRandomMode(randomMode);
        sender.sendMessage(ChatColor.GREEN + "Random mode " + (randomMode ? "enabled" : "disabled") + ".");
    }

    private void reloadConfig(CommandSender sender) {
        // The reload stops the old rotation executor, reloads the list, resets an index that no
        // longer fits to 0, and starts rotation again only when the interval is positive.
        plugin.reloadMotdConfig();
        sender.sendMessage(ChatColor.GREEN + "Configuration reloaded successfully.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Senders without the permission get no suggestions at all, which matches the refusal in
        // onCommand.
        if (!sender.hasPermission("motdchanger.admin")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            // Suggestions are filtered by prefix; for example, "re" offers remove and reload.
            List<String> commands = Arrays.asList("list", "current", "set", "add", "remove", "random", "reload");
            return commands.stream()
                    .filter(c -> c.startsWith(partial))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();

            if (subCommand.equals("random")) {
                String partial = args[1].toLowerCase();
                // Only true and false are offered here, although yes, no, on and off are also
                // accepted.
                List<String> options = Arrays.asList("true", "false");
                return options.stream()
                        .filter(o -> o.startsWith(partial))
                        .collect(Collectors.toList());
            }

            if (subCommand.equals("set") || subCommand.equals("remove")) {
                // Return MOTD indices as options
                List<String> indices = new ArrayList<>();
                // This offers every valid index from 0 to size minus 1, so three entries give 0, 1
                // and 2, with no filtering by what the sender has typed.
                for (int i = 0; i < plugin.getMotdList().size(); i++) {
                    indices.add(String.valueOf(i));
                }
                return indices;
            }
        }

        // Any other position, including the words of an add text, gets no suggestions.
        return new ArrayList<>();
    }
}
