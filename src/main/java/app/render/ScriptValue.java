/*
 * A tagged value for the script engine: type selects which field holds the data, with booleans and
 * shorts in intValue, decimals in decimal, and strings, arrays, maps, objects, references and
 * DoubleValue holders in value. Setters switch the tag and reset the other fields only when the
 * type changes. getArray, elementAt, setElement, append and putMapEntry first turn a value of
 * another type into an empty container. applyBinary and applyUnary compute operators in place on
 * the left operand, and mixed cases involving bigger are handed to DoubleValue.
 */
package app.render;

import app.engine.EngineException;
import app.script.table.BoundedMap;
import app.script.table.ObjectList;

public final class ScriptValue {

	/**
	 * One of the TYPE_ constants below; it decides how intValue, decimal and value are read.
	 */
	public int type;
	public int intValue;
	public float decimal;
	public Object value;

	public ScriptValue() {
		instanceCount++;
	}

	public ScriptValue(boolean b) {
		setBoolean(b);
		instanceCount++;
	}

	public ScriptValue(float f) {
		setDecimal(f);
		instanceCount++;
	}

	public ScriptValue(int i) {
		setInt(i);
		instanceCount++;
	}

	public ScriptValue(String s) {
		setString(s);
		instanceCount++;
	}

	public ScriptValue(ObjectList a) {
		setArray(a);
		instanceCount++;
	}

	public ScriptValue(BoundedMap m) {
		setMap(m);
		instanceCount++;
	}

	public ScriptValue(double d) {
		setBigger(d);
		instanceCount++;
	}

	public ScriptValue(ScriptValue s) {
		assign(s);
		instanceCount++;
	}

	/**
	 * Stores a separate copy of v but returns v itself, so later changes to the returned value do
	 * not reach the stored element. Non-array content is discarded by the conversion.
	 */
	public ScriptValue append(ScriptValue v) {
		if (type != TYPE_ARRAY) {
			type = TYPE_ARRAY;
			intValue = 0;
			value = new ObjectList();
		}
		((ObjectList) value).add(new ScriptValue(v));
		return v;
	}

