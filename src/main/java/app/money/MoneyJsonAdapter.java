package app.money;

import json.e_2;
import json2.b_2;
import m.a2_2;
import n.j1_2;
import n.o0_2;
import n.z0_2;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.money.Monetary;

import org.javamoney.moneta.Money;

/**
 * Converts Money to and from a JSON object with the fields "numberStripped" and "currency".
 */
public class MoneyJsonAdapter implements z0_2, a2_2 {

    public static final MoneyJsonAdapter INSTANCE = new MoneyJsonAdapter();

    @Override
    public void a(o0_2 serializer, Object object, Object fieldName, Type fieldType, int features) {
        Money monetaryAmount = (Money) object;
        if (monetaryAmount == null) {
            serializer.z();
        }
        else  {
            final j1_2 out = serializer.k;
            // The '{' passed here and the '}' written below enclose the two fields, so the write
            // order must stay '{', number, ',', currency, '}'.
            out.L('{', "numberStripped",
                    monetaryAmount.getNumberStripped());
            out.K(',', "currency", monetaryAmount.getCurrency().getCurrencyCode());
            out.write((int) '}');
        }
    }

    @Override
    public Object c(b_2 parser, Type fieldType, Object fieldName) {
        e_2 item = parser.W();
        Object currencyNode = item.get("currency");
        String currency = null;
        // Accepts both shapes of currency: a nested object carrying "currencyCode", or a plain
        // code string.
        if (currencyNode instanceof  e_2)
        {
            currency = ((e_2)currencyNode).G("currencyCode");
        }
        else if (currencyNode instanceof String)
        {
            currency = (String)currencyNode;
        }

        Object numberStripedNode = item.get("numberStripped");
        Money monetaryAmount = null;
        // Only BigDecimal, Integer and BigInteger amounts are read; any other type, such as Long
        // or Double, throws UnsupportedOperationException.
        if (numberStripedNode instanceof  BigDecimal
                || numberStripedNode instanceof Integer
                || numberStripedNode instanceof BigInteger)
        {
            monetaryAmount = Money.of((Number)numberStripedNode, Monetary.getCurrency(currency));
        }else {
            throw new UnsupportedOperationException();
        }
        return monetaryAmount;
    }

    @Override
    public int d() {
        return 0;
    }
}
