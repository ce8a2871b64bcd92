/*
 * Tests the plugin in two ways. End to end, a StandInServer is driven by text lines and checked
 * against everything it prints. Directly, the selector, repository, state manager, maintenance and
 * progression services are called with fixed ids, a fixed instant and a seeded random.
 */
package games.dmg.spigottyrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

final class SpigotTyrantTest {
    /**
     * The fixed instant from which every login, opt-out and expiry in the direct tests is
     * measured.
     */
    private static final Instant NOW = Instant.parse("2026-12-01T12:00:00Z");
    private static final Duration WEEK = Duration.ofDays(7);
    /**
     * A sorts before B as a UUID, so the selector's sorted candidate list is always A then B.
     */
    private static final UUID A = new UUID(0, 1);
    private static final UUID B = new UUID(0, 2);

    private final RoleCandidateSelector selector = new RoleCandidateSelector();
    /**
     * Seeded, so random picks repeat across runs.
     */
    private final Random random = new Random(7);

    @TempDir
    Path folder;

    /**
     * Collects all server output; start and play reset it and return what was printed.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /**
     * Builds a new server over the same temporary folder, so a second call reads the config and
     * state written by the first. Returns the enabling output followed by the output of the played
     * lines.
     */
    private String start(String... lines) throws ReflectiveOperationException {
        this.output.reset();
        this.server = new StandInServer(this.folder, new PrintStream(this.output, true));
        String enabling = this.output.toString();
        return enabling + play(lines);
    }

    /**
     * Resets the buffer so only this batch's output is returned.
     */
    private String play(String... lines) {
        this.output.reset();
        for (String line : lines) {
            this.server.handle(line);
        }
        return this.output.toString();
    }

    /**
     * Reads the role holder from the plugin's live state manager. It throws when that role is
     * empty, so calling it also asserts that someone holds the role.
     */
    private String name(Function<GameState, Optional<UUID>> role) {
        PersistentState state = ((SpigotTyrantPlugin) this.server.plugin()).stateManager().snapshot();
        return state.players().get(role.apply(state.game()).orElseThrow()).latestName();
    }

    /**
     * Three players join before the admin start, and the returned name requires that an online
     * Tyrant was picked.
     */
    private String startGame() throws ReflectiveOperationException {
        start("join Alice", "join Bob", "join Carol", "console /tyrantadmin start");
        return name(GameState::tyrantId);
    }

    /**
     * Returns a player who is not the Tyrant: Bob when Alice reigns, otherwise Alice.
     */
    private static String other(String tyrant) {
        return tyrant.equals("Alice") ? "Bob" : "Alice";
    }

    @Test
    void enablesWithTheDefaultsAndDisablesOnANonPositiveSetting() throws Exception {
        assertTrue(start("stop").contains("Spigot Tyrant enabled."));
        Path config = this.folder.resolve("plugins/SpigotTyrant/config.yml");
        // Replacing P3D with PT0S turns a three-day setting into zero. The restart must then
        // report role-inactivity and disable the plug-in.
        Files.writeString(config, Files.readString(config).replace("P3D", "PT0S"));
        assertTrue(start().matches("(?s).*role-inactivity must be positive.*Plug-in disabled\n"));
    }

    @Test
    void keepsPlayersAndTheReignAcrossRestarts() throws Exception {
        // After the ticks, the state file already lists Alice, before any admin command.
        start("join Alice", "tick 600");
        Path state = this.folder.resolve("plugins/SpigotTyrant/state.yml");
        assertTrue(Files.readString(state).contains("Alice"));
        // Bob joins after the start, and after the server stops he is in the file as well.
        play("console /tyrantadmin start", "join Bob", "stop");
        assertTrue(Files.readString(state).contains("Bob"));
        // Alice was the only player at start, so her glowing again after a restart shows that the
        // reign survived.
        assertTrue(start("join Alice").contains("Alice setGlowing: true"));
    }

    @Test
    void adminStartsPausesResumesAndStopsTheGame() throws Exception {
        String tyrant = startGame();
        // A second start is refused, and only the message is printed.
        assertEquals("to console: The game has already started.\n", play("console /tyrantadmin start"));
        // Pause and stop turn the Tyrant's glow off, and resume turns it back on.
        assertTrue(play("console /tyrantadmin pause").contains(tyrant + " setGlowing: false"));
        assertTrue(play("console /tyrantadmin resume").contains(tyrant + " setGlowing: true"));
        assertTrue(play("console /tyrantadmin stop").contains(tyrant + " setGlowing: false"));
        // On a stopped game all three commands fail; stop on a stopped game gives the not-running
        // message.
        assertEquals(
            "to console: The game is not running.\nto console: The game is not paused.\n"
                + "to console: The game is not running.\n",
            play("console /tyrantadmin pause", "console /tyrantadmin resume", "console /tyrantadmin stop"));
    }

