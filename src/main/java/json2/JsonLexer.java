/*
 * Declares the operations a JSON tokenizer offers: reading the current and next character and its
 * position, skipping blanks, comments, nulls and colons, and reading strings, several of them
 * through a SymbolTable. It also scans numbers into int, long, float, double, BigDecimal or
 * Number, reads enum values, and exposes feature flags, time zone and locale.
 */
package json2;

import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.TimeZone;

public interface JsonLexer {

    String getText();

    byte[] getBytes();

    boolean hasMoreTokens();

    void reset();

    char currentChar();

    char next();

    boolean isCharAt(char ch);

    String getRawText();

    void skipBlank();

    void skipComment();

    String readStringUntil(SymbolTable s, char endCh);

    String readStringValue(SymbolTable s);

    String readStringBody(SymbolTable s);

    Number scanNumber(boolean b);

    void skipNull();

    String readStringSymbol(SymbolTable s);

    long scanLong(char endCh);

    BigDecimal decimalValue(char endCh);

    BigDecimal decimalValue();

    int scanInt(char endCh);

    float scanFloat(char ch);

    double scanDouble(char ch);

    String scanStringWith(char ch);

    int getLength();

    void close();

    Enum readEnum(Class enumClass, SymbolTable s, char ch);

    String getStartFormatDate();

    TimeZone getTimeZone();

    Locale getLocale();

    /**
     * Features are plain int values here, while matchesToken takes a fastjson Feature.
     */
    boolean isEnabled(int feature);

    void setFeature(int feature);

    int getPosition();

    void setPosition(int position);

    boolean isEof();

    Number numberValue();

    long getLongValue();

    float floatValue();

    int getToken();

    int getTokenCode();

    void scanNumber();

    boolean matchesToken(Feature token);

    void skipColon();

    String getNumberText();
}
