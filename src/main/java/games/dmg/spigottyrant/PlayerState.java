/*
 * Everything kept for one player: latest name, login and opt-out instants, Tyrant class, followed
 * player, ability cooldown ends, ready items and captured mobs.
 */
package games.dmg.spigottyrant;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record PlayerState(
    UUID playerId,
    String latestName,
    Optional<Instant> lastLogin,
    Optional<Instant> optedOutUntil,
    TyrantClass tyrantClass,
    Optional<UUID> followerOf,
    Map<String, Instant> cooldownEnds,
    Set<String> readyAbilityItems,
    List<String> capturedMobs) {
    /**
     * Replaces the name and the class together; a caller keeps one of them by passing its current
     * value.
     */
    public PlayerState with(String latestName, TyrantClass tyrantClass) {
        return new PlayerState(
            this.playerId,
            latestName,
            this.lastLogin,
            this.optedOutUntil,
            tyrantClass,
            this.followerOf,
            this.cooldownEnds,
            this.readyAbilityItems,
            this.capturedMobs);
    }
}
