/*
 * Drawable2 that reports validity and measures an int against a GlContext.
 */
package app.render;

import app.GlContext;

public interface Estimator extends Drawable2 {

    boolean isValid();

    int measure(GlContext ctx);

}
