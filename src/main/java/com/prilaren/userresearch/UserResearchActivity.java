package com.prilaren.userresearch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Survey screen. Nothing in the app loads a survey or opens this screen yet; the survey views are in userresearch.d.
 */
public class UserResearchActivity extends AppCompatActivity {

    /**
     * Reports whether sending the answers succeeded.
     */
    public interface SendAnswerCallback {
        void onResult(boolean success);
    }
}
