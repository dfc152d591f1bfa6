package compat;

/**
 * Base of the compatibility constant holders such as CutoutModes.
 */
public abstract class CompatBase {
}
