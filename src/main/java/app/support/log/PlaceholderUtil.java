/*
 * Pulls the name out of a ${name} placeholder; text that does not start with ${ gives null.
 */
package app.support.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PlaceholderUtil {
    public static Pattern placeholderPattern = Pattern.compile("\\$\\{([^}]*)\\}");

    public static String extractPlaceholder(String placeholder) {
        if (placeholder == null) {
            return null;
        } else if (!placeholder.startsWith("${")) {
            return null;
        }

        Matcher matcher = placeholderPattern.matcher(placeholder);
        if (!matcher.find()) {
            return null;
        }

        // The group ends at the first }, so "${price}x" gives "price", while "${price" with no
        // closing brace gives null.
        return matcher.group(1);
    }
}
