/*
 * Holds the game-wide state in one record: the lifecycle, the Tyrant and Vigilante ids with their
 * pending picks, pause tracking, Tyrant level, unspent choices and purchases. fresh builds an
 * empty game for start, stop and first load. with changes only the lifecycle, pause and choice
 * fields and keeps everything else.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record GameState(
    GameLifecycle lifecycle,
    Optional<UUID> tyrantId,
    Optional<UUID> vigilanteId,
    Optional<PendingSelection> pendingTyrant,
    Optional<PendingSelection> pendingVigilante,
    Optional<Instant> pausedAt,
    Duration accumulatedPausedTime,
    int tyrantLevel,
    int unspentChoices,
    Set<String> purchases) {
    /**
     * No roles or pending picks, no pause, zero pause time, level 0 and no purchases, with the
     * choice count the caller gives.
     */
    public static GameState fresh(GameLifecycle lifecycle, int unspentChoices) {
        return new GameState(
            lifecycle,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Duration.ZERO,
            0,
            unspentChoices,
            Set.of());
    }

    /**
     * Roles, pending picks, level and purchases are carried over unchanged.
     */
    public GameState with(
        GameLifecycle lifecycle, Optional<Instant> pausedAt, Duration accumulatedPausedTime, int unspentChoices) {
        return new GameState(
            lifecycle,
            this.tyrantId,
            this.vigilanteId,
            this.pendingTyrant,
            this.pendingVigilante,
            pausedAt,
            accumulatedPausedTime,
            this.tyrantLevel,
            unspentChoices,
            this.purchases);
    }
}
