/*
 * Acquires and releases the class lock, then always returns null.
 */
package app.support.profile;

public abstract class SyncGuard  {

	public static Object guard() {
		synchronized (SyncGuard.class) {
		}
		return null;
	}

}
