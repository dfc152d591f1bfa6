/*
 * Header holder with a resource pattern that starts as "*" and can be replaced by any non-null
 * string; null throws IllegalArgumentException.
 */
package http;

public class HttpResource extends AbstractHeaders implements MutableResource {

    public String resourcePattern = "*";

    @Override
    public String getResourcePattern() {
        return resourcePattern;
    }
    @Override
    public void setResourcePattern(String resourcePattern) {
        if(resourcePattern == null){
            throw new IllegalArgumentException("http resource descriptor must not be null");
        }
        this.resourcePattern = resourcePattern;
    }
}
