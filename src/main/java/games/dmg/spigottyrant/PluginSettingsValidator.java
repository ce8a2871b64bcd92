package games.dmg.spigottyrant;

import java.time.Duration;

public final class PluginSettingsValidator {
    private PluginSettingsValidator() {
    }

    public static PluginSettings validate(PluginSettings settings) {
        requirePositive(settings.candidateActivityWindow(), "candidate-activity-window");
        requirePositive(settings.pendingSelectionTimeout(), "pending-selection-timeout");
        requirePositive(settings.roleInactivity(), "role-inactivity");
        requirePositive(settings.selectionRetryInterval(), "selection-retry-interval");
        return settings;
    }

    private static void requirePositive(Duration value, String key) {
        if (value.isNegative() || value.isZero()) {
            throw new IllegalArgumentException(key + " must be positive, was " + value);
        }
    }
}
