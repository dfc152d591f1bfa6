/*
 * Renders sprites with an optional outline. tryRenderOutline returns true when it has drawn the
 * pass itself, and only otherwise does drawPasses fall back to SpriteRenderer. With opaque context
 * colour and priority below 2, a type-1 material gets a geometry_outline pass when the render
 * view's scrollOffset w is positive, then a pass with its own program. A priority-1 material that
 * is not type 8 gets a second blended pass at offset 1.
 */
package render;

import app.GlContext;
import app.engine.Shader2;
import app.render.Material;
import app.render.PooledEffect;
import app.script.table.Vector4;

/**
 * 轮廓效果.
 */
public final class OutlineEffect extends SpriteRenderer {
	public OutlineEffect() {
		Shader2.parseShaderDefs(3);
		Shader2.parseShaderDefs(1);
		Shader2.parseShaderDefs(2);
	}

	@Override
	public int getFlagMask() {
		return 0xFF;
	}

	@Override
	public void drawPasses(GlContext gc, PooledEffect pass) {
		if (tryRenderOutline(gc, pass)) return;
		super.drawPasses(gc, pass);
	}

	/** 按轮廓效果渲染. */
	public final boolean tryRenderOutline(GlContext gc, PooledEffect pass) {
		if (pass.target.priority == 2 || gc.getColor()[3] < 1F) {
			return false;
		} else {
			Material m;
			if (Shader2.getRenderView().scrollOffset.w > 0F && (m=pass.target).priority < 2 && m.type == 1) { //outline
				useProgram(gc, getProgramId(gc, "geometry_outline", pass));
				// The cull mode is saved and restored so that the outline pass's cull state 1 does
				// not carry into the material's own pass or later draws.
				int oCull = gc.getCullMode();
				gc.setCullState(1);
				Vector4 outline = Shader2.getRenderView().scrollOffset;
				// The four scrollOffset components are sent as argument 4 of the outline program.
				gc.setArgValue(4, outline.x, outline.y, outline.z, outline.w);
				drawPass(gc, pass);
				gc.setCullState(oCull);
				useProgram(gc, getProgramId(gc, pass.target.name, pass));
				drawPass(gc, pass);
				return true;
			} else if ((m=pass.target).priority == 1 && m.type != 8) {
				useProgram(gc, getProgramId(gc, m.name, pass));
				drawPass(gc, pass);
				gc.setBlendState(1);
				pass.offset = 1;
				drawPass(gc, pass);
				return true;
			} else {
				return false;
			}
		}
	}
}
