/*
 * Forwards the launch intent's "url" extra to a new RentrActivity and finishes at once, so this
 * screen stays off the back stack.
 */
package com.elveren.rentr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher, and where a tapped notification goes: opens the Rentr web app at the "url" extra
 * when there is one, else at its home page.
 */
public class LandingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, RentrActivity.class);
        // A missing extra is passed on as null.
        intent.putExtra(RentrActivity.EXTRA_URL, getIntent().getStringExtra(RentrActivity.EXTRA_URL));
        startActivity(intent);
        finish();
    }
}
