/*
 * Checks the CSS tokenizer by comparing token lists written as TYPE(value). The cases cover
 * numbers with units, strings with escapes, comments, escaped identifier characters, at-keywords,
 * hashes, !important, url() and functions. Every expected list ends with an EOF() token.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class CssTokenizerTest {

    /** Non-whitespace tokens rendered as TYPE(value). */
    private static List<String> tokens(String css) {
        // Drops WHITESPACE tokens so the expected lists name only meaningful tokens, including the
        // final EOF.
        return new CssTokenizer(css).tokenize().stream()
                .filter(t -> t.type() != CssTokenType.WHITESPACE).map(CssToken::toString).toList();
    }

    @Test
    void numbersDimensionsAndPercentages() {
        // limit(6) keeps just the six numeric tokens and leaves out EOF, so numericValue and unit
        // can be compared one for one.
        List<CssToken> t = new CssTokenizer("10px -.5 2em 1e3px 50% 3.25").tokenize().stream()
                .filter(x -> x.type() != CssTokenType.WHITESPACE).limit(6).toList();
        assertEquals("[DIMENSION(10px), NUMBER(-.5), DIMENSION(2em), DIMENSION(1e3px), PERCENTAGE(50%), NUMBER(3.25)]",
                t.toString());
        // "1e3px" reads the exponent before the unit: 1 × 10^3 = 1000, with unit px.
        assertEquals(List.of(10f, -0.5f, 2f, 1000f, 50f, 3.25f), t.stream().map(CssToken::numericValue).toList());
        // A percentage carries "%" as its unit, while a bare NUMBER has an empty unit.
        assertEquals(List.of("px", "", "em", "px", "%", ""), t.stream().map(CssToken::unit).toList());
        // a dot without a digit ends the number; '-' before a letter starts an identifier
        assertEquals(List.of("NUMBER(1)", "DOT(.)", "IDENT(x)", "IDENT(-foo)", "EOF()"), tokens("1.x -foo"));
    }

    @Test
    void stringsAndComments() {
        // \41 is a hex escape read as 'A', and the space after it ends the escape. \' keeps a
        // quote inside the string and \n yields a newline. The unterminated "abc still gives
        // STRING(abc) at end of input.
        assertEquals(List.of("STRING(aAb'c\n)", "STRING(abc)", "EOF()"), tokens("'a\\41 b\\'c\\n' \"abc"));
        // A closed comment separates tokens without producing one. An unclosed comment swallows
        // the rest of the input.
        assertEquals(List.of("IDENT(a)", "IDENT(b)", "EOF()"), tokens("a/* x */b"));
        assertEquals(List.of("IDENT(a)", "EOF()"), tokens("a /* never closed"));
    }

    @Test
    void anEscapedCharacterStaysInTheIdentifier() {
        // The backslash keeps ':' inside the identifier, so md:flex comes out as one IDENT rather
        // than splitting at the colon.
        assertEquals(List.of("DOT(.)", "IDENT(md:flex)", "EOF()"), tokens(".md\\:flex"));
    }

    @Test
    void atKeywordsHashesImportantUrlsAndFunctions() {
        // A lone '@' or '#' is a DELIM. "! IMPORTANT" with a space and in upper case still gives
        // IMPORTANT, but "!x" gives DELIM then IDENT. url( 'q' ) drops the spaces and quotes.
        // calc( becomes a FUNCTION named calc, and its closing paren is an RPAREN.
        assertEquals(List.of("AT_KEYWORD(@media)", "DELIM(@)", "DELIM(#)", "HASH(#fff)", "IMPORTANT(!important)",
                        "DELIM(!)", "IDENT(x)", "URL(q)", "URL(a.png)", "FUNCTION(calc)", "RPAREN())", "EOF()"),
                tokens("@media @ # #fff ! IMPORTANT !x url( 'q' ) url(a.png) calc()"));
    }
}
