/*
 * Source of the ids of players currently online, used when the admin start checks a pick.
 */
package games.dmg.spigottyrant;

import java.util.Set;
import java.util.UUID;

public interface OnlinePlayerDirectory {
    Set<UUID> onlinePlayerIds();
}
