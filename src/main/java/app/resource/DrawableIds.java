/*
 * Holds one non-final static int identifier, fzshengsks_cujw, read by name elsewhere.
 */
package app.resource;

public abstract class DrawableIds {
    public static int fzshengsks_cujw = 2131230720;
}
