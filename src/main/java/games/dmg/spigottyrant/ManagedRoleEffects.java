/*
 * Two hooks that the admin command calls to suppress or restore role effects.
 */
package games.dmg.spigottyrant;

public interface ManagedRoleEffects {
    void suppressAll();

    void restoreAll();
}
