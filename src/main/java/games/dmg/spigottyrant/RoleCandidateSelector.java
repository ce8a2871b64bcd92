/*
 * Draws one random role candidate from the known players. A player qualifies when not excluded,
 * not the previous holder, not opted out at now, and logged in within the activity window.
 * Qualifying ids are sorted before the draw, so a seeded generator gives the same pick whatever
 * order the map yields.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

public final class RoleCandidateSelector {
    public Optional<UUID> select(
        Map<UUID, PlayerState> players,
        Set<UUID> excluded,
        Optional<UUID> previous,
        Instant now,
        Duration activityWindow,
        RandomGenerator random) {
        // Logins at or after this instant count as recent.
        Instant activeSince = now.minus(activityWindow);
        // With a seven-day window a login four days ago qualifies, but with three days it does
        // not. An opt-out ending exactly at now no longer blocks the player, and a player who
        // never logged in never qualifies.
        List<UUID> eligible =
            players.values().stream()
                .filter(player -> !excluded.contains(player.playerId()))
                .filter(player -> previous.filter(player.playerId()::equals).isEmpty())
                .filter(player -> player.optedOutUntil().filter(now::isBefore).isEmpty())
                .filter(player -> player.lastLogin().filter(login -> !login.isBefore(activeSince)).isPresent())
                .map(PlayerState::playerId)
                .sorted()
                .toList();
        // Nobody qualifies; the admin start then reports that nobody is eligible.
        if (eligible.isEmpty()) {
            return Optional.empty();
        }
        // Picks a uniform index into the sorted list.
        return Optional.of(eligible.get(random.nextInt(eligible.size())));
    }
}
