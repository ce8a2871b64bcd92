/*
 * Rejects settings that hold any zero or negative duration; otherwise returns the same settings
 * unchanged, so the call can be chained.
 */
package games.dmg.spigottyrant;

import java.util.Map;

public final class PluginSettingsValidator {
    public static PluginSettings validate(PluginSettings settings) {
        // Map.of iterates in no fixed order, so when several settings are bad, which key gets
        // reported can vary.
        Map.of(
                "candidate-activity-window", settings.candidateActivityWindow(),
                "pending-selection-timeout", settings.pendingSelectionTimeout(),
                "role-inactivity", settings.roleInactivity(),
                "selection-retry-interval", settings.selectionRetryInterval())
            .forEach((key, value) -> {
                if (value.isNegative() || value.isZero()) {
                    throw new IllegalArgumentException(key + " must be positive, was " + value);
                }
            });
        return settings;
    }
}
