/*
 * Pairs a game state with its player map as the result of a change; asPersistentState rewraps the
 * same two values for storage.
 */
package games.dmg.spigottyrant;

import java.util.Map;
import java.util.UUID;

public record LifecycleState(GameState game, Map<UUID, PlayerState> players) {
    public PersistentState asPersistentState() {
        return new PersistentState(this.game, this.players);
    }
}
