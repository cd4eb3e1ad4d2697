// Stand-in for the Bukkit API (no registry here serves it), not Bukkit itself; see the README.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String name);

    void sendMessage(String message);
}
