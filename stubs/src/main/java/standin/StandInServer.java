// Bukkit server stand-in: loads one plug-in and plays its console, see README.md.
package standin;

import com.comphenix.protocol.*;
import com.comphenix.protocol.events.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.scaffold.MethodGraph;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, CommandSender {
    public final JavaPlugin plugin;
    private final PrintStream out;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<PacketListener> packetListeners = new ArrayList<>();
    private final Map<String, Player> online = new HashMap<>();
    public int maxPlayers = 20;
    public boolean op = true;
    private final Queue<Runnable> mainThread = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public StandInServer(File pluginFile, File pluginsFolder, PrintStream out) throws Exception {
        this.out = out;
        Field manager = ProtocolLibrary.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // Swaps ProtocolLib's manager for a generated subclass in which only addPacketListener has
        // a body, and that body records the listener.
        manager.set(null, new ByteBuddy().with(MethodGraph.Compiler.ForDeclaredMethods.INSTANCE).subclass(ProtocolManager.class)
                .defineMethod("addPacketListener", void.class, Visibility.PUBLIC).withParameters(PacketListener.class)
                .intercept(InvocationHandlerAdapter.of((proxy, method, args) -> packetListeners.add((PacketListener) args[0])))
                .make().load(getClass().getClassLoader()).getLoaded().getConstructor().newInstance());
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, ?>) description.get("commands")).keySet().forEach(name -> commands.put(name, new PluginCommand()));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")), loader.findResource("config.yml"), commands);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[0]), new File("plugins"), System.out);
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server::line);
        server.timer.shutdownNow();
    }

    public void line(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], InetAddress.getByName(words[2]));
                case "packet" -> packets(words[1], words[2], Integer.parseInt(words[3]));
                case "quit" -> quit(words[1]);
                default -> plugin.getCommand(words[0]).execute(this, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            for (Runnable task; (task = mainThread.poll()) != null; ) task.run();
        } catch (Exception e) {
            out.println("Error: " + e);
        }
    }

    private void join(String name, InetAddress address) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(address);
        fire(event);
        boolean allowed = event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED, full = online.size() >= maxPlayers;
        // Fullness alone decides this result; unlike Bukkit, a listener cannot allow or disallow
        // the login here.
        if (allowed) fire(new PlayerLoginEvent(address, full ? PlayerLoginEvent.Result.KICK_FULL : PlayerLoginEvent.Result.ALLOWED));
        if (!allowed || full) {
            out.println(name + " refused: " + (allowed ? "The server is full." : event.getKickMessage()));
            return;
        }
        online.put(name, new Player() {
            public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }

            public InetSocketAddress getAddress() { return new InetSocketAddress(address, 25565); }

            public void kickPlayer(String message) {
                out.println(name + " kicked: " + message);
                line("quit " + name);
            }
        });
        out.println(name + " joined");
    }

    private void packets(String name, String typeName, int count) throws Exception {
        Player player = Objects.requireNonNull(online.get(name));
        PacketType type = (PacketType) PacketType.Play.Client.class.getField(typeName).get(null);
        int cancelled = 0;
        for (int i = 0; i < count; i++) {
            PacketEvent event = new PacketEvent(this) {
                public Player getPlayer() { return player; }
            };
            for (PacketListener listener : packetListeners) {
                if (listener.getReceivingWhitelist().getTypes().contains(type)) listener.onPacketReceiving(event);
            }
            if (event.isCancelled()) cancelled++;
        }
        out.println(name + ": " + cancelled + " of " + count + " " + typeName + " packets cancelled");
    }

    private void quit(String name) throws Exception {
        fire(new PlayerQuitEvent(Objects.requireNonNull(online.remove(name))));
        out.println(name + " left");
    }

    private void fire(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Unlike Bukkit, priority is ignored and only the exact event class matches. An
                // exception from a handler skips the remaining handlers and ends up in line's
                // error output.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) method.invoke(listener, event);
            }
        }
    }

    public PluginManager getPluginManager() { return this; }

    public BukkitScheduler getScheduler() { return this; }

    public void registerEvents(Listener listener, Plugin owner) { listeners.add(listener); }

    public BukkitTask runTask(Plugin owner, Runnable task) {
        // Unlike Bukkit's next-tick run, the task waits until the current console line has been
        // handled.
        mainThread.add(task);
        return new BukkitTask() {};
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        timer.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() {};
    }

    public void sendMessage(String message) { out.println(message); }

    /**
     * Every permission gets the answer given by the op flag.
     */
    public boolean hasPermission(String name) { return op; }
}
