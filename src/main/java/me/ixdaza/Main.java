/*
 * Guards a Minecraft server against floods at two points: play packets per player, and logins both
 * server-wide and per IP. Pre-login checks run in order: temporary blacklist, global joins in the
 * current one-second window, then connections per IP. An IP that reaches the burst limit gets a
 * ban whose length grows with its violation level. Per-IP slots are reserved in pre-login and
 * released when a later login check refuses the player or the player quits. An async timer prunes
 * old violations and expired bans, and the reload command reloads config and clears violation
 * history.
 */
package me.ixdaza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Packets counted per player in the current one-second window that lastPacketReset starts;
     * both entries are dropped on quit.
     */
    private final Map<UUID, AtomicInteger> packetBurst = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPacketReset = new ConcurrentHashMap<>();
    /**
     * Reserved or active connections per IP; an entry is removed once its count falls to zero.
     */
    private final Map<String, AtomicInteger> ipConnections = new ConcurrentHashMap<>();
    /**
     * Ban end time in epoch milliseconds per IP.
     */
    private final Map<String, Long> tempBlacklist = new ConcurrentHashMap<>();
    private record ViolationData(int level, long timestamp) {}
    /**
     * Violation level and time of the last violation per IP, used to choose the ban length.
     */
    private final Map<String, ViolationData> violations = new ConcurrentHashMap<>();

    /**
     * Joins from all IPs since the window start held in lastGlobalReset.
     */
    private final AtomicInteger globalJoinCounter = new AtomicInteger(0);
    private final AtomicLong lastGlobalReset = new AtomicLong(System.currentTimeMillis());

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        
        PluginCommand cmd = getCommand("ixdaza");
        if (cmd != null) {
            cmd.setExecutor(this);
        }

        registerPacketLimiter();
        
        // 1200 ticks is one minute at Bukkit's 20 ticks per second. A violation with no update for
        // ten minutes is dropped, so that IP starts again at level 1.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            long now = System.currentTimeMillis();
            violations.entrySet().removeIf(e -> now - e.getValue().timestamp > 600000);
            tempBlacklist.entrySet().removeIf(e -> now > e.getValue());
        }, 1200L, 1200L);

        getLogger().info("IxdaZa v7.0 (Atomic & Bulletproof) aktif!");
    }

    private void registerPacketLimiter() {
        // Read once here, with 300 as the default.
        final int maxPackets = getConfig().getInt("settings.max-packets-per-second", 300);
        
        ProtocolLibrary.getProtocolManager().addPacketListener(
            new PacketAdapter(this, ListenerPriority.HIGHEST, 
                PacketType.Play.Client.CUSTOM_PAYLOAD, 
                PacketType.Play.Client.CHAT, 
                PacketType.Play.Client.WINDOW_CLICK) {
                
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    Player player = event.getPlayer();
                    if (player == null) return;

                    UUID uuid = player.getUniqueId();
                    long now = System.currentTimeMillis();

                    // The counter is fetched before the compute call so the lambda can zero this
                    // same object when a window starts.
                    AtomicInteger burst = packetBurst.computeIfAbsent(uuid, k -> new AtomicInteger(0));
                    
                    // Start a new one-second window when the previous one has expired
                    lastPacketReset.compute(uuid, (k, last) -> {
                        if (last == null || now - last > 1000) {
                            burst.set(0); 
                            return now;
                        }
                        return last;
                    });
                    
                    // With maxPackets 300, packets 1 to 300 pass, packet 301 is cancelled and
                    // triggers the kick, and later packets are cancelled silently until the window
                    // resets.
                    int currentBurst = burst.incrementAndGet();

                    if (currentBurst > maxPackets) {
                        event.setCancelled(true);
                        // Kick only once, on the first packet over the limit
                        if (currentBurst == maxPackets + 1) {
                            // runTask moves the kick onto the server's main thread.
                            getServer().getScheduler().runTask(Main.this, () -> 
                                player.kickPlayer(color(getMsg("packet-spam"))));
                        }
                    }
                }
            });
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        InetAddress address = event.getAddress();
        if (address == null) return;

        String ip = address.getHostAddress();
        long now = System.currentTimeMillis();

        Long banEnd = tempBlacklist.get(ip);
        if (banEnd != null) {
            if (now < banEnd) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, color(getMsg("blacklisted")));
                return;
            } else {
                // An expired ban is cleared here at once instead of waiting for the timer.
                tempBlacklist.remove(ip);
            }
        }

        // Only the thread that wins the CAS resets the global counter
        long lastReset = lastGlobalReset.get();
        if (now - lastReset > 1000) {
            if (lastGlobalReset.compareAndSet(lastReset, now)) {
                globalJoinCounter.set(0);
            }
        }

        // Counting happens before the limit checks, so refused attempts also fill the window.
        int currentJoins = globalJoinCounter.incrementAndGet();
        
        // Negative only after int overflow; the counter restarts from zero.
        if (currentJoins < 0) {
            globalJoinCounter.set(0);
            currentJoins = 0;
        }

        int normalLimit = getConfig().getInt("settings.joins-per-second", 5);
        int burstLimit = getConfig().getInt("settings.burst-limit", 15);

        // The burst check comes first. With defaults 5 and 15, joins 1 to 4 in a window pass, 5 to
        // 14 are refused, and from 15 on the IP is also banned.
        if (currentJoins >= burstLimit) {
            applyProgressiveBan(ip, now);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, color(getMsg("global-cooldown")));
            return;
        }

        if (currentJoins >= normalLimit) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, color(getMsg("global-cooldown")));
            return;
        }
        
        int maxConn = getConfig().getInt("settings.max-connections-per-ip", 2);
        // With maxConn 2, a third attempt raises the count to 3, takes it back to 2 and is
        // refused.
        AtomicInteger count = ipConnections.computeIfAbsent(ip, k -> new AtomicInteger(0));
        // The increment reserves a slot. Taking it back on rejection keeps refused logins from
        // holding one, onLogin releases logins refused later, and onQuit releases accepted ones.
        if (count.incrementAndGet() > maxConn) {
            count.decrementAndGet(); 
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, color(getMsg("ip-limit")));
        }
    }

    private void applyProgressiveBan(String ip, long now) {
        // compute runs the update atomically for this IP, so concurrent violations each raise the
        // level.
        ViolationData updatedData = violations.compute(ip, (key, existing) -> {
            if (existing == null) return new ViolationData(1, now);
            // After five quiet minutes the level decays by one before counting this violation
            if (now - existing.timestamp > 300000) {
                // The net level stays the same: level 3 after six quiet minutes decays to 2 and
                // becomes 3 again, and level 1 stays 1.
                return new ViolationData(Math.max(0, existing.level - 1) + 1, now);
            }
            return new ViolationData(existing.level + 1, now);
        });

        // Levels 1, 2 and 3 ban for 10 seconds, 30 seconds and 2 minutes; level 4 and higher ban
        // for 10 minutes.
        long banTime = switch (updatedData.level) {
            case 1 -> 10000L;
            case 2 -> 30000L;
            case 3 -> 120000L;
            default -> 600000L;
        };
        tempBlacklist.put(ip, now + banTime);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent event) {
        // MONITOR priority sees the result after other handlers have decided.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            // Returning null removes the entry when the count reaches zero.
            ipConnections.computeIfPresent(event.getAddress().getHostAddress(), (ip, count) -> count.decrementAndGet() > 0 ? count : null);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (event.getPlayer().getAddress() == null) return;
        String ip = event.getPlayer().getAddress().getAddress().getHostAddress();
        
        AtomicInteger count = ipConnections.get(ip);
        if (count != null && count.decrementAndGet() <= 0) {
            ipConnections.remove(ip);
        }
        
        UUID uuid = event.getPlayer().getUniqueId();
        // Clearing packet state means a rejoining player starts with a fresh window.
        packetBurst.remove(uuid);
        lastPacketReset.remove(uuid);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other input returns false, which lets Bukkit show the command's usage.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload") && sender.hasPermission("ixdaza.admin")) {
            reloadConfig();
            // Only violation levels are cleared; bans already in tempBlacklist still run out on
            // their own.
            violations.clear();
            sender.sendMessage(color(getMsg("reload")));
            return true;
        }
        return false;
    }

    private String getMsg(String path) {
        String prefix = getConfig().getString("messages.prefix", "");
        String msg = getConfig().getString("messages." + path);
        // A missing message key yields text naming the path, after the prefix.
        return prefix + (msg != null ? msg : "Error: messages." + path);
    }

    private String color(String text) {
        // Turns codes written with & into Minecraft formatting codes.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
