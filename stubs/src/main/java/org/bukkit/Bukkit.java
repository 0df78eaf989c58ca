// Bukkit API stand-in: see README.md.
package org.bukkit;

public final class Bukkit {
    public static String getVersion() { return "stand-in (MC: 1.21.4)"; }
}
