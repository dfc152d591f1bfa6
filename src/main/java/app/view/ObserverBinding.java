/*
 * Holds an observer, the placeholder key it waits on and its view; bindExpression queues these on
 * the page state instead of binding them at once.
 */
package app.view;

import android.view.View;

import androidx.lifecycle.Observer;

public class ObserverBinding {
    public Observer observer;
    public View view;
    public String key;

    public ObserverBinding(Observer observer, String key, View view) {
        this.observer = observer;
        this.key = key;
        this.view = view;
    }
}
