package app.support.profile;

public abstract class SyncGuard  {

	/**
	 * Always returns null after briefly taking the class lock.
	 */
	public static Session guard() {
		synchronized (SyncGuard.class) {
		}
		return null;
	}

}
