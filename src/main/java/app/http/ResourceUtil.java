/*
 * Looks up this app's resources by name and type at runtime, returning either the numeric id or
 * the string value.
 */
package app.http;

import android.content.Context;
import android.content.res.Resources;

public abstract class ResourceUtil {
  public static int getResourceId(Context context, String name, String type) {
    Resources resources = context.getResources();
    String packageName = context.getPackageName();
    return resources.getIdentifier(name, type, packageName);
  }
  
  /**
   * An unknown name gives id 0 from getIdentifier, and getString(0) then throws
   * Resources.NotFoundException.
   */
  public static String getStringResource(Context context, String name) {
    return context.getResources().getString(getResourceId(context, name, "string"));
  }
}
