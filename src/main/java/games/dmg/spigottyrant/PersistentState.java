/*
 * The whole saved state: the game-wide fields plus every known player, keyed by id.
 */
package games.dmg.spigottyrant;

import java.util.Map;
import java.util.UUID;

public record PersistentState(GameState game, Map<UUID, PlayerState> players) {
}
