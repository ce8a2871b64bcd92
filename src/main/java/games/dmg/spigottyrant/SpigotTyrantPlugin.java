/*
 * Plugin entry point. It loads and validates settings, opens the YAML-backed state store, and
 * wires commands, listeners and two repeating tasks around one shared state manager, presentation,
 * clock, candidate selector and random source. A settings or state-loading failure is logged and
 * disables the plugin before anything is registered. On disable, the Tyrant's visual effects are
 * removed and unsaved state is written.
 */
package games.dmg.spigottyrant;

import java.io.IOException;
import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.random.RandomGenerator;

import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotTyrantPlugin extends JavaPlugin {
    /**
     * Null until onEnable gets past setup; the accessors at the end throw rather than hand out
     * null.
     */
    private PluginSettings settings;
    private TyrantStateManager stateManager;
    private TyrantPresentation tyrantPresentation;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            // Only top-level keys are read, because getValues(false) does not descend into
            // sections.
            Map<String, Object> values = getConfig().getValues(false);
            this.settings = PluginSettingsValidator.validate(PluginSettings.from(values));
            this.stateManager =
                new TyrantStateManager(
                    new YamlTyrantStateRepository(getDataFolder().toPath().resolve("state.yml")),
                    getLogger());
        } catch (IllegalArgumentException | IOException exception) {
            getLogger().log(Level.SEVERE, "Could not initialize Spigot Tyrant", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        Clock clock = Clock.systemUTC();
        RoleCandidateSelector candidateSelector = new RoleCandidateSelector();
        // This one random source, like the one candidate selector, is shared by succession,
        // maintenance and the admin command.
        RandomGenerator random = RandomGenerator.getDefault();
        TyrantSuccessionService succession =
            new TyrantSuccessionService(
                candidateSelector,
                this.settings.candidateActivityWindow(),
                this.settings.pendingSelectionTimeout(),
                random);
        this.tyrantPresentation = new BukkitTyrantPresentation(getServer());
        ManagedRoleEffects managedEffects =
            new BukkitManagedRoleEffects(this.stateManager, this.tyrantPresentation);
        // Brings the presentation in line with the stored state at startup: re-applied if the game
        // is running, cleared otherwise.
        managedEffects.restoreAll();
        // requireNonNull aborts enabling with an exception when the plugin metadata lacks the
        // command.
        Objects.requireNonNull(getCommand("tyrant"), "Missing tyrant command metadata")
            .setExecutor(
                new TyrantCommand(this.stateManager, new TyrantProgressionService()));
        Objects.requireNonNull(getCommand("tyrantadmin"), "Missing tyrantadmin metadata")
            .setExecutor(
                new TyrantAdminCommand(
                    this.stateManager,
                    new GameLifecycleService(),
                    new BukkitOnlinePlayerDirectory(),
                    managedEffects,
                    clock,
                    candidateSelector,
                    this.settings.candidateActivityWindow(),
                    this.settings.pendingSelectionTimeout(),
                    random));
        getServer()
            .getPluginManager()
            .registerEvents(new PlayerJoinListener(this.stateManager, clock, this.tyrantPresentation), this);
        getServer()
            .getPluginManager()
            .registerEvents(
                new TyrantDeathListener(
                    this.stateManager,
                    succession,
                    this.tyrantPresentation,
                    getServer(),
                    clock),
                this);
        RoleMaintenanceService maintenance =
            new RoleMaintenanceService(
                candidateSelector,
                succession,
                this.settings.roleInactivity(),
                this.settings.candidateActivityWindow(),
                this.settings.pendingSelectionTimeout(),
                random);
        // Converts the retry interval to server ticks at 20 per second, so 30 seconds gives 600
        // ticks. A sub-second interval truncates to 0 and is raised to 1, and an overflowing
        // product throws ArithmeticException.
        long maintenanceTicks =
            Math.max(
                1L, Math.multiplyExact(this.settings.selectionRetryInterval().toSeconds(), 20L));
        getServer()
            .getScheduler()
            .runTaskTimer(
                this,
                new RoleMaintenanceTask(
                    this.stateManager,
                    maintenance,
                    this.tyrantPresentation,
                    getServer(),
                    clock),
                maintenanceTicks,
                maintenanceTicks);
        // Saves dirty state every 600 ticks, which is 30 seconds at 20 ticks per second, starting
        // after the same delay.
        getServer()
            .getScheduler()
            .runTaskTimer(this, this.stateManager::saveIfDirty, 600L, 600L);
        getLogger().info("Spigot Tyrant enabled.");
    }

    @Override
    public void onDisable() {
        // Either field may still be null when onEnable failed before assigning it.
        if (this.tyrantPresentation != null) {
            this.tyrantPresentation.clear();
        }
        if (this.stateManager != null) {
            this.stateManager.saveIfDirty();
        }
    }

    /**
     * Package-private accessors that fail fast when enabling did not complete.
     */
    PluginSettings settings() {
        if (this.settings == null) {
            throw new IllegalStateException("Plugin settings are unavailable");
        }
        return this.settings;
    }

    TyrantStateManager stateManager() {
        if (this.stateManager == null) {
            throw new IllegalStateException("State manager is unavailable");
        }
        return this.stateManager;
    }
}
