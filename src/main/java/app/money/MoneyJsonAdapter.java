/*
 * Converts Moneta Money values to and from fastjson text. write emits an object holding the
 * stripped amount and the currency code, and deserialze reads such an object back into a Money.
 * The adapter keeps no fields, so one shared INSTANCE can serve both directions.
 */
package app.money;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.money.Monetary;

import org.javamoney.moneta.Money;

public class MoneyJsonAdapter implements ObjectSerializer, ObjectDeserializer {

    /**
     * Shared instance. With no per-call state, one object can be registered as both the serializer
     * and the deserializer.
     */
    public static final MoneyJsonAdapter INSTANCE = new MoneyJsonAdapter();

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        // The cast runs before the null check, which is fine because casting null succeeds and the
        // null then reaches writeNull.
        Money monetaryAmount = (Money) object;
        if (monetaryAmount == null) {
            serializer.writeNull();
        }
        else  {
            final SerializeWriter out = serializer.out;
            // For 12.50 EUR the stripped number 12.5 is written, giving
            // {"numberStripped":12.5,"currency":"EUR"}. The opening brace and the comma go in as
            // separator arguments, and the closing brace is written by hand below.
            out.writeFieldValue('{', "numberStripped",
                    monetaryAmount.getNumberStripped());
            out.writeFieldValue(',', "currency", monetaryAmount.getCurrency().getCurrencyCode());
            out.write((int) '}');
        }
    }

    @Override
    public Object deserialze(DefaultJSONParser parser, Type fieldType, Object fieldName) {
        // parseObject consumes the whole JSON object at the parser's current position.
        JSONObject item = parser.parseObject();
        // The currency may be a plain code string, as write emits it, or a nested object whose
        // currencyCode field holds the code. Any other shape leaves currency null.
        Object currencyNode = item.get("currency");
        String currency = null;
        if (currencyNode instanceof  JSONObject)
        {
            currency = ((JSONObject)currencyNode).getString("currencyCode");
        }
        else if (currencyNode instanceof String)
        {
            currency = (String)currencyNode;
        }

        Object numberStripedNode = item.get("numberStripped");
        Money monetaryAmount = null;
        // Only BigDecimal, Integer, Long and BigInteger amounts are read; any other type, such as
        // Double, throws UnsupportedOperationException.
        if (numberStripedNode instanceof  BigDecimal
                || numberStripedNode instanceof Integer
                || numberStripedNode instanceof Long
                || numberStripedNode instanceof BigInteger)
        {
            monetaryAmount = Money.of((Number)numberStripedNode, Monetary.getCurrency(currency));
        }else {
            throw new UnsupportedOperationException();
        }
        return monetaryAmount;
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
