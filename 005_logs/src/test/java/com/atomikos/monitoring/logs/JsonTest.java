/*
 * Checks the JSON log output. The static block selects the json format as the class loads, before
 * any test formats. The tests compare the text written for an event and for Statistics, including
 * how quotes and backslashes are escaped.
 */
package com.atomikos.monitoring.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atomikos.icatch.event.recovery.RecoveryLeaderElectedEvent;
import com.atomikos.monitoring.Statistics;
import org.junit.jupiter.api.Test;

class JsonTest {

    static {
        System.setProperty("com.atomikos.monitoring.logs.format", "json");
    }

    @Test
    void configuredJsonFormatWritesTimestampTypeAndFields() {
        RecoveryLeaderElectedEvent event = new RecoveryLeaderElectedEvent("jvm \"1\" \\");
        // @timestamp comes first, then type, then the fields; the quote and backslash in jvmId are
        // escaped with a backslash.
        assertEquals("{\"@timestamp\":\"" + Strategies.toISO8601(event.eventCreationTimestamp)
                + "\",\"type\":\"RecoveryLeaderElectedEvent\",\"jvmId\":\"jvm \\\"1\\\" \\\\\"}", Strategies.format(event.eventCreationTimestamp, event));
    }

    @Test
    void jsonBuilderListsTheTypeAndPublicFieldsOfEventsAndStatistics() {
        String eventJson = JsonBuilder.toJson(new RecoveryLeaderElectedEvent("jvm \"1\" \\"));
        assertTrue(eventJson.startsWith("{\"type\":\"RecoveryLeaderElectedEvent\",") && eventJson.contains("\"jvmId\":\"jvm \\\"1\\\" \\\\\""), eventJson);

        String json = JsonBuilder.toJson(new Statistics(10, 80, 10, 10, 0, 0, 8, 27, 60, 500, 500, 8, 1, 1, 0, 0));
        // All values are written as quoted strings, so splitting on "," gives 17 parts, one per
        // pair: type plus the sixteen Statistics values.
        assertTrue(json.startsWith("{\"type\":\"Statistics\",") && json.contains("\"percentCommitted\":\"80.0\"") && json.split("\",\"").length == 17, json);
    }
}
