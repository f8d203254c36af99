/*
 * A recursive-descent parser that turns the token list produced by CssTokenizer into a Stylesheet
 * holding rule sets, @media groups and @keyframes blocks. All methods share one cursor, pos. Each
 * method reads from the current position and leaves the cursor just past what it took, so they
 * must be called in the order the grammar sets. @template blocks are stored by name, and a later
 * @apply inside a declaration block copies them in, resolving parent templates first; only
 * templates parsed earlier in the input can be applied. Unexpected tokens are generally skipped or
 * ignored rather than reported.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CssParser {
    /**
     * The token list is only read, and pos only ever moves forward by one token at a time.
     */
    private final List<CssToken> tokens;
    private int pos;
    private final Map<String, Template> templates = new LinkedHashMap<>();

    record Template(String name, String parent, Map<String, Declaration> declarations) {
        public String getParent() { return parent; }
        public Map<String, Declaration> getDeclarations() { return declarations; }
    }

    /**
     * peek and next return this once pos passes the end of the list, so lookahead never indexes
     * out of bounds.
     */
    private static final CssToken EOF_TOKEN = new CssToken(CssTokenType.EOF, "", 0, 0);

    public CssParser(List<CssToken> tokens) {
        this.tokens = tokens;
        this.pos = 0;
    }

    /**
     * Tokenizes the whole input first and then runs a fresh parser over it, so templates never
     * carry over from one call to the next.
     */
    public static Stylesheet parse(String input) {
        CssTokenizer tokenizer = new CssTokenizer(input);
        List<CssToken> tokens = tokenizer.tokenize();
        CssParser parser = new CssParser(tokens);
        return parser.parseStylesheet();
    }

    public Stylesheet parseStylesheet() {
        Stylesheet stylesheet = new Stylesheet();
        skipWhitespace();

        // Each branch consumes at least one token: parseAtRule starts with next(), and
        // parseRuleSet always advances. This keeps the loop moving even on bad input.
        while (!atEnd()) {
            skipWhitespace();
            if (atEnd()) break;

            if (peek().isType(CssTokenType.AT_KEYWORD)) {
                parseAtRule(stylesheet);
            } else {
                Rule rule = parseRuleSet();
                if (rule != null) {
                    stylesheet.addRule(rule);
                }
            }
        }

        return stylesheet;
    }

    private void parseAtRule(Stylesheet stylesheet) {
        CssToken atToken = next();
        // Drops the leading '@' and lowercases the rest, so "@MEDIA" and "@media" take the same
        // branch; @apply is handled inside declaration blocks, not here.
        String atName = atToken.getValue().substring(1).toLowerCase();

        switch (atName) {
            case "media" -> {
                skipWhitespace();
                StringBuilder query = new StringBuilder();
                // The query is the raw values of every token before '{', whitespace tokens
                // included, joined and then trimmed at the ends.
                while (!atEnd() && !peek().isType(CssTokenType.LBRACE)) {
                    CssToken t = next();
                    query.append(t.getValue());
                }
                consume(CssTokenType.LBRACE);
                List<Rule> rules = new ArrayList<>();
                skipWhitespace();
                while (!atEnd() && !peek().isType(CssTokenType.RBRACE)) {
                    Rule rule = parseRuleSet();
                    if (rule != null) rules.add(rule);
                    skipWhitespace();
                }
                consume(CssTokenType.RBRACE);
                stylesheet.addMediaRule(new Stylesheet.MediaRule(query.toString().trim(), rules));
            }
            case "keyframes", "-webkit-keyframes" -> {
                skipWhitespace();
                // The animation name is the value of whatever single token comes next.
                String name = next().getValue();
                skipWhitespace();
                consume(CssTokenType.LBRACE);
                List<Stylesheet.KeyframeStep> steps = new ArrayList<>();
                skipWhitespace();
                // Each step is one offset followed by a declaration block, so "from { opacity: 0
                // }" gives offset 0 with one declaration.
                while (!atEnd() && !peek().isType(CssTokenType.RBRACE)) {
                    float offset = parseKeyframeOffset();
                    skipWhitespace();
                    Map<String, Declaration> declarations = parseDeclarations();
                    steps.add(new Stylesheet.KeyframeStep(offset, declarations));
                    skipWhitespace();
                }
                consume(CssTokenType.RBRACE);
                stylesheet.addKeyframes(new Stylesheet.KeyframesRule(name, steps));
            }
            case "template" -> parseTemplate();
            // Unknown at-rules are skipped. A ';' at depth 0 ends a statement rule such as
            // @import, and a block rule ends when its braces balance back to zero, with the
            // closing '}' consumed.
            default -> {
                int depth = 0;
                while (!atEnd()) {
                    if (peek().isType(CssTokenType.LBRACE)) depth++;
                    if (peek().isType(CssTokenType.RBRACE)) {
                        depth--;
                        // A '}' seen before any '{' drives depth below zero and stops the scan;
                        // the check after the loop then consumes that brace.
                        if (depth < 0) break;
                        if (depth == 0) {
                            next();
                            return;
                        }
                    }
                    if (peek().isType(CssTokenType.SEMICOLON) && depth == 0) {
                        next();
                        break;
                    }
                    next();
                }
                // After a break, a '}' sitting directly at the cursor is consumed as well.
                if (!atEnd() && peek().isType(CssTokenType.RBRACE)) next();
            }
        }
    }

    private void parseTemplate() {
        skipWhitespace();
        if (atEnd() || !peek().isType(CssTokenType.IDENT)) {
            skipRule();
            return;
        }

        String name = next().getValue();
        skipWhitespace();

        String parent = null;
        // "extends" is optional; if no identifier follows it, parent stays null.
        if (!atEnd() && peek().isTypeWithValue(CssTokenType.IDENT, "extends")) {
            next();
            skipWhitespace();
            if (!atEnd() && peek().isType(CssTokenType.IDENT)) {
                parent = next().getValue();
                skipWhitespace();
            }
        }

        if (atEnd() || !peek().isType(CssTokenType.LBRACE)) {
            skipRule();
            return;
        }
        next();
        skipWhitespace();

        Map<String, Declaration> declarations = new LinkedHashMap<>();
        Map<String, Map<String, Declaration>> stateBlocks = new LinkedHashMap<>();
        
        while (!atEnd() && !peek().isType(CssTokenType.RBRACE)) {
            // For ":state { ... }" the nested block is read with parseDeclarations, so its own
            // braces are consumed and its '}' does not end the template early.
            if (peek().isType(CssTokenType.COLON)) {
                next();
                if (!atEnd() && peek().isType(CssTokenType.IDENT)) {
                    String state = next().getValue();
                    skipWhitespace();
                    if (!atEnd() && peek().isType(CssTokenType.LBRACE)) {
                        Map<String, Declaration> stateDecl = parseDeclarations();
                        stateBlocks.put(":" + state, stateDecl);
                    }
                }
                skipWhitespace();
                continue;
            }
            
            // A repeated property overwrites the earlier value but keeps its original position in
            // the LinkedHashMap, so "color: red; color: blue" leaves color as blue.
            Declaration decl = parseDeclaration();
            if (decl != null) {
                declarations.put(decl.propertyName(), decl);
            }
            skipWhitespace();
            if (!atEnd() && peek().isType(CssTokenType.SEMICOLON)) next();
            skipWhitespace();
        }
        
        if (!atEnd() && peek().isType(CssTokenType.RBRACE)) next();
        // The template is registered only after its block has been read, so it can be applied only
        // by blocks that come later in the input.
        templates.put(name, new Template(name, parent, declarations));
    }

    /**
     * Skips to the end of the current statement: the first ';' outside braces, or the '}' that
     * closes the first block. A stray '}' at depth 0 drops depth to -1 and is consumed too.
     */
    private void skipRule() {
        int depth = 0;
        while (!atEnd()) {
            if (peek().isType(CssTokenType.LBRACE)) depth++;
            if (peek().isType(CssTokenType.RBRACE)) {
                depth--;
                if (depth <= 0) {
                    next();
                    break;
                }
            }
            if (peek().isType(CssTokenType.SEMICOLON) && depth == 0) {
                next();
                break;
            }
            next();
        }
    }

    /**
     * "from" and "to" map to 0 and 100, the same scale as the percentage offsets they stand
     * beside.
     */
    private float parseKeyframeOffset() {
        skipWhitespace();
        CssToken token = peek();

        if (token.isTypeWithValue(CssTokenType.IDENT, "from")) {
            next();
            return 0f;
        }
        if (token.isTypeWithValue(CssTokenType.IDENT, "to")) {
            next();
            return 100f;
        }
        if (token.isType(CssTokenType.PERCENTAGE)) {
            next();
            return token.numericValue();
        }
        if (token.isType(CssTokenType.NUMBER)) {
            next();
            return token.numericValue();
        }

        // Any other token is consumed and treated as offset 0, so a bad offset still moves the
        // keyframes loop forward instead of stalling it.
        next();
        return 0f;
    }

    /**
     * When no selector parses (for example a stray ';'), everything up to and including the next
     * '}' is discarded and null is returned. Otherwise the declaration block follows the
     * selectors.
     */
    private Rule parseRuleSet() {
        List<ComplexSelector> selectors = parseSelectorList();
        if (selectors.isEmpty()) {
            while (!atEnd() && !peek().isType(CssTokenType.RBRACE)) {
                next();
            }
            if (!atEnd()) next();
            return null;
        }

        skipWhitespace();
        Map<String, Declaration> declarations = parseDeclarations();
        return new Rule(selectors, declarations);
    }

    private List<ComplexSelector> parseSelectorList() {
        List<ComplexSelector> selectors = new ArrayList<>();
        ComplexSelector first = parseComplexSelector();
        if (first != null) selectors.add(first);

        // Commas separate alternatives, and an alternative that yields no selector is dropped, so
        // "a, , b" produces two selectors.
        while (!atEnd() && peek().isType(CssTokenType.COMMA)) {
            next();
            skipWhitespace();
            ComplexSelector s = parseComplexSelector();
            if (s != null) selectors.add(s);
        }

        return selectors;
    }

    /**
     * Builds a chain of compound selectors, choosing each combinator from the tokens that separate
     * the parts.
     */
    private ComplexSelector parseComplexSelector() {
        List<CompoundSelector> parts = new ArrayList<>();
        CompoundSelector first = parseCompoundSelector(Combinator.NONE);
        if (first == null) return null;
        parts.add(first);

        while (!atEnd() && !peek().isType(CssTokenType.LBRACE) && !peek().isType(CssTokenType.COMMA)) {
            // Whitespace alone means DESCENDANT. '>', '+' or '~' override it with or without
            // spaces around them, and with neither the next compound gets NONE. For example, "ul >
            // li a" gives ul(NONE), li(CHILD), a(DESCENDANT).
            Combinator combinator = Combinator.DESCENDANT;
            boolean sawWhitespace = false;

            if (peek().isType(CssTokenType.WHITESPACE)) {
                sawWhitespace = true;
                skipWhitespace();
            }

            // Whitespace just before '{' or ',' ends the chain, so it cannot create an empty
            // descendant part.
            if (atEnd() || peek().isType(CssTokenType.LBRACE) || peek().isType(CssTokenType.COMMA)) break;

            if (peek().isType(CssTokenType.GREATER)) {
                next();
                skipWhitespace();
                combinator = Combinator.CHILD;
            } else if (peek().isType(CssTokenType.PLUS)) {
                next();
                skipWhitespace();
                combinator = Combinator.ADJACENT_SIBLING;
            } else if (peek().isType(CssTokenType.TILDE)) {
                next();
                skipWhitespace();
                combinator = Combinator.GENERAL_SIBLING;
            } else if (!sawWhitespace) {
                combinator = Combinator.NONE;
            }

            CompoundSelector next = parseCompoundSelector(combinator);
            // If a token starts no compound selector, the chain ends there and the caller handles
            // that token.
            if (next == null) break;
            parts.add(next);
        }

        return new ComplexSelector(parts);
    }

    /**
     * Reads an optional type or '*', then any run of #id, .class, [attr], :pseudo and ::pseudo in
     * any order. Returns null when nothing counted as content, though a lone '.' may already have
     * been consumed.
     */
    private CompoundSelector parseCompoundSelector(Combinator combinator) {
        if (atEnd() || peek().isType(CssTokenType.LBRACE) || peek().isType(CssTokenType.COMMA)) {
            return null;
        }

        CompoundSelector selector = new CompoundSelector().setCombinator(combinator);

        boolean hasContent = false;

        if (peek().isType(CssTokenType.IDENT)) {
            selector.setType(next().getValue());
            hasContent = true;
        } else if (peek().isType(CssTokenType.STAR)) {
            next();
            selector.setType("*");
            hasContent = true;
        }

        while (!atEnd()) {
            if (peek().isType(CssTokenType.HASH)) {
                String v = next().getValue();
                // A leading '#' is stripped if the token carries it, so the stored id never starts
                // with '#'; toString adds it back.
                selector.setId(v.startsWith("#") ? v.substring(1) : v);
                hasContent = true;
            } else if (peek().isType(CssTokenType.DOT)) {
                next();
                if (!atEnd() && peek().isType(CssTokenType.IDENT)) {
                    selector.addClass(next().getValue());
                    hasContent = true;
                }
            } else if (peek().isType(CssTokenType.LBRACKET)) {
                parseAttributeSelector(selector);
                hasContent = true;
            } else if (peek().isType(CssTokenType.COLON)) {
                next();
                // A second colon marks a pseudo-element; a single colon is a pseudo-class, given
                // either as a name or as a function with arguments.
                if (!atEnd() && peek().isType(CssTokenType.COLON)) {
                    next();
                    if (!atEnd() && peek().isType(CssTokenType.IDENT)) {
                        selector.addPseudoElement(next().getValue());
                    }
                } else {
                    if (!atEnd()) {
                        String pseudo = parsePseudoArgument();
                        if (pseudo != null) {
                            selector.addPseudoClass(pseudo);
                        }
                    }
                }
                // A colon counts as content even when no name follows it.
                hasContent = true;
            } else {
                break;
            }
        }

        return hasContent ? selector : null;
    }

    /**
     * Returns the plain name for an identifier. For a function token it rebuilds "name(" plus the
     * raw values of every following token plus ")". Depth rises on '(' and on nested function
     * tokens, whose '(' is appended after their value, and only the ')' that brings depth to zero
     * is consumed without being appended. Any other token type gives null.
     */
    private String parsePseudoArgument() {
        if (peek().isType(CssTokenType.IDENT)) {
            return next().getValue();
        }
        if (peek().isType(CssTokenType.FUNCTION)) {
            String name = next().getValue();
            StringBuilder argBuilder = new StringBuilder();
            int depth = 1;
            while (!atEnd() && depth > 0) {
                if (peek().isType(CssTokenType.LPAREN)) depth++;
                if (peek().isType(CssTokenType.FUNCTION)) {
                    depth++;
                    argBuilder.append(next().getValue()).append("(");
                    continue;
                }
                if (peek().isType(CssTokenType.RPAREN)) {
                    depth--;
                    if (depth == 0) {
                        next();
                        break;
                    }
                }
                argBuilder.append(next().getValue());
            }
            return name + "(" + argBuilder + ")";
        }
        return null;
    }

    /**
     * "[name]" with nothing more becomes EXISTS with a null value. Otherwise one of '~', '|', '^',
     * '$' or '*' before '=' picks the operator, and with no prefix it stays EQUALS.
     */
    private void parseAttributeSelector(CompoundSelector selector) {
        consume(CssTokenType.LBRACKET);
        skipWhitespace();

        String name = next().getValue();
        skipWhitespace();

        if (!atEnd() && peek().isType(CssTokenType.RBRACKET)) {
            next();
            selector.addAttribute(new AttributeSelector(name, AttributeSelector.Operator.EXISTS, null));
            return;
        }

        AttributeSelector.Operator op = AttributeSelector.Operator.EQUALS;
        if (peek().isType(CssTokenType.TILDE)) {
            next();
            op = AttributeSelector.Operator.INCLUDES;
        } else if (peek().isType(CssTokenType.PIPE)) {
            next();
            op = AttributeSelector.Operator.DASH_MATCH;
        } else if (peek().isTypeWithValue(CssTokenType.DELIM, "^")) {
            next();
            op = AttributeSelector.Operator.PREFIX;
        } else if (peek().isTypeWithValue(CssTokenType.DELIM, "$")) {
            next();
            op = AttributeSelector.Operator.SUFFIX;
        } else if (peek().isType(CssTokenType.STAR)) {
            next();
            op = AttributeSelector.Operator.SUBSTRING;
        }

        // consume advances only on a match, so a missing '=' or ']' is passed over without error.
        consume(CssTokenType.EQUALS);
        skipWhitespace();

        // The value is whatever single token follows, taken by its value whether it is a quoted
        // string or an identifier.
        String value = next().getValue();
        skipWhitespace();
        consume(CssTokenType.RBRACKET);

        selector.addAttribute(new AttributeSelector(name, op, value));
    }

    /**
     * Reads a brace block into a map from property name to Declaration, in first-seen order with
     * the last value for each property. The '{' and '}' are consumed only if present, so the
     * method also works when the caller has already consumed the '{'.
     */
    private Map<String, Declaration> parseDeclarations() {
        Map<String, Declaration> declarations = new LinkedHashMap<>();

        if (!atEnd() && peek().isType(CssTokenType.LBRACE)) {
            next();
        }

        skipWhitespace();

        while (!atEnd() && !peek().isType(CssTokenType.RBRACE)) {
            // "@apply a, b" copies each named template's declarations into the map at this point.
            // Properties written later in the block override them, and they override earlier ones:
            // "color: red; @apply t;" with t setting blue leaves blue.
            if (peek().isType(CssTokenType.AT_KEYWORD) && peek().getValue().equalsIgnoreCase("@apply")) {
                next();
                skipWhitespace();
                // Handle comma-separated template list
                while (!atEnd() && peek().isType(CssTokenType.IDENT)) {
                    String templateName = next().getValue();
                    skipWhitespace();
                    applyTemplate(templateName, declarations);
                    if (!atEnd() && peek().isType(CssTokenType.COMMA)) {
                        next();
                        skipWhitespace();
                    } else {
                        break;
                    }
                }
                skipWhitespace();
                if (!atEnd() && peek().isType(CssTokenType.SEMICOLON)) next();
                skipWhitespace();
                continue;
            }

            Declaration decl = parseDeclaration();
            if (decl != null) {
                declarations.put(decl.propertyName(), decl);
            }
            skipWhitespace();
            if (!atEnd() && peek().isType(CssTokenType.SEMICOLON)) {
                next();
            }
            skipWhitespace();
        }

        if (!atEnd() && peek().isType(CssTokenType.RBRACE)) {
            next();
        }

        return declarations;
    }

    private void applyTemplate(String templateName, Map<String, Declaration> declarations) {
        expandTemplate(templateName, declarations, new HashSet<>());
    }

    /**
     * The parent's declarations go in before the template's own, so a child overrides its parent.
     * visited is filled before the lookup, which stops cycles such as a extends b, b extends a,
     * and unknown names are ignored. A fresh visited set is used for each applied name.
     */
    private void expandTemplate(String name, Map<String, Declaration> declarations, Set<String> visited) {
        if (name == null || !visited.add(name)) return;
        Template template = templates.get(name);
        if (template == null) return;
        if (template.getParent() != null) {
            expandTemplate(template.getParent(), declarations, visited);
        }
        declarations.putAll(template.getDeclarations());
    }

    /**
     * Skips any leading tokens up to an identifier, takes it lowercased as the property name,
     * allows an optional ':', then collects values until ';' or '}'. Returns null when no value
     * was parsed, so "color: ;" adds nothing.
     */
    private Declaration parseDeclaration() {
        skipWhitespace();
        if (atEnd() || peek().isType(CssTokenType.RBRACE)) return null;

        while (!atEnd() && !peek().isType(CssTokenType.RBRACE) && !peek().isType(CssTokenType.IDENT)) {
            next();
            skipWhitespace();
        }

        if (atEnd() || peek().isType(CssTokenType.RBRACE)) return null;

        String name = next().getValue().toLowerCase();
        skipWhitespace();

        if (!atEnd() && peek().isType(CssTokenType.COLON)) {
            next();
        }

        skipWhitespace();

        List<CssValue> values = new ArrayList<>();
        boolean important = false;

        while (!atEnd() && !peek().isType(CssTokenType.SEMICOLON) && !peek().isType(CssTokenType.RBRACE)) {
            // !important ends the value; any tokens between it and the ';' are left for the
            // caller's loop.
            if (peek().isType(CssTokenType.IMPORTANT)) {
                important = true;
                next();
                break;
            }

            CssValue value = parseValue();
            if (value != null) {
                values.add(value);
            } else {
                // Tokens that parseValue does not model are dropped here, so the loop always
                // advances.
                next();
            }
            skipWhitespace();
        }

        if (values.isEmpty()) return null;

        // A single value stands alone; several, such as "1px solid red", are wrapped by
        // CssValue.fromList in their written order.
        CssValue value = values.size() == 1 ? values.get(0) : CssValue.fromList(values);
        return new Declaration(name, value, important);
    }

    /**
     * Converts the current token into a CssValue and consumes it. For token types it does not
     * model it returns null without consuming, which leaves the skipping to the caller. Whitespace
     * is consumed and returns null, so callers skip whitespace before calling.
     */
    private CssValue parseValue() {
        CssToken token = peek();

        return switch (token.getType()) {
            case NUMBER -> {
                next();
                yield CssValue.fromNumber(token.numericValue());
            }
            case DIMENSION -> {
                next();
                yield CssValue.fromDimension(token.numericValue(), token.unit());
            }
            case PERCENTAGE -> {
                next();
                yield CssValue.fromPercentage(token.numericValue());
            }
            case STRING -> {
                next();
                yield CssValue.fromString(token.getValue());
            }
            case URL -> {
                next();
                yield CssValue.fromUrl(token.getValue());
            }
            case HASH -> {
                next();
                yield CssValue.fromColorText(token.getValue());
            }
            case FUNCTION -> {
                String funcName = next().getValue();
                List<CssValue> args = parseFunctionArgs();

                // The names rgb, rgba, hsl and hsla, matched case-insensitively, become a color
                // value; any other function keeps its name and argument list.
                if (funcName.equalsIgnoreCase("rgb") || funcName.equalsIgnoreCase("rgba") ||
                    funcName.equalsIgnoreCase("hsl") || funcName.equalsIgnoreCase("hsla")) {
                    RgbaColor color = RgbaColor.parseFunction(funcName, args);
                    yield CssValue.fromColor(color);
                }

                yield CssValue.fromFunction(funcName, args);
            }
            case IDENT -> {
                next();
                yield CssValue.fromKeyword(token.getValue());
            }
            case WHITESPACE -> {
                next();
                yield null;
            }
            default -> null;
        };
    }

    /**
     * Commas and slashes are dropped, so "rgb(0 0 0 / 50%)" and "rgb(0, 0, 0, 50%)" both give four
     * arguments. The closing ')' is consumed unless the input has ended.
     */
    private List<CssValue> parseFunctionArgs() {
        List<CssValue> args = new ArrayList<>();
        skipWhitespace();

        while (!atEnd() && !peek().isType(CssTokenType.RPAREN)) {
            if (peek().isType(CssTokenType.COMMA)) {
                next();
                skipWhitespace();
                continue;
            }
            if (peek().isType(CssTokenType.SLASH)) {
                next();
                skipWhitespace();
                continue;
            }

            CssValue arg = parseValue();
            if (arg != null) {
                args.add(arg);
            } else {
                next();
            }
            skipWhitespace();
        }

        if (!atEnd()) {
            next();
        }

        return args;
    }

    private CssToken peek() {
        if (pos >= tokens.size()) return EOF_TOKEN;
        return tokens.get(pos);
    }

    private CssToken next() {
        if (pos >= tokens.size()) return EOF_TOKEN;
        return tokens.get(pos++);
    }

    /**
     * True past the end of the list or on an explicit EOF token, so parsing stops at an EOF token
     * even if more tokens follow it.
     */
    private boolean atEnd() {
        return pos >= tokens.size() || tokens.get(pos).isType(CssTokenType.EOF);
    }

    /**
     * Advances only when the type matches; otherwise the cursor stays where it is and no error is
     * raised.
     */
    private void consume(CssTokenType type) {
        if (!atEnd() && peek().isType(type)) {
            next();
        }
    }

    private void skipWhitespace() {
        while (!atEnd() && peek().isType(CssTokenType.WHITESPACE)) {
            next();
        }
    }
}
