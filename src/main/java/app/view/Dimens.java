/*
 * Until it is set, a density of 1 makes dp equal to pixels.
 */
package app.view;

/**
 * The screen density the page builders turn dp into pixels with; KibiApplication sets it at start.
 */
public abstract class Dimens {
    public static float density = 1;
}
