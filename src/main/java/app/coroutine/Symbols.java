/*
 * Declares three named Symbol markers as shared constants; each is its own instance, so a stored
 * value can be compared against them by reference.
 */
package app.coroutine;

import kotlinx.coroutines.internal.Symbol;

public abstract class Symbols {
    public static final Symbol NULL_TOKEN = new Symbol("NULL");
    public static final Symbol UNINITIALIZED_TOKEN = new Symbol("UNINITIALIZED");
    public static final Symbol DONE_TOKEN= new Symbol("DONE");
}
