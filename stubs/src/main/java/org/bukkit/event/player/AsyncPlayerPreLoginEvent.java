// Bukkit API stand-in: see README.md.
package org.bukkit.event.player;

import java.net.InetAddress;

public class AsyncPlayerPreLoginEvent {
    public enum Result { ALLOWED, KICK_BANNED, KICK_OTHER }

    private final InetAddress address;
    private Result result = Result.ALLOWED;
    /**
     * Null here, whereas Bukkit starts the kick message as an empty string.
     */
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(InetAddress address) { this.address = address; }

    public InetAddress getAddress() { return address; }

    public Result getLoginResult() { return result; }

    public String getKickMessage() { return kickMessage; }

    public void disallow(Result result, String message) {
        this.result = result;
        kickMessage = message;
    }
}
