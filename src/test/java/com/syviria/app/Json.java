/* Plain JSON for the harness: writes channel values and reads call arguments. */
package com.syviria.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Json instance exists only for one read: it holds the text and a cursor that value and skip
 * move forward, while writing needs no instance.
 */
public final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    /**
     * Maps and iterables recurse, byte arrays are shown only as their length (three bytes print as
     * <3 bytes>, which is not JSON), and any other object is quoted through toString.
     */
    private static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof String) quote(b, (String) v);
        else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else if (v instanceof byte[]) b.append("<").append(((byte[]) v).length).append(" bytes>");
        else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                // Keys go through String.valueOf, so an Integer key 1 is written "1"; entries
                // follow the map's own iteration order, so a Map.of with several keys has no fixed
                // order in the text.
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Iterable) {
            b.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) v) {
                if (!first) b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else quote(b, v.toString());
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** Reads JSON as the codec's values: Map, List, String, Integer or Long, Double, Boolean. */
    public static Object read(String text) {
        // Surrounding whitespace is trimmed, and blank text reads as null rather than failing.
        Json j = new Json(text.trim());
        if (j.s.isEmpty()) return null;
        return j.value();
    }

    /**
     * Reads one value at the cursor by recursive descent and leaves the cursor after it; the text
     * is expected to be well-formed JSON.
     */
    private Object value() {
        skip();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            skip();
            if (s.charAt(i) == '}') { i++; return m; }
            while (true) {
                skip();
                String k = (String) value();
                skip();
                // The character after the key is taken to be the colon.
                i++; // ':'
                m.put(k, value());
                skip();
                // After each member the cursor moves past one character; a '}' ends the object,
                // and any other character is taken as the separator before the next member.
                if (s.charAt(i++) == '}') return m;
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            skip();
            if (s.charAt(i) == ']') { i++; return l; }
            while (true) {
                l.add(value());
                skip();
                if (s.charAt(i++) == ']') return l;
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            i++;
            while (s.charAt(i) != '"') {
                char d = s.charAt(i++);
                if (d == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'n') b.append('\n');
                    else if (e == 't') b.append('\t');
                    else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else b.append(e);
                } else b.append(d);
            }
            i++;
            return b.toString();
        }
        // Anything else is a bare token running up to a comma, a closing bracket or brace, a
        // space, a tab or a newline.
        int start = i;
        while (i < s.length() && ",}] \t\n".indexOf(s.charAt(i)) < 0) i++;
        String w = s.substring(start, i);
        if (w.equals("null")) return null;
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        // A dot or an exponent letter makes a Double, so "1.5" and "1e3" both read as Double.
        if (w.contains(".") || w.contains("e") || w.contains("E")) return Double.valueOf(w);
        long n = Long.parseLong(w);
        // Whole numbers become Integer when they fit in 32 bits and Long otherwise: "5" reads as
        // Integer 5 and "3000000000" as a Long.
        return n == (int) n ? (Object) (int) n : (Object) n;
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }
}
