/*
 * Lists refund progress from FeedbackManager in a RecyclerView and reloads it on every resume, so
 * coming back from another screen shows fresh state. Tapping a refund entry hands it to
 * RefundFormActivity and closes this screen.
 */
package com.prilaren.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.cn.R;
import com.prilaren.feedback.http.response.ListRefundProgressResponse;
import com.prilaren.feedback.manager.FeedbackManager;
import com.prilaren.feedback.manager.RefundProgressAdapter;
import com.prilaren.feedback.refund.model.WechatRefund;

import app.crash.Callback;

/**
 * Progress of the refund requests of this device; a refused one can be filled in again.
 */
public class RefundProcessActivity extends AppCompatActivity {

    private RefundProgressAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_process);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView list = findViewById(R.id.rv_refund_progress);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RefundProgressAdapter();
        // Opens the form with FROM_TYPE 1 and the refund as an extra, then finishes, so Back from
        // the form does not return here.
        adapter.setRefundClickCallback(new Callback<WechatRefund>() {
            @Override
            public void onResult(WechatRefund refund) {
                Intent intent = new Intent(RefundProcessActivity.this, RefundFormActivity.class);
                intent.putExtra("FROM_TYPE", 1);
                // putExtra with an object needs WechatRefund to be Parcelable or Serializable.
                intent.putExtra("WX_REFUND", refund);
                startActivity(intent);
                finish();
            }
        });
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the list is filled here
        // rather than in onCreate.
        FeedbackManager.getInstance().getRefundProgress(new Callback<ListRefundProgressResponse>() {
            @Override
            public void onResult(final ListRefundProgressResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null response keeps the current list, and a result arriving while the
                        // activity is finishing is dropped.
                        if (response != null && !isFinishing()) {
                            adapter.setProgressList(response.refundProgress);
                        }
                    }
                });
            }
        });
    }
}
