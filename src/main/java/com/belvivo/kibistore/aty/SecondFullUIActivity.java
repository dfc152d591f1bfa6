/*
 * Opens the page named by the "childui" extra once the base class has set up the VM.
 */
package com.belvivo.kibistore.aty;

import android.os.Bundle;

/**
 * A full-screen hub page in landscape: the page named by the "childui" extra.
 */
public class SecondFullUIActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // showPage's false result is ignored, so an unknown name leaves the screen open without a
        // page of its own.
        showPage(getIntent().getStringExtra("childui"));
    }
}
