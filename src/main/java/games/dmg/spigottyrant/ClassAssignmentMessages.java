/*
 * Builds the login reminder naming the player's Tyrant class, or an empty string when the class is
 * NONE.
 */
package games.dmg.spigottyrant;

public final class ClassAssignmentMessages {
    public static String loginReminder(PlayerState player) {
        if (player.tyrantClass() == TyrantClass.NONE) {
            return "";
        }
        return "You reign as a " + player.tyrantClass() + " Tyrant.";
    }
}
