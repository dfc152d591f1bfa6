/*
 * RelativeLayout with an extra public string field, empty by default, separate from the View tag
 * used by getTag and setTag.
 */
package ui.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class TaggedRelativeLayout extends RelativeLayout {

    public TaggedRelativeLayout(Context context) {
        super(context);
    }
    
    public String tag = "";
    
}
