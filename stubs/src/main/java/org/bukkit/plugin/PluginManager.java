// Stand-in for the Bukkit API (no registry here serves it), not Bukkit itself; see the README.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers each of the listener's @EventHandler methods for the event type it takes. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
