// Bukkit API stand-in: see README.md.
package org.bukkit.event.player;

public record PlayerLoginEvent(java.net.InetAddress getAddress, PlayerLoginEvent.Result getResult) {
    public enum Result { ALLOWED, KICK_FULL }
}
