package app.crash;

/**
 * Represents a key-value pair used as a breadcrumb entry.
 */
public class Breadcrumb
{
    public String key;
    public String value;

    /**
     * The key becomes the JSON name in BreadcrumbList.toJson, so keys should be unique.
     */
    public Breadcrumb(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() { return value; }
    public String getKey()   { return key;   }

}
