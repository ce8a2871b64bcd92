/*
 * Classes a Tyrant can hold; NONE marks a player without one and can never be chosen.
 */
package games.dmg.spigottyrant;

public enum TyrantClass {
    NONE,
    WARLORD,
    NECROMANCER,
    BEASTMASTER
}
