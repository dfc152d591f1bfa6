/*
 * Draws materials whose name contains "flowlight" past its first character with texture slots 1
 * and 2 emptied, so a name that starts with "flowlight" takes the default path. When the target
 * has priority 1, the context alpha is exactly 1 and the type is not 8, it draws the pass twice,
 * the second time with blend state 1 and offset 1. Every other case uses the SpriteRenderer
 * default.
 */
package render;

import app.GlContext;
import app.engine.Shader2;
import app.render.Material;
import app.render.PooledEffect;

public final class FlowlightEffect extends SpriteRenderer {

	public FlowlightEffect() {
		Shader2.parseShaderDefs(3);
		Shader2.parseShaderDefs(1);
	}

	@Override
	public int getFlagMask() {
		return 146;
	}

	@Override
	public void drawPasses(GlContext gc, PooledEffect pass) {
		Material m = pass.target;
		if (m.name.indexOf("flowlight") > 0) {
			// texture slots 1 and 2 are cleared while drawing and restored afterwards
			String t2 = m.textureNames[1];
			String t3 = m.textureNames[2];
			m.textureNames[1] = null;
			m.textureNames[2] = null;
			Material current;
			boolean p2Active = pass.target.priority == 1 && gc.getColor()[3] == 1F;
			if (p2Active && (current = pass.target).type != 8) {
				useProgram(gc, getProgramId(gc, current.name, pass));
				drawPass(gc, pass);
				gc.setBlendState(1);
				pass.offset = 1;
				drawPass(gc, pass);
			} else {
				super.drawPasses(gc, pass);
			}
			// The slots are put back on both branches so that later draws of the same material
			// keep their textures.
			m.textureNames[1] = t2;
			m.textureNames[2] = t3;
		} else {
			super.drawPasses(gc, pass);
		}
	}
}
