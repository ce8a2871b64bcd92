/*
 * Turns the generic role-effect hooks into Tyrant presentation calls. Suppressing clears the
 * effects outright, and restoring re-applies them from stored state only while the game is
 * running.
 */
package games.dmg.spigottyrant;

public final class BukkitManagedRoleEffects implements ManagedRoleEffects {
    private final TyrantStateManager stateManager;
    private final TyrantPresentation presentation;

    public BukkitManagedRoleEffects(TyrantStateManager stateManager, TyrantPresentation presentation) {
        this.stateManager = stateManager;
        this.presentation = presentation;
    }

    @Override
    public void suppressAll() {
        this.presentation.clear();
    }

    @Override
    public void restoreAll() {
        // In any lifecycle other than RUNNING, leftover glow, names and team entries are cleared
        // instead, so no Tyrant stays marked.
        if (this.stateManager.game().lifecycle() == GameLifecycle.RUNNING) {
            this.presentation.reconcile(this.stateManager.game().tyrantId());
            return;
        }
        this.presentation.clear();
    }
}
