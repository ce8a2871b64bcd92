// Stand-in for a Spigot server: loads the plug-in that plugin.yml names, then plays the joins, quits,
// commands, deaths and ticks read from standard input, printing each call the plug-in makes on a player.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.bukkit.scoreboard.*;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer
    implements Server, ScoreboardManager, Scoreboard, PluginManager, BukkitScheduler, CommandSender {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Player> killers = new HashMap<>();
    private final Map<String, Team> teams = new HashMap<>();
    private final Map<Method, Listener> handlers = new HashMap<>();
    private final Map<Runnable, long[]> tasks = new HashMap<>();
    private long tick;
    private boolean enabled = true;

    public StandInServer(Path folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Map<String, Object> description =
            new Yaml().load(StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
        ((Map<String, Map<String, String>>) description.get("commands")).forEach((name, command) ->
            this.commands.put(name, new PluginCommand(command.get("usage"))));
        this.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new StreamHandler(out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
        this.plugin.init(this, folder.resolve("plugins/" + description.get("name")).toFile(), logger);
        Bukkit.setServer(this);
        this.plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("server"), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.equals("stop"); line = input.readLine()) {
            server.handle(line);
        }
        server.handle("stop");
    }

    public JavaPlugin plugin() {
        return this.plugin;
    }

    public void handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join" -> {
                    this.players.put(words[1], newPlayer(words[1]));
                    fire(new PlayerJoinEvent(player(words[1])));
                }
                // Only drops the player, and unlike a real server no quit event reaches the
                // plug-in.
                case "quit" -> this.players.remove(player(words[1]).getName());
                case "kill" -> {
                    this.killers.put(words[1], words.length > 2 ? player(words[2]) : null);
                    fire(new PlayerDeathEvent(player(words[1])));
                }
                case "tick" -> tick(words.length > 1 ? Long.parseLong(words[1]) : 1);
                case "stop" -> disablePlugin(this.plugin);
                default -> command(words[0].equals("console") ? this : player(words[0]), words);
            }
        } catch (RuntimeException exception) {
            print("Error: " + exception.getMessage());
        }
    }

    private Player newPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            case "getUniqueId" -> id;
            case "getName" -> name;
            case "getKiller" -> this.killers.get(name);
            // Setters such as setGlowing are only printed and keep no state, unlike Bukkit.
            default -> {
                print(name + " " + method.getName() + ": " + args[0]);
                yield null;
            }
        };
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, handler);
    }

    private Player player(String name) {
        return Optional.ofNullable(this.players.get(name))
            .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private void tick(long count) {
        for (long step = 0; step < count; step++) {
            this.tick++;
            new HashMap<>(this.tasks).forEach((task, timing) -> {
                if (timing[0] == this.tick) {
                    timing[0] += timing[1];
                    task.run();
                }
            });
        }
    }

    private void command(CommandSender sender, String[] words) {
        String label = words.length > 1 ? words[1].substring(1) : "";
        PluginCommand command = this.commands.get(label);
        if (command == null || !this.enabled) {
            throw new IllegalArgumentException("expected join, quit, kill, tick, stop or NAME /command");
        } else if (!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 2, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", label));
        }
    }

    private void fire(Object event) {
        // Handlers run in HashMap order whatever their EventPriority, while Bukkit calls them in
        // priority order.
        this.handlers.forEach((method, listener) -> {
            try {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception.getCause());
            }
        });
    }

    private void print(String text) {
        this.out.println(text);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(this.players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return this.players.values().stream().filter(player -> player.getUniqueId().equals(id)).findAny().orElse(null);
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public Team getTeam(String name) {
        return this.teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        // Replaces a team of the same name, where Bukkit throws IllegalArgumentException.
        this.teams.put(name, new ScoreboardTeam(name));
        return this.teams.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return this.commands.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                this.handlers.put(method, listener);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (this.enabled) {
            this.enabled = false;
            plugin.onDisable();
            this.handlers.clear();
            this.tasks.clear();
            print("Plug-in disabled");
        }
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        this.tasks.put(task, new long[] {this.tick + delay, period});
        // The returned task has no methods, so the timer can't be cancelled through it as in
        // Bukkit.
        return new BukkitTask() {
        };
    }

    @Override
    public void sendMessage(String message) {
        print("to console: " + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    private final class ScoreboardTeam implements Team {
        private final String name;
        private final Set<String> entries = new HashSet<>();

        private ScoreboardTeam(String name) {
            this.name = name;
        }

        /**
         * Ignores the color, which Bukkit applies to the team's members.
         */
        @Override
        public void setColor(ChatColor color) {
        }

        @Override
        public void addEntry(String entry) {
            this.entries.add(entry);
            print(entry + " joined team " + this.name);
        }

        @Override
        public boolean removeEntry(String entry) {
            print(entry + " left team " + this.name);
            return this.entries.remove(entry);
        }

        @Override
        public Set<String> getEntries() {
            return Set.copyOf(this.entries);
        }
    }
}
