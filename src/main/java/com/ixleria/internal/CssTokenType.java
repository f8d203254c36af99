package com.ixleria.internal;

/**
 * Token kinds for CSS input. Characters with a dedicated constant below are never reported as
 * DELIM, which covers only the leftovers.
 */
public enum CssTokenType {
    // Literals
    IDENT, STRING, NUMBER, PERCENTAGE, DIMENSION, HASH, AT_KEYWORD,
    FUNCTION,  // name followed immediately by ( (no whitespace)
    URL,
    // Punctuation
    COLON, SEMICOLON, COMMA,
    LBRACE, RBRACE,    // { }
    LPAREN, RPAREN,    // ( )
    LBRACKET, RBRACKET, // [ ]
    DOT,               // .
    GREATER,           // >
    PLUS,              // +
    TILDE,             // ~
    STAR,              // *
    PIPE,              // |
    EQUALS,            // =
    SLASH,             // /
    // Whitespace
    WHITESPACE,
    // Delimiters
    DELIM,             // any other single character
    IMPORTANT,         // !important
    // Special
    COMMENT,
    EOF
}
