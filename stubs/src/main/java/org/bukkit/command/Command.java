// Stand-in for the Bukkit API (no registry here serves it), not Bukkit itself; see the README.
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
