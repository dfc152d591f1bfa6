/*
 * Holds one Java object as a script primitive and converts it on demand. numberKind sorts Number
 * subtypes, the as* methods coerce by JS rules, asString and toJson give JS and JSON text, and
 * equals and hashCode implement loose equality. Views register through bind, keyed by view id.
 * setValue walks a snapshot of those bindings and runs delivery on each live owner's UI thread.
 * deliver retries as text and then as a float when an observer rejects the raw type.
 */
package jsvalue;

import android.app.Activity;

import androidx.lifecycle.Observer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import numeric.NumberBox;

/**
 * A primitive of the UI script VM around any Java object: String, Boolean, a Number (NumberBox for parsed JSON
 * numbers, BigInteger for bigint), or a host object such as a Pattern, an Iterator or a CustomDate. It is mutable:
 * setValue changes it in place and tells the views bound to it, on their activity's UI thread.
 */
public class IntegerValue extends MessageSink {
    /**
     * NONE is for non-numbers and BIG only for BigInteger; a NumberBox counts as LONG or DOUBLE
     * according to its isFloat.
     */
    public static final int KIND_NONE = -1, KIND_INT = 0, KIND_LONG = 1, KIND_FLOAT = 2, KIND_DOUBLE = 3, KIND_BIG = 4;

    public Object value;
    /** The g flag of a regex literal. */
    public Object flag;
    /**
     * One binding per view id, so binding a second observer for the same id replaces the first.
     * Insertion order sets the notification order.
     */
    public final Map<Integer, Binding> bindings = new LinkedHashMap<>();

    static final class Binding {
        final Activity owner;
        final Observer<Object> observer;

        Binding(Activity owner, Observer<Object> observer) {
            this.owner = owner;
            this.observer = observer;
        }
    }

    public IntegerValue(Object value) {
        this.value = value;
    }

    public Object getRaw() {
        return value;
    }

    @Override
    public Object getRawValue() {
        return value;
    }

    public Object toObject() {
        return value;
    }

    public void setGlobalFlag(boolean global) {
        flag = global;
    }

    @Override
    public Object getFlagValue() {
        return flag;
    }

    /**
     * Replaces the value and tells each bound view.
     */
    public void setValue(Object value) {
        this.value = value;
        // Iterates over a copy: runOnUiThread runs at once when already on the UI thread, so an
        // observer that unbinds during delivery would otherwise modify the map mid-loop.
        for (Binding b : bindings.values().toArray(new Binding[0])) {
            // Destroyed owners are skipped but stay in the map.
            if (b.owner.isDestroyed()) continue;
            // deliver reads the field when it runs, not the value passed here, so after two quick
            // setValue calls both posted deliveries see the later value.
            b.owner.runOnUiThread(() -> deliver(b.observer));
        }
    }

    /**
     * Binds the view viewId to this value: the observer gets the value now and on every change. The observers of
     * the views take the value as its own type, as text or as a float.
     */
    @SuppressWarnings("unchecked")
    public void bind(Activity owner, int viewId, Observer<?> observer) {
        bindings.put(viewId, new Binding(owner, (Observer<Object>) observer));
        // The first delivery runs at once on the calling thread, not on the owner's UI thread.
        deliver((Observer<Object>) observer);
    }

    public void unbind(int viewId, Observer<?> observer) {
        Binding b = bindings.get(viewId);
        // Removes only when the same observer instance is bound, so an old unbind after a rebind
        // leaves the newer binding in place.
        if (b != null && b.observer == observer) bindings.remove(viewId);
    }

    void deliver(Observer<Object> observer) {
        try {
            // Generic erasure moves the cast into the observer's onChanged. For example, an
            // observer of String given a Double is retried with the text "1.5", and an observer of
            // Float given a String is retried with asFloat. If that last call fails too, its
            // exception propagates.
            observer.onChanged(value);
        } catch (ClassCastException asText) {
            try {
                observer.onChanged(asString());
            } catch (ClassCastException asFloat) {
                observer.onChanged(asFloat());
            }
        }
    }

