/*
 * On each join, records the player's login time in stored state and sends any class-assignment
 * reminder. When the joining player is the Tyrant of a running game, it also re-applies the Tyrant
 * presentation. The presentation is optional: the two-argument constructor passes null, which
 * turns that last step off.
 */
package games.dmg.spigottyrant;

import java.time.Clock;
import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoinListener implements Listener {
    private final TyrantStateManager stateManager;
    private final Clock clock;
    private final TyrantPresentation presentation;

    public PlayerJoinListener(TyrantStateManager stateManager, Clock clock) {
        this(stateManager, clock, null);
    }

    public PlayerJoinListener(
        TyrantStateManager stateManager, Clock clock, TyrantPresentation presentation) {
        this.stateManager = stateManager;
        this.clock = clock;
        this.presentation = presentation;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The updater replaces only lastLogin with the clock's current instant and copies every
        // other field. The returned state then feeds the reminder below.
        PlayerState player = this.stateManager.updatePlayer(
            event.getPlayer().getUniqueId(),
            event.getPlayer().getName(),
            current -> new PlayerState(
                current.playerId(),
                current.latestName(),
                Optional.of(this.clock.instant()),
                current.optedOutUntil(),
                current.tyrantClass(),
                current.followerOf(),
                current.cooldownEnds(),
                current.readyAbilityItems(),
                current.capturedMobs()));
        String reminder = ClassAssignmentMessages.loginReminder(player);
        // An empty reminder means there is nothing to tell the player, so no blank message is
        // sent.
        if (!reminder.isEmpty()) {
            event.getPlayer().sendMessage(reminder);
        }
        // Joins by anyone other than the running game's Tyrant leave the presentation untouched.
        if (this.presentation != null
            && this.stateManager.game().lifecycle() == GameLifecycle.RUNNING
            && this.stateManager
                .game()
                .tyrantId()
                .filter(event.getPlayer().getUniqueId()::equals)
                .isPresent()) {
            this.presentation.reconcile(this.stateManager.game().tyrantId());
        }
    }
}
