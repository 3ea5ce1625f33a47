/*
 * The one JSON reader and writer of the app and the sync library. parse gives ordered maps, lists,
 * strings, booleans, null, Long for whole numbers and Double otherwise, so a 3 reads back as 3 and
 * a hash over it does not change. write keeps each map's own order; canonical sorts the keys at
 * every depth, so equal content gives equal text on every phone.
 */
package com.elrorel.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Minimal JSON: parse, write, canonical text, and typed reads of one key. */
public final class Json {

    /**
     * Private, so the class is only used through its static methods.
     */
    private Json() {
    }

    /** Any JSON value; throws IllegalArgumentException on text that is not JSON. */
    public static Object parse(String text) {
        // Null text fails with the same exception type as malformed text, so a caller needs one
        // catch for both.
        if (text == null) throw new IllegalArgumentException("no JSON text");
        Parser p = new Parser(text);
        Object v = p.value();
        // After the one value only whitespace may follow: for "{} x" the object ends at index 2,
        // the space is skipped, and the parse fails at index 3 with "trailing text".
        p.skipSpace();
        if (p.at < text.length()) throw p.fail("trailing text");
        return v;
    }

    /** A JSON object, or an unchecked exception when the text is not one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        Object v = parse(text);
        // Valid JSON that is not an object, such as "[1]" or "3", is refused here, not by the
        // parser.
        if (!(v instanceof Map)) throw new IllegalArgumentException("JSON text is not an object");
        return (Map<String, Object>) v;
    }

    /**
     * Same result and same exceptions as object.
     */
    public static Map<String, Object> parseObject(String text) {
        return object(text);
    }

    /** Plain JSON text, maps in their own order. */
    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, false);
        return sb.toString();
    }

    /** JSON text with map keys sorted at every depth. */
    public static String canonical(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, true);
        return sb.toString();
    }

    /** The value as text, a number too; null when absent or null. */
    public static String str(Map<String, Object> m, String key) {
        // A missing map reads the same as a missing key; a Long 3 comes back as "3" and Boolean
        // true as "true".
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /** A long from a number or numeric text, else the default. */
    public static long num(Map<String, Object> m, String key, long dflt) {
        Object v = m == null ? null : m.get(key);
        // Any Number is truncated by longValue, so a Double 2.9 gives 2; text is trimmed first, so
        // " 42 " gives 42, while "4.2" or "abc" gives the default.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    public static boolean bool(Map<String, Object> m, String key) {
        // Only a real Boolean true counts: the string "true" or the number 1 gives false, as does
        // a null map.
        return m != null && Boolean.TRUE.equals(m.get(key));
    }

    /** An ordered map from alternating keys and values. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Pairs are taken while a value follows its key, so an odd count drops the last key:
        // map("a", 1, "b") gives {a=1}. A repeated key keeps its first position and takes the
        // later value.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object v, boolean sorted) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else if (v instanceof Boolean || v instanceof Number) {
            // Numbers use their own toString, so a Long 3 writes "3" and a Double 3.0 writes
            // "3.0"; that is why parse keeps whole numbers as Long.
            sb.append(v);
        } else if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            // The TreeMap orders keys by String's natural order, and sorted is passed down in each
            // recursive call, so nested maps inside maps and lists are sorted too.
            if (sorted) m = new TreeMap<String, Object>(m);
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue(), sorted);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o, sorted);
            }
            sb.append(']');
        } else {
            // Any other type is written as the quoted text of its toString, so it reads back as a
            // String, not as the type it was.
            quote(sb, String.valueOf(v));
        }
    }

    private static void quote(StringBuilder sb, String s) {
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

    /**
     * A cursor over the text: each read method starts at the character under at and leaves at just
     * past what it consumed.
     */
    private static final class Parser {
        final String s;
        int at;

        Parser(String s) {
            this.s = s;
        }

        IllegalArgumentException fail(String why) {
            // The message carries the index where reading stopped.
            return new IllegalArgumentException("bad JSON at " + at + ": " + why);
        }

        void skipSpace() {
            while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++;
        }

        Object value() {
            skipSpace();
            if (at >= s.length()) throw fail("unexpected end");
            char c = s.charAt(at);
            // The first character after whitespace picks the reader; keywords are matched by
            // prefix only, and anything else goes to number, which fails with "unexpected
            // character" when no number character is there.
            if (c == '{') return obj();
            if (c == '[') return list();
            if (c == '"') return string();
            if (s.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
            if (s.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
            if (s.startsWith("null", at)) { at += 4; return null; }
            return number();
        }

        Map<String, Object> obj() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            at++;
            skipSpace();
            // An empty object ends at once; without this check the loop would demand a key.
            if (at < s.length() && s.charAt(at) == '}') { at++; return m; }
            while (true) {
                skipSpace();
                // This runs after each comma too, so a trailing comma as in {"a":1,} fails with
                // "expected a key".
                if (at >= s.length() || s.charAt(at) != '"') throw fail("expected a key");
                String k = string();
                skipSpace();
                if (at >= s.length() || s.charAt(at) != ':') throw fail("expected :");
                at++;
                // A repeated key replaces the earlier value and keeps the earlier position.
                m.put(k, value());
                skipSpace();
                if (at >= s.length()) throw fail("unclosed object");
                // The separator is consumed here, so the next loop starts after the comma.
                char c = s.charAt(at++);
                if (c == '}') return m;
                if (c != ',') throw fail("expected , or }");
            }
        }

        List<Object> list() {
            List<Object> l = new ArrayList<Object>();
            at++;
            skipSpace();
            // An empty array ends at once; a trailing comma as in [1,] reaches value at the ']'
            // and fails in number.
            if (at < s.length() && s.charAt(at) == ']') { at++; return l; }
            while (true) {
                l.add(value());
                skipSpace();
                if (at >= s.length()) throw fail("unclosed array");
                char c = s.charAt(at++);
                if (c == ']') return l;
                if (c != ',') throw fail("expected , or ]");
            }
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            at++;
            while (true) {
                if (at >= s.length()) throw fail("unclosed string");
                char c = s.charAt(at++);
                if (c == '"') return sb.toString();
                // Any unescaped character, control characters included, is taken as it stands.
                if (c != '\\') { sb.append(c); continue; }
                if (at >= s.length()) throw fail("unclosed string");
                char e = s.charAt(at++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (at + 4 > s.length()) throw fail("short \\u escape");
                        try {
                            // The four characters are read as hex into one UTF-16 unit, so a
                            // character outside the basic plane arrives as two escapes that join
                            // in the builder.
                            sb.append((char) Integer.parseInt(s.substring(at, at + 4), 16));
                        } catch (NumberFormatException x) {
                            throw fail("bad \\u escape");
                        }
                        at += 4;
                        break;
                    // Any other escaped character stands for itself: \" gives ", \\ gives \, \/
                    // gives /, and \q gives q.
                    default: sb.append(e);
                }
            }
        }

        Object number() {
            int start = at;
            while (at < s.length() && "+-0123456789.eE".indexOf(s.charAt(at)) >= 0) at++;
            String n = s.substring(start, at);
            if (n.isEmpty()) throw fail("unexpected character");
            try {
                // Without '.', 'e' or 'E' the text becomes a Long, so "3" and "-12" are Longs
                // while "3.0" and "1e2" are Doubles.
                if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) return Long.valueOf(n);
                return Double.valueOf(n);
            } catch (NumberFormatException e) {
                // A malformed run such as "1-2", or a whole number past the range of long, ends up
                // here.
                throw fail("bad number " + n);
            }
        }
    }
}