	/**
	 * Branches are tried in order, and an operator that a branch's switch does not handle falls
	 * through to the next check. Example: two booleans with operator 11 skip the boolean switch
	 * and reach the generic branch, becoming the string "truefalse".
	 */
	public void applyBinary(ScriptValue right, int opr) {

		if (type == TYPE_BOOL && (right.type == TYPE_BOOL)) {
			switch (opr) {
				case 4: // ==
					intValue = intValue == right.intValue ? 1 : 0;
					return;
				case 7: // !=
					intValue = intValue != right.intValue ? 1 : 0;
					return;
				case 8: // ||
					intValue = (intValue != 0 || right.intValue != 0) ? 1 : 0;
					return;
				case 9: // &&
					intValue = (intValue != 0 && right.intValue != 0) ? 1 : 0;
					return;
			}
		}

		// A short right operand is widened to float; the result stays decimal for arithmetic and
		// becomes boolean for comparisons.
		if (type == TYPE_DECIMAL && (right.type == TYPE_SHORT || right.type == TYPE_DECIMAL)) {

			float x = decimal;
			float y = right.type == TYPE_SHORT ? right.intValue : right.decimal;
			switch (opr) {
				case 11: // +
					decimal = x + y;
					return;
				case 12: // -
					type = TYPE_DECIMAL;
					decimal = x - y;
					return;
				case 13: // *
					type = TYPE_DECIMAL;
					decimal = x * y;
					return;
				case 14: // /
					type = TYPE_DECIMAL;
					decimal = x / y;
					return;
				case 4: // ==
					type = TYPE_BOOL;
					intValue = x == y ? 1 : 0;
					return;
				case 7: // !=
					type = TYPE_BOOL;
					intValue = x != y ? 1 : 0;
					return;
				case 16: // %
					type = TYPE_DECIMAL;
					decimal = x % y;
					return;
				case 2: // >
					type = TYPE_BOOL;
					intValue = x > y ? 1 : 0;
					return;
				case 3: // <
					type = TYPE_BOOL;
					intValue = x < y ? 1 : 0;
					return;
				case 6: // >=
					type = TYPE_BOOL;
					intValue = x >= y ? 1 : 0;
					return;
				case 5: // <=
					type = TYPE_BOOL;
					intValue = x <= y ? 1 : 0;
					return;
			}
		}

		if (type == TYPE_SHORT && right.type == TYPE_DECIMAL) {
			switch (opr) {
				case 11: // +
					type = TYPE_DECIMAL;
					decimal = intValue + right.decimal;
					return;
				case 12: // -
					type = TYPE_DECIMAL;
					decimal = intValue - right.decimal;
					return;
				case 13: // *
					type = TYPE_DECIMAL;
					decimal = intValue * right.decimal;
					return;
				case 14: // /
					type = TYPE_DECIMAL;
					decimal = intValue / right.decimal;
					return;
				case 4: // ==
					type = TYPE_BOOL;
					intValue = intValue == right.decimal ? 1 : 0;
					return;
				case 7: // !=
					type = TYPE_BOOL;
					intValue = intValue != right.decimal ? 1 : 0;
					return;
				case 16: // %
					type = TYPE_DECIMAL;
					decimal = intValue % right.decimal;
					return;
				case 2: // >
					type = TYPE_BOOL;
					intValue = intValue > right.decimal ? 1 : 0;
					return;
				case 3: // <
					type = TYPE_BOOL;
					intValue = intValue < right.decimal ? 1 : 0;
					return;
				case 6: // >=
					type = TYPE_BOOL;
					intValue = intValue >= right.decimal ? 1 : 0;
					return;
				case 5: // <=
					type = TYPE_BOOL;
					intValue = intValue <= right.decimal ? 1 : 0;
					return;
			}
		}

		// Integer arithmetic wraps on overflow, and division or remainder by 0 throws
		// ArithmeticException. Only this pairing supports the bitwise and shift codes 17 to 20.
		if (type == TYPE_SHORT && (right.type == TYPE_SHORT)) {

			int x = intValue;
			int y = right.intValue;
			switch (opr) {
				case 11: // +
					intValue = x + y;
					return;
				case 12: // -
					intValue = x - y;
					return;
				case 13: // *
					intValue = x * y;
					return;
				case 14: // /
					intValue = x / y;
					return;
				case 4: // ==
					type = TYPE_BOOL;
					intValue = x == y ? 1 : 0;
					return;
				case 7: // !=
					type = TYPE_BOOL;
					intValue = x != y ? 1 : 0;
					return;
				case 16: // %
					intValue = x % y;
					return;
				case 2: // >
					type = TYPE_BOOL;
					intValue = x > y ? 1 : 0;
					return;
				case 3: // <
					type = TYPE_BOOL;
					intValue = x < y ? 1 : 0;
					return;
				case 6: // >=
					type = TYPE_BOOL;
					intValue = x >= y ? 1 : 0;
					return;
				case 5: // <=
					type = TYPE_BOOL;
					intValue = x <= y ? 1 : 0;
					return;
				case 17: // |
					intValue = x | y;
					return;
				case 18: // &
					intValue = x & y;
					return;
				case 19: // <<
					intValue = x << y;
					return;
				case 20: // >>
					intValue = x >> y;
					return;
			}
		}

		// Handles every remaining pair without a bigger operand. Equality needs equal types and
		// then value.equals, and two nulls are equal. Operator 11 concatenates both toString
		// results, so short 1 plus string "a" gives "1a".
		if (type != TYPE_BIGGER && (right.type != TYPE_BIGGER)) {

			if (opr == 4 || opr == 7) {
				boolean bv = type == right.type && (type == TYPE_NULL || value.equals(right.value));
				type = TYPE_BOOL;
				intValue = opr == 4 ? (bv ? 1 : 0) : (bv ? 0 : 1);
				return;
			}

			if (opr == 11) {
				setString(toString() + right.toString());
				return;
			}

			throw new EngineException("Invalid operation: "
					+ typeName() + " " + operatorSymbol(opr) + " "
					+ right.typeName());
		}
		// At least one side is bigger here, so applyBiggerOp converts the numeric operands and
		// performs the operation.
		DoubleValue.applyBiggerOp(this, right, opr);
	}

	/**
	 * Code 15 negates numbers in place and code 10 inverts booleans; under code 10 null becomes
	 * true, in line with isTrue treating null as false.
	 */
	public void applyUnary(int opr) {

		if (opr == 15 && type == TYPE_BIGGER) {
			DoubleValue o = (DoubleValue) value;
			o.value = -o.value;
			return;
		}

		if (opr == 15 && type == TYPE_SHORT) {
			intValue = -intValue;
			return;
		}
		if (opr == 15 && type == TYPE_DECIMAL) {
			decimal = -decimal;
			return;
		}

		if (opr == 10 && type == TYPE_BOOL) {
			intValue = intValue == 0 ? 1 : 0;
			return;
		}
		if (opr == 10 && type == TYPE_NULL) {
			type = TYPE_BOOL;
			intValue = 1;
			return;
		}

		throw new EngineException("Invalid operation: " + typeName() + " " + operatorSymbol(opr));
	}

