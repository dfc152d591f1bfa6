/*
 * Sets the default behaviour that every VM value inherits: every is test answers false, numbers
 * come out as NaN or throw, copy returns the same instance and toJson writes null. Subclasses
 * override only what applies to them. A JsonObject therefore reports isObject true, yet asInt on
 * it throws NumberFormatException while asDouble gives NaN. Several methods are aliases that route
 * to one method (asList, asReader and getReader to asArray; intValue to asInt), so overriding that
 * method changes all of them.
 */
package jsvalue;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;

/**
 * A value of the UI script VM. Subclasses: IntegerValue (a primitive around a Java object), JsonObject, JsonReader
 * (array), JsonArray (bytecode) and the singletons undefined, null, NaN, Infinity and -Infinity. equals is JS ==,
 * toString gives the JS text of the value.
 */
public abstract class MessageSink {

    public boolean isValue() {
        return false;
    }

    public IntegerValue asValue() {
        // Null for anything that is not a primitive; JsonObject.getFunction passes that null on.
        return null;
    }

    public boolean isPrimitive() {
        return isValue();
    }

    public boolean isObject() {
        return false;
    }

    public JsonObject asObject() {
        // Throws ClassCastException when this is not a JsonObject, so check isObject first.
        return (JsonObject) this;
    }

    public boolean isArray() {
        return false;
    }

    public boolean isList() {
        return isArray();
    }

    public JsonReader asArray() {
        // Throws ClassCastException when this is not a JsonReader, so check isArray first.
        return (JsonReader) this;
    }

    public JsonReader asList() {
        return asArray();
    }

    public JsonReader asReader() {
        return asArray();
    }

    public JsonReader getReader() {
        return asArray();
    }

    public boolean isNull() {
        return false;
    }

    public boolean isUndefined() {
        return false;
    }

    public boolean isNaN() {
        return false;
    }

    public boolean isInfinite() {
        return false;
    }

    /**
     * undefined, null, NaN and the infinities: values that have no Java object behind them.
     */
    public boolean isSpecial() {
        return false;
    }

    public boolean isString() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    public boolean isBoolean() {
        return false;
    }

    public boolean isLong() {
        return false;
    }

    public boolean isDecimal() {
        return false;
    }

    public boolean isBigInteger() {
        return false;
    }

    public String asString() {
        return toString();
    }

    public double asDouble() {
        return Double.NaN;
    }

    public Number asNumber() {
        // By default the result is NaN boxed as a Double.
        return asDouble();
    }

    public int asInt() {
        // Unlike asDouble this throws, and asLong inherits the throw.
        throw new NumberFormatException("not a number: " + this);
    }

    public long asLong() {
        // Defaults to asInt, so a subclass that overrides only asInt gets longs limited to the int
        // range.
        return asInt();
    }

    public float asFloat() {
        return (float) asDouble();
    }

    public boolean asBoolean() {
        // Throws unless overridden; IntegerValue overrides it with truthiness.
        throw new IllegalStateException("not a boolean: " + this);
    }

    public BigInteger asBigInteger() {
        throw new NumberFormatException("not a bigint: " + this);
    }

    public int intValue() {
        return asInt();
    }

    public double doubleValue() {
        return asDouble();
    }

    public long longValue() {
        return asLong();
    }

    public boolean booleanValue() {
        return asBoolean();
    }

    public Object getRawValue() {
        return this;
    }

    public Object getFlagValue() {
        return null;
    }

    /**
     * Objects and arrays copy what they hold; the singletons are their own copy.
     */
    public MessageSink copy() {
        return this;
    }

    /**
     * The fields of an object, empty for other values.
     */
    public Map<String, MessageSink> getAttributes() {
        // The empty map is immutable, so putting into it throws UnsupportedOperationException.
        return Collections.emptyMap();
    }

    /**
     * A fresh page scope holding a copy of this object's fields; not valid when this is not an object.
     */
    public Session newSession() {
        Session session = new Session(isObject());
        if (isObject()) {
            // Each field is copied, so changes made in the session do not reach this object.
            for (Map.Entry<String, MessageSink> e : getAttributes().entrySet()) session.put(e.getKey(), e.getValue().copy());
        }
        return session;
    }

    /**
     * JSON text of the value, as JSON.stringify writes it (undefined, NaN and the infinities as null).
     */
    public String toJson() {
        return "null";
    }

    /**
     * JS ==: null and undefined equal each other, NaN equals nothing, objects and arrays only themselves.
     */
    @Override
    public boolean equals(Object other) {
        // The same instance is equal to itself unless it is NaN, which equals nothing.
        if (this == other) return !isNaN();
        if (!(other instanceof MessageSink)) return false;
        MessageSink o = (MessageSink) other;
        // null and undefined equal each other in any mix.
        if ((isNull() || isUndefined()) && (o.isNull() || o.isUndefined())) return true;
        // Hands over to the primitive's equals, so that a singleton compared with a primitive
        // gives the same answer as the primitive compared with the singleton.
        if (o instanceof IntegerValue) return o.equals(this);
        // Two distinct objects or arrays are never equal, even with the same contents.
        return false;
    }

    @Override
    public int hashCode() {
        // Identity hash, which fits the equals above where objects and arrays only equal
        // themselves.
        return System.identityHashCode(this);
    }
}
