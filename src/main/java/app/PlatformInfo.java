/*
 * Declares property lookup, closing, name checks, run and screen info, and URL opening.
 */
package app;

public interface PlatformInfo {

	Object getProperty(String name);

	void close();
	
	boolean contains(String name);
	
	int[] getRunInfo();
	
	int[] getScreenSize();

	boolean openUrl(String url);
}
