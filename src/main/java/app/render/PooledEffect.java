/*
 * Hands out effect records from a fixed ring of 16 preallocated instances rather than creating new
 * ones. obtain returns the next instance in rotation after resetting it, so the 17th call hands
 * back the first instance again and any holder of it sees it reused. reset clears indices,
 * buffers, the position and colour arrays, target, the looping and finished flags, repeat, time
 * and offset. All other fields keep their earlier values.
 */
package app.render;

import app.engine.MemoryManager;
import app.script.table.Matrix4;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class PooledEffect {

	public int startFrame;
	public int frameCount;
	public int startAngle;
	public int endScale;
	public int startScale;

	public int endAngle;
	public float speed;
	public float[] colorA;
	public float[] colorB;

	public int flags;
	public int frame;
	public int repeat;

	public boolean looping;
	public int priority;
	public FloatBuffer vertexBuffer;
	public ByteBuffer byteBuffer;
	public Matrix4 descriptor;
	public int group;

	public float time;
	public Material target;

	public int index;
	public int offset;
	public int spawnRate;
	public int lifeTime;
	public boolean finished;
	public int layer;
	public int[] indices = new int[8];
	public float[] positions;  
	public float[] colors;
	/** Particle draws: the emitter's display mode (0 flat) and colour mapping mode (0 none). */
	public int displayMode;
	public int mappingMode;
	/** Mesh draws: the normal and index buffers. */
	public int normalVbo;
	public int indexBuffer;
	

	public static PooledEffect obtain() {
		int i = poolIndex;
		poolIndex++;
		if (poolIndex == pool.length) {
			poolIndex = 0;
		}
		PooledEffect e = pool[i];
		e.reset();
		return e;
	}
	public static void initialize() {
		System.out.println("EffectObj initialize");
	}

	public void reset() {
		for (int i = 0; i < indices.length; i++) {
			indices[i] = 0;
		}

		vertexBuffer = null;
		byteBuffer = null;
		positions = null;
		colors = null;
		target = null;

		looping = false;
		finished = false;

		repeat = 1;
		time = 0f;
		offset = 0;
	}

	public static PooledEffect[] pool = new PooledEffect[16];
	public static int poolIndex;

	public PooledEffect() {
		colorA = new float[4];
		colorB = new float[4];
	}

	static {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new PooledEffect();
		}
		MemoryManager.allocate(pool.length * 8192);
	}
}
