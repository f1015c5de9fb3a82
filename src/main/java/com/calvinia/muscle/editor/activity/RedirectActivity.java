/*
 * Screen that paints a plain white window and, when it is recreated from saved state, relaunches
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP and then calls ActivityStack.finishOtherActivities
 * with MainActivity.class.
 */
package com.calvinia.muscle.editor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvinia.muscle.editor.agreement.ActivityStack;

public class RedirectActivity extends AppCompatActivity {

    protected void redirectToMain(Bundle savedInstanceState) {
        // A non-null bundle means the system is recreating this activity from saved state; a fresh
        // launch passes null and no redirect happens.
        if (savedInstanceState != null) {
            Intent intentToLaunch = new Intent(this, MainActivity.class);
            intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentToLaunch);
            ActivityStack.finishOtherActivities(MainActivity.class);
        }
    }

    public boolean isGone() {
        return isFinishing() || isDestroyed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is dropped and the decor view painted white, leaving one white
        // layer behind the content.
        getWindow().setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        redirectToMain(savedInstanceState);
    }
}
