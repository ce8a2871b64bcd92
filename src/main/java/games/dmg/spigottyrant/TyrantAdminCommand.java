package games.dmg.spigottyrant;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class TyrantAdminCommand implements CommandExecutor {
    private final TyrantStateManager stateManager;
    private final GameLifecycleService lifecycle;
    private final OnlinePlayerDirectory onlinePlayers;
    private final ManagedRoleEffects effects;
    private final Clock clock;
    private final RoleCandidateSelector candidates;
    private final Duration activityWindow;
    private final Duration pendingTimeout;
    private final RandomGenerator random;

    public TyrantAdminCommand(
        TyrantStateManager stateManager,
        GameLifecycleService lifecycle,
        OnlinePlayerDirectory onlinePlayers,
        ManagedRoleEffects effects,
        Clock clock,
        RoleCandidateSelector candidates,
        Duration activityWindow,
        Duration pendingTimeout,
        RandomGenerator random) {
        this.stateManager = stateManager;
        this.lifecycle = lifecycle;
        this.onlinePlayers = onlinePlayers;
        this.effects = effects;
        this.clock = clock;
        this.candidates = candidates;
        this.activityWindow = activityWindow;
        this.pendingTimeout = pendingTimeout;
        this.random = random;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) {
            return false;
        }
        PersistentState state = this.stateManager.snapshot();
        Instant now = this.clock.instant();
        try {
            switch (args[0]) {
                case "start" -> {
                    String reign = start(this.lifecycle.start(state), now);
                    this.effects.restoreAll();
                    sender.sendMessage("The game has started. " + reign);
                }
                case "pause" -> {
                    replace(this.lifecycle.pause(state, now));
                    this.effects.suppressAll();
                    sender.sendMessage("The game is paused.");
                }
                case "resume" -> {
                    replace(this.lifecycle.resume(state, now));
                    this.effects.restoreAll();
                    sender.sendMessage("The game is resumed.");
                }
                case "stop" -> {
                    replace(this.lifecycle.stop(state));
                    this.effects.suppressAll();
                    sender.sendMessage("The game is stopped.");
                }
                default -> {
                    return false;
                }
            }
        } catch (IllegalStateException exception) {
            sender.sendMessage(exception.getMessage());
        }
        return true;
    }

    private String start(LifecycleState started, Instant now) {
        Optional<UUID> selected =
            this.candidates.select(
                started.players(), Set.of(), Optional.empty(), now, this.activityWindow, this.random);
        Optional<UUID> active = selected.filter(this.onlinePlayers.onlinePlayerIds()::contains);
        Optional<PendingSelection> pending =
            selected.filter(playerId -> active.isEmpty())
                .map(playerId -> new PendingSelection(playerId, now.plus(this.pendingTimeout)));
        GameState game = started.game();
        replace(
            new LifecycleState(
                RoleMaintenanceService.copyRoles(
                    game, active, game.vigilanteId(), pending, game.pendingVigilante()),
                started.players()));
        if (selected.isEmpty()) {
            return "Nobody is eligible to be Tyrant yet.";
        }
        String name = started.players().get(selected.orElseThrow()).latestName();
        return pending.map(selection -> name + " is picked as Tyrant and must join by " + selection.expiresAt() + ".")
            .orElse(name + " is the Tyrant.");
    }

    private void replace(LifecycleState state) {
        this.stateManager.replaceState(state);
        this.stateManager.saveIfDirty();
    }
}
