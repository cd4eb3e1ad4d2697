// Stand-in for the Bukkit API (no registry here serves it), not Bukkit itself; see the README.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