	/**
	 * Also converts a non-array value into an empty array and discards its content, so a call can
	 * change this value as well as read it.
	 */
	public ObjectList getArray() {
		if (type != TYPE_ARRAY) {
			type = TYPE_ARRAY;
			this.value = new ObjectList();
			intValue = 0;
		}
		return (ObjectList) value;
	}

	public DoubleValue getBigger() {
		return (DoubleValue) this.value;
	}

	public boolean isBooleanTrue() {
		return type == TYPE_BOOL && intValue != 0;
	}
	/**
	 * Short, boolean and null types fall back to intValue, so true gives 1.0 and null gives 0.0.
	 */
	public float getDecimal() {
		int t = type;
		if (t == TYPE_DECIMAL) {
			return decimal;
		} else if (t == TYPE_BIGGER) {
			return ((DoubleValue) value).toFloat();
		} else {
			return intValue;
		}
	}

	public ScriptValue getMapValue(ScriptValue key) {
		return type != TYPE_MAP ? null : (ScriptValue) ((BoundedMap) value).get(key);
	}
	public BoundedMap getMap() {
		return (BoundedMap) value;
	}

	/**
	 * Types other than short and bigger truncate the decimal field toward zero, so 2.9 gives 2.
	 */
	public int getInt() {
		if (type == TYPE_SHORT) {
			return intValue;
		} else if (type == TYPE_BIGGER) {
			return ((DoubleValue) value).toInt();
		} else {
			return (int) decimal;
		}
	}

	public Object getObject() {
		return value;
	}

	public ScriptValue resolveRefer() {
		return type == TYPE_REFER ? (ScriptValue) value : this;
	}
	public String getString() {
		return (String) value;
	}

	/**
	 * Arrays look up short keys by position and other keys through getByKey with the raw key
	 * object, and maps look up by the ScriptValue key itself. Any other type gives null.
	 */
	public ScriptValue getChild(ScriptValue key) {
		if (type == TYPE_ARRAY) {
			ObjectList a = (ObjectList) value;
			return (ScriptValue) (key.type == TYPE_SHORT ? a
					.getAt(key.intValue) : a.getByKey(key.value));
		} else if (type == TYPE_MAP) {
			BoundedMap m = (BoundedMap) value;
			return (ScriptValue) m.getByKey(key);
		}
		return null;
	}
	public ScriptValue setElement(int index, ScriptValue value1) {
		if (type != TYPE_ARRAY) {
			type = TYPE_ARRAY;
			intValue = 0;
			value = new ObjectList();
		}
		ObjectList a = (ObjectList) value;
		a.set(index, new ScriptValue(value1));
		return value1;
	}

	/**
	 * Grows the array with null values until the index exists: with 3 elements and index 5, ex is
	 * 3 and three entries are appended. Growth past 9999 elements throws.
	 */
	public ScriptValue elementAt(int index) {
		if (type != TYPE_ARRAY) {
			type = TYPE_ARRAY;
			intValue = 0;
			value = new ObjectList();
		}
		ObjectList a = (ObjectList) value;
		int ex = index + 1 - a.size();
		if (ex > 0) {
			if (a.size() + ex > 9999) {
				throw new EngineException("Oversize index " + ex);
			}
			for (int i = 0; i < ex; i++) {
				a.add(new ScriptValue());
			}
		}
		return (ScriptValue) a.get(index);
	}

	/**
	 * A bigger source gets its own DoubleValue, so later arithmetic on one does not change the
	 * other. All other types copy the fields, which shares arrays, maps and objects. A null
	 * argument makes this value null.
	 */
	public void assign(ScriptValue value1) {
		if (value1 != null) {
			if (value1.type == TYPE_BIGGER) {
				setBigger(((DoubleValue) value1.value).value);
			} else {
				type = value1.type;
				intValue = value1.intValue;
				decimal = value1.decimal;
				value = value1.value;
			}
		} else {
			setNull();
		}
	}

	/**
	 * Reuses the existing holder when the type is already bigger, so anyone holding that
	 * DoubleValue sees the new number.
	 */
	public DoubleValue setBigger(double value1) {
		if (type != TYPE_BIGGER) {
			type = TYPE_BIGGER;
			intValue = 0;
			value = new DoubleValue();
		}
		DoubleValue v = (DoubleValue) value;
		v.value = value1;
		return v;
	}

	public void setBoolean(boolean b) {
		if (type != TYPE_BOOL) {
			type = TYPE_BOOL;
			value = null;
		}
		intValue = b ? 1 : 0;
	}

