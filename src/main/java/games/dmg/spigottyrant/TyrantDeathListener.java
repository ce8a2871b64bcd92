/*
 * Passes the Tyrant role on when the current Tyrant dies in a running game. Succession gets the
 * killer if a player made the kill; the new state is then stored and saved, the presentation is
 * moved, and every online player is told who rules now. Deaths of anyone else, or deaths outside a
 * running game, are ignored.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class TyrantDeathListener implements Listener {
    private final TyrantStateManager stateManager;
    private final TyrantSuccessionService succession;
    private final TyrantPresentation presentation;
    private final Server server;
    private final Clock clock;

    public TyrantDeathListener(
        TyrantStateManager stateManager,
        TyrantSuccessionService succession,
        TyrantPresentation presentation,
        Server server,
        Clock clock) {
        this.stateManager = stateManager;
        this.succession = succession;
        this.presentation = presentation;
        this.server = server;
        this.clock = clock;
    }

    /**
     * MONITOR priority makes this handler run after handlers of every other priority for the same
     * death.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        UUID victimId = event.getEntity().getUniqueId();
        GameState game = this.stateManager.game();
        if (game.lifecycle() != GameLifecycle.RUNNING
            || game.tyrantId().filter(victimId::equals).isEmpty()) {
            return;
        }
        // getKiller is null for deaths not caused by a player, and succession then draws the next
        // Tyrant from the candidates instead.
        Optional<UUID> killerId =
            Optional.ofNullable(event.getEntity().getKiller()).map(OfflinePlayer::getUniqueId);
        Set<UUID> online =
            this.server.getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .collect(Collectors.toUnmodifiableSet());
        // A killer becomes Tyrant at once even when absent from the online set. Without a killer,
        // an offline pick ends up pending and no Tyrant is active.
        LifecycleState succeeded =
            this.succession.succeed(
                this.stateManager.snapshot(), killerId, online, this.clock.instant());
        this.stateManager.replaceState(succeeded);
        this.stateManager.saveIfDirty();
        this.presentation.reconcile(succeeded.game().tyrantId());
        // Falls back to the UUID string when the new Tyrant is not online. It uses "pending
        // selection" when no Tyrant was made active, for example an offline pick now waiting for
        // confirmation.
        String successor =
            succeeded.game().tyrantId()
                .map(
                    id -> {
                        Player player = this.server.getPlayer(id);
                        return player == null ? id.toString() : player.getName();
                    })
                .orElse("pending selection");
        String message = ChatColor.RED + successor + " is the new Tyrant!";
        this.server.getOnlinePlayers().forEach(player -> player.sendMessage(message));
    }
}
