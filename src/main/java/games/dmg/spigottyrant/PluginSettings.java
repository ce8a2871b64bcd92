/*
 * Reads four timing settings from a config map as ISO-8601 durations, such as P3D for three days.
 * Whether they are positive is checked separately by PluginSettingsValidator.
 */
package games.dmg.spigottyrant;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Map;

public record PluginSettings(
    Duration candidateActivityWindow,
    Duration pendingSelectionTimeout,
    Duration roleInactivity,
    Duration selectionRetryInterval) {
    public static PluginSettings from(Map<String, Object> values) {
        return new PluginSettings(
            duration(values, "candidate-activity-window"),
            duration(values, "pending-selection-timeout"),
            duration(values, "role-inactivity"),
            duration(values, "selection-retry-interval"));
    }

    private static Duration duration(Map<String, Object> values, String key) {
        try {
            // A missing key becomes the text "null" and fails to parse. Arguments are read left to
            // right, so an empty map reports candidate-activity-window first. Non-string values
            // are parsed from their string form.
            return Duration.parse(String.valueOf(values.get(key)));
        } catch (DateTimeParseException exception) {
            throw new IllegalArgumentException(
                key + " must be an ISO-8601 duration, was " + values.get(key), exception);
        }
    }
}
