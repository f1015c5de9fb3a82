/*
 * Launch screen that shows SplashDialog until a stored marker reaches 12, otherwise going straight
 * to MainActivity. The marker is an int under splash_show_vision in the splash_date preferences;
 * the dialog's onFinish writes 12, starts MainActivity and finishes. While the dialog is up, an
 * agreement dialog also appears if not yet agreed, and declining it finishes the screen.
 */
package com.calvinia.muscle.editor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvinia.muscle.editor.agreement.AgreementHelper;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.SplashDialog;

public class SplashActivity extends AppCompatActivity {
    private String SP_DATE = "splash_date";
    private String SP_VISION = "splash_show_vision";

    private SplashDialog splashDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SharedPreferences sp = getSharedPreferences(SP_DATE, Context.MODE_PRIVATE);
        int showVision = sp.getInt(SP_VISION, 0);
        // A first run reads the default 0, and 0 < 12 shows the dialog; once onFinish stores 12,
        // later launches take the else branch.
        if (showVision < 12) {
            splashDialog = new SplashDialog(this);
            splashDialog.setListener(new SplashDialog.SplashListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // commit writes synchronously, so the marker is saved before MainActivity
                    // starts.
                    sp.edit().putInt(SP_VISION, 12).commit();
                    MainActivity.start(SplashActivity.this);
                    finish();
                }
            });
            splashDialog.show();
            if (!AgreementHelper.hasAgreed()) {
                AgreementHelper.showAgreementDialog(this, agree -> {
                    if (!agree) finish();
                });
            }
        } else {
            MainActivity.start(this);
            finish();
        }
    }
}
