/*
 * Turns a CSS source string into a flat token list in one forward pass, driven by a cursor (pos)
 * plus a line/column counter. tokenize() calls nextToken() until the input is used up. nextToken()
 * picks a reader by looking at the next one or two characters. Every reader advances only through
 * consumeChar(), so positions stay in step with pos. Comments are dropped and one EOF token is
 * always appended, so the list is never empty.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

public class CssTokenizer {
    private final String input;
    /**
     * Index of the next unread character; only consumeChar() and the '!' and keyword backtracking
     * change it.
     */
    private int pos;
    /**
     * 1-based; advanced only by consumeChar(), which bumps line on '\n' and resets column.
     */
    private int line;
    private int column;

    public CssTokenizer(String input) {
        this.input = input;
        this.pos = 0;
        this.line = 1;
        this.column = 1;
    }

    /**
     * Each nextToken() call consumes at least one character, so the loop ends. The cursor is not
     * reset, so a second call returns only EOF.
     */
    public List<CssToken> tokenize() {
        List<CssToken> tokens = new ArrayList<>();
        while (pos < input.length()) {
            CssToken token = nextToken();
            if (token != null && token.getType() != CssTokenType.COMMENT) {
                tokens.add(token);
            }
        }
        tokens.add(new CssToken(CssTokenType.EOF, "", line, column));
        return tokens;
    }

    private CssToken nextToken() {
        if (pos >= input.length()) return null;

        char c = peekChar();

        if (isWhitespace(c)) {
            return readWhitespace();
        }

        if (c == '/' && peekAhead(1) == '*') {
            return readComment();
        }

        if (c == '"' || c == '\'') {
            return readString(c);
        }

        // '#' followed by any name character, digits included, gives HASH with the '#' kept:
        // "#fff" and "#123" are both HASH. A bare '#' becomes DELIM.
        if (c == '#') {
            consumeChar();
            if (pos < input.length() && isNameChar(peekChar())) {
                StringBuilder sb = new StringBuilder("#");
                while (pos < input.length() && isNameChar(peekChar())) {
                    sb.append(consumeChar());
                }
                return token(CssTokenType.HASH, sb.toString());
            }
            return token(CssTokenType.DELIM, "#");
        }

        if (isDigit(c) || (c == '.' && pos + 1 < input.length() && isDigit(peekAhead(1)))
                || (c == '-' && pos + 1 < input.length() && (isDigit(peekAhead(1)) || peekAhead(1) == '.'))) {
            return readNumber();
        }

        // The '@' must be followed by a name-start character, so "@media" is AT_KEYWORD. "@-x"
        // yields DELIM "@" and the '-' is lexed on the next call.
        if (c == '@') {
            consumeChar();
            if (pos < input.length() && isNameStart(peekChar())) {
                return token(CssTokenType.AT_KEYWORD, "@" + readName());
            }
            return token(CssTokenType.DELIM, "@");
        }

        // A name directly followed by '(' becomes FUNCTION, whose value omits the consumed '('.
        // "url(", compared case-insensitively, instead reads the whole URL up to ')'. A lone "-"
        // reaches here and becomes IDENT "-".
        if (isNameStart(c) || c == '-') {
            String name = readName();
            if (pos < input.length() && peekChar() == '(') {
                consumeChar();
                if (name.equalsIgnoreCase("url")) {
                    return readUrl();
                }
                return token(CssTokenType.FUNCTION, name);
            }
            return token(CssTokenType.IDENT, name);
        }

        // Everything left is a single character, consumed before the switch so each case only
        // labels it.
        consumeChar();
        switch (c) {
            case ':': return token(CssTokenType.COLON, ":");
            case ';': return token(CssTokenType.SEMICOLON, ";");
            case ',': return token(CssTokenType.COMMA, ",");
            case '{': return token(CssTokenType.LBRACE, "{");
            case '}': return token(CssTokenType.RBRACE, "}");
            case '(': return token(CssTokenType.LPAREN, "(");
            case ')': return token(CssTokenType.RPAREN, ")");
            case '[': return token(CssTokenType.LBRACKET, "[");
            case ']': return token(CssTokenType.RBRACKET, "]");
            case '.': return token(CssTokenType.DOT, ".");
            case '>': return token(CssTokenType.GREATER, ">");
            case '+': return token(CssTokenType.PLUS, "+");
            case '~': return token(CssTokenType.TILDE, "~");
            case '*': return token(CssTokenType.STAR, "*");
            case '|': return token(CssTokenType.PIPE, "|");
            case '=': return token(CssTokenType.EQUALS, "=");
            case '/': return token(CssTokenType.SLASH, "/");
            // Looks past whitespace for "important" in any letter case, so "! IMPORTANT" yields
            // IMPORTANT. On a miss, pos, line and column are all restored, because skipWhitespace
            // and matchesKeyword have already advanced them. The skipped whitespace is then lexed
            // as its own token.
            case '!': {
                int saved = pos;
                int savedLine = line;
                int savedCol = column;
                skipWhitespace();
                if (matchesKeyword("important")) {
                    return token(CssTokenType.IMPORTANT, "!important");
                }
                pos = saved;
                line = savedLine;
                column = savedCol;
                return token(CssTokenType.DELIM, "!");
            }
            default: return token(CssTokenType.DELIM, String.valueOf(c));
        }
    }

    private CssToken readWhitespace() {
        StringBuilder sb = new StringBuilder();
        while (pos < input.length() && isWhitespace(peekChar())) {
            sb.append(consumeChar());
        }
        return token(CssTokenType.WHITESPACE, sb.toString());
    }

    /**
     * An unterminated comment runs to the end of the input; tokenize() discards the token either
     * way.
     */
    private CssToken readComment() {
        consumeChar(); // /
        consumeChar(); // *
        StringBuilder sb = new StringBuilder();
        while (pos < input.length()) {
            if (peekChar() == '*' && peekAhead(1) == '/') {
                consumeChar();
                consumeChar();
                return token(CssTokenType.COMMENT, sb.toString());
            }
            sb.append(consumeChar());
        }
        return token(CssTokenType.COMMENT, sb.toString());
    }

    /**
     * "\n" and "\t" become control characters. A hex escape takes up to six hex digits and
     * swallows one following whitespace, so "\41 B" reads as "AB". Any other escaped character is
     * kept literally, so \" yields a quote. Without a closing quote the string ends at end of
     * input.
     */
    private CssToken readString(char quote) {
        consumeChar(); // opening quote
        StringBuilder sb = new StringBuilder();
        while (pos < input.length() && peekChar() != quote) {
            if (peekChar() == '\\') {
                consumeChar();
                if (pos < input.length()) {
                    char next = consumeChar();
                    if (next == 'n') sb.append('\n');
                    else if (next == 't') sb.append('\t');
                    else if (isHexDigit(next)) {
                        StringBuilder hex = new StringBuilder();
                        hex.append(next);
                        int count = 0;
                        while (count < 5 && pos < input.length() && isHexDigit(peekChar())) {
                            hex.append(consumeChar());
                            count++;
                        }
                        if (pos < input.length() && isWhitespace(peekChar())) {
                            consumeChar();
                        }
                        sb.append((char) Integer.parseInt(hex.toString(), 16));
                    } else {
                        sb.append(next);
                    }
                }
            } else {
                sb.append(consumeChar());
            }
        }
        if (pos < input.length()) {
            consumeChar(); // closing quote
        }
        return token(CssTokenType.STRING, sb.toString());
    }

    /**
     * Reads an optional '-', digits, a fraction only when '.' is followed by a digit, then an
     * exponent whenever e/E follows. A trailing '%' gives PERCENTAGE and trailing name characters
     * give DIMENSION. So "1." yields NUMBER "1" then DOT. In "2em" the 'e' is taken as an
     * exponent, which is why CssToken.unit() re-splits the text.
     */
    private CssToken readNumber() {
        StringBuilder sb = new StringBuilder();
        if (peekChar() == '-') {
            sb.append(consumeChar());
        }
        while (pos < input.length() && isDigit(peekChar())) {
            sb.append(consumeChar());
        }
        if (pos < input.length() && peekChar() == '.' && pos + 1 < input.length() && isDigit(peekAhead(1))) {
            sb.append(consumeChar()); // .
            while (pos < input.length() && isDigit(peekChar())) {
                sb.append(consumeChar());
            }
        }
        if (pos < input.length() && (peekChar() == 'e' || peekChar() == 'E')) {
            sb.append(consumeChar());
            if (pos < input.length() && (peekChar() == '+' || peekChar() == '-')) {
                sb.append(consumeChar());
            }
            while (pos < input.length() && isDigit(peekChar())) {
                sb.append(consumeChar());
            }
        }
        if (pos < input.length() && peekChar() == '%') {
            sb.append(consumeChar());
            return token(CssTokenType.PERCENTAGE, sb.toString());
        }
        if (pos < input.length() && isNameStart(peekChar())) {
            while (pos < input.length() && isNameChar(peekChar())) {
                sb.append(consumeChar());
            }
            return token(CssTokenType.DIMENSION, sb.toString());
        }
        return token(CssTokenType.NUMBER, sb.toString());
    }

    /**
     * A backslash is dropped and the next character is appended as-is, so "a\:b" reads as "a:b".
     */
    private String readName() {
        StringBuilder sb = new StringBuilder();
        if (pos < input.length() && peekChar() == '-') {
            sb.append(consumeChar());
        }
        while (pos < input.length() && (isNameChar(peekChar()) || peekChar() == '\\')) {
            if (peekChar() == '\\') {
                consumeChar();
                if (pos < input.length()) {
                    sb.append(consumeChar());
                }
            } else {
                sb.append(consumeChar());
            }
        }
        return sb.toString();
    }

    /**
     * Called with "url(" already consumed. The quoted form reuses readString. The unquoted form
     * stops at ')' or whitespace. A closing ')' is consumed only if it follows optional
     * whitespace.
     */
    private CssToken readUrl() {
        skipWhitespace();
        if (pos < input.length() && (peekChar() == '"' || peekChar() == '\'')) {
            char quote = peekChar();
            CssToken strToken = readString(quote);
            skipWhitespace();
            if (pos < input.length() && peekChar() == ')') {
                consumeChar();
            }
            return token(CssTokenType.URL, strToken.getValue());
        }
        StringBuilder sb = new StringBuilder();
        while (pos < input.length() && peekChar() != ')' && !isWhitespace(peekChar())) {
            sb.append(consumeChar());
        }
        skipWhitespace();
        if (pos < input.length() && peekChar() == ')') {
            consumeChar();
        }
        return token(CssTokenType.URL, sb.toString());
    }

    /**
     * The keyword must be lowercase because only the input side is lowercased. A mismatch resets
     * pos but not line/column, which the caller restores.
     */
    private boolean matchesKeyword(String keyword) {
        int start = pos;
        for (int i = 0; i < keyword.length(); i++) {
            if (pos >= input.length() || Character.toLowerCase(peekChar()) != keyword.charAt(i)) {
                pos = start;
                return false;
            }
            consumeChar();
        }
        return true;
    }

    private void skipWhitespace() {
        while (pos < input.length() && isWhitespace(peekChar())) {
            consumeChar();
        }
    }

    private char peekChar() {
        return input.charAt(pos);
    }

    /**
     * Returns '\0' past the end, so callers can compare without their own bounds check.
     */
    private char peekAhead(int offset) {
        int idx = pos + offset;
        return idx < input.length() ? input.charAt(idx) : '\0';
    }

    private char consumeChar() {
        char c = input.charAt(pos++);
        if (c == '\n') {
            line++;
            column = 1;
        } else {
            column++;
        }
        return c;
    }

    /**
     * The token records line/column after its characters were consumed, so they mark the position
     * just past the token, not its start.
     */
    private CssToken token(CssTokenType type, String value) {
        return new CssToken(type, value, line, column);
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isHexDigit(char c) {
        return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Digits and '-' are excluded here and allowed only by isNameChar. Any character above 0x7F
     * counts as a name start.
     */
    private static boolean isNameStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c > 0x7F;
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || isDigit(c) || c == '-';
    }
}
