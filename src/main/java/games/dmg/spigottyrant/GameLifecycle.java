/*
 * Three lifecycle states of a game; GameLifecycleService moves the game between them.
 */
package games.dmg.spigottyrant;

public enum GameLifecycle {
    STOPPED,
    RUNNING,
    PAUSED
}
