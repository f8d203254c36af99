package ralraren.mcss3.ir;

/**
 * IR 展開に関する安全上限。
 */
public final class IrLimits {

    /** REPEAT 展開で生成してよい最大インスタンス数。 */
    public static final int MAX_REPEAT_INSTANCES = 1024;

    /**
     * This class holds constants only; the private constructor blocks instantiation.
     */
    private IrLimits() {}
}