	public void setDecimal(float value) {
		if (type != TYPE_DECIMAL) {
			type = TYPE_DECIMAL;
			this.value = null;
		}
		decimal = value;
	}

	public void setArray(ObjectList a) {
		if (a == null) {
			setNull();
		} else {
			if (type != TYPE_ARRAY) {
				type = TYPE_ARRAY;
				intValue = 0;
			}
			value = a;
		}
	}

	public void setInt(int value) {
		if (type != TYPE_SHORT) {
			type = TYPE_SHORT;
			this.value = null;
		}
		intValue = value;
	}

	public void setMap(BoundedMap m) {
		if (type != TYPE_MAP) {
			type = TYPE_MAP;
			intValue = 0;
		}
		value = m;
	}

	/**
	 * The key is wrapped in a new ScriptValue, so rebinding the caller's key later leaves the
	 * stored key's type and fields unchanged; the value is stored as given.
	 */
	public ScriptValue putMapEntry(ScriptValue key, ScriptValue value1) {
		if (type != TYPE_MAP) {
			type = TYPE_MAP;
			intValue = 0;
			value = new BoundedMap();
		}
		BoundedMap m = (BoundedMap) value;
		m.put(new ScriptValue(key), value1);
		return value1;
	}

	public void setNull() {
		type = TYPE_NULL;
		intValue = 0;
		value = null;
	}

	public void setObject(Object o) {
		if (o == null) {
			setNull();
		} else {
			if (type != TYPE_GOBJECT) {
				type = TYPE_GOBJECT;
				intValue = 0;
			}
			value = o;
		}
	}

	/**
	 * Follows the chain of references and stores its non-reference end rather than an intermediate
	 * reference; a chain that ends at this value throws.
	 */
	public void setRefer(ScriptValue value1) {
		if (type != TYPE_REFER) {
			type = TYPE_REFER;
			intValue = 0;
		}

		/* resolve source refer */
		while (value1.type == TYPE_REFER) {
			value1 = (ScriptValue) value1.value;
		}

		if (value1 == this) {
			throw new EngineException("Self refer error");
		}
		this.value = value1;
	}

	public void setString(String s) {
		if (s == null) {
			setNull();
		} else {
			if (type != TYPE_STRING) {
				type = TYPE_STRING;
				intValue = 0;
			}
			value = s;
		}
	}

	public int getType() {
		return type;
	}

	public String typeName() {
		switch (type) {
		case TYPE_ARRAY:
			return "array";
		case TYPE_BOOL:
			return "boolean";
		case TYPE_STRING:
			return "string";
		case TYPE_SHORT:
			return "number";
		case TYPE_BIGGER:
			return "bigger";
		case TYPE_DECIMAL:
			return "decimal";
		case TYPE_MAP:
			return "map";
		case TYPE_REFER:
			return "refer";
		case TYPE_NULL:
			return "null";
		default:
			return "object";
		}
	}

	/**
	 * Null prints as "jsnull"; strings, objects, references and bigger values use value.toString.
	 */
	@Override
	public String toString() {
		switch (type) {
		case TYPE_ARRAY:
			return arrayToString();
		case TYPE_SHORT:
			return String.valueOf(intValue);
		case TYPE_DECIMAL:
			return String.valueOf(decimal);
		case TYPE_MAP:
			return mapToString();
		case TYPE_BOOL:
			return intValue == 0 ? "false" : "true";
		case TYPE_NULL:
			return "jsnull";
		default:
			return value.toString();
		}
	}

	/**
	 * Incremented by every constructor, so it counts all ScriptValue instances created.
	 */
	public static int instanceCount;
	/**
	 * Codes 12 and 15 both print "-": 12 is binary subtraction and 15 is the unary negation used
	 * by applyUnary. Unknown codes print as their number.
	 */
	public static String operatorSymbol(int op) {
		switch (op) {
			case 4:
				return "==";
			case 3:
				return "<";
			case 2:
				return ">";
			case 5:
				return "<=";
			case 6:
				return ">=";
			case 7:
				return "!=";
			case 8:
				return "||";
			case 9:
				return "&&";
			case 11:
				return "+";
			case 12:
				return "-";
			case 13:
				return "*";
			case 14:
				return "/";
			case 10:
				return "!";
			case 15:
				return "-";
			case 16:
				return "%";
			case 17:
				return "|";
			case 18:
				return "&";
			case 19:
				return "<<";
			case 20:
				return ">>";
			default:
				return String.valueOf(op);
		}
	}

