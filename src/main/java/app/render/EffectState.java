/*
 * Collects per-draw shader parameters (eight rows of four floats, three texture slots and a name
 * with version) and pushes them into a GlContext and a PooledEffect. Column 4 of each row is a set
 * flag, written as 1 by setRow and setRowFromValue. applyTo sends rows 0 to 2 as arguments 3 to 5,
 * rows 3 to 6 as matrix 3 and row 7 as argument 0. It also stores the measure of texture slots 0
 * and 1 into effect indices 1 and 2.
 */
package app.render;

import app.GlContext;
import app.engine.TextureImage;
import app.render2.Texture;
import app.script.table.Matrix4;
import app.script.table.ObjectList;

public final class EffectState {

	public float[][] rows = new float[8][5];
	public Estimator[] textures = new Estimator[3];
	public String name;

	public int version;

	/**
	 * Only the set flag in column 4 is cleared, so old row values remain; applyTo then skips the
	 * flagged argument rows but still sends matrix rows 3 to 6.
	 */
	public void clear() {
		for (int i = 0; i < rows.length; i++) {
			rows[i][4] = 0f;
		}
		name = null;
		version = 0;
		for (int i = 0; i < textures.length; i++) {
			textures[i] = null;
		}
	}

	public void setRow(int index, float s, float u, float v, float r) {
		float[] arg = rows[index];
		arg[0] = s;
		arg[1] = u;
		arg[2] = v;
		arg[3] = r;
		arg[4] = 1.0f;
	}

	public void setRowFromValue(int index, ScriptValue value) {
		float[] arg = rows[index];
		ObjectList a = value.getArray();
		// Each element goes through getDecimal, so short and bigger numbers are narrowed to float.
		arg[0] = ((ScriptValue) a.get(0)).getDecimal();
		arg[1] = ((ScriptValue) a.get(1)).getDecimal();
		arg[2] = ((ScriptValue) a.get(2)).getDecimal();
		arg[3] = ((ScriptValue) a.get(3)).getDecimal();
		arg[4] = 1.0f;
	}

	/**
	 * Ids without a dot are created as textures, others are obtained as images.
	 */
	public void setTexture(int slot, String id) {
		textures[slot] = id.indexOf('.') < 0 ? Texture.byName(id) : TextureImage
				.obtain(id);
	}

	/**
	 * Applies the rows and textures to the GL context and the pooled effect.
	 */
	public void applyTo(GlContext gl, PooledEffect effect) {

		// texture 1,2
		for (int i : new int[] { 0, 1 }) {
			Estimator ep = textures[i];
			if (ep != null) {
				effect.indices[i + 1] = ep.measure(gl);
			}
		}

		for (int i = 0; i < 3; i++) {
			if (gl.hasArgLoc(i + 3)) {
				float[] a = rows[i];
				if (a[4] > 0) {
					gl.setArg(i + 3, a);
				}
			}
		}

		// matrix 3 from rows 3..6
		if (gl.hasMatLoc(3)) {
			for (int i = 0; i < 4; i++) {
				float[] mr = rows[i + 3];
				gl.setMatrixValue(3, i, mr[0], mr[1], mr[2], mr[3]);
			}
		}
		if (gl.hasArgLoc(0)) {
			float[] a = rows[7];
			if (a[4] > 0) {
				gl.setArg(0, a);
			}
		}
	}

	/** Load a script argument array. */
	public void load(ScriptValue args) {
		// Array positions map to fields: 0 to 6 are rows, 7 and 8 are texture slots 0 and 1, and 9
		// is the name with version 0. Null entries and positions past 9 leave the state unchanged.
		ObjectList a = args.getArray();
		int n = a.size();
		for (int i = 0; i < n; i++) {
			ScriptValue e = (ScriptValue) a.get(i);
			if (e.getType() == ScriptValue.TYPE_NULL) {
				continue;
			}
			switch (i) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				setRowFromValue(i, e);
				break;
			case 7:
			case 8:
				/* texture */
				setTexture(i - 7, e.getString());
				break;
			case 9:
				setName(e.getString());
				break;
			}
		}
	}

	/** Copies rows, name, version and textures from another state. */
	public void copyFrom(EffectState src) {
		// Row contents are copied element by element, so the two states keep separate arrays,
		// while texture references are shared.
		for (int i = 0; i < rows.length; i++) {
			float[] arg = rows[i];
			for (int j = 0; j < arg.length; j++) {
				arg[j] = src.rows[i][j];
			}
		}
		name = src.name;
		version = src.version;
		for (int i = 0; i < textures.length; i++) {
			textures[i] = src.textures[i];
		}
	}
	public void setFromDescriptor(Matrix4 src) {
		setRow(3, src.m00, src.m10, src.m20, src.m30);
		setRow(4, src.m01, src.m11, src.m21, src.m31);
		setRow(5, src.m02, src.m12, src.m22, src.m32);
		setRow(6, src.m03, src.m13, src.m23, src.m33);
	}

	public void setName(String name) {
		setNameAndVersion(name, 0);
	}

	public void setNameAndVersion(String name, int version) {
		this.name = name;
		this.version = version;
	}
}
