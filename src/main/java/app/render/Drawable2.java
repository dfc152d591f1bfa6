/*
 * Callback that draws itself through a GlContext; Renderer.render invokes each registered one.
 */
package app.render;

import app.GlContext;

public interface Drawable2 {
   void draw(GlContext gl);
}
