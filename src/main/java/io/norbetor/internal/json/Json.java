/*
 * Compact JSON text for request bodies, and the reader behind JsonNode.parse. write takes maps,
 * lists and other iterables, arrays, strings, numbers, booleans, null and JsonNode; map entries
 * whose value is null are left out, the way RequestExecutor drops null query values. read keeps
 * object key order (LinkedHashMap), gives whole numbers as Long and others as Double, and throws
 * JsonException on malformed text.
 */
package io.norbetor.internal.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON writer and reader; the SDK has no third-party dependency.
 */
public final class Json {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private Json() {}

    /**
     * Serialize a value as compact JSON (no spaces).
     *
     * @throws JsonException for a non-finite number or a type JSON cannot hold
     */
    public static String write(Object value) {
        // One builder is shared down the recursion, and each nested value appends to it in place.
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        // A node is unwrapped before the null check, so a node wrapping null writes null and a
        // node inside a map or list writes as its raw value.
        if (v instanceof JsonNode) v = ((JsonNode) v).raw();
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String || v instanceof Character || v instanceof Enum) {
            // Enums are written through toString, which for the model enums is their wire value,
            // for example SearchSort.DISTANCE becomes "distance".
            string(sb, v.toString());
        } else if (v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // NaN and the infinities have no JSON form, so for example a computed 0.0/0.0 is
            // refused here rather than written as NaN.
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new JsonException("JSON cannot hold the number " + d);
            sb.append(v);
        } else if (v instanceof Number) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Null-valued entries are skipped. first is cleared only once an entry is written,
                // so {a=null, b=1} gives {"b":1} with no leading comma.
                if (e.getValue() == null) continue;
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string key is written as its text.
                string(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Iterable || v.getClass().isArray()) {
            sb.append('[');
            // Elements are first copied into one list, so an Iterable and any array (primitive
            // arrays too, via reflection) share the comma loop below. Unlike map values, null
            // elements are kept and written as null.
            List<Object> items = new ArrayList<>();
            if (v instanceof Iterable) {
                for (Object o : (Iterable<?>) v) items.add(o);
            } else {
                for (int i = 0; i < Array.getLength(v); i++) items.add(Array.get(v, i));
            }
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, items.get(i));
            }
            sb.append(']');
        } else {
            // Any other type, such as a plain object, is refused rather than written by its
            // toString.
            throw new JsonException("JSON cannot hold a " + v.getClass().getName());
        }
    }

    private static void string(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /** Decode JSON text into maps, lists, strings, numbers, booleans and null. */
    static Object read(String text) {
        if (text == null) throw new JsonException("No JSON text.");
        Reader r = new Reader(text);
        // pos always marks the next unread character. value() consumes one value, and only
        // whitespace may follow it, so "1 2" fails at position 2.
        Object v = r.value();
        r.skipSpace();
        if (r.pos < text.length()) throw r.error("unexpected text after the value");
        return v;
    }

    /** Recursive-descent reader over one string. */
    private static final class Reader {
        private final String s;
        /**
         * Shared cursor: each parse method starts at its own first character and leaves pos just
         * past what it consumed. Error messages report pos.
         */
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        Object value() {
            skipSpace();
            // Hitting the end before a value, as with empty or all-blank text, gives "unexpected
            // end".
            if (pos >= s.length()) throw error("unexpected end");
            char c = s.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    // A number must start with '-' or a digit, so "+1" and ".5" are refused.
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            pos++;
            skipSpace();
            // peek gives '\0' past the end, so an unclosed "{" goes on into the loop and fails
            // with "expected a key".
            if (peek() == '}') { pos++; return m; }
            while (true) {
                skipSpace();
                // A trailing comma, as in {"a":1,}, lands here at '}' and fails because a key must
                // be quoted.
                if (peek() != '"') throw error("expected a key");
                String key = string();
                skipSpace();
                expect(':');
                // A repeated key replaces the earlier value but keeps the earlier position in the
                // LinkedHashMap.
                m.put(key, value());
                skipSpace();
                if (peek() == ',') { pos++; continue; }
                expect('}');
                return m;
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            // A trailing comma, as in [1,], makes value() meet ']' and fail with "unexpected ']'".
            if (peek() == ']') { pos++; return list; }
            while (true) {
                list.add(value());
                skipSpace();
                if (peek() == ',') { pos++; continue; }
                expect(']');
                return list;
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            // Skips the opening quote. Characters are copied as is up to the next unescaped quote,
            // control characters included.
            pos++;
            while (true) {
                if (pos >= s.length()) throw error("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw error("unterminated escape");
                char e = s.charAt(pos++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("short \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        // pos advances only after a successful parse, so an error reports the
                        // position at the start of the hex digits.
                        pos += 4;
                        break;
                    default: throw error("bad escape \\" + e);
                }
            }
        }

        private Object number() {
            int start = pos;
            // The scan takes every digit, '.', 'e', 'E', '+' and '-' without checking their order;
            // parsing then decides. For example, "1-2" fails both parses and gives "bad number
            // 1-2".
            if (peek() == '-') pos++;
            while (pos < s.length() && "0123456789.eE+-".indexOf(s.charAt(pos)) >= 0) pos++;
            String t = s.substring(start, pos);
            try {
                // Text without '.', 'e' or 'E' is first tried as a Long: "42" gives 42L. One too
                // large for a long, such as 9223372036854775808, falls through and becomes the
                // Double 9.223372036854776E18.
                if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0) {
                    try {
                        return Long.parseLong(t);
                    } catch (NumberFormatException tooLong) {
                        // falls through to a double
                    }
                }
                return Double.parseDouble(t);
            } catch (NumberFormatException ex) {
                throw error("bad number " + t);
            }
        }

        private Object literal(String word, Object v) {
            // The whole word must match at pos, so "tru" fails here. "trueX" passes here, but at
            // top level it fails later with "unexpected text after the value".
            if (!s.startsWith(word, pos)) throw error("unexpected text");
            pos += word.length();
            return v;
        }

        private void expect(char c) {
            if (peek() != c) throw error("expected '" + c + "'");
            pos++;
        }

        private char peek() {
            // '\0' past the end lets callers compare against a real character without checking
            // bounds.
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        JsonException error(String what) {
            // Returned rather than thrown, so callers write throw error(...), and the compiler
            // sees that control stops there.
            return new JsonException("Malformed JSON at " + pos + ": " + what + ".");
        }
    }
}