    @Test
    void upkeepPicksAVigilanteOtherThanTheTyrant() throws Exception {
        String tyrant = startGame();
        // name throws without a Vigilante, so this also requires that upkeep picked one.
        play("tick 1200");
        assertNotEquals(tyrant, name(GameState::vigilanteId));
    }

    @Test
    void theKillerOrElseARandomActivePlayerTakesTheThrone() throws Exception {
        String killer = other(startGame());
        // A kill by another player hands the throne to that killer.
        String told = play("kill " + name(GameState::tyrantId) + " " + killer);
        assertTrue(told.contains(killer + " setGlowing: true") && told.contains(killer + " is the new Tyrant!"));
        // A kill with no killer must pass the throne to someone else.
        play("kill " + killer);
        assertNotEquals(killer, name(GameState::tyrantId));
    }

    @Test
    void theTyrantChoosesOneClass() throws Exception {
        String tyrant = startGame();
        // Class names match in any case, and this spends the Tyrant's single choice.
        assertTrue(play(tyrant + " /tyrant choose Warlord").contains("You now reign as a WARLORD Tyrant."));
        assertTrue(play(tyrant + " /tyrant").contains("unspent choices: 0), Vigilante: nobody, your class: WARLORD"));
        // With no choices left, a second choice is refused.
        assertTrue(play(tyrant + " /tyrant choose warlord").contains("You have no unspent choice."));
        // A non-Tyrant is refused before the choice count is checked.
        assertTrue(play(other(tyrant) + " /tyrant choose warlord").contains("Only the Tyrant can choose"));
        // An unknown class lists the classes that can be chosen.
        assertTrue(play(tyrant + " /tyrant choose wizard").contains("[WARLORD, NECROMANCER, BEASTMASTER]"));
    }

    @Test
    void theClassIsRemindedAtLoginAndLostWithTheThrone() throws Exception {
        String tyrant = startGame();
        // Quitting and rejoining must show the chosen class at login.
        play(tyrant + " /tyrant choose necromancer", "quit " + tyrant);
        assertTrue(play("join " + tyrant).contains(tyrant + " sendMessage: You reign as a NECROMANCER Tyrant."));
        play("kill " + tyrant + " " + other(tyrant));
        // The new Tyrant starts with one unspent choice, and the old Tyrant's class is reset to
        // NONE.
        assertTrue(play(other(tyrant) + " /tyrant").contains("unspent choices: 1)"));
        assertTrue(play(tyrant + " /tyrant").endsWith("your class: NONE\n"));
    }

    /**
     * Every optional and collection field is filled, so the round trip covers each kind of value
     * the repository writes.
     */
    private static PlayerState player(UUID id, Duration sinceLogin, Optional<Instant> optedOutUntil) {
        return new PlayerState(
            id, "p" + id, Optional.of(NOW.minus(sinceLogin)), optedOutUntil, TyrantClass.WARLORD,
            Optional.of(A), Map.of("roar", NOW), Set.of("axe"), List.of("wolf"));
    }

    /**
     * A running game with one choice; A last logged in four days before NOW, and B at NOW.
     */
    private static PersistentState running(Optional<UUID> tyrant, Optional<PendingSelection> pending) {
        return new PersistentState(
            RoleMaintenanceService.copyRoles(
                GameState.fresh(GameLifecycle.RUNNING, 1), tyrant, Optional.empty(), pending, Optional.empty()),
            Map.of(A, player(A, Duration.ofDays(4), Optional.empty()), B, player(B, Duration.ZERO, Optional.empty())));
    }

    /**
     * Wires the succession and maintenance services with the shared selector and seeded random,
     * plus a three-day and two one-week durations, and keeps only the resulting game state.
     */
    private GameState maintain(PersistentState state, Set<UUID> online) {
        TyrantSuccessionService succession = new TyrantSuccessionService(this.selector, WEEK, WEEK, this.random);
        return new RoleMaintenanceService(this.selector, succession, Duration.ofDays(3), WEEK, WEEK, this.random)
            .maintain(state, online, NOW).game();
    }

