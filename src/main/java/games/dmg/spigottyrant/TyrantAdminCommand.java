/*
 * Runs the /tyrantadmin subcommands start, pause, resume and stop. Each subcommand asks
 * GameLifecycleService for the next state from one snapshot. apply then stores and saves that
 * state, runs the matching role effect and tells the sender. A request in the wrong state throws
 * IllegalStateException, whose message goes to the sender while nothing changes. Start also picks
 * a first Tyrant among recently active players: an online pick takes the role at once, and an
 * offline pick stays pending until the timeout.
 */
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
    /**
     * Only players whose last login falls within this window can be picked at start.
     */
    private final Duration activityWindow;
    /**
     * An offline pick stays pending for this long, counted from the start instant.
     */
    private final Duration pendingTimeout;
    /**
     * Source of randomness for the start pick; a seeded generator makes the pick repeatable.
     */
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
        // Any argument count other than one returns false, so Bukkit shows the command's usage
        // text.
        if (args.length != 1) {
            return false;
        }
        // One snapshot and one instant serve the whole subcommand, so the lifecycle check and the
        // stored result use the same moment.
        PersistentState state = this.stateManager.snapshot();
        Instant now = this.clock.instant();
        try {
            switch (args[0]) {
                case "start" -> start(sender, this.lifecycle.start(state), now);
                case "pause" -> apply(
                    sender, this.lifecycle.pause(state, now), this.effects::suppressAll, "The game is paused.");
                case "resume" -> apply(
                    sender, this.lifecycle.resume(state, now), this.effects::restoreAll, "The game is resumed.");
                case "stop" -> apply(
                    sender, this.lifecycle.stop(state), this.effects::suppressAll, "The game is stopped.");
                // An unknown subcommand also returns false, which brings up the usage text.
                default -> {
                    return false;
                }
            }
        } catch (IllegalStateException exception) {
            // The lifecycle service throws before apply runs, so the state, the file and the
            // effects stay untouched.
            sender.sendMessage(exception.getMessage());
        }
        // Returns true for every known subcommand, even a refused one, since the refusal message
        // has already been sent.
        return true;
    }

    /**
     * Picks from every known player, with nothing excluded and no previous holder, after the
     * lifecycle service has produced the new game state.
     */
    private void start(CommandSender sender, LifecycleState started, Instant now) {
        Optional<UUID> selected =
            this.candidates.select(
                started.players(), Set.of(), Optional.empty(), now, this.activityWindow, this.random);
        // An online pick becomes Tyrant now. For example, with Alice picked and online, active is
        // Alice, pending is empty and the message reads "Alice is the Tyrant".
        Optional<UUID> active = selected.filter(this.onlinePlayers.onlinePlayerIds()::contains);
        // An offline pick instead stays pending until now plus the pending timeout, and the
        // message reads "Alice is pending as Tyrant". With no pick, both are empty and the message
        // says nobody is eligible.
        Optional<PendingSelection> pending =
            selected.filter(playerId -> active.isEmpty())
                .map(playerId -> new PendingSelection(playerId, now.plus(this.pendingTimeout)));
        String reign =
            selected.map(started.players()::get)
                .map(player -> player.latestName() + (active.isPresent() ? " is the Tyrant" : " is pending as Tyrant"))
                .orElse("Nobody is eligible to be Tyrant yet");
        // The active and pending picks are copied into the started game, with the other two role
        // slots left empty, before the state is stored.
        apply(
            sender,
            new LifecycleState(
                RoleMaintenanceService.copyRoles(started.game(), active, Optional.empty(), pending, Optional.empty()),
                started.players()),
            this.effects::restoreAll,
            "The game has started. " + reign + ".");
    }

    /**
     * Runs in this order: replace, save, effect, message. A failed save is only logged, so the
     * effect and the message still follow.
     */
    private void apply(CommandSender sender, LifecycleState state, Runnable effect, String message) {
        this.stateManager.replaceState(state);
        this.stateManager.saveIfDirty();
        effect.run();
        sender.sendMessage(message);
    }
}
