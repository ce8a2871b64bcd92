/*
 * Runs one periodic pass over the Tyrant and Vigilante roles of a running game and returns the
 * resulting LifecycleState. A pass confirms pending picks whose candidate is now online, passes
 * the Tyrant role through succession when its holder is inactive, re-rolls an inactive Vigilante
 * and expired pending picks, and then fills empty roles. Every pick comes from the candidate
 * selector. An online pick takes the role at once; an offline one becomes a pending selection with
 * a deadline of now plus the pending timeout.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

public final class RoleMaintenanceService {
    private final RoleCandidateSelector candidates;
    private final TyrantSuccessionService succession;
    /**
     * How long after the last login a role holder still counts as active.
     */
    private final Duration inactivity;
    /**
     * Handed unchanged to the candidate selector with each pick.
     */
    private final Duration activityWindow;
    /**
     * Added to now to give each new pending selection its deadline.
     */
    private final Duration pendingTimeout;
    private final RandomGenerator random;

    public RoleMaintenanceService(
        RoleCandidateSelector candidates,
        TyrantSuccessionService succession,
        Duration inactivity,
        Duration activityWindow,
        Duration pendingTimeout,
        RandomGenerator random) {
        this.candidates = candidates;
        this.succession = succession;
        this.inactivity = inactivity;
        this.activityWindow = activityWindow;
        this.pendingTimeout = pendingTimeout;
        this.random = random;
    }

    public LifecycleState maintain(PersistentState state, Set<UUID> onlinePlayerIds, Instant now) {
        // Games that are not running pass through unchanged, only wrapped as a LifecycleState.
        if (state.game().lifecycle() != GameLifecycle.RUNNING) {
            return new LifecycleState(state.game(), state.players());
        }
        // Confirmation runs first, so a pending pick who has just come online counts as a role
        // holder in every check below.
        LifecycleState current = confirmPending(state, onlinePlayerIds, now);
        // An inactive Tyrant ends the pass. Succession returns a fresh state with both roles
        // chosen anew, and the steps below are skipped.
        if (isInactive(current.game().tyrantId(), current.players(), now)) {
            return this.succession.succeed(
                current.asPersistentState(), Optional.empty(), onlinePlayerIds, now);
        }
        // The inactive Vigilante is passed as the previous holder, so their followers are released
        // before the new pick.
        if (isInactive(current.game().vigilanteId(), current.players(), now)) {
            current = rerollVigilante(
                current.asPersistentState(), current.game().vigilanteId(), onlinePlayerIds, now);
        }
        // Expired pending picks are re-rolled, with the expired candidate handed to the selector
        // as the previous holder.
        current = rerollExpiredTyrant(current, onlinePlayerIds, now);
        current = rerollExpiredVigilante(current, onlinePlayerIds, now);
        // A fresh Tyrant is chosen only when neither a Tyrant nor a pending Tyrant exists, so a
        // pending pick is never replaced before its deadline.
        if (current.game().tyrantId().isEmpty() && current.game().pendingTyrant().isEmpty()) {
            current = selectTyrant(current, Optional.empty(), onlinePlayerIds, now);
        }
        // A Vigilante is chosen only once a Tyrant holds the role, and rerollVigilante keeps that
        // Tyrant out of the candidates.
        if (current.game().tyrantId().isPresent()
            && current.game().vigilanteId().isEmpty()
            && current.game().pendingVigilante().isEmpty()) {
            current = rerollVigilante(
                current.asPersistentState(), Optional.empty(), onlinePlayerIds, now);
        }
        return current;
    }

    /**
     * Picks a new Vigilante who is never the current Tyrant, leaving the Tyrant and pending Tyrant
     * unchanged. When previousVigilante is given, every follower link to that player is cleared
     * first, and the id goes to the selector as the previous holder.
     */
    public LifecycleState rerollVigilante(
        PersistentState state, Optional<UUID> previousVigilante, Set<UUID> onlinePlayerIds, Instant now) {
        Map<UUID, PlayerState> players = clearFollowers(state.players(), previousVigilante);
        // Empty when there is no Tyrant, so the selector then excludes nobody.
        Set<UUID> excluded = state.game().tyrantId().map(Set::of).orElseGet(Set::of);
        Optional<UUID> selected = this.candidates.select(
            players, excluded, previousVigilante, now, this.activityWindow, this.random);
        // An online pick takes the role and an offline pick becomes pending. Any earlier pending
        // Vigilante is replaced either way, and with no pick both the role and the pending slot
        // end up empty.
        Optional<UUID> active = selected.filter(onlinePlayerIds::contains);
        Optional<PendingSelection> pending =
            selected.filter(playerId -> active.isEmpty())
                .map(playerId -> new PendingSelection(playerId, now.plus(this.pendingTimeout)));
        GameState game =
            copyRoles(
                state.game(),
                state.game().tyrantId(),
                active,
                state.game().pendingTyrant(),
                pending);
        return new LifecycleState(game, players);
    }

    /**
     * Promotes each pending pick to its role when its deadline has not passed, the candidate is
     * online, has a player record, is not opted out, and does not hold the other role. The Tyrant
     * is checked first. A candidate pending for both roles therefore becomes Tyrant, and the
     * Vigilante check then rejects them. Picks that fail stay pending for the expiry steps.
     */
    private LifecycleState confirmPending(
        PersistentState state, Set<UUID> onlinePlayerIds, Instant now) {
        GameState game = state.game();
        Optional<UUID> tyrant = game.tyrantId();
        Optional<UUID> vigilante = game.vigilanteId();
        Optional<PendingSelection> pendingTyrant = game.pendingTyrant();
        Optional<PendingSelection> pendingVigilante = game.pendingVigilante();
        if (pendingTyrant.isPresent()) {
            PendingSelection pending = pendingTyrant.orElseThrow();
            // The deadline is inclusive: a pick made at T with a five-minute timeout expires at
            // T+5 min and can still be confirmed at exactly T+5 min, but not a moment later.
            if (!now.isAfter(pending.expiresAt())
                && onlinePlayerIds.contains(pending.candidateId())
                && eligibleAtConfirmation(
                    state.players().get(pending.candidateId()), now)
                && vigilante.filter(pending.candidateId()::equals).isEmpty()) {
                tyrant = Optional.of(pending.candidateId());
                pendingTyrant = Optional.empty();
            }
        }
        if (pendingVigilante.isPresent()) {
            PendingSelection pending = pendingVigilante.orElseThrow();
            // Compares against the Tyrant as updated just above, which may be a candidate
            // confirmed in this same call.
            if (!now.isAfter(pending.expiresAt())
                && onlinePlayerIds.contains(pending.candidateId())
                && eligibleAtConfirmation(
                    state.players().get(pending.candidateId()), now)
                && tyrant.filter(pending.candidateId()::equals).isEmpty()) {
                vigilante = Optional.of(pending.candidateId());
                pendingVigilante = Optional.empty();
            }
        }
        return new LifecycleState(
            copyRoles(game, tyrant, vigilante, pendingTyrant, pendingVigilante), state.players());
    }

    private LifecycleState rerollExpiredTyrant(
        LifecycleState state, Set<UUID> onlinePlayerIds, Instant now) {
        Optional<PendingSelection> pending = state.game().pendingTyrant();
        // Fires only once now is strictly after the deadline, which matches the inclusive check in
        // confirmPending, so each instant is handled by exactly one of the two.
        if (!pending.isEmpty() && now.isAfter(pending.orElseThrow().expiresAt())) {
            return selectTyrant(
                state,
                Optional.of(pending.orElseThrow().candidateId()),
                onlinePlayerIds,
                now);
        }
        return state;
    }

    /**
     * Chooses a Tyrant other than the current Vigilante and writes the outcome into both the
     * Tyrant and pending Tyrant slots. Vigilante fields and player records are carried over
     * unchanged.
     */
    private LifecycleState selectTyrant(
        LifecycleState state, Optional<UUID> previous, Set<UUID> onlinePlayerIds, Instant now) {
        Set<UUID> excluded = state.game().vigilanteId().map(Set::of).orElseGet(Set::of);
        Optional<UUID> selected = this.candidates.select(
            state.players(), excluded, previous, now, this.activityWindow, this.random);
        Optional<UUID> active = selected.filter(onlinePlayerIds::contains);
        Optional<PendingSelection> pending =
            selected.filter(playerId -> active.isEmpty())
                .map(playerId -> new PendingSelection(playerId, now.plus(this.pendingTimeout)));
        GameState game =
            copyRoles(
                state.game(),
                active,
                state.game().vigilanteId(),
                pending,
                state.game().pendingVigilante());
        return new LifecycleState(game, state.players());
    }

    /**
     * Same expiry rule as for the Tyrant. Here the re-roll also releases the expired candidate's
     * followers, because that id is passed as previousVigilante.
     */
    private LifecycleState rerollExpiredVigilante(
        LifecycleState state, Set<UUID> onlinePlayerIds, Instant now) {
        Optional<PendingSelection> pending = state.game().pendingVigilante();
        if (!pending.isEmpty() && now.isAfter(pending.orElseThrow().expiresAt())) {
            return rerollVigilante(
                state.asPersistentState(),
                Optional.of(pending.orElseThrow().candidateId()),
                onlinePlayerIds,
                now);
        }
        return state;
    }

    /**
     * An empty role, a holder with no record or a holder with no recorded login never counts as
     * inactive.
     */
    private boolean isInactive(
        Optional<UUID> roleHolder, Map<UUID, PlayerState> players, Instant now) {
        if (roleHolder.isEmpty()) {
            return false;
        }
        PlayerState player = players.get(roleHolder.orElseThrow());
        // Inactive means last login plus the inactivity span is not after now. With seven days of
        // inactivity, a login at T is inactive from exactly T+7 days.
        return player != null
            && player.lastLogin().isPresent()
            && !player
                .lastLogin()
                .orElseThrow()
                .plus(this.inactivity)
                .isAfter(now);
    }

    /**
     * A missing record fails. An opt-out deadline still in the future fails, while one at or
     * before now no longer blocks.
     */
    private static boolean eligibleAtConfirmation(PlayerState player, Instant now) {
        return player != null
            && player.optedOutUntil().filter(deadline -> deadline.isAfter(now)).isEmpty();
    }

    /**
     * Clears followerOf only where it points at the previous Vigilante and keeps every other link.
     * With no previous Vigilante, the map is returned as it came.
     */
    private static Map<UUID, PlayerState> clearFollowers(
        Map<UUID, PlayerState> players, Optional<UUID> previousVigilante) {
        if (previousVigilante.isEmpty()) {
            return players;
        }
        Map<UUID, PlayerState> updated = new HashMap<>();
        UUID previous = previousVigilante.orElseThrow();
        for (PlayerState player : players.values()) {
            Optional<UUID> followerOf =
                player.followerOf().filter(id -> !id.equals(previous));
            updated.put(
                player.playerId(),
                new PlayerState(
                    player.playerId(),
                    player.latestName(),
                    player.lastLogin(),
                    player.optedOutUntil(),
                    player.tyrantClass(),
                    followerOf,
                    player.cooldownEnds(),
                    player.readyAbilityItems(),
                    player.capturedMobs()));
        }
        return Map.copyOf(updated);
    }

    /**
     * Rebuilds the game with the given role and pending fields, carrying over lifecycle, pause
     * data, Tyrant level, unspent choices and purchases.
     */
    static GameState copyRoles(
        GameState game,
        Optional<UUID> tyrant,
        Optional<UUID> vigilante,
        Optional<PendingSelection> pendingTyrant,
        Optional<PendingSelection> pendingVigilante) {
        return new GameState(
            game.lifecycle(),
            tyrant,
            vigilante,
            pendingTyrant,
            pendingVigilante,
            game.pausedAt(),
            game.accumulatedPausedTime(),
            game.tyrantLevel(),
            game.unspentChoices(),
            game.purchases());
    }
}
