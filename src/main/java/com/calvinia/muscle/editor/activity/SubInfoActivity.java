/*
 * Shows subscription text from the price configuration, rendering parts wrapped in double
 * asterisks as bold. initView fetches PriceInfo on a background thread and, unless the activity is
 * already closing, hands it to showSubInfo on the UI thread, which strips the markers, records the
 * bold ranges and sets the styled text.
 */
package com.calvinia.muscle.editor.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilaren.album.util.ThreadHelper;
import com.calvinia.muscle.editor.binding.SubInfoBinding;
import com.calvinia.muscle.editor.bean.PriceInfo;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.ConfigManager;
import com.calvinia.muscle.editor.util.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

public class SubInfoActivity extends AppCompatActivity {
    private SubInfoBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SubInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        StatusBarHelper.setLightStatusBar(this);

        initView();
    }

    private void initView() {
        // getPriceInfo runs off the main thread; the destroyed or finishing check keeps UI work
        // from being posted for a closing screen.
        ThreadHelper.runBackground(() -> {
            PriceInfo priceInfo = ConfigManager.getPriceInfo();

            if (isDestroyed() || isFinishing()) return;

            runOnUiThread(() -> {
                showSubInfo(priceInfo);
            });
        });

        findViewById(com.weltetec.moledetect.R.id.iv_back).setOnClickListener(v -> finish());
    }

    private void showSubInfo(PriceInfo priceInfo) {
        // Null price info leaves the text view untouched.
        if (priceInfo == null) {
            return;
        }
        // The text is framed by newlines before parsing, so every recorded offset counts the
        // leading newline.
        String subInfo = "\n" + priceInfo.subInfo.getTextByLanguage() + "\n";
        int lastIndexOfStar = -1;
        List<Pair<Integer,Integer>> boldRanges = new ArrayList<>();
        // Each pass finds the next marker pair, removes both markers and stores the bold range in
        // stripped coordinates. For newline, "A **B** C", newline, the markers sit at 3 and 6;
        // removal leaves "A B C" between newlines and the range 3 to 4, i.e. 6 minus the 2
        // characters of the removed opening marker, covering B.
        while (true) {
            int indexOfStart = subInfo.indexOf("**", lastIndexOfStar + 1);
            int indexOfEnd = subInfo.indexOf("**", indexOfStart + 1);
            subInfo = subInfo.replaceFirst("\\*\\*", "");
            subInfo = subInfo.replaceFirst("\\*\\*", "");
            lastIndexOfStar = indexOfEnd - 2;
            // The loop ends when no opening marker remains or its closing marker is missing; the
            // replaceFirst calls have already removed an unpaired marker, so a lone ** just
            // vanishes without bolding anything.
            if (indexOfStart < 0 || lastIndexOfStar < 0 || lastIndexOfStar < indexOfStart || lastIndexOfStar >= subInfo.length()) {
                break;
            }
            boldRanges.add(new Pair<>(indexOfStart, lastIndexOfStar));
        }

        final SpannableString spannableString = new SpannableString(subInfo);
        for (Pair<Integer, Integer> boldRange : boldRanges) {
            int indexOfStart = boldRange.first;
            int indexOfEnd = boldRange.second;
            if (indexOfStart < 0 || indexOfEnd < 0 || indexOfEnd < indexOfStart || indexOfEnd >= subInfo.length()) {
                break;
            }
            // The end index is exclusive, so it stops right after the last bold character.
            spannableString.setSpan(
                new StyleSpan(Typeface.BOLD),
                indexOfStart,
                indexOfEnd,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
        }

        final TextView textView = findViewById(R.id.tvSubInfo);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
