/*
 * Marks the current Tyrant on the server's main scoreboard: a red team holds their name, and the
 * player glows and gets red list and display names. reconcile always clears the previous holder
 * before applying the new one. presentedTyrant remembers whom to undo, so effects never pile up
 * across holders.
 */
package games.dmg.spigottyrant;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class BukkitTyrantPresentation implements TyrantPresentation {
    private static final String TEAM_NAME = "tyrant-red";

    private final Server server;
    private final Team team;
    /**
     * The player whose glow and names were last changed. If they are offline when clear runs,
     * getPlayer yields null and their glow and names are left as they were.
     */
    private Optional<UUID> presentedTyrant = Optional.empty();

    public BukkitTyrantPresentation(Server server) {
        this.server = server;
        ScoreboardManager manager =
            Objects.requireNonNull(server.getScoreboardManager(), "Scoreboard manager is unavailable");
        Scoreboard scoreboard = manager.getMainScoreboard();
        Team existing = scoreboard.getTeam(TEAM_NAME);
        // Reuses an existing team of this name, since registering a second team under the same
        // name on one scoreboard throws.
        this.team = existing == null ? scoreboard.registerNewTeam(TEAM_NAME) : existing;
        this.team.setColor(ChatColor.RED);
    }

    @Override
    public void reconcile(Optional<UUID> tyrantId) {
        clear();
        // Stored even when the Tyrant is offline, so a later clear still targets them if they are
        // online by then.
        this.presentedTyrant = tyrantId;
        tyrantId.map(this.server::getPlayer).ifPresent(player -> {
            this.team.addEntry(player.getName());
            player.setGlowing(true);
            player.setPlayerListName(ChatColor.RED + player.getName());
            player.setDisplayName(ChatColor.RED + player.getName());
        });
    }

    @Override
    public void clear() {
        this.presentedTyrant.map(this.server::getPlayer).ifPresent(player -> {
            player.setGlowing(false);
            player.setPlayerListName(player.getName());
            player.setDisplayName(player.getName());
        });
        // Iterates over a copy because removeEntry changes the team's entry set. Every entry is
        // removed, not only the presented player's.
        for (String entry : new HashSet<>(this.team.getEntries())) {
            this.team.removeEntry(entry);
        }
        this.presentedTyrant = Optional.empty();
    }
}
