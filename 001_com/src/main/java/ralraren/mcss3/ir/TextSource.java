package ralraren.mcss3.ir;

import com.ixleria.internal.Binding;

/**
 * How a leaf node obtains its on-screen text.
 */
public sealed interface TextSource {
    /** Text looked up by translation key. */
    record Translatable(String key) implements TextSource {}

    /** Plain literal text. */
    record Literal(String text) implements TextSource {}

    /** Text taken from a binding. */
    record Dynamic(Binding binding) implements TextSource {}

    /** No text. */
    record Empty() implements TextSource {
        public static final Empty INSTANCE = new Empty();
    }
}
