/*
 * Checks Snake_Year_ProtocolActivity, the page the consent links open. It shows the "title" extra
 * in its header and loads the "url" extra into its WebView. Its back button steps back through the
 * web history first and finishes the activity only when there is no history left. The WebView
 * shadow loads no real page, so the history is pushed by hand.
 */
package com.zenravio.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {
    @Test
    public void showsThePageAndTitleAndBackLeaves() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Snake_Year_ProtocolActivity.class)
                .putExtra("url", "http://127.0.0.1/policy.html").putExtra("title", "User agreement");
        // setup() runs the whole creation, so the title and the URL load are already in place when
        // the asserts run.
        Snake_Year_ProtocolActivity activity = Robolectric.buildActivity(Snake_Year_ProtocolActivity.class, intent).setup().get();

        assertEquals("User agreement", ((TextView) activity.findViewById(ViewIds.ly_p_title)).getText().toString());
        WebView web = activity.findViewById(ViewIds.ly_p_webprotocol);
        assertEquals("http://127.0.0.1/policy.html", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(ViewIds.ly_p_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksTheWebHistoryFirst() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Snake_Year_ProtocolActivity.class)
                .putExtra("url", "http://127.0.0.1/a.html").putExtra("title", "t");
        Snake_Year_ProtocolActivity activity = Robolectric.buildActivity(Snake_Year_ProtocolActivity.class, intent).setup().get();
        // Two entries let the WebView go back, so the back button must step to a.html instead of
        // closing the page.
        shadowOf(activity.webView).pushEntryToHistory("http://127.0.0.1/a.html");
        shadowOf(activity.webView).pushEntryToHistory("http://127.0.0.1/b.html");

        activity.findViewById(ViewIds.ly_p_back).performClick();
        assertEquals(false, activity.isFinishing());
        // The shadow reports the entry it stepped back to as the last loaded URL.
        assertEquals("http://127.0.0.1/a.html", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
