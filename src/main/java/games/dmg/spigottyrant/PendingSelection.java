/*
 * A picked candidate who has not yet taken the role, with the instant the pick expires.
 */
package games.dmg.spigottyrant;

import java.time.Instant;
import java.util.UUID;

public record PendingSelection(UUID candidateId, Instant expiresAt) {
}
