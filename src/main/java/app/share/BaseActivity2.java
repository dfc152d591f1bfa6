package app.share;

import android.app.Activity;
import android.view.View;

/**
 * Subclasses must implement onClick, since this class only declares the listener.
 */
public abstract class BaseActivity2 extends Activity implements
		View.OnClickListener {

}
