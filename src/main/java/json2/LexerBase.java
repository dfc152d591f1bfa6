package json2;

import com.alibaba.fastjson.parser.JSONLexerBase;

/**
 * Base for lexers. It starts from a features value of 0.
 */
public abstract class LexerBase extends JSONLexerBase {

    protected LexerBase() {
        super(0);
    }
}