	/**
	 * Returns the element count for arrays and maps, the character count for strings,
	 * CodecUtil.digitCount for shorts, and -1 for every other type.
	 */
	public int length2() {
		switch (type) {
		case TYPE_ARRAY:
			return ((ObjectList) value).size();
		case TYPE_SHORT:
			return CodecUtil.digitCount(intValue);
		case TYPE_STRING:
			return ((String) this.value).length();
		case TYPE_MAP:
			return ((BoundedMap) this.value).size();
		}
		return -1;
	}
	/**
	 * Arrays and maps are copied recursively; other types get a field copy through assign.
	 */
	public ScriptValue copy() {
		switch (type) {
			case TYPE_ARRAY:
				return deepCopyArray();
			case TYPE_MAP:
				return deepCopyMap();
			default:
				return new ScriptValue(this);
		}
	}

	public final String arrayToString() {
		StringBuffer buf;
		buf = new StringBuffer();
		buf.append('[');

		ObjectList a = (ObjectList) value;
		int n = a.size();
		for (int i = 0; i < n; i++) {
			buf.append(a.get(i).toString());
			if (i < n - 1) {
				buf.append(',');
			}
		}
		buf.append(']');
		return buf.toString();
	}

	/**
	 * An entry whose value is null prints no key or value, while the comma depends only on whether
	 * more keys follow.
	 */
	public final String mapToString() {
		StringBuffer buf;
		buf = new StringBuffer();
		buf.append('{');

		BoundedMap m = (BoundedMap) value;
		BoundedMap.DrawableIterator it = m.iterator();
		while (it.hasNext()) {
			Object k = it.next();
			Object v = m.get(k);
			if (v != null) {
				buf.append(k);
				buf.append(":");
				buf.append(v.toString());
			}

			if (it.hasNext()) {
				buf.append(',');
			}
		}
		buf.append('}');
		return buf.toString();
	}

	public final ScriptValue deepCopyArray() {

		ObjectList a = new ObjectList();
		ObjectList src = getArray();
		for (int i = 0; i < src.size(); i++) {
			a.add(((ScriptValue) src.get(i)).copy());
		}
		return new ScriptValue(a);
	}

	/**
	 * The copied key is used for the lookup in the source map, which relies on equals and hashCode
	 * treating a copy as equal to its original.
	 */
	public final ScriptValue deepCopyMap() {

		BoundedMap m = new BoundedMap();
		BoundedMap src = getMap();
		BoundedMap.DrawableIterator it = src.iterator();
		while (it.hasNext()) {
			ScriptValue key = ((ScriptValue) it.next()).copy();
			ScriptValue value = ((ScriptValue) src.get(key)).copy();
			m.put(key, value);
		}
		return new ScriptValue(m);
	}

	/**
	 * Values of different type are never equal, so short 1 and decimal 1.0 differ here even though
	 * applyBinary's == reports them equal.
	 */
	@Override
	public boolean equals(Object rawRight) {
		ScriptValue right = (ScriptValue) rawRight;
		if (type != right.type) {
			return false;
		}
		switch (type) {
		case TYPE_NULL:
			return true;
		case TYPE_BOOL:
		case TYPE_SHORT:
			return intValue == right.intValue;
		case TYPE_DECIMAL:
			return decimal == right.decimal;
		default:
			return value.equals(right.value);
		}
	}

	/**
	 * Uses the same cases as equals, so values that equals accepts produce the same hash.
	 */
	@Override
	public int hashCode() {
		switch (type) {
		case TYPE_NULL:
			return 0;
		case TYPE_BOOL:
		case TYPE_SHORT:
			return intValue;
		case TYPE_DECIMAL:
			return Float.floatToIntBits(decimal);
		default:
			return value.hashCode();
		}
	}

	/**
	 * Unlike isBooleanTrue, which returns false for any non-boolean, this treats null as false and
	 * throws for every other non-boolean type.
	 */
	public boolean isTrue() {
		final int t = type;
		if (t == TYPE_BOOL) {
			return intValue != 0;
		} else if (t == TYPE_NULL) {
			return false;
		}
		throw new EngineException("Condition not boolean");
	}

	/**
	 * Tag codes stored in type; bigger keeps a DoubleValue in value and refer keeps another
	 * ScriptValue there.
	 */
	public static final int TYPE_NULL = 0;
	public static final int TYPE_BOOL = 1;
	public static final int TYPE_SHORT = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_GOBJECT = 4;
	public static final int TYPE_ARRAY = 5;
	public static final int TYPE_REFER = 6;
	public static final int TYPE_DECIMAL = 7;
	public static final int TYPE_MAP = 8;
	public static final int TYPE_BIGGER = 9;

}