    @Override
    public boolean isValue() {
        return true;
    }

    @Override
    public IntegerValue asValue() {
        return this;
    }

    @Override
    public boolean isString() {
        return value instanceof String || value instanceof Character;
    }

    @Override
    public boolean isNumber() {
        return value instanceof Number;
    }

    @Override
    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    @Override
    public boolean isLong() {
        return value instanceof Long;
    }

    @Override
    public boolean isDecimal() {
        // A decimal NumberBox counts as DOUBLE, so decimal JSON numbers are decimals here.
        return numberKind() == KIND_FLOAT || numberKind() == KIND_DOUBLE;
    }

    @Override
    public boolean isBigInteger() {
        return value instanceof BigInteger;
    }

    public boolean isFloat() {
        return isFloat(asNumber());
    }

    /**
     * True for a number with a fraction part in its type: Float, Double, BigDecimal or a decimal NumberBox.
     */
    public boolean isFloat(Number n) {
        // BigDecimal counts as a float even when it has no fraction part, such as 2.0.
        return n instanceof Float || n instanceof Double || n instanceof BigDecimal || (n instanceof NumberBox && ((NumberBox) n).isFloat());
    }

    public int numberKind() {
        Object v = value;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return KIND_INT;
        if (v instanceof Long) return KIND_LONG;
        if (v instanceof Float) return KIND_FLOAT;
        if (v instanceof BigInteger) return KIND_BIG;
        // A NumberBox is sorted by its own isFloat, so JSON "3" is LONG and "3.5" is DOUBLE.
        if (v instanceof NumberBox) return ((NumberBox) v).isFloat() ? KIND_DOUBLE : KIND_LONG;
        // Every other Number, including Double and BigDecimal, falls here.
        if (v instanceof Number) return KIND_DOUBLE;
        return KIND_NONE;
    }

    public boolean isIntegralKind(int kind) {
        return kind == KIND_INT || kind == KIND_LONG || kind == KIND_BIG;
    }