    @Test
    void settingsNameAnUnreadableKey() {
        // With nothing set, the error names the first setting read.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> PluginSettings.from(Map.of()))
            .getMessage().startsWith("candidate-activity-window"));
    }

    @Test
    void theRepositoryRoundTripsEveryFieldAndRejectsABrokenFile() throws IOException {
        YamlTyrantStateRepository repository = new YamlTyrantStateRepository(this.folder.resolve("state.yml"));
        // A is Tyrant and B is pending, so the role and pending fields are written too.
        PersistentState state = running(Optional.of(A), Optional.of(new PendingSelection(B, NOW)));
        repository.save(state);
        // Equality requires every field, including Instants, UUIDs and enums, to read back equal.
        assertEquals(state, repository.load());
        // Unclosed YAML must surface as an IOException, not as a parser exception.
        Files.writeString(this.folder.resolve("state.yml"), "game: [");
        assertThrows(IOException.class, repository::load);
    }

    @Test
    void saveIfDirtyRetriesAFailedSave() throws IOException {
        Path blocked = this.folder.resolve("blocked");
        Path file = blocked.resolve("state.yml");
        TyrantStateManager manager = new TyrantStateManager(new YamlTyrantStateRepository(file), Logger.getGlobal());
        // Marks the state dirty without saving it.
        manager.updatePlayer(A, "Alice", current -> current);
        // A regular file where the directory should be makes the first save fail; the failure is
        // logged and the state stays dirty.
        Files.createFile(blocked);
        manager.saveIfDirty();
        Files.delete(blocked);
        // With the blocking file gone, the retry writes the state file.
        manager.saveIfDirty();
        assertTrue(Files.readString(file).contains("Alice"));
    }

    @Test
    void theSelectorPicksOnlyRecentPlayersThatAreNotExcludedPreviousOrOptedOut() {
        Map<UUID, PlayerState> players = running(Optional.empty(), Optional.empty()).players();
        PlayerState optedOut = player(B, Duration.ZERO, Optional.of(NOW.plusSeconds(1)));
        // B is the previous holder, which leaves only A.
        assertEquals(Optional.of(A), this.selector.select(players, Set.of(), Optional.of(B), NOW, WEEK, this.random));
        // B is excluded, and a three-day window drops A's four-day-old login.
        assertEquals(Optional.empty(), this.selector.select(players, Set.of(B), Optional.empty(), NOW, WEEK.minusDays(4), this.random));
        // B's opt-out ends one second after NOW, so B is still out.
        assertEquals(Optional.empty(), this.selector.select(Map.of(B, optedOut), Set.of(), Optional.empty(), NOW, WEEK, this.random));
    }

    @Test
    void upkeepConfirmsOrRerollsPendingPicksAndReplacesAnInactiveTyrant() {
        Optional<PendingSelection> pending = Optional.of(new PendingSelection(B, NOW));
        // A pending B who is online is expected to become Tyrant.
        assertEquals(Optional.of(B), maintain(running(Optional.empty(), pending), Set.of(B)).tyrantId());
        // A pick of A that expired a nanosecond before NOW, with only B online, is expected to end
        // with B as Tyrant.
        assertEquals(Optional.of(B), maintain(running(Optional.empty(), Optional.of(new PendingSelection(A, NOW.minusNanos(1)))), Set.of(B)).tyrantId());
        // A reigning A whose last login was four days ago, against the three days given to the
        // maintenance service, is expected to be replaced by B.
        assertEquals(Optional.of(B), maintain(running(Optional.of(A), Optional.empty()), Set.of(A, B)).tyrantId());
    }

    @Test
    void theProgressionRefusesAStoppedGameAndTheClassNone() {
        TyrantProgressionService progression = new TyrantProgressionService();
        PersistentState state = running(Optional.of(A), Optional.empty());
        // A game stopped through the lifecycle service refuses any class choice.
        PersistentState stopped = new GameLifecycleService().stop(state).asPersistentState();
        assertThrows(IllegalStateException.class, () -> progression.chooseClass(stopped, A, TyrantClass.WARLORD));
        // A running game with A as Tyrant and one choice passes the first three checks, so NONE
        // reaches the class check.
        assertThrows(IllegalArgumentException.class, () -> progression.chooseClass(state, A, TyrantClass.NONE));
    }
}
