/*
 * Wraps one lexed CSS token: its kind, raw text and the line and column the tokenizer recorded for
 * it. The helpers read that raw text back out: numericValue() parses the leading number and unit()
 * extracts the suffix of a DIMENSION, which needs care because an exponent "e" can look like the
 * start of a unit.
 */
package com.ixleria.internal;

public record CssToken(CssTokenType type, String value, int line, int column) {
    public boolean isType(CssTokenType type) {
        return this.type == type;
    }

    public boolean isTypeWithValue(CssTokenType type, String value) {
        return this.type == type && this.value.equals(value);
    }

    /**
     * Skips characters until the first digit, '.', '-' or '+', then collects them and stops at the
     * first other character. An 'e'/'E' is kept only when followed by a digit or sign, so "1e3em"
     * parses as 1000 and "2em" parses as 2. Empty or unparsable text yields 0f.
     */
    public float numericValue() {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (Character.isDigit(c) || c == '.' || c == '-' || c == '+') {
                    sb.append(c);
                } else if ((c == 'e' || c == 'E') && sb.length() > 0 && i + 1 < value.length()
                        && (Character.isDigit(value.charAt(i + 1)) || value.charAt(i + 1) == '-' || value.charAt(i + 1) == '+')) {
                    sb.append(c);
                } else if (sb.length() > 0) {
                    break;
                }
            }
            return sb.isEmpty() ? 0f : Float.parseFloat(sb.toString());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * A letter other than e/E starts the unit. An 'e' followed by a digit or '-' is treated as an
     * exponent and skipped. Any other 'e' starts the unit. So "10px" gives "px", "2em" gives "em"
     * and "1e3px" gives "px".
     */
    public String unit() {
        if (type == CssTokenType.DIMENSION) {
            int firstLetter = 0;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (Character.isLetter(c) && !(c == 'e' || c == 'E') || (c == 'e' || c == 'E')
                        && i > 0 && i + 1 < value.length() && (Character.isDigit(value.charAt(i + 1)) || value.charAt(i + 1) == '-')) {
                    if (Character.isLetter(c) && !(c == 'e' || c == 'E')) {
                        firstLetter = i;
                        break;
                    }
                    firstLetter = i + 1;
                } else if (Character.isLetter(c)) {
                    firstLetter = i;
                    break;
                } else {
                    firstLetter = i + 1;
                }
            }
            return value.substring(firstLetter);
        }
        if (type == CssTokenType.PERCENTAGE) return "%";
        return "";
    }

    @Override
    public String toString() {
        return type + "(" + value + ")";
    }

    public CssTokenType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
