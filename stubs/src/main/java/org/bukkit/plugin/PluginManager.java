// Bukkit API stand-in: see README.md.
package org.bukkit.plugin;

public interface PluginManager {
    void registerEvents(org.bukkit.event.Listener listener, Plugin plugin);
}
