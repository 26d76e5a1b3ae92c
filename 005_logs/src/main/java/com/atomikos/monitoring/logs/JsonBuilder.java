/*
 * Builds a flat JSON object in a string buffer, and turns events or statistics into JSON by
 * reading their fields through reflection. Call begin, then any number of keyValue calls, then
 * end, and read the result with toString; the first flag puts a comma only between pairs actually
 * written, so skipped nulls leave no stray comma.
 */
package com.atomikos.monitoring.logs;

import com.atomikos.icatch.event.Event;
import com.atomikos.monitoring.Statistics;

import java.lang.reflect.Field;

public class JsonBuilder {

    private static final String DOUBLE_QUOTE = "\"";
    private StringBuffer buffer = new StringBuffer();

    /**
     * Stays true until a pair is written, so it is still true if every value so far was null.
     */
    boolean first = true;

    public JsonBuilder begin() {
        buffer.append("{");
        return this;
    }

    /**
     * A null value writes nothing, not even the key. Every other value is quoted through its
     * toString, with quotes and backslashes escaped, so keyValue("count", 3) gives "count":"3".
     */
    public JsonBuilder keyValue(String key, Object value) {
        if(value != null) {
            if (!first) {
                buffer.append(",");
            }
            buffer.append(DOUBLE_QUOTE).append(key).append(DOUBLE_QUOTE)
                    .append(":")
                    .append(DOUBLE_QUOTE).append(String.valueOf(value).replace("\\", "\\\\").replace(DOUBLE_QUOTE, "\\\"")).append(DOUBLE_QUOTE);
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

    public static String toJson(Event event) {
        return toJsonOfPublicFields(event);
    }

    /**
     * Reads every public field through getFields, including inherited ones; array fields are
     * skipped, and a field whose read throws is left out instead of failing the whole object.
     */
    private static String toJsonOfPublicFields(Object event) {
        JsonBuilder json = new JsonBuilder();
        json.begin();
        json.keyValue("type", event.getClass().getSimpleName());
        Field[] fields = event.getClass().getFields();
        for (Field field : fields) {
            if (!field.getType().isArray()) {
                try {
                    Object value = field.get(event);
                    json.keyValue(field.getName(), value);
                } catch (Exception e) {
                }
            }
        }
        json.end();
        return json.toString();
    }

    public static String toJson(Statistics statistics) {
        return toJsonOfPublicFields(statistics);
    }
}
