package net.sf.torlevia.playback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reads and rewrites Sahi steps.
 * <ul>
 * <li>{@link #convertStepToJSON(String)} turns a step such as {@code _click(_button("Login"));} into
 * {@code [{"step":{"api":"_click","args":[{"api":"_button","args":["Login"]}]}}]}.</li>
 * <li>{@link #modifyFunctionNames(String)} puts {@code _sahi.} before each API call.</li>
 * <li>{@link #modifyFunctionNamesInJSON(String)} does the same and escapes the result for a JSON string.</li>
 * </ul>
 */
public class SahiScript {
    private static final Logger logger = Logger.getLogger(SahiScript.class.getName());
    private static final String SAHI_PREFIX = "_sahi.";

    private SahiScript() {
    }

    /**
     * A JSON array with one {"step": {"api": name, "args": [...]}} for each statement (call) of the step.
     * Statements are separated by ';' or line ends. Nested calls become {"api": .., "args": [..]}; string
     * literals become JSON strings, numbers numbers, true/false booleans, null/undefined null, array and
     * object literals arrays and objects, a regex literal the string "/x/flags", a bare identifier its
     * name as a string, and any other argument expression its source text as a string. A leading
     * "_sahi." is dropped from API names. A string written JSON-escaped (\"...\", as a step put into
     * a JSON string) is read as the string it stands for. Statements that are not calls are left out.
     */
    public static String convertStepToJSON(String step) {
        StringBuilder sb = new StringBuilder("[");
        if (step != null) {
            Parser parser = new Parser(step);
            List<String> statements = parser.parseStatements();
            for (int i = 0; i < statements.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append("{\"step\":").append(statements.get(i)).append("}");
            }
        }
        return sb.append("]").toString();
    }

    /**
     * Puts "_sahi." before each call of a name starting with '_' ({@code _name(}) outside string, regex
     * literals and comments. Calls already preceded by '.' (such as {@code _sahi._click(}) are left
     * alone, so applying it twice gives the same as once.
     */
    public static String modifyFunctionNames(String step) {
        if (step == null) return null;
        StringBuilder sb = new StringBuilder(step.length() + 32);
        int len = step.length();
        int i = 0;
        char prevSignificant = 0;
        String prevWord = "";
        while (i < len) {
            char c = step.charAt(i);
            if (c == '"' || c == '\'' || c == '`') {
                int end = skipQuoted(step, i);
                sb.append(step, i, end);
                i = end;
                prevSignificant = c;
                prevWord = "";
            } else if (c == '/' && i + 1 < len && step.charAt(i + 1) == '/') {
                int end = step.indexOf('\n', i);
                end = end == -1 ? len : end;
                sb.append(step, i, end);
                i = end;
            } else if (c == '/' && i + 1 < len && step.charAt(i + 1) == '*') {
                int end = step.indexOf("*/", i + 2);
                end = end == -1 ? len : end + 2;
                sb.append(step, i, end);
                i = end;
            } else if (c == '/' && isRegexStart(prevSignificant)) {
                int end = skipRegex(step, i);
                sb.append(step, i, end);
                i = end;
                prevSignificant = '/';
                prevWord = "";
            } else if (isIdentStart(c)) {
                int end = i + 1;
                while (end < len && isIdentPart(step.charAt(end))) end++;
                String word = step.substring(i, end);
                if (c == '_' && prevSignificant != '.' && !"function".equals(prevWord)
                        && nextNonSpace(step, end) == '(') {
                    sb.append(SAHI_PREFIX);
                }
                sb.append(word);
                i = end;
                prevSignificant = 'a';
                prevWord = word;
            } else if (isDigit(c)) {
                int end = i + 1;
                while (end < len && (isIdentPart(step.charAt(end)) || step.charAt(end) == '.')) end++;
                sb.append(step, i, end);
                i = end;
                prevSignificant = '0';
                prevWord = "";
            } else {
                sb.append(c);
                i++;
                if (!Character.isWhitespace(c)) {
                    prevSignificant = c;
                    prevWord = "";
                }
            }
        }
        return sb.toString();
    }

    /**
     * {@link #modifyFunctionNames(String)}, then escaped to stand inside a JSON string (without the
     * surrounding quotes): backslashes, double quotes and control characters are escaped.
     */
    public static String modifyFunctionNamesInJSON(String step) {
        if (step == null) return null;
        return escapeJSON(modifyFunctionNames(step));
    }

    // ---- helpers shared by the scanner and the parser ----

    private static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** Whether a '/' after this significant character starts a regex literal (rather than a division). */
    private static boolean isRegexStart(char prevSignificant) {
        return prevSignificant == 0 || "(,=:[!&|?{};+-*%<>~^".indexOf(prevSignificant) != -1;
    }

    private static char nextNonSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i < s.length() ? s.charAt(i) : 0;
    }

    /** End (exclusive) of the quoted string starting at i. */
    private static int skipQuoted(String s, int i) {
        char quote = s.charAt(i);
        i++;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\') {
                i += 2;
            } else if (c == quote) {
                return i + 1;
            } else {
                i++;
            }
        }
        return s.length();
    }

    /** End (exclusive) of the regex literal (with its flags) starting at i. */
    private static int skipRegex(String s, int i) {
        i++;
        boolean inClass = false;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == '\n' || c == '\r') return i;
            if (inClass) {
                if (c == ']') inClass = false;
            } else if (c == '[') {
                inClass = true;
            } else if (c == '/') {
                i++;
                while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
                return i;
            }
            i++;
        }
        return s.length();
    }

    static String escapeJSON(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    static String quoteJSON(String s) {
        return "\"" + escapeJSON(s) + "\"";
    }

    // ---- the step parser ----

    private static class ParseError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ParseError(String msg) {
            super(msg, null, false, false);
        }
    }

    /** A parsed value as JSON text. */
    private static class Val {
        final String json;
        final boolean call;

        Val(String json, boolean call) {
            this.json = json;
            this.call = call;
        }
    }

    /** A source of characters for a string literal: plain, or JSON-escaped once more. */
    private interface CharSource {
        boolean hasNext();

        char next();
    }

    private static class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        List<String> parseStatements() {
            List<String> out = new ArrayList<String>();
            while (true) {
                skipSpace(true);
                if (pos >= s.length()) break;
                if (s.charAt(pos) == ';') {
                    pos++;
                    continue;
                }
                int start = pos;
                try {
                    Val v = parseValue();
                    skipSpace(false);
                    if (pos < s.length() && ";\n\r".indexOf(s.charAt(pos)) == -1) {
                        throw new ParseError("unexpected '" + s.charAt(pos) + "' at " + pos);
                    }
                    if (v.call) {
                        out.add(v.json);
                    }
                } catch (ParseError e) {
                    logger.fine("Statement not converted: " + e.getMessage() + " in " + s);
                    pos = rawEnd(start, true);
                }
            }
            return out;
        }

        /** Skips white space and comments; line ends too when withLineEnds. */
        private void skipSpace(boolean withLineEnds) {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '\n' || c == '\r') {
                    if (!withLineEnds) return;
                    pos++;
                } else if (Character.isWhitespace(c)) {
                    pos++;
                } else if (c == '/' && pos + 1 < s.length() && s.charAt(pos + 1) == '/') {
                    while (pos < s.length() && s.charAt(pos) != '\n' && s.charAt(pos) != '\r') pos++;
                } else if (c == '/' && pos + 1 < s.length() && s.charAt(pos + 1) == '*') {
                    int end = s.indexOf("*/", pos + 2);
                    pos = end == -1 ? s.length() : end + 2;
                } else {
                    return;
                }
            }
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        private Val parseValue() {
            skipSpace(true);
            if (pos >= s.length()) throw new ParseError("value expected at end");
            char c = s.charAt(pos);
            if (c == '"' || c == '\'' || c == '`') {
                pos++;
                return new Val(quoteJSON(readString(plainSource(), c)), false);
            }
            if (c == '\\' && pos + 1 < s.length() && (s.charAt(pos + 1) == '"' || s.charAt(pos + 1) == '\'')) {
                CharSource src = escapedSource();
                char quote = src.next();
                return new Val(quoteJSON(readString(src, quote)), false);
            }
            if (c == '/') {
                int end = skipRegex(s, pos);
                String regex = s.substring(pos, end);
                pos = end;
                return new Val(quoteJSON(regex), false);
            }
            if (isDigit(c) || ((c == '-' || c == '+' || c == '.') && pos + 1 < s.length()
                    && (isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '.'))) {
                return new Val(readNumber(), false);
            }
            if (c == '[') {
                pos++;
                return new Val(readList(']'), false);
            }
            if (c == '{') {
                pos++;
                return new Val(readObject(), false);
            }
            if (isIdentStart(c)) {
                String name = readPath();
                skipSpace(true);
                if (peek() == '(') {
                    pos++;
                    while (name.startsWith(SAHI_PREFIX)) name = name.substring(SAHI_PREFIX.length());
                    String args = readList(')');
                    return new Val("{\"api\":" + quoteJSON(name) + ",\"args\":" + args + "}", true);
                }
                if ("true".equals(name) || "false".equals(name)) return new Val(name, false);
                if ("null".equals(name) || "undefined".equals(name)) return new Val("null", false);
                return new Val(quoteJSON(name), false);
            }
            throw new ParseError("unexpected '" + c + "' at " + pos);
        }

        /** Reads a dotted name such as _sahi._button (white space around dots allowed). */
        private String readPath() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int start = pos;
                while (pos < s.length() && isIdentPart(s.charAt(pos))) pos++;
                sb.append(s, start, pos);
                int save = pos;
                skipSpace(true);
                if (peek() == '.' && pos + 1 < s.length()) {
                    pos++;
                    skipSpace(true);
                    if (pos < s.length() && isIdentStart(s.charAt(pos))) {
                        sb.append('.');
                        continue;
                    }
                }
                pos = save;
                return sb.toString();
            }
        }

        /** Reads comma separated values up to the closer (the opener already read) as a JSON array. */
        private String readList(char closer) {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            while (true) {
                skipSpace(true);
                if (pos >= s.length()) throw new ParseError("'" + closer + "' expected at end");
                if (s.charAt(pos) == closer) {
                    pos++;
                    break;
                }
                if (!first) sb.append(",");
                sb.append(readItem(closer));
                first = false;
                skipSpace(true);
                if (peek() == ',') {
                    pos++;
                } else if (peek() != closer) {
                    throw new ParseError("',' or '" + closer + "' expected at " + pos);
                }
            }
            return sb.append("]").toString();
        }

        /** One argument or array item; an expression that is not a plain value becomes its source text. */
        private String readItem(char closer) {
            int start = pos;
            try {
                Val v = parseValue();
                skipSpace(true);
                if (peek() == ',' || peek() == closer) return v.json;
            } catch (ParseError e) {
                // read as source text below
            }
            int end = rawEnd(start, false);
            if (end >= s.length()) throw new ParseError("'" + closer + "' expected at end");
            pos = end;
            return quoteJSON(s.substring(start, end).trim());
        }

        /**
         * End of the source text starting at start: the first ',' or unmatched closer (or, for a
         * statement, ';' or line end) outside strings and brackets.
         */
        private int rawEnd(int start, boolean statement) {
            int depth = 0;
            int i = start;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '"' || c == '\'' || c == '`') {
                    i = skipQuoted(s, i);
                    continue;
                }
                if (c == '(' || c == '[' || c == '{') {
                    depth++;
                } else if (c == ')' || c == ']' || c == '}') {
                    if (depth == 0 && !statement) return i;
                    depth = Math.max(0, depth - 1);
                } else if (depth == 0) {
                    if (statement && (c == ';' || c == '\n' || c == '\r')) return i;
                    if (!statement && c == ',') return i;
                }
                i++;
            }
            return s.length();
        }

        private String readObject() {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            while (true) {
                skipSpace(true);
                if (pos >= s.length()) throw new ParseError("'}' expected at end");
                char c = s.charAt(pos);
                if (c == '}') {
                    pos++;
                    break;
                }
                String key;
                if (c == '"' || c == '\'') {
                    pos++;
                    key = readString(plainSource(), c);
                } else if (isIdentPart(c)) {
                    int start = pos;
                    while (pos < s.length() && (isIdentPart(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                    key = s.substring(start, pos);
                } else {
                    throw new ParseError("property name expected at " + pos);
                }
                skipSpace(true);
                if (peek() != ':') throw new ParseError("':' expected at " + pos);
                pos++;
                if (!first) sb.append(",");
                sb.append(quoteJSON(key)).append(":").append(readItem('}'));
                first = false;
                skipSpace(true);
                if (peek() == ',') {
                    pos++;
                } else if (peek() != '}') {
                    throw new ParseError("',' or '}' expected at " + pos);
                }
            }
            return sb.append("}").toString();
        }

        private String readNumber() {
            int start = pos;
            if (peek() == '-' || peek() == '+') pos++;
            String text;
            if (peek() == '0' && pos + 1 < s.length() && (s.charAt(pos + 1) == 'x' || s.charAt(pos + 1) == 'X')) {
                pos += 2;
                int digits = pos;
                while (pos < s.length() && Character.digit(s.charAt(pos), 16) != -1) pos++;
                if (digits == pos) throw new ParseError("bad number at " + start);
                BigDecimal v = new BigDecimal(new java.math.BigInteger(s.substring(digits, pos), 16));
                text = (s.charAt(start) == '-' ? v.negate() : v).toPlainString();
            } else {
                while (pos < s.length() && (isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                    pos++;
                    if (peek() == '-' || peek() == '+') pos++;
                    while (pos < s.length() && isDigit(s.charAt(pos))) pos++;
                }
                String num = s.substring(start, pos);
                if (num.startsWith("+")) num = num.substring(1);
                try {
                    BigDecimal v = new BigDecimal(num);
                    if (v.signum() == 0) {
                        text = "0";
                    } else {
                        BigDecimal stripped = v.stripTrailingZeros();
                        text = stripped.scale() <= 0 ? stripped.toBigInteger().toString() : stripped.toPlainString();
                    }
                } catch (NumberFormatException e) {
                    throw new ParseError("bad number at " + start);
                }
            }
            if (pos < s.length() && isIdentPart(s.charAt(pos))) throw new ParseError("bad number at " + start);
            return text;
        }

        private CharSource plainSource() {
            return new CharSource() {
                public boolean hasNext() {
                    return pos < s.length();
                }

                public char next() {
                    return s.charAt(pos++);
                }
            };
        }

        /** Characters of text escaped for a JSON string, decoded one at a time. */
        private CharSource escapedSource() {
            return new CharSource() {
                public boolean hasNext() {
                    return pos < s.length();
                }

                public char next() {
                    char c = s.charAt(pos++);
                    if (c != '\\' || pos >= s.length()) return c;
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n': return '\n';
                        case 'r': return '\r';
                        case 't': return '\t';
                        case 'b': return '\b';
                        case 'f': return '\f';
                        case 'u':
                            if (pos + 4 <= s.length()) {
                                try {
                                    char u = (char) Integer.parseInt(s.substring(pos, pos + 4), 16);
                                    pos += 4;
                                    return u;
                                } catch (NumberFormatException ex) {
                                    return 'u';
                                }
                            }
                            return 'u';
                        default: return e;
                    }
                }
            };
        }

        /** Reads a JavaScript string literal body (the opening quote already read) and unescapes it. */
        private String readString(CharSource src, char quote) {
            StringBuilder sb = new StringBuilder();
            while (src.hasNext()) {
                char c = src.next();
                if (c == quote) return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (!src.hasNext()) break;
                char e = src.next();
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'v': sb.append('\u000B'); break;
                    case '0': sb.append('\0'); break;
                    case '\r':
                        if (src.hasNext()) {
                            int save = pos;
                            if (src.next() != '\n') pos = save;
                        }
                        break;
                    case '\n': case '\u2028': case '\u2029': break;
                    case 'x': sb.append(readHex(src, 2)); break;
                    case 'u': sb.append(readHex(src, 4)); break;
                    default: sb.append(e);
                }
            }
            throw new ParseError("unterminated string");
        }

        private char readHex(CharSource src, int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                if (!src.hasNext()) throw new ParseError("bad escape");
                int d = Character.digit(src.next(), 16);
                if (d == -1) throw new ParseError("bad escape");
                v = v * 16 + d;
            }
            return (char) v;
        }
    }
}
