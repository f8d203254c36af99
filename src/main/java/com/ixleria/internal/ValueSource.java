package com.ixleria.internal;

/**
 * 値が "どこから来たか" を表す sealed interface。
 *
 * <p>実装は {@link Literal}・{@link Lookup}・{@link Bound}・{@link Empty} の 4 variants。
 */
public sealed interface ValueSource {

    /** 値が空 (どこからも来ていない) を表す。 */
    record Empty() implements ValueSource {
        /**
         * Shared instance; since Empty has no components, any new Empty() is equal to it anyway.
         */
        public static final Empty INSTANCE = new Empty();
    }

    /** 直接リテラル。 */
    record Literal(String text) implements ValueSource {
        /**
         * Returns the same field as the accessor text().
         */
        public String getText() {
            return text;
        }
    }

    /** key lookup。 */
    record Lookup(String key) implements ValueSource {
        public String getKey() {
            return key;
        }
    }

    /** {@code {var}} binding。 */
    record Bound(Binding binding) implements ValueSource {
        public Binding getBinding() {
            return binding;
        }
    }
}
