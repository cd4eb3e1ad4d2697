// Stand-in for the Bukkit API (no registry here serves it), not Bukkit itself; see the README.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command that a plug-in declares in its plugin.yml, run by the executor it sets. */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no completer of its own, completion goes to an executor that is a TabCompleter.
        if (executor instanceof TabCompleter) {
            return ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
        }
        return new ArrayList<>();
    }
}
