package app.render;

import static app.render.ScriptValue.TYPE_BIGGER;
import static app.render.ScriptValue.TYPE_DECIMAL;
import static app.render.ScriptValue.TYPE_SHORT;

import app.engine.EngineException;

public final class DoubleValue {

	public double value;

	/**
	 * r is read first, so a non-numeric right operand throws before any case runs. Example: with
	 * target short 7, right bigger 2.0 and operator 14, target becomes bigger 7.0 and then holds
	 * 3.5.
	 */
	public static void applyBiggerOp(ScriptValue target, ScriptValue right, int opr) {
		double r = toDouble(right);
		switch (opr) {
			case 4: { // ==
				double l = toDouble(target);
				target.setBoolean(l == r);
			}
			break;
			case 3: { // <
				double l = toDouble(target);
				target.setBoolean(l < r);
			}
			break;
			case 2: { // >
				double l = toDouble(target);
				target.setBoolean(l > r);
			}
			break;
			case 5: { // <=
				double l = toDouble(target);
				target.setBoolean(l <= r);
			}
			break;
			case 6: { // >=
				double l = toDouble(target);
				target.setBoolean(l >= r);
			}
			break;
			case 7: { // !=
				double l = toDouble(target);
				target.setBoolean(l != r);
			}
			break;
			case 16: { // %
				biggerOf(target).value %= r;
			}
			break;
			case 11: { // +
				biggerOf(target).value += r;
			}
			break;
			case 12: { // -
				biggerOf(target).value -= r;
			}
			break;
			case 13: { // *
				biggerOf(target).value *= r;
			}
			break;
			case 14: { // /
				biggerOf(target).value /= r;
			}
			break;
			default: {
				// the left operand is checked before the operator is rejected
				toDouble(target);
				throw new EngineException(
						"Invalid operation: bigger "
								+ ScriptValue.operatorSymbol(opr) + " "
								+ right.typeName());
			}
		}
	}

	/**
	 * A short or decimal operand is rewritten in place as bigger with the same value, and the new
	 * holder is returned; any other type throws.
	 */
	public static DoubleValue biggerOf(ScriptValue o) {

		switch (o.getType()) {
		case TYPE_BIGGER:
			return o.getBigger();
		case TYPE_SHORT:
			return o.setBigger(o.getInt());
		case TYPE_DECIMAL:
			return o.setBigger(o.getDecimal());
		}
		throw new EngineException("Invalid operation: bigger and "
				+ o.typeName());
	}

	/**
	 * Clamps to the int range, so 3.0e10 gives Integer.MAX_VALUE; NaN reaches Math.max unchanged
	 * and the Java cast turns it into 0.
	 */
	public int toInt() {
		double x = value;
		return (int) (x > 0 ? Math.min(Integer.MAX_VALUE, x) : Math.max(
				Integer.MIN_VALUE, x));
	}
	public static double toDouble(ScriptValue o) {

		switch (o.getType()) {
		case TYPE_BIGGER:
			return o.getBigger().value;
		case TYPE_SHORT:
			return o.getInt();
		case TYPE_DECIMAL:
			return o.getDecimal();
		}
		throw new EngineException("Invalid operation: bigger and "
				+ o.typeName());
	}

	public DoubleValue() {
	}

	/**
	 * Numeric types copy their value; any other type is read through getString and parsed, so a
	 * non-numeric string throws NumberFormatException.
	 */
	public DoubleValue(ScriptValue o) {
		switch (o.getType()) {
		case TYPE_BIGGER:
			this.value = o.getBigger().value;
			break;
		case TYPE_DECIMAL:
			this.value = o.getDecimal();
			break;
		case TYPE_SHORT:
			this.value = o.getInt();
			break;
		default:
			this.value = Double.parseDouble(o.getString());
			break;
		}
	}

	public float toFloat() {
		double x = value;
		return (float) (x > 0 ? Math.min(Float.MAX_VALUE, x) : Math.min(
				Float.MIN_VALUE, x));
	}

	@Override
	public boolean equals(Object r) {

		DoubleValue a = (DoubleValue) r;
		return value == a.value;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits((float) value);
	}

	@Override
	public String toString() {
		return Double.toString(value);
	}

}
