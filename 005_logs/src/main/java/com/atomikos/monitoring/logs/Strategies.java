/*
 * Chooses once, at class load, how monitoring events and statistics become a single log line, and
 * formats them by reading their public fields through reflection. The static initializer reads the
 * format property and stores the chosen Strategy in INSTANCE. Every monitor then calls format,
 * which hands off to that Strategy. Both layouts start with the timestamp in ISO-8601, then the
 * simple class name as type, then each public non-array field except eventCreationTimestamp.
 */
package com.atomikos.monitoring.logs;

import com.atomikos.icatch.config.Configuration;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

class Strategies {

    /**
     * This field is package-visible and not final, so it can be replaced after class
     * initialization; the initializer fills it only when it is null.
     */
    static Strategy INSTANCE;

    static {
        if (INSTANCE == null) {
            INSTANCE = fromConfiguration();
        }
    }

    interface Strategy {
        String format(long timestamp, Object object);
    }

    static class JsonStrategy implements Strategy {
        public String format(long timestamp, Object object) {
            JsonBuilder json = new JsonBuilder();
            json.begin();
            json.keyValue("@timestamp", toISO8601(timestamp));
            json.keyValue("type", object.getClass().getSimpleName());
            Field[] fields = object.getClass().getFields();
            for (Field field : fields) {
                if (!ignore(field)) {
                    try {
                        Object value = field.get(object);
                        json.keyValue(field.getName(), value);
                    } catch (Exception e) {
                    }
                }
            }
            json.end();
            return json.toString();
        }
    }

    /**
     * Values are appended raw, neither quoted nor escaped, and a null field prints as null; for
     * example, a field count holding 3 adds " count=3". The JSON layout instead leaves out null
     * fields.
     */
    static class KeyValueStrategy implements Strategy {
        public String format(long timestamp, Object object) {
            StringBuffer splunk = new StringBuffer();
            splunk.append(toISO8601(timestamp));
            splunk.append(" type=").append(object.getClass().getSimpleName());
            Field[] fields = object.getClass().getFields();
            for (Field field : fields) {
                if (!ignore(field)) {
                    try {
                        Object value = field.get(object);
                        splunk.append(" ").append(field.getName()).append("=").append(value);
                    } catch (Exception e) {}
                }
            }
            return splunk.toString();
        }
    }

    static String format(long timestamp, Object object) {
        return INSTANCE.format(timestamp, object);
    }

    /**
     * Runs once, from the static initializer; "json" matches in any letter case, and any other
     * value, null included, selects the key-value layout.
     */
    private static Strategy fromConfiguration() {
        String value = Configuration.getConfigProperties().getProperty("com.atomikos.monitoring.logs.format");
        if ("json".equalsIgnoreCase(value)) {
            return new JsonStrategy();
        }
        return new KeyValueStrategy();
    }

    // the timestamp is already printed separately; arrays have no useful toString
    private static boolean ignore(Field field) {
        return field.getName().equals("eventCreationTimestamp") || field.getType().isArray();
    }

    /**
     * Converts epoch milliseconds to the system default zone and keeps its offset; 0 on a UTC
     * machine gives 1970-01-01T00:00:00Z.
     */
    static String toISO8601(long timestamp) {
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
        return zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }


    /**
     * Follows the same rules as the top-level JsonBuilder: a null value is left out along with its
     * key, values are quoted and escaped, and keys are written as given.
     */
    static class JsonBuilder {

        private static final String DOUBLE_QUOTE = "\"";
        private StringBuffer buffer = new StringBuffer();

        boolean first = true;

        public JsonBuilder begin() {
            buffer.append("{");
            return this;
        }

        public JsonBuilder keyValue(String key, Object value) {
            if(value != null) {
                if (!first) {
                    buffer.append(",");
                }
                buffer.append(DOUBLE_QUOTE).append(key).append(DOUBLE_QUOTE).append(":").append(DOUBLE_QUOTE).append(String.valueOf(value).replace("\\", "\\\\").replace(DOUBLE_QUOTE, "\\\"")).append(DOUBLE_QUOTE);
                first = false;
            }
            return this;
        }

        public JsonBuilder end() {
            buffer.append("}");
            return this;
        }

        public String toString() {
            return buffer.toString();
        }
    }
}
