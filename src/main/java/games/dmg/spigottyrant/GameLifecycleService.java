/*
 * Checks each game lifecycle change against a snapshot and returns the resulting state without
 * storing it. Start works only from STOPPED, pause only from RUNNING, resume only from PAUSED, and
 * stop from RUNNING or PAUSED. Any other request throws IllegalStateException with a message meant
 * for the sender. Start and stop both rebuild the game state from scratch and pass the players
 * through TyrantSuccessionService.clearAssignments.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public final class GameLifecycleService {
    public LifecycleState start(PersistentState state) {
        if (state.game().lifecycle() != GameLifecycle.STOPPED) {
            throw new IllegalStateException("The game has already started.");
        }
        // A new game begins with one unspent class choice.
        return new LifecycleState(
            GameState.fresh(GameLifecycle.RUNNING, 1),
            TyrantSuccessionService.clearAssignments(state.players()));
    }

    public LifecycleState pause(PersistentState state, Instant now) {
        if (state.game().lifecycle() != GameLifecycle.RUNNING) {
            throw new IllegalStateException("The game is not running.");
        }
        GameState game = state.game();
        return new LifecycleState(
            game.with(GameLifecycle.PAUSED, Optional.of(now), game.accumulatedPausedTime(), game.unspentChoices()),
            state.players());
    }

    public LifecycleState resume(PersistentState state, Instant now) {
        if (state.game().lifecycle() != GameLifecycle.PAUSED) {
            throw new IllegalStateException("The game is not paused.");
        }
        GameState game = state.game();
        // Adds this pause to the earlier ones. For example, paused at t and resumed at t+300s with
        // 120s already stored gives 420s. When no pause instant was recorded, the added span is
        // zero.
        Duration paused = game.accumulatedPausedTime().plus(Duration.between(game.pausedAt().orElse(now), now));
        return new LifecycleState(
            game.with(GameLifecycle.RUNNING, Optional.empty(), paused, game.unspentChoices()), state.players());
    }

    public LifecycleState stop(PersistentState state) {
        if (state.game().lifecycle() == GameLifecycle.STOPPED) {
            throw new IllegalStateException("The game is not running.");
        }
        return new LifecycleState(
            GameState.fresh(GameLifecycle.STOPPED, 0),
            TyrantSuccessionService.clearAssignments(state.players()));
    }
}
