// Bukkit API stand-in: see README.md.
package org.bukkit.plugin;

public interface Plugin {}
