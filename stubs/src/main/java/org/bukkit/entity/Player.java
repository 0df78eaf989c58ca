// Bukkit API stand-in: see README.md.
package org.bukkit.entity;

public interface Player extends org.bukkit.OfflinePlayer {
    java.util.UUID getUniqueId();

    java.net.InetSocketAddress getAddress();

    void kickPlayer(String message);
}
