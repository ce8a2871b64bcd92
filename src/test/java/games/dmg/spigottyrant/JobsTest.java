package games.dmg.spigottyrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

final class JobsTest {
    @TempDir
    Path folder;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    private String start() throws ReflectiveOperationException {
        this.output.reset();
        this.server = new StandInServer(this.folder, new PrintStream(this.output, true));
        return this.output.toString();
    }

    private String play(String... lines) {
        this.output.reset();
        for (String line : lines) {
            this.server.handle(line);
        }
        return this.output.toString();
    }

    private PersistentState state() {
        return ((SpigotTyrantPlugin) this.server.plugin()).stateManager().snapshot();
    }

    private String name(Optional<UUID> playerId) {
        return state().players().get(playerId.orElseThrow()).latestName();
    }

    private String startGame(String... names) throws ReflectiveOperationException {
        start();
        for (String name : names) {
            play("join " + name);
        }
        play("console /tyrantadmin start");
        return name(state().game().tyrantId());
    }

    private static String other(String tyrant) {
        return tyrant.equals("Alice") ? "Bob" : "Alice";
    }

    @Test
    void enablesWithDefaultsAndDisablesOnANonPositiveSetting() throws Exception {
        assertTrue(start().contains("Spigot Tyrant enabled."));
        this.server.disablePlugin(this.server.plugin());
        Path config = this.folder.resolve("plugins/SpigotTyrant/config.yml");
        Files.writeString(config, Files.readString(config).replace("P3D", "PT0S"));
        String log = start();
        assertTrue(log.contains("role-inactivity must be positive") && log.contains("Plug-in disabled"), log);
    }

    @Test
    void keepsPlayersAndTheReignAcrossRestarts() throws Exception {
        start();
        play("join Alice", "tick 600");
        Path state = this.folder.resolve("plugins/SpigotTyrant/state.yml");
        assertTrue(Files.readString(state).contains("Alice"));
        play("console /tyrantadmin start", "join Bob");
        this.server.disablePlugin(this.server.plugin());
        assertTrue(Files.readString(state).contains("Bob"));
        start();
        assertEquals("Alice", name(state().game().tyrantId()));
        assertTrue(play("join Alice").contains("Alice glowing: true"));
    }

    @Test
    void adminStartsPausesResumesAndStopsTheGame() throws Exception {
        String tyrant = startGame("Alice", "Bob", "Carol");
        assertTrue(play("console /tyrantadmin pause").contains(tyrant + " glowing: false"));
        assertTrue(play("console /tyrantadmin resume").contains(tyrant + " glowing: true"));
        assertEquals(
            "to console: The game is not paused.\nto console: The game has already started.\n",
            play("console /tyrantadmin resume", "console /tyrantadmin start"));
        assertTrue(play("console /tyrantadmin stop").contains(tyrant + " glowing: false"));
        assertEquals(GameLifecycle.STOPPED, state().game().lifecycle());
        assertTrue(play("console /tyrantadmin start").contains(name(state().game().tyrantId()) + " is the Tyrant."));
    }

    @Test
    void upkeepPicksAVigilanteOtherThanTheTyrant() throws Exception {
        String tyrant = startGame("Alice", "Bob");
        play("tick 1200");
        assertEquals(other(tyrant), name(state().game().vigilanteId()));
    }

    @Test
    void theTyrantsKillerOrARandomActivePlayerTakesTheThrone() throws Exception {
        String tyrant = startGame("Alice", "Bob", "Carol");
        String killer = other(tyrant);
        String told = play("kill " + tyrant + " " + killer);
        assertTrue(told.contains(killer + " glowing: true") && told.contains(killer + " is the new Tyrant!"), told);
        play("kill " + killer);
        assertNotEquals(killer, name(state().game().tyrantId()));
    }

    @Test
    void theTyrantChoosesOneClass() throws Exception {
        String tyrant = startGame("Alice", "Bob");
        assertTrue(play(tyrant + " /tyrant choose Warlord").contains("You now reign as a WARLORD Tyrant."));
        assertTrue(play(tyrant + " /tyrant").contains("unspent choices: 0), Vigilante: nobody, your class: WARLORD"));
        assertTrue(play(tyrant + " /tyrant choose beastmaster").contains("You have no unspent choice."));
        assertTrue(play(other(tyrant) + " /tyrant choose beastmaster").contains("Only the Tyrant can choose a class."));
        assertTrue(play(tyrant + " /tyrant choose wizard").contains("[WARLORD, NECROMANCER, BEASTMASTER]"));
    }

    @Test
    void theClassIsRemindedAtLoginAndLostWithTheThrone() throws Exception {
        String tyrant = startGame("Alice", "Bob");
        play(tyrant + " /tyrant choose necromancer", "quit " + tyrant);
        assertTrue(play("join " + tyrant).contains("to " + tyrant + ": You reign as a NECROMANCER Tyrant."));
        play("kill " + tyrant + " " + other(tyrant));
        assertTrue(play(other(tyrant) + " /tyrant").contains("unspent choices: 1), Vigilante: " + tyrant));
        assertTrue(play(tyrant + " /tyrant").endsWith("your class: NONE\n"));
    }
}
