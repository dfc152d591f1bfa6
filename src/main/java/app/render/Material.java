/*
 * Holds one material's settings: a type, a name, three ordering numbers, flags, up to five texture
 * names, four colour components, and a light scale and bias. Values come either from a positional
 * script array in readFields or from a binary stream in the DataInputStream constructor, and
 * copyFrom duplicates them. Texture names become texture objects only when resolveTextures runs.
 * checkTextures then asks each loaded texture for a value per slot and records in the given effect
 * whether the scan met no zero.
 */
package app.render;

import java.io.DataInputStream;
import java.io.IOException;

import app.engine.TextureImage;
import app.GlContext;

public final class Material {


	public int type, priority, layer, group, flags;
	public String name;


	public Estimator[] textures = new Estimator[5];
	public String[] textureNames = new String[5];

	public float[] colors = new float[4];
	public float lightScale;
	public float lightBias;




	public Material() {
	}

	/**
	 * Reads a presence flag and, only when it is true, a modified-UTF string; otherwise it returns
	 * null and reads nothing more.
	 */
	static public String readOptionalString( DataInputStream dis ) throws IOException {
		return dis.readBoolean() ? dis.readUTF() : null;
	}


	public final Estimator loadTexture(String name) {
		return name != null ? TextureImage.obtain(name) : null;
	}

	/**
	 * Must run after readFields, the stream constructor or copyFrom, since none of them fill
	 * textures; a null name leaves its slot null.
	 */
	public void resolveTextures( ) {

		for (int i =0; i<5; i++) {

			textures[i] = loadTexture(textureNames[i]);

		}
	}

	/**
	 * Empty slots are skipped and keep their old index. The first texture whose measure gives 0
	 * clears looping and stops the scan, so later slots are not filled, and Mesh.buildInstance
	 * then returns null.
	 */
	public void checkTextures( GlContext rc, PooledEffect meshPart) {

		meshPart.looping = true;

		for (int i =0; i<5; i++) {

			if (textures[i] != null) {
				meshPart.indices[i] = textures[i].measure(rc);
				if (meshPart.indices[i] == 0) {
					meshPart.looping = false;
					return;
				}
			}
		}
	}

	/**
	 * Array position picks the field, so position 5 is the first texture name and positions 13 to
	 * 16 are the colours. Entries of type 0 leave the field unchanged, and positions past 16 are
	 * ignored.
	 */
	public void readFields(ScriptValue entry) {

		app.script.table.ObjectList doors = entry.getArray();
		int fieldsSize = doors.size();

		for (int fieldCount = 0; fieldCount < fieldsSize; fieldCount ++) {

			ScriptValue nextEntry = (ScriptValue)doors.get(fieldCount);

			if (nextEntry.getType() == 0)
				continue;

			switch (fieldCount) {
				case 0:
					this.type = nextEntry.getInt();
					break;
				case 1:
					this.name = nextEntry.getString();
					break;
				case 2:
					this.priority = nextEntry.getInt();
					break;
				case 3:
					this.layer = nextEntry.getInt();
					break;
				case 4:
					this.group = nextEntry.getInt();
					break;
				case 5:
					this.textureNames[0] = readString(nextEntry);
					break;
				case 6:
					this.textureNames[1] = readString(nextEntry);
					break;
				case 7:
					this.textureNames[2] = readString(nextEntry);
					break;
				case 8:
					this.textureNames[3] = readString(nextEntry);
					break;
				case 9:
					this.textureNames[4] = readString(nextEntry);
					break;
				case 10:
					this.flags = nextEntry.getInt();
					break;
				case 11:
					this.lightScale = nextEntry.getDecimal();
					break;
				case 12:
					this.lightBias = nextEntry.getDecimal();
					break;
				case 13:
					this.colors[0] = nextEntry.getDecimal();
					break;
				case 14:
					this.colors[1] = nextEntry.getDecimal();
					break;
				case 15:
					this.colors[2] = nextEntry.getDecimal();
					break;
				case 16:
					this.colors[3] = nextEntry.getDecimal();
					break;
			}
		}


	}

	/**
	 * The textures array is not copied, so resolveTextures has to run on this object afterwards.
	 */
	public void copyFrom(Material other) {

		this.type = other.type;
		this.name = other.name;
		this.priority = other.priority;
		this.layer = other.layer;
		this.group = other.group;

		for (int i = 0; i < 5; i++) {
			this.textureNames[i] = other.textureNames[i];
		}

		for (int i = 0; i < 4; i++) {
			this.colors[i] = other.colors[i];
		}

		this.flags = other.flags;

		this.lightScale = other.lightScale;
		this.lightBias =  other.lightBias;
	}

	/**
	 * Turns an empty string into null so that loadTexture leaves that slot empty.
	 */
	public final String readString(ScriptValue entry) {

		String r = entry.getString();

		return r.length() == 0 ? null : r;
	}


	/**
	 * The stream order differs from readFields: here the four colours come before flags, light
	 * scale and light bias.
	 */
	public Material (DataInputStream disObj) throws IOException {

		this.type = disObj.readInt();

		this.name = readOptionalString(disObj);

		this.priority = disObj.readInt();
		this.layer = disObj.readInt();
		this.group = disObj.readInt();

		for (int i = 0; i < 5; i++) {
			this.textureNames[i] = readOptionalString(disObj);
		}

		for (int i = 0; i < 4; i++) {
			this.colors[i] = disObj.readFloat();
		}
		this.flags = disObj.readInt();

		this.lightScale = disObj.readFloat();
		this.lightBias =  disObj.readFloat();
	}
}
