package games.dmg.spigottyrant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TyrantProgressionService {
    public LifecycleState chooseClass(PersistentState state, UUID playerId, TyrantClass tyrantClass) {
        GameState game = state.game();
        if (game.lifecycle() != GameLifecycle.RUNNING) {
            throw new IllegalStateException("The game is not running.");
        }
        if (game.tyrantId().filter(playerId::equals).isEmpty()) {
            throw new IllegalStateException("Only the Tyrant can choose a class.");
        }
        if (game.unspentChoices() < 1) {
            throw new IllegalStateException("You have no unspent choice.");
        }
        if (tyrantClass == TyrantClass.NONE) {
            throw new IllegalArgumentException("Choose a class to take.");
        }
        PlayerState player = state.players().get(playerId);
        Map<UUID, PlayerState> players = new HashMap<>(state.players());
        players.put(
            playerId,
            new PlayerState(
                player.playerId(),
                player.latestName(),
                player.lastLogin(),
                player.optedOutUntil(),
                tyrantClass,
                player.followerOf(),
                player.cooldownEnds(),
                player.readyAbilityItems(),
                player.capturedMobs()));
        GameState chosen =
            new GameState(
                game.lifecycle(),
                game.tyrantId(),
                game.vigilanteId(),
                game.pendingTyrant(),
                game.pendingVigilante(),
                game.pausedAt(),
                game.accumulatedPausedTime(),
                game.tyrantLevel(),
                game.unspentChoices() - 1,
                game.purchases());
        return new LifecycleState(chosen, Map.copyOf(players));
    }
}