    /**
     * The number behind the value: the Number itself, a boolean as 1 or 0, a string parsed.
     */
    @Override
    public Number asNumber() {
        if (value instanceof Number) return (Number) value;
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        // Other values are trimmed and parsed: " 42 " gives 42L, "1.5" fails as a long and gives
        // 1.5, and "Infinity" gives Double infinity. An empty string, "abc" or a null value (text
        // "null") throw NumberFormatException.
        String s = String.valueOf(value).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return Double.parseDouble(s);
        }
    }

    @Override
    public int asInt() {
        Number n = asNumber();
        // Floats are truncated toward zero by the cast: 2.9 gives 2, -2.9 gives -2, NaN gives 0,
        // and values out of range saturate. Integral values use intValue, which wraps on overflow:
        // 4294967297L gives 1.
        return isFloat(n) ? (int) n.doubleValue() : n.intValue();
    }

    @Override
    public long asLong() {
        Number n = asNumber();
        return isFloat(n) ? (long) n.doubleValue() : n.longValue();
    }

    @Override
    public float asFloat() {
        return asNumber().floatValue();
    }

    @Override
    public double asDouble() {
        return asNumber().doubleValue();
    }

    @Override
    public BigInteger asBigInteger() {
        Object v = value;
        if (v instanceof BigInteger) return (BigInteger) v;
        if (v instanceof NumberBox) return ((NumberBox) v).bigIntegerValue();
        // The text must be an integer: " 12 " works, but "1.5" throws NumberFormatException.
        if (v instanceof String) return new BigInteger(((String) v).trim());
        Number n = asNumber();
        // Floats are truncated through BigDecimal, so 1e20 becomes exactly 100000000000000000000.
        // NaN and the infinities throw NumberFormatException from BigDecimal.valueOf.
        return isFloat(n) ? BigDecimal.valueOf(n.doubleValue()).toBigInteger() : BigInteger.valueOf(n.longValue());
    }

    /**
     * The boolean itself; for other values JS truthiness.
     */
    @Override
    public boolean asBoolean() {
        Object v = value;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return !((String) v).isEmpty();
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // 0, -0.0 and NaN are false; every other number is true.
            return d != 0 && !Double.isNaN(d);
        }
        // Any other non-null object is true; a null value is false.
        return v != null;
    }

    /**
     * The JS text of the value: numbers as JS writes them (1, 1.5, not 1.0), strings as they are.
     */
    @Override
    public String asString() {
        Object v = value;
        if (v instanceof Double || v instanceof Float || (v instanceof NumberBox && ((NumberBox) v).isFloat())) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d)) return "NaN";
            if (Double.isInfinite(d)) return d > 0 ? "Infinity" : "-Infinity";
            // Whole values below 1e21 drop the fraction: 3.0 gives "3" and -0.0 gives "0". 1e21
            // goes on to Double.toString and gives "1.0E21".
            if (d == Math.rint(d) && Math.abs(d) < 1e21) return Long.toString((long) d);
            // A Float is printed with Float.toString, so 0.1f gives "0.1" and not the widened
            // double's digits.
            return v instanceof Float ? Float.toString((Float) v) : Double.toString(d);
        }
        return String.valueOf(v);
    }

    @Override
    public String toString() {
        return asString();
    }

    @Override
    public String toJson() {
        Object v = value;
        if (v instanceof Boolean) return v.toString();
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // NaN and the infinities become null, as in JSON.stringify; other numbers reuse the
            // asString text.
            return Double.isNaN(d) || Double.isInfinite(d) ? "null" : asString();
        }
        // Strings, and host objects through String.valueOf, are quoted with Gson's escaping.
        return JsonConverter.quote(asString());
    }

    @Override
    public MessageSink copy() {
        // Shallow: the copy shares the wrapped Java object and takes no bindings.
        IntegerValue c = new IntegerValue(value);
        c.flag = flag;
        return c;
    }

    /**
     * JS ==: numbers by value, a string or boolean against a number as a number, other objects by equals.
     */
    @Override
    public boolean equals(Object other) {
        // Even the same instance is unequal when it holds NaN.
        if (other == this) return !(value instanceof Number && Double.isNaN(((Number) value).doubleValue()));
        if (other instanceof Special) {
            MessageSink s = (MessageSink) other;
            // A singleton matches only when it is infinite and this number has the same double
            // value.
            return s.isInfinite() && isNumber() && asDouble() == s.asDouble();
        }
        if (!(other instanceof IntegerValue)) return false;
        IntegerValue o = (IntegerValue) other;
        // Two strings compare as text, so "1" and "1.0" differ here although they are equal as
        // numbers.
        if (isString() && o.isString()) return asString().equals(o.asString());
        // Two bigints compare exactly, with no rounding through double.
        if (isBigInteger() && o.isBigInteger()) return value.equals(o.value);
        boolean numeric = isNumber() || isBoolean() || isString();
        boolean otherNumeric = o.isNumber() || o.isBoolean() || o.isString();
        // Mixed kinds compare as doubles: "1" == 1, true == 1 and "1.0" == 1 all hold. Text that
        // does not parse, as in "a" == 1, gives false through the caught exception.
        if (numeric && otherNumeric) {
            try {
                return asDouble() == o.asDouble();
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Host objects compare by equals; a null value never matches.
        return value != null && value.equals(o.value);
    }

    @Override
    public int hashCode() {
        // Hashes through the double so that values equal under == across kinds, such as 1, 1.0,
        // "1" and true, hash alike. Text that does not parse falls back to the string's hash.
        if (isNumber() || isBoolean() || isString()) {
            try {
                return Double.hashCode(asDouble());
            } catch (NumberFormatException e) {
                return asString().hashCode();
            }
        }
        return value == null ? 0 : value.hashCode();
    }
}
