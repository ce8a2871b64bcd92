/*
 * Builds a new reign after the Tyrant leaves the role through death or inactivity. It wipes every
 * player's class, follower link, cooldowns and ready items, then chooses the next Tyrant. A
 * Vigilante is chosen only when that Tyrant is active at once. Progress resets: level to 0,
 * unspent choices to 1 and purchases to none, while accumulated paused time carries over and the
 * pause marker is cleared.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

public final class TyrantSuccessionService {
    private final RoleCandidateSelector candidates;
    private final Duration activityWindow;
    private final Duration pendingTimeout;
    private final RandomGenerator random;

    public TyrantSuccessionService(
        RoleCandidateSelector candidates,
        Duration activityWindow,
        Duration pendingTimeout,
        RandomGenerator random) {
        this.candidates = candidates;
        this.activityWindow = activityWindow;
        this.pendingTimeout = pendingTimeout;
        this.random = random;
    }

    public LifecycleState succeed(
        PersistentState state,
        Optional<UUID> killerId,
        Set<UUID> onlinePlayerIds,
        Instant now) {
        // Callers must pass a running game that has a Tyrant; anything else throws.
        if (state.game().lifecycle() != GameLifecycle.RUNNING
            || state.game().tyrantId().isEmpty()) {
            throw new IllegalStateException("a running Tyrant reign is required");
        }
        UUID formerTyrant = state.game().tyrantId().orElseThrow();
        Optional<UUID> formerVigilante = state.game().vigilanteId();
        Map<UUID, PlayerState> clearedPlayers = clearAssignments(state.players());
        // A killer takes the role directly. Otherwise the selector picks from all players with
        // nobody excluded, given the former Tyrant as the previous holder.
        Optional<UUID> selectedTyrant =
            killerId.isPresent()
                ? killerId
                : this.candidates.select(
                    clearedPlayers,
                    Set.of(),
                    Optional.of(formerTyrant),
                    now,
                    this.activityWindow,
                    this.random);
        // A killer counts as active even when offline. A selected candidate must be online, or
        // else becomes pending until now plus the pending timeout.
        Optional<UUID> activeTyrant =
            selectedTyrant.filter(
                playerId -> killerId.isPresent() || onlinePlayerIds.contains(playerId));
        Optional<PendingSelection> pendingTyrant =
            selectedTyrant.filter(playerId -> activeTyrant.isEmpty())
                .map(playerId -> new PendingSelection(playerId, now.plus(this.pendingTimeout)));
        // With only a pending Tyrant, this stays empty and both Vigilante slots are left unset.
        // The former Vigilante serves only as the selector's previous-holder input.
        Optional<UUID> selectedVigilante =
            activeTyrant.flatMap(
                tyrantId ->
                    this.candidates.select(
                        clearedPlayers,
                        Set.of(tyrantId),
                        formerVigilante,
                        now,
                        this.activityWindow,
                        this.random));
        Optional<UUID> activeVigilante = selectedVigilante.filter(onlinePlayerIds::contains);
        Optional<PendingSelection> pendingVigilante =
            selectedVigilante.filter(playerId -> activeVigilante.isEmpty())
                .map(playerId -> new PendingSelection(playerId, now.plus(this.pendingTimeout)));
        GameState game =
            new GameState(
                GameLifecycle.RUNNING,
                activeTyrant,
                activeVigilante,
                pendingTyrant,
                pendingVigilante,
                Optional.empty(),
                state.game().accumulatedPausedTime(),
                0,
                1,
                Set.of());
        return new LifecycleState(game, clearedPlayers);
    }

    /**
     * Sets each player's class to NONE and empties the follower link, cooldowns and ready items,
     * while keeping name, login, opt-out and captured mobs. The result is an unmodifiable copy.
     */
    static Map<UUID, PlayerState> clearAssignments(Map<UUID, PlayerState> players) {
        Map<UUID, PlayerState> cleared = new HashMap<>();
        for (PlayerState player : players.values()) {
            cleared.put(
                player.playerId(),
                new PlayerState(
                    player.playerId(),
                    player.latestName(),
                    player.lastLogin(),
                    player.optedOutUntil(),
                    TyrantClass.NONE,
                    Optional.empty(),
                    Map.of(),
                    Set.of(),
                    player.capturedMobs()));
        }
        return Map.copyOf(cleared);
    }
}
