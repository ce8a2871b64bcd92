/*
 * Gives the ids of the players now online on the Bukkit server as an unmodifiable set, built fresh
 * on each call.
 */
package games.dmg.spigottyrant;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class BukkitOnlinePlayerDirectory implements OnlinePlayerDirectory {
    @Override
    public Set<UUID> onlinePlayerIds() {
        return Bukkit.getOnlinePlayers().stream()
            .map(OfflinePlayer::getUniqueId)
            .collect(Collectors.toUnmodifiableSet());
    }
}
