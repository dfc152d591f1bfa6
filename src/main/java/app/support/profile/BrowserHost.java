/*
 * Runs a URL in an SWT browser window on a worker thread and publishes progress through static
 * fields that callers poll. start3 resets state, result and running, then the thread sets RUNNING,
 * pumps events until the shell is disposed or running turns false, and finally sets DONE with a
 * one-element result array. A failure while building or running the window sets ERROR and leaves
 * result null.
 */
package app.support.profile;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class BrowserHost {
	/**
	 * Registers a JavaScript-callable function under the given name; the worker reads its result
	 * field once the window loop ends.
	 */
	public static class BrowserCallback extends BrowserFunction {
		public Object result = null;

		public BrowserCallback(Browser browser, String name) {
			super(browser, name);
		}

		public Object getResult() {
			return result;
		}

	}

	/**
	 * Holds one of the ActionRouter STATE_ constants; the worker thread writes it and pollers read
	 * it through getState.
	 */
	public static int state = ActionRouter.STATE_IDLE;

	public static void setState(int idle) {
		state = idle;

	}

	public static Object[] result = null;

	public static void setResult(Object[] objects) {
		result = objects;

	}

	synchronized static public Object[] getResult() {
		return result;
	}

	synchronized static public int getState() {
		return state;
	}

	public static boolean running = true;

	// Opens the URL in an SWT browser window on a new thread and records the state and result when it closes.
	synchronized static public void start3(String url) {
		// Reset before the thread starts, so a poll right after start3 sees IDLE and null instead
		// of the previous run's values.
		state = ActionRouter.STATE_IDLE;
		result = null;
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {

				setState(ActionRouter.STATE_RUNNING);
				Display display = new Display();
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());

				try {
					final Browser browser = new Browser(shell, 0);
					BrowserCallback cb = new BrowserCallback(browser, "GsJavaAPI");
					
					System.out.println("setting api:" + browser.getJavascriptEnabled());
					
					browser.setUrl(url);

					shell.setSize(1024, 768);
					// Centers the window, e.g. a 1920x1080 client area gives x = 960 - 512 = 448
					// and y = 540 - 384 = 156.
					shell.setLocation(
							Display.getCurrent().getClientArea().width / 2 - shell.getShell().getSize().x / 2,
							Display.getCurrent().getClientArea().height / 2 - shell.getSize().y / 2);
					shell.open();

					// When readAndDispatch finds no pending event, sleep blocks until one arrives,
					// which avoids a busy loop.
					while (running && !shell.isDisposed()) {
						if (!display.readAndDispatch())
							display.sleep();
					}
					setState(ActionRouter.STATE_DONE);
					// Element 0 is the callback's result, which may be null.
					setResult(new Object[]{cb.getResult()});
					System.out.println("ret:" + cb.getResult()); 
					
				} catch (SWTException ex) {
					setState(ActionRouter.STATE_ERROR);
					System.out.println("cann't create Browser: " + ex.getMessage());
				} catch (Exception ex) {
					setState(ActionRouter.STATE_ERROR);
					System.out.println("occurs exception: " + ex.getMessage());
				}
				try {
					// Runs after both the success and the error paths.
					display.dispose();
				} catch (Exception ex){
					System.out.println("dispose occurs an exception: " + ex.getMessage());					
				}
			}

		}).start();

	}

}
