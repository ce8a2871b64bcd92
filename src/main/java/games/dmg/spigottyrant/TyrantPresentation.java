/*
 * Applies or removes the visual marking of the current Tyrant.
 */
package games.dmg.spigottyrant;

import java.util.Optional;
import java.util.UUID;

public interface TyrantPresentation {
    void reconcile(Optional<UUID> tyrantId);

    void clear();
}
