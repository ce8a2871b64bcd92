/*
 * Holds the plugin's one current PersistentState in memory and tracks whether it differs from what
 * was last saved. The constructor loads the state from the repository. replaceState and
 * updatePlayer swap in a new state and mark it dirty, and nothing reaches disk until a caller runs
 * saveIfDirty. A failed save is logged and leaves the flag set, so the next saveIfDirty tries
 * again.
 */
package games.dmg.spigottyrant;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TyrantStateManager {
    private final YamlTyrantStateRepository repository;
    private final Logger logger;
    /**
     * The current state, always replaced whole and never edited in place here.
     */
    private PersistentState state;
    /**
     * Set by every replaceState and cleared only after a successful save.
     */
    private boolean dirty;

    public TyrantStateManager(YamlTyrantStateRepository repository, Logger logger) throws IOException {
        this.repository = repository;
        this.logger = logger;
        this.state = repository.load();
    }

    public GameState game() {
        return this.state.game();
    }

    public PersistentState snapshot() {
        return this.state;
    }

    /**
     * Only marks the state as changed; callers must still call saveIfDirty to write it.
     */
    public void replaceState(LifecycleState state) {
        this.state = state.asPersistentState();
        this.dirty = true;
    }

    public PlayerState updatePlayer(
        UUID playerId, String latestName, UnaryOperator<PlayerState> update) {
        // A first-seen id gets a blank player: no login or opt-out, class NONE, no followed
        // player, and empty cooldowns, items and captures.
        PlayerState current =
            this.state.players().getOrDefault(
                playerId,
                new PlayerState(
                    playerId,
                    latestName,
                    Optional.empty(),
                    Optional.empty(),
                    TyrantClass.NONE,
                    Optional.empty(),
                    Map.of(),
                    Set.of(),
                    List.of()));
        // The latest name is applied before the update function runs, so the function sees the
        // current name and may still change it.
        PlayerState updated = update.apply(current.with(latestName, current.tyrantClass()));
        // The update goes into a copy of the map, which Map.copyOf freezes before it replaces the
        // state.
        Map<UUID, PlayerState> players = new HashMap<>(this.state.players());
        players.put(playerId, updated);
        replaceState(new LifecycleState(this.state.game(), Map.copyOf(players)));
        return updated;
    }

    public void saveIfDirty() {
        if (!this.dirty) {
            return;
        }
        try {
            this.repository.save(this.state);
            // The flag is cleared only once the write succeeds. On an IOException it stays set and
            // the error is logged, so the next call retries.
            this.dirty = false;
        } catch (IOException exception) {
            this.logger.log(Level.SEVERE, "Could not save the Spigot Tyrant state", exception);
        }
    }
}
