/*
 * Handles /tyrant for players. With no arguments it reports the Tyrant, level, unspent choices,
 * Vigilante and the caller's class. With "choose <class>" it lets the Tyrant spend a choice
 * through TyrantProgressionService. The result replaces the manager's state and is saved at once.
 * Refusals from the service become messages to the player, and the state stays unchanged.
 */
package games.dmg.spigottyrant;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TyrantCommand implements CommandExecutor {
    /**
     * Every class except NONE, in declaration order, so the prompt prints [WARLORD, NECROMANCER,
     * BEASTMASTER].
     */
    private static final Set<TyrantClass> CLASSES = EnumSet.complementOf(EnumSet.of(TyrantClass.NONE));

    private final TyrantStateManager stateManager;
    private final TyrantProgressionService progression;

    public TyrantCommand(TyrantStateManager stateManager, TyrantProgressionService progression) {
        this.stateManager = stateManager;
        this.progression = progression;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and other non-player senders have no id or class, so they get a message
        // instead of the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use /" + label + ".");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(status(player.getUniqueId()));
            return true;
        }
        // Accepts only "choose" (in any case) followed by exactly one class name; anything else
        // returns false so Bukkit prints the usage text.
        if (args.length != 2 || !args[0].equalsIgnoreCase("choose")) {
            return false;
        }
        // Class names match ignoring case, so "warlord" picks WARLORD. NONE is not in the set, so
        // it can never match.
        Optional<TyrantClass> choice =
            CLASSES.stream().filter(tyrantClass -> tyrantClass.name().equalsIgnoreCase(args[1])).findFirst();
        // An unknown name lists the classes that can be chosen.
        if (choice.isEmpty()) {
            sender.sendMessage("Choose one of " + CLASSES + ".");
            return true;
        }
        try {
            // The service checks a fresh snapshot, and the state is replaced only when none of its
            // checks throws.
            this.stateManager.replaceState(
                this.progression.chooseClass(
                    this.stateManager.snapshot(), player.getUniqueId(), choice.orElseThrow()));
            this.stateManager.saveIfDirty();
            sender.sendMessage("You now reign as a " + choice.orElseThrow() + " Tyrant.");
        } catch (IllegalStateException | IllegalArgumentException exception) {
            // IllegalStateException covers the game, Tyrant and choice-count checks, and
            // IllegalArgumentException covers the class check; each message is shown as it is.
            sender.sendMessage(exception.getMessage());
        }
        return true;
    }

    private String status(UUID playerId) {
        PersistentState state = this.stateManager.snapshot();
        GameState game = state.game();
        return "Tyrant: " + name(state, game.tyrantId())
            + " (level " + game.tyrantLevel() + ", unspent choices: " + game.unspentChoices() + ")"
            + ", Vigilante: " + name(state, game.vigilanteId())
            + ", your class: " + state.players().get(playerId).tyrantClass();
    }

    /**
     * An empty role prints "nobody"; otherwise it prints the holder's latest recorded name.
     */
    private static String name(PersistentState state, Optional<UUID> playerId) {
        return playerId.map(state.players()::get).map(PlayerState::latestName).orElse("nobody");
    }
}
