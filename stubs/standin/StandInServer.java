// Stand-in for a Spigot server: loads the plug-in that plugin.yml names, then plays the joins, quits,
// commands, deaths and ticks read from standard input, printing what players are told and shown.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer
    implements Server, ScoreboardManager, Scoreboard, PluginManager, BukkitScheduler, CommandSender {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, OnlinePlayer> players = new HashMap<>();
    private final Map<String, Team> teams = new HashMap<>();
    private final Map<Method, Listener> handlers = new HashMap<>();
    private final Map<Runnable, long[]> tasks = new HashMap<>();
    private long tick;
    private boolean enabled = true;

    @SuppressWarnings("unchecked")
    public StandInServer(Path folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Map<String, Object> description =
            new Yaml().load(StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
        ((Map<String, Map<String, String>>) description.get("commands")).forEach((name, command) ->
            this.commands.put(name, new PluginCommand(command.get("usage"), command.get("permission"))));
        this.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Throwable thrown = record.getThrown();
                print(record.getLevel() + ": " + record.getMessage() + (thrown == null ? "" : ": " + thrown.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        this.plugin.init(this, folder.resolve("plugins/" + description.get("name")).toFile(), logger);
        Bukkit.setServer(this);
        this.plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "server"), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.equals("stop"); line = input.readLine()) {
            server.handle(line);
        }
        server.disablePlugin(server.plugin);
    }

    public JavaPlugin plugin() {
        return this.plugin;
    }

    public void handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join" -> {
                    OnlinePlayer player = new OnlinePlayer(words[1]);
                    this.players.put(words[1], player);
                    fire(new PlayerJoinEvent(player));
                }
                case "quit" -> this.players.remove(player(words[1]).name);
                case "kill" -> {
                    OnlinePlayer victim = player(words[1]);
                    victim.killer = words.length > 2 ? player(words[2]) : null;
                    fire(new PlayerDeathEvent(victim));
                }
                case "tick" -> tick(words.length > 1 ? Long.parseLong(words[1]) : 1);
                default -> command(words[0].equals("console") ? this : player(words[0]), words);
            }
        } catch (RuntimeException exception) {
            print("Cannot run '" + line + "': " + exception.getMessage());
        }
    }

    private OnlinePlayer player(String name) {
        OnlinePlayer player = this.players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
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
        PluginCommand command = this.commands.get(words.length > 1 ? words[1].substring(1) : "");
        if (command == null || !this.enabled) {
            throw new IllegalArgumentException("expected join, quit, kill, tick, stop or NAME /command");
        } else if (command.getPermission() != null && sender != this) {
            sender.sendMessage("You do not have permission to use " + words[1] + ".");
        } else if (!command.getExecutor().onCommand(sender, command, words[1], Arrays.copyOfRange(words, 2, words.length))) {
            sender.sendMessage(command.getUsage().replace("/<command>", words[1]));
        }
    }

    private void fire(Object event) {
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

    private final class OnlinePlayer implements Player {
        private final String name;
        private Player killer;

        private OnlinePlayer(String name) {
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + this.name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public void sendMessage(String message) {
            print("to " + this.name + ": " + message);
        }

        @Override
        public void setGlowing(boolean glowing) {
            print(this.name + " glowing: " + glowing);
        }

        @Override
        public void setDisplayName(String name) {
            print(this.name + " display name: " + name);
        }

        @Override
        public void setPlayerListName(String name) {
            print(this.name + " list name: " + name);
        }

        @Override
        public Player getKiller() {
            return this.killer;
        }
    }

    private final class ScoreboardTeam implements Team {
        private final String name;
        private final Set<String> entries = new HashSet<>();

        private ScoreboardTeam(String name) {
            this.name = name;
        }

        @Override
        public void setColor(ChatColor color) {
            print("team " + this.name + " colour: " + color.name());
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
