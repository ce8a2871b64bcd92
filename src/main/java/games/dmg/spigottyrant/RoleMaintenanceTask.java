/*
 * Runs one maintenance pass against the current state snapshot, the set of online player ids and
 * the clock's instant. Only when the result differs from the snapshot does it replace the stored
 * state, save it and re-apply the Tyrant presentation. Passes that change nothing therefore
 * neither write state nor touch any player's glow or names.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

public final class RoleMaintenanceTask implements Runnable {
    private final TyrantStateManager stateManager;
    private final RoleMaintenanceService maintenance;
    private final TyrantPresentation presentation;
    private final Server server;
    private final Clock clock;

    public RoleMaintenanceTask(
        TyrantStateManager stateManager,
        RoleMaintenanceService maintenance,
        TyrantPresentation presentation,
        Server server,
        Clock clock) {
        this.stateManager = stateManager;
        this.maintenance = maintenance;
        this.presentation = presentation;
        this.server = server;
        this.clock = clock;
    }

    @Override
    public void run() {
        PersistentState before = this.stateManager.snapshot();
        // Ids of players online right now; maintenance uses this set to decide between an active
        // and a pending pick.
        Set<UUID> online =
            this.server.getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .collect(Collectors.toUnmodifiableSet());
        LifecycleState after = this.maintenance.maintain(before, online, this.clock.instant());
        if (!after.asPersistentState().equals(before)) {
            // State is replaced and saved before the presentation is moved, and the new Tyrant is
            // taken from the result, not the snapshot.
            this.stateManager.replaceState(after);
            this.stateManager.saveIfDirty();
            this.presentation.reconcile(after.game().tyrantId());
        }
    }
}
