package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;

public final class GameLifecycleService {
    public LifecycleState start(PersistentState state) {
        if (state.game().lifecycle() != GameLifecycle.STOPPED) {
            throw new IllegalStateException("The game has already started.");
        }
        GameState game =
            new GameState(
                GameLifecycle.RUNNING,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Duration.ZERO,
                0,
                1,
                Set.of());
        return new LifecycleState(game, TyrantSuccessionService.clearAssignments(state.players()));
    }

    public LifecycleState pause(PersistentState state, Instant now) {
        if (state.game().lifecycle() != GameLifecycle.RUNNING) {
            throw new IllegalStateException("The game is not running.");
        }
        return withPause(
            state, GameLifecycle.PAUSED, Optional.of(now), state.game().accumulatedPausedTime());
    }

    public LifecycleState resume(PersistentState state, Instant now) {
        if (state.game().lifecycle() != GameLifecycle.PAUSED) {
            throw new IllegalStateException("The game is not paused.");
        }
        Duration pause = Duration.between(state.game().pausedAt().orElse(now), now);
        return withPause(
            state,
            GameLifecycle.RUNNING,
            Optional.empty(),
            state.game().accumulatedPausedTime().plus(pause));
    }

    public LifecycleState stop(PersistentState state) {
        if (state.game().lifecycle() == GameLifecycle.STOPPED) {
            throw new IllegalStateException("The game is not running.");
        }
        return new LifecycleState(
            GameState.initial(), TyrantSuccessionService.clearAssignments(state.players()));
    }

    private static LifecycleState withPause(
        PersistentState state,
        GameLifecycle lifecycle,
        Optional<Instant> pausedAt,
        Duration accumulatedPausedTime) {
        GameState game = state.game();
        return new LifecycleState(
            new GameState(
                lifecycle,
                game.tyrantId(),
                game.vigilanteId(),
                game.pendingTyrant(),
                game.pendingVigilante(),
                pausedAt,
                accumulatedPausedTime,
                game.tyrantLevel(),
                game.unspentChoices(),
                game.purchases()),
            state.players());
    }
}
