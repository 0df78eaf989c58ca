// Bukkit API stand-in: see README.md.
package org.bukkit.event.player;

public record PlayerQuitEvent(org.bukkit.entity.Player getPlayer) {}
