package json2;

/**
 * Base for lexers. It starts from a Features value of 0.
 */
public abstract class LexerBase extends Features {

    protected LexerBase() {
        super(0);
    }
}
