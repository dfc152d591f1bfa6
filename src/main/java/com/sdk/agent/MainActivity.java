/*
 * Shows the main layout, builds one SytaRex bound to this activity, and wires button1 so each
 * click calls requestLoginToken on that same instance; button3 gets a listener whose onClick is
 * empty, so clicks on it have no effect.
 */
package com.sdk.agent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.sytarex.SytaRex;

import resources.ids.LayoutIds;
import resources.ids.ViewIds;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds this same activity once onCreate has run; it is null before then.
     */
    public Activity activity;

    /**
     * Static so the click lambda can pass in the single SytaRex built in onCreate. The 4000 is
     * handed to requestLoginToken unchanged.
     */
    public static void onButtonClick(SytaRex sytaRex, View v) {
        sytaRex.requestLoginToken(4000);;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_main);

        activity = this;
        SytaRex sytaRex = new SytaRex();
        // init runs before any listener is set, so a click can only reach an instance that has
        // already been initialised.
        sytaRex.init(activity);

        Button button1 = findViewById(ViewIds.button1);
        Button button3 = findViewById(ViewIds.button3);


        button1.setOnClickListener(v -> {onButtonClick(sytaRex,v);});
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


}
