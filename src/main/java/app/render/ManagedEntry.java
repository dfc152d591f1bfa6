package app.render;

import app.GlContext;

/**
 * A managed block that can also be bound to a context.
 *
 *
 */
public interface ManagedEntry extends ManagedBlock {

    /**
     * Binds this entry to the given context.
     */
    void bind(GlContext ctx);
}
