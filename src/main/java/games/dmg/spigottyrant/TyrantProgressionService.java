/*
 * Applies a Tyrant's class choice to a snapshot and returns the new state without storing it. It
 * checks, in this order, that the game is running, that the caller is the Tyrant, that a choice is
 * unspent and that the class is not NONE, so the first failing rule decides the message. On
 * success the class is replaced and one choice is used up; for example, 1 becomes 0, and a second
 * choice is then refused.
 */
package games.dmg.spigottyrant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TyrantProgressionService {
    public LifecycleState chooseClass(PersistentState state, UUID playerId, TyrantClass tyrantClass) {
        GameState game = state.game();
        if (game.lifecycle() != GameLifecycle.RUNNING) {
            throw new IllegalStateException("The game is not running.");
        }
        if (game.tyrantId().filter(playerId::equals).isEmpty()) {
            throw new IllegalStateException("Only the Tyrant can choose a class.");
        }
        if (game.unspentChoices() < 1) {
            throw new IllegalStateException("You have no unspent choice.");
        }
        if (tyrantClass == TyrantClass.NONE) {
            throw new IllegalArgumentException("Choose a class to take.");
        }
        Map<UUID, PlayerState> players = new HashMap<>(state.players());
        // Keeps the stored name and changes only the class.
        players.put(playerId, players.get(playerId).with(players.get(playerId).latestName(), tyrantClass));
        return new LifecycleState(
            game.with(game.lifecycle(), game.pausedAt(), game.accumulatedPausedTime(), game.unspentChoices() - 1),
            Map.copyOf(players));
    }
}
