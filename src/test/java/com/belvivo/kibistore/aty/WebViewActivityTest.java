/*
 * Opens WebViewActivity with a url extra and checks that its WebView was asked to load exactly
 * that URL, then that the back button finishes the activity. Views are found here through ViewIds
 * constants, and Robolectric's shadow only records the loaded URL, so no page is fetched.
 */
package com.belvivo.kibistore.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.resource.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void loadsTheUrlExtraAndBackButtonCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://127.0.0.1/page.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView web = activity.findViewById(ViewIds.act_webview);
        assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());
        // A single click on btn_back is enough; no back key event is sent.
        activity.findViewById(ViewIds.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
