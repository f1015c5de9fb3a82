/*
 * Shows one on/off switch for personalised recommendations whose icon mirrors the value in
 * UserSettings; onCreate inflates the binding before initView, which reads it.
 */
package com.calvinia.muscle.editor.activity;

import android.os.Bundle;

import com.calvinia.muscle.editor.UserSettings;
import com.calvinia.muscle.editor.binding.ActivityIndividuationBinding;

// Personalised recommendation switch: stored in UserSettings and handed to the SDK (f.g.a.a).
public class IndividuationActivity extends RedirectActivity {

    private ActivityIndividuationBinding binding;

    private void initView() {
        binding.ivSelected.setSelected(UserSettings.isAgreeIndividuation());
        binding.flSelected.setOnClickListener(v -> {
            // Flips the stored value, saves it and passes it on before updating the icon, so the
            // icon shows what was stored.
            boolean agree = !UserSettings.isAgreeIndividuation();
            UserSettings.setAgreeIndividuation(agree);
            f.g.a.a(getApplicationContext(), agree);
            binding.ivSelected.setSelected(agree);
        });
        binding.ivBack.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityIndividuationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initView();
    }
}
