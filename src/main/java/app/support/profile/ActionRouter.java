package app.support.profile;

import java.util.Arrays;

/**
 * Getters consult BrowserHost only while the last dispatched action is login.
 */
public abstract class ActionRouter {
	public static int STATE_IDLE = 0;
	public static int STATE_RUNNING = 1;
	public static int STATE_DONE = 2;
	public static int STATE_ERROR = 3;
	public static String lastAction = "";
	public static String loginAction = "login";
/**
 * @param action the action name, e.g. {@link #loginAction}
 * @param params for the login action, the first element is the URL to open
 */
	public synchronized static void dispatch(String action, Object[] params ){
		System.out.println(String.format("action:%s param:%s", action, Arrays.toString(params)));
		lastAction = action;
		// Matched ignoring case; params[0] must be a String URL or the cast throws.
		if(action.equalsIgnoreCase(loginAction)){
			BrowserHost.start3( (String) params[0]);
		}

	}
	public synchronized static int getState(){
		if (lastAction.equalsIgnoreCase(loginAction))
			return BrowserHost.getState();
		else 
			return STATE_IDLE;
			
	}
	/**
	 * Null unless the last action was login; the browser result is null until its window closes.
	 */
	public static Object[] takeParams() {
		synchronized (ActionRouter.class) {
			if (lastAction.equalsIgnoreCase(loginAction) )
				return BrowserHost.getResult();
			return  null;
		}

	}

}
