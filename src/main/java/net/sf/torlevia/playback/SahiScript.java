package net.sf.torlevia.playback;

import java.math.BigDecimal;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Reads and rewrites Sahi steps: {@link #convertStepToJSON(String)} turns {@code _click(_button("Login"));}
 * into {@code [{"step":{"api":"_click","args":[{"api":"_button","args":["Login"]}]}}]};
 * {@link #modifyFunctionNames(String)} puts {@code _sahi.} before each API call.
 */
public class SahiScript {
    private static final Logger logger = Logger.getLogger(SahiScript.class.getName());
    private static final String SAHI_PREFIX = "_sahi.";

    private SahiScript() {
    }

    /**
     * A JSON array with one {"step": {"api": name, "args": [...]}} for each call statement (separated by
     * ';' or line ends). Nested calls become {"api", "args"}; literals become JSON values, a regex its
     * text "/x/i", a bare name or any other expression its source text. "_sahi." is dropped from API
     * names. A string written JSON-escaped (\"...\") is read as the string it stands for.
     */
    public static String convertStepToJSON(String step) {
        StringBuilder sb = new StringBuilder("[");
        Parser parser = new Parser(step == null ? "" : step);
        String statement;
        while ((statement = parser.nextStatement()) != null) {
            if (sb.length() > 1) sb.append(",");
            sb.append("{\"step\":").append(statement).append("}");
        }
        return sb.append("]").toString();
    }

    /**
     * Puts "_sahi." before each call of a name starting with '_' outside strings. Calls already preceded
     * by '.' (such as {@code _sahi._click(}) are left alone, so applying it twice gives the same as once.
     */
    public static String modifyFunctionNames(String step) {
        if (step == null) return null;
        StringBuilder sb = new StringBuilder(step.length() + 32);
        int len = step.length();
        int i = 0;
        char prev = 0;
        while (i < len) {
            char c = step.charAt(i);
            int end = i + 1;
            if (c == '"' || c == '\'') {
                end = skipQuoted(step, i);
            } else if (isIdentPart(c)) {
                while (end < len && isIdentPart(step.charAt(end))) end++;
                if (c == '_' && prev != '.' && nextNonSpace(step, end) == '(') sb.append(SAHI_PREFIX);
            }
            sb.append(step, i, end);
            i = end;
            if (!Character.isWhitespace(c)) prev = c;
        }
        return sb.toString();
    }

    /** {@link #modifyFunctionNames(String)}, escaped to stand inside a JSON string. */
    public static String modifyFunctionNamesInJSON(String step) {
        if (step == null) return null;
        String quoted = Utils.quote(modifyFunctionNames(step));
        return quoted.substring(1, quoted.length() - 1);
    }

    private static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static char nextNonSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i < s.length() ? s.charAt(i) : 0;
    }

    /** End (exclusive) of the quoted string starting at i. */
    private static int skipQuoted(String s, int i) {
        char quote = s.charAt(i++);
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == quote) return i + 1;
            i += c == '\\' ? 2 : 1;
        }
        return s.length();
    }

    private static class ParseError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ParseError(String msg) {
            super(msg, null, false, false);
        }
    }

    private static class Parser {
        private final String s;
        private int pos;
        /** Whether the value last parsed was a call. */
        private boolean call;

        Parser(String s) {
            this.s = s;
        }

        /** The next call statement as JSON, or null at the end; statements that are not calls are skipped. */
        String nextStatement() {
            while (true) {
                skipSpace(true);
                if (pos >= s.length()) return null;
                if (s.charAt(pos) == ';') {
                    pos++;
                    continue;
                }
                int start = pos;
                try {
                    String json = parseValue();
                    skipSpace(false);
                    if (pos < s.length() && ";\n\r".indexOf(s.charAt(pos)) == -1) {
                        throw new ParseError("unexpected '" + s.charAt(pos) + "' at " + pos);
                    }
                    if (call) return json;
                } catch (ParseError e) {
                    logger.fine("Statement not converted: " + e.getMessage() + " in " + s);
                    pos = rawEnd(start, true);
                }
            }
        }

        /** Skips white space; line ends too when withLineEnds. */
        private void skipSpace(boolean withLineEnds) {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))
                    && (withLineEnds || (s.charAt(pos) != '\n' && s.charAt(pos) != '\r'))) {
                pos++;
            }
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        private String parseValue() {
            skipSpace(true);
            call = false;
            char c = peek();
            char next = pos + 1 < s.length() ? s.charAt(pos + 1) : 0;
            if (c == '"' || c == '\'') {
                pos++;
                return Utils.quote(readString(c, false));
            }
            if (c == '\\' && (next == '"' || next == '\'')) {
                pos += 2;
                return Utils.quote(readString(next, true));
            }
            if (c == '/') {
                int start = pos;
                pos = skipQuoted(s, pos);
                while (pos < s.length() && Character.isLetter(s.charAt(pos))) pos++;
                return Utils.quote(s.substring(start, pos));
            }
            if (isDigit(c) || (c == '-' && isDigit(next))) return readNumber();
            if (c == '[') {
                pos++;
                return readList(']');
            }
            if (c == '{') {
                pos++;
                return readObject();
            }
            if (isIdentStart(c)) {
                int start = pos;
                while (pos < s.length() && (isIdentPart(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                String name = s.substring(start, pos);
                skipSpace(true);
                if (peek() == '(') {
                    pos++;
                    while (name.startsWith(SAHI_PREFIX)) name = name.substring(SAHI_PREFIX.length());
                    String args = readList(')');
                    call = true;
                    return "{\"api\":" + Utils.quote(name) + ",\"args\":" + args + "}";
                }
                if ("true".equals(name) || "false".equals(name) || "null".equals(name)) return name;
                return Utils.quote(name);
            }
            throw new ParseError("unexpected '" + c + "' at " + pos);
        }

        /** Reads comma separated values up to the closer (the opener already read) as a JSON array. */
        private String readList(char closer) {
            StringBuilder sb = new StringBuilder("[");
            skipSpace(true);
            while (peek() != closer) {
                if (sb.length() > 1) sb.append(",");
                sb.append(readItem(closer));
            }
            pos++;
            return sb.append("]").toString();
        }

        private String readObject() {
            StringBuilder sb = new StringBuilder("{");
            skipSpace(true);
            while (peek() != '}') {
                char c = peek();
                int start = pos;
                String key;
                if (c == '"' || c == '\'') {
                    pos++;
                    key = readString(c, false);
                } else {
                    while (pos < s.length() && isIdentPart(s.charAt(pos))) pos++;
                    key = s.substring(start, pos);
                }
                skipSpace(true);
                if (key.isEmpty() || peek() != ':') throw new ParseError("property expected at " + start);
                pos++;
                if (sb.length() > 1) sb.append(",");
                sb.append(Utils.quote(key)).append(":").append(readItem('}'));
            }
            pos++;
            return sb.append("}").toString();
        }

        /**
         * One argument, array item or property value, and the ',' after it; an expression that is not a
         * plain value becomes its source text.
         */
        private String readItem(char closer) {
            int start = pos;
            String json;
            try {
                json = parseValue();
                skipSpace(true);
            } catch (ParseError e) {
                json = null;
            }
            if (json == null || (peek() != ',' && peek() != closer)) {
                pos = rawEnd(start, false);
                if (pos >= s.length()) throw new ParseError("'" + closer + "' expected at end");
                json = Utils.quote(s.substring(start, pos).trim());
            }
            if (peek() == ',') {
                pos++;
                skipSpace(true);
            } else if (peek() != closer) {
                throw new ParseError("',' or '" + closer + "' expected at " + pos);
            }
            call = false; // a call inside a list or object does not make it one
            return json;
        }

        /**
         * End of the source text from start: the first ',' or unmatched closer (or, for a statement, ';'
         * or line end) outside strings and brackets.
         */
        private int rawEnd(int start, boolean statement) {
            int depth = 0;
            int i = start;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '"' || c == '\'') {
                    i = skipQuoted(s, i);
                    continue;
                }
                if (c == '(' || c == '[' || c == '{') {
                    depth++;
                } else if (c == ')' || c == ']' || c == '}') {
                    if (depth == 0 && !statement) return i;
                    depth = Math.max(0, depth - 1);
                } else if (depth == 0 && (statement ? ";\n\r".indexOf(c) != -1 : c == ',')) {
                    return i;
                }
                i++;
            }
            return s.length();
        }

        private String readNumber() {
            int start = pos;
            pos++;
            while (pos < s.length() && (isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
            if (pos < s.length() && isIdentPart(s.charAt(pos))) throw new ParseError("bad number at " + start);
            try {
                BigDecimal v = new BigDecimal(s.substring(start, pos)).stripTrailingZeros();
                return v.scale() <= 0 ? v.toBigInteger().toString() : v.toPlainString();
            } catch (NumberFormatException e) {
                throw new ParseError("bad number at " + start);
            }
        }

        /**
         * Reads a string literal body (the opening quote already read) and unescapes it; when jsonEscaped,
         * the literal is itself escaped for a JSON string (\" closes it, \\\" is a quote inside).
         */
        private String readString(char quote, boolean jsonEscaped) {
            StringBuilder sb = new StringBuilder();
            while (pos < s.length()) {
                char c = next(jsonEscaped);
                if (c == quote) return sb.toString();
                if (c == '\\' && pos < s.length()) {
                    c = next(jsonEscaped);
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
                }
                sb.append(c);
            }
            throw new ParseError("unterminated string");
        }

        /** The next character; when jsonEscaped, one JSON escape decoded. */
        private char next(boolean jsonEscaped) {
            char c = s.charAt(pos++);
            if (!jsonEscaped || c != '\\' || pos >= s.length()) return c;
            c = s.charAt(pos++);
            return c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
        }
    }
}
