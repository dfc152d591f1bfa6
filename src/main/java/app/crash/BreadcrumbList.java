package app.crash;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper type to mark a list as containing breadcrumb entries
 */
public class BreadcrumbList extends ArrayList
{
    /**
     * Encodes the breadcrumb list into a JSON object that maps each
     * key to its associated value.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Unchecked cast: an element that is not a Breadcrumb throws ClassCastException here.
            // A repeated key keeps its last value.
            for (Breadcrumb row : (Iterable<Breadcrumb>) this) {
                json.put(row.getKey(), row.getValue());
            }
        } catch (JSONException e) {
            // A failed put ends the loop; entries added before it are still returned.
            SdkLog.logError("BreadcrumbsLimited", e.toString());
        }
        return json;
    }
}
