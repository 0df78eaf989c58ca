// Bukkit API stand-in: see README.md.
package org.bukkit.scheduler;

public interface BukkitTask {}
