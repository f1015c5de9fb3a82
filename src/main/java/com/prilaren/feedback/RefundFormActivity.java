/*
 * Collects a refund request on one screen: a reason chosen from a drop-down menu, a written
 * description, an order number, an amount, one to three order-detail screenshots, up to three
 * other supporting images, and an account id. Startup builds the views and shows built-in reasons,
 * which network or cached ones may replace. A background HandlerThread then loads a saved draft
 * (FROM_TYPE 0) or a passed-in record (FROM_TYPE 1) and refills the fields on the UI thread. Text
 * edits and most picture changes run validateForm(false) and store the result as the submit
 * button's selected state, which submitForm uses as its gate. Submitting uploads the deal
 * pictures, then the evidence pictures, at most two at a time through a shared semaphore, and then
 * posts the request built from the returned URLs; leaving with back saves a draft JSON and sets a
 * preference flag so the next fresh open restores it.
 */
package com.prilaren.feedback;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilaren.feedback.http.response.UploadResponse;
import com.prilaren.feedback.http.response.WechatRefundReasonResponse;
import com.prilaren.feedback.keyboard.KeyboardWatcher;
import com.prilaren.feedback.manager.FeedbackManager;
import com.prilaren.feedback.http.HttpError;
import com.prilaren.feedback.http.NetworkClient;
import com.prilaren.feedback.request.WechatRefundRequest;
import com.prilaren.feedback.refund.model.WechatRefund;
import com.prilaren.feedback.view.ExampleImageView;
import com.prilaren.feedback.view.AskView;
import com.prilaren.feedback.view.ImageCardView;
import com.prilaren.feedback.view.LoadingView;
import com.prilaren.feedback.view.ReasonItemView;
import com.prilaren.feedback.view.SingleAskView;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.ClickUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.prilaren.utils.FileUtils;
import com.prilaren.utils.ImageUtils;
import com.prilaren.utils.JsonUtil;
import com.prilaren.utils.ViewPointUtil;

import app.crash.Callback;
import app.debug.res.DrawableIds;
import app.debug.res.LayoutIds;
import app.debug.res.StringIds;
import app.debug.res.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class RefundFormActivity extends Activity implements View.OnClickListener {
    private ViewGroup rootView;
    private ScrollView scrollView;
    private ImageView backButton;
    private RelativeLayout reasonBar;
    private RelativeLayout reasonBarInMenu;
    private EditText detailsEdit;
    private TextView detailsNum;
    private TextView evidenceNum;
    private TextView orderDetailsNum;
    private TextView orderDetailsTip;
    private LinearLayout evidenceImgArea;
    private LinearLayout orderDetailsBar;
    private ImageView evidenceEmpty;
    private ImageView detailsEmpty;
    private FrameLayout reasonMenuFrame;
    private LinearLayout reasonMenu;
    private LinearLayout reasonMenuAdd;
    private TextView refundReasonText;
    private TextView refundReasonInMenu;
    private EditText orderNumEdit;
    private EditText refundNumEdit;
    private TextView yuanLabel;
    private EditText wxNumEdit;
    private LinearLayout showExample;
    private TextView remindReason;
    private TextView remindDetails;
    private TextView remindOrderNum;
    private TextView remindRefundNum;
    private TextView remindOrderDetails;
    private TextView remindVx;
    private TextView submitButton;

    /**
     * Set on ACTION_DOWN by touchListener for the four edit fields; the text watcher and keyboard
     * listener compare it by identity, so it tracks the last touched field, which may differ from
     * the field that currently has focus.
     */
    private EditText focusedEditText;
    private ValueAnimator reasonMenuAnimator;
    /**
     * Edge length in px of each evidence thumbnail, computed in a runnable posted by
     * initEvidenceLayout and 0 until that runnable runs; fillForm posts its image restoration to
     * the same view later, so those cards are created after this size is known.
     */
    private int evidenceImageSize;
    private int dealImageSize;
    /**
     * Maps each card's random UUID tag to its local image path; the delete dialog finds the path
     * from the clicked view's tag, and insertion order keeps drafts in on-screen order.
     */
    private LinkedHashMap<Object, String> evidencePicMap = new LinkedHashMap<>();
    private LinkedHashMap<Object, String> dealPicMap = new LinkedHashMap<>();
    /**
     * Filled by upload callbacks in completion order, cleared at the start of each upload pass,
     * and copied into the request by buildRefundRequest.
     */
    private List<String> uploadedEvidenceUrls = new ArrayList<>();
    private List<String> uploadedDealUrls = new ArrayList<>();
    /**
     * Absolute path of the external files dir, or of the internal one as a fallback; while it is
     * null or empty, draft saving, draft loading and toLocalImagePath do nothing.
     */
    private String storageDir;
    /**
     * Starts true and is false only between onCreate and onDestroy; runOnUiThreadIfAlive reads it
     * to drop UI work that background threads post after teardown.
     */
    private boolean destroyed = true;
    /**
     * Background looper used only by loadRefundData to read the draft or the passed-in record off
     * the UI thread.
     */
    private HandlerThread workThread;
    private Handler workHandler;
    private LoadingView loadingDialog;
    private SharedPreferences prefs;
    /**
     * Remembers which add button opened the picker (evidenceEmpty or detailsEmpty), so
     * onActivityResult knows which list the returned image joins.
     */
    private View pendingImageView;
    private WechatRefund wechatRefund;
    /**
     * 0 means a fresh form that restores and saves drafts; 1 means viewing a record passed in the
     * intent, whose image URLs are mapped to local copies and which is never saved as a draft. A
     * missing extra reads as 0.
     */
    private int fromType;
    /**
     * Caps concurrent uploads at two: each loop iteration acquires a permit before starting an
     * upload and every callback path releases one, so the uploading thread blocks while two
     * uploads are in flight.
     */
    private final Semaphore uploadPermits = new Semaphore(2);
    /**
     * Set by the first failing upload callback so only one error dialog shows and the loops stop
     * starting new uploads; submitForm resets it before each attempt.
     */
    private boolean uploadFailed;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && v instanceof EditText) {
                focusedEditText = (EditText) v;
            }
            // Returning false lets the EditText still receive the touch for its normal focus and
            // cursor handling.
            return false;
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter updates only while the details field was the last one touched and only
            // up to 100 characters; above that the last shown count stays, and programmatic text
            // is counted by fillForm instead.
            if (focusedEditText == detailsEdit && s.length() <= 100) {
                detailsNum.setText(getString(StringIds.text_details_num, s.length()));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stores the form's validity in the button's selected state, which submitForm checks
            // before uploading anything.
            submitButton.setSelected(validateForm(false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_refund_form);
        destroyed = false;
        // The thread must be running before initAll, because loadRefundData posts to workHandler
        // straight away.
        workThread = new HandlerThread("RefundForm");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        initAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, callbacks from uploads, network calls or the work thread that go through
        // runOnUiThreadIfAlive skip their UI updates.
        destroyed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the permission request was interrupted; nothing is picked and no
        // toast is shown.
        if (grantResults.length == 0) {
            return;
        }
        // Every requested permission must be granted; a single denial shows a toast and stops,
        // otherwise the request code is passed on so the picker targets the right list.
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, StringIds.text_no_permission_for_album, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }
        pickImageForRequest(requestCode);
    }

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private void requestStoragePermission(int requestCode) {
        boolean isGranted = true;
        // Runtime checks happen only above API 21; at the first missing permission both are
        // requested together and the picker opens later from onRequestPermissionsResult, not here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            for (String permission : storagePermissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    ActivityCompat.requestPermissions(this, storagePermissions, requestCode);
                    break;
                }
            }
        }
        if (isGranted) {
            pickImageForRequest(requestCode);
        }
    }

    private void pickImageForRequest(int requestCode) {
        // 10001 comes from the evidence add button and 10002 from the order-detail add button; any
        // other code does nothing.
        if (requestCode == 10001) {
            pickImage(evidenceEmpty);
        } else if (requestCode == 10002) {
            pickImage(detailsEmpty);
        }
    }

    private void pickImage(View sender) {
        pendingImageView = sender;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // 10003 is the only request code onActivityResult acts on.
        startActivityForResult(intent, 10003);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked content URI is copied on a plain thread to a new PNG named by the current
        // millisecond, then the card is added on the UI thread to whichever list pendingImageView
        // points at.
        if (resultCode == RESULT_OK && data != null && requestCode == 10003 && data.getData() != null) {
            showLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String dstPath = FeedbackManager.getMediaDir(RefundFormActivity.this)
                            + "/" + System.currentTimeMillis() + ".png";
                    ImageUtils.saveImage(RefundFormActivity.this, data.getData().toString(), dstPath);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            if (pendingImageView == evidenceEmpty) {
                                addEvidencePic(dstPath);
                            } else if (pendingImageView == detailsEmpty) {
                                addDealPic(dstPath);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void initAll() {
        // Storage must be resolved first, because loadReasons (inside initUi) and loadRefundData
        // both build file paths from storageDir; views must exist before listeners are bound or
        // fillForm runs.
        initStorageDir();
        initUi();
        bindListeners();
        loadRefundData();
    }

    private void loadRefundData() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                //是否填充之前保存的退款申请表单数据
                fromType = getIntent().getIntExtra("FROM_TYPE", 0);
                // A draft is restored only when saveRefundDraft has set REFUND_HISTORY and storage
                // is known; read or parse failures are logged and leave wechatRefund null, so the
                // form stays empty.
                if (fromType == 0) {
                    prefs = getSharedPreferences("SP_NAME", MODE_PRIVATE);
                    boolean hasWxRefundCache = prefs.getBoolean("REFUND_HISTORY", false);
                    if (hasWxRefundCache && !TextUtils.isEmpty(storageDir)) {
                        try {
                            String refundJson = FileUtils.readText(storageDir + "/adrefund/wxrefund.json");
                            wechatRefund = JsonUtil.fromJson(refundJson, WechatRefund.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (fromType == 1) {//查看订单，展示之前填报的内容
                    // The record arrives as a Serializable extra under WX_REFUND; if it is
                    // missing, wechatRefund stays null and fillForm does nothing.
                    wechatRefund = (WechatRefund) getIntent().getSerializableExtra("WX_REFUND");
                }

                // fillForm touches views, so it runs on the UI thread, and not at all if the
                // activity is already finishing or destroyed.
                runOnUiThreadIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        fillForm();
                    }
                });
            }
        });
    }

    private void initStorageDir() {
        File dir = null;
        // getExternalFilesDir can return null even when storage is mounted, so the null check
        // below covers both that case and an unmounted card.
        if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
            dir = AppContext.context.getExternalFilesDir("");
        }
        if (dir == null) {
            dir = AppContext.context.getFilesDir();
        }
        if (dir != null) {
            storageDir = dir.getAbsolutePath();
        }
    }

    private void fillForm() {
        //表单信息回填
        if (wechatRefund != null) {
            //退款原因
            refundReasonText.setText(wechatRefund.refundReason);
            refundReasonInMenu.setText(wechatRefund.refundReason);
            //退款详情
            detailsEdit.setText(wechatRefund.refundReasonDetail);
            // Set explicitly because textWatcher updates the count only when the details field was
            // the last one touched.
            detailsNum.setText(getString(StringIds.text_details_num, detailsEdit.getText().length()));
            //其他凭证
            evidenceImgArea.post(new Runnable() {
                @Override
                public void run() {
                    for (String path : wechatRefund.otherPics) {
                        if (fromType == 0) {
                            addEvidencePic(path);
                        } else {
                            addEvidencePic(toLocalImagePath(path));
                        }
                    }
                }
            });
            //订单详情
            orderDetailsBar.post(new Runnable() {
                @Override
                public void run() {
                    for (String path : wechatRefund.dealPics) {
                        if (fromType == 0) {
                            addDealPic(path);
                        } else {
                            addDealPic(toLocalImagePath(path));
                        }

                    }
                }
            });
            //微信交易订单号
            orderNumEdit.setText(wechatRefund.wxorderNum);
            //退款金额

            String str;
            // A zero amount is shown as an empty field with the currency label hidden; a draft
            // saved with an unparsable amount stores 0 and comes back blank.
            str = wechatRefund.wxorderMoney == 0 ? "" : String.valueOf(wechatRefund.wxorderMoney);
            refundNumEdit.setText(str);
            yuanLabel.setVisibility(TextUtils.isEmpty(str) ? View.GONE : View.VISIBLE);

            wxNumEdit.setText(wechatRefund.wxid);
            // The images are added later by the posted runnables, and addEvidencePic and
            // addDealPic re-validate for themselves.
            submitButton.setSelected(validateForm(false));
        }
    }

    private void initDetailsCount() {
        detailsNum.setText(getString(StringIds.text_details_num, 0));
    }

    private void initDealLayout() {
        // Widths are 0 before the first layout, so the size is computed in a posted runnable.
        // Example: bar 1080 px, counter 120 px, 52 dp at density 3 = 156 px gives (1080 - 120 -
        // 156) / 3 = 268 px per square thumbnail.
        orderDetailsBar.post(new Runnable() {
            @Override
            public void run() {
                int totalWidth = orderDetailsBar.getWidth();
                int numWidth = orderDetailsNum.getWidth();
                int space = ScreenUtils.dpToPx(52.0F);
                dealImageSize = (totalWidth - numWidth - space) / 3;

                ViewGroup.LayoutParams lp = detailsEmpty.getLayoutParams();
                lp.width = dealImageSize;
                lp.height = dealImageSize;
                detailsEmpty.setLayoutParams(lp);
            }
        });
        // The counter starts at zero pictures; createDealPicView and confirmDeleteDealPic rewrite
        // it as pictures are added or removed.
        orderDetailsNum.setText(getString(StringIds.img_dvi_num, 0));
    }

    private void initEvidenceLayout() {
        // Same sizing as initDealLayout, applied to the evidence row and its add button.
        evidenceImgArea.post(new Runnable() {
            @Override
            public void run() {
                int totalWidth = evidenceImgArea.getWidth();
                int numWidth = evidenceNum.getWidth();
                int space = ScreenUtils.dpToPx(52.0F);
                evidenceImageSize = (totalWidth - numWidth - space) / 3;

                ViewGroup.LayoutParams lp = evidenceEmpty.getLayoutParams();
                lp.width = evidenceImageSize;
                lp.height = evidenceImageSize;
                evidenceEmpty.setLayoutParams(lp);
            }
        });
        evidenceNum.setText(getString(StringIds.img_dvi_num, 0));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        backButton.setOnClickListener(this);
        reasonBar.setOnClickListener(this);
        reasonBarInMenu.setOnClickListener(this);
        reasonMenuFrame.setOnClickListener(this);
        evidenceEmpty.setOnClickListener(this);
        detailsEmpty.setOnClickListener(this);
        showExample.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        detailsEdit.setOnTouchListener(touchListener);
        orderNumEdit.setOnTouchListener(touchListener);
        refundNumEdit.setOnTouchListener(touchListener);
        wxNumEdit.setOnTouchListener(touchListener);
        detailsEdit.addTextChangedListener(textWatcher);
        orderNumEdit.addTextChangedListener(textWatcher);
        // The amount field uses DecimalLimitWatcher instead of textWatcher: at most 8 characters
        // and 2 decimals, and it re-validates itself after cleaning the text.
        refundNumEdit.addTextChangedListener(new DecimalLimitWatcher(refundNumEdit, 8, 2));
        wxNumEdit.addTextChangedListener(textWatcher);
        //监听软键盘状态
        new KeyboardWatcher(getWindow().getDecorView(), new KeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeightInPx) {
                if (focusedEditText == refundNumEdit) {
                    yuanLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onKeyboardHidden() {
                String str = refundNumEdit.getText().toString().trim();
                if (TextUtils.isEmpty(str)) {
                    yuanLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils.canClick rejects are dropped for every button handled here.
        if (!ClickUtils.canClick()) {
            return;
        }
        if (v == backButton) {
            //退回时保存当前输入值
            saveAndExit();
        } else if (v == reasonBar || v == reasonBarInMenu) {
            // Both reason bars act as one toggle: the menu opens when its frame is not visible and
            // closes otherwise.
            boolean needShow = reasonMenuFrame.getVisibility() != View.VISIBLE;
            toggleReasonMenu(needShow);
        } else if (v == evidenceEmpty) {
            // Adding an image always goes through the permission check, which carries the request
            // code that names the target list.
            requestStoragePermission(10001);
        } else if (v == detailsEmpty) {
            requestStoragePermission(10002);
        } else if (v == showExample) {
            showExampleDialog();
        } else if (v == submitButton) {
            submitForm();
        }
    }

    private void saveAndExit() {
        //退回时保存当前输入值
        saveRefundDraft();
        finish();
    }

    private void submitForm() {
        // When the form is invalid, or a loading view is showing, this only runs
        // validateForm(true), which shows every reminder and scrolls to the first one, and then
        // returns.
        if (!submitButton.isSelected() || isLoading()) {
            //校验
            validateForm(true);
            return;
        }
        showLoading();
        //先上传订单详情截图，然后上传退款凭证图片，最终提交服务器
        uploadFailed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadDealPics();
            }
        }).start();
    }

    private void uploadEvidencePics() {
        // Evidence pictures are optional, so with none the request is sent at once; otherwise this
        // runs from the last successful deal-picture callback.
        if (evidencePicMap.size() == 0) {
            sendRefundRequest();
            return;
        }
        uploadedEvidenceUrls.clear();
        // A one-element array so the anonymous callbacks can increment the shared count of
        // finished uploads.
        final int[] uploadCount = {0};
        for (Map.Entry<Object, String> entry : evidencePicMap.entrySet()) {
            try {
                uploadPermits.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked after acquiring, so no new upload starts once a failure is known; the permit
            // is given back before leaving the loop.
            if (uploadFailed) {
                uploadPermits.release();
                break;
            }
            // The compressed file is what gets uploaded, and its path is kept to store a local
            // copy named after the returned URL.
            final String compressedPath = FeedbackManager.compressImage(RefundFormActivity.this, entry.getValue());
            File file = new File(compressedPath);
            FeedbackManager.getInstance().uploadFile(file, new FeedbackManager.UploadCallback() {
                @Override
                public void onUploadError(HttpError error) {
                    uploadCount[0]++;
                    if (!uploadFailed) {
                        uploadFailed = true;
                        showSubmitError(error);
                    }
                    uploadPermits.release();
                }

                @Override
                public void onUploadSuccess(final UploadResponse response) {
                    uploadCount[0]++;
                    if (response != null) {
                        uploadedEvidenceUrls.add(response.imgUrl);
                        try {
                            // The copy is named after the last URL segment, so viewing this record
                            // later (fromType 1) finds the image through toLocalImagePath.
                            String path = toLocalImagePath(response.imgUrl);
                            FileUtils.copyFile(compressedPath, path, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!uploadFailed) {
                            uploadFailed = true;
                            showSubmitError(HttpError.ResponseParseError);
                        }
                    }
                    uploadPermits.release();
                    // Example: with three pictures, the third callback brings the count to 3,
                    // which equals the map size, so the request is sent unless a failure was
                    // flagged.
                    if (uploadCount[0] == evidencePicMap.size() && !uploadFailed) {
                        sendRefundRequest();
                    }
                }
            });
        }
    }


    private void uploadDealPics() {
        // Same concurrency pattern as uploadEvidencePics; validateForm requires at least one deal
        // picture, so a gated submit reaches this with a non-empty map.
        final int[] uploadCount = {0};
        // Cleared so a retry after a failure doesn't carry URLs from the earlier attempt.
        uploadedDealUrls.clear();
        for (final Map.Entry<Object, String> entry : dealPicMap.entrySet()) {
            try {
                uploadPermits.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (uploadFailed) {
                uploadPermits.release();
                break;
            }
            final String compressedPath = FeedbackManager.compressImage(RefundFormActivity.this, entry.getValue());
            File file = new File(compressedPath);
            FeedbackManager.getInstance().uploadFile(file, new FeedbackManager.UploadCallback() {
                @Override
                public void onUploadError(HttpError error) {
                    uploadCount[0]++;
                    if (!uploadFailed) {
                        uploadFailed = true;
                        showSubmitError(error);
                    }
                    uploadPermits.release();
                }

                @Override
                public void onUploadSuccess(final UploadResponse response) {
                    uploadCount[0]++;
                    if (response != null) {
                        uploadedDealUrls.add(response.imgUrl);
                        try {
                            String path = toLocalImagePath(response.imgUrl);
                            FileUtils.copyFile(compressedPath, path, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!uploadFailed) {
                            uploadFailed = true;
                            showSubmitError(HttpError.ResponseParseError);
                        }
                    }
                    uploadPermits.release();
                    // Only after every deal picture succeeds does the evidence pass start; this
                    // makes the two passes strictly sequential.
                    if (uploadCount[0] == dealPicMap.size() && !uploadFailed) {
                        uploadEvidencePics();
                    }
                }
            });
        }
    }

    private void sendRefundRequest() {
        // Built from the fields as they are now, plus the URLs collected by both upload passes.
        WechatRefundRequest request = buildRefundRequest();
        FeedbackManager.getInstance().submitRefund(request, new NetworkClient.MessageListener() {
            @Override
            public void onError(final HttpError error, String errorMsg) {
                runOnUiThreadIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        SingleAskView askView = new SingleAskView(RefundFormActivity.this, rootView);
                        // Network errors, parameter-construction errors and all other errors each
                        // get their own message, all with a single confirm button.
                        if (error == HttpError.NetwordError) {
                            askView.setup(getString(StringIds.network_error), getString(StringIds.ask_2_sure), null);
                        } else if (error == HttpError.ParameterConstructError) {
                            askView.setup(getString(StringIds.text_submit_failed_try_again), getString(StringIds.ask_2_sure), null);
                        } else {
                            askView.setup(getString(StringIds.submit_failed), getString(StringIds.ask_2_sure), null);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                //退款申请提交成功，清理缓存
                FeedbackManager.clearAllCache(RefundFormActivity.this);
                //显示退款入口，清除草稿标记，确认后进入退款进度页
                runOnUiThreadIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // prefs may still be null, because it is only loaded on the fromType 0
                        // path or by saveRefundDraft.
                        if (prefs == null) {
                            prefs = getSharedPreferences("SP_NAME", MODE_PRIVATE);
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        // Turns on the refund entry and clears the draft flag, so a later fresh
                        // open starts with an empty form.
                        editor.putBoolean("SHOW_REFUND_ENTRY", true);
                        editor.putBoolean("REFUND_HISTORY", false);
                        editor.apply();
                        SingleAskView askView = new SingleAskView(RefundFormActivity.this, rootView);
                        askView.setup(getString(StringIds.ask_2_title), getString(StringIds.ask_2_sure), new SingleAskView.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Reports success to the caller, then moves to the refund progress
                                // screen and closes this form once the user confirms.
                                setResult(RESULT_OK);
                                Intent intent = new Intent(RefundFormActivity.this, RefundProcessActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }

    private void runOnUiThreadIfAlive(Runnable runnable) {
        // Checked when the work is posted, not when it runs; the runnable itself does not check
        // again.
        if (isDestroyedOrFinishing()) {
            return;
        }
        runOnUiThread(runnable);
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Any view attached to this window supplies a usable token; the scroll view is used
            // here.
            manager.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
        }
    }

    private void toggleReasonMenu(boolean show) {
        // Calls during a running animation are ignored, so quick repeated taps cannot restart it.
        if (reasonMenuAnimator != null && reasonMenuAnimator.isRunning()) {
            return;
        }
        if (show) {
            // The full height is read before the layout params shrink the menu to the bar's
            // height; the menu then animates from bar height to full height over 200 ms.
            final int animValue = reasonMenu.getHeight();
            reasonMenu.getLayoutParams().height = reasonBarInMenu.getHeight();
            reasonMenu.requestLayout();
            reasonMenuFrame.setVisibility(View.VISIBLE);

            if (reasonMenuAnimator == null) {
                // Start and end values are captured only when the animator is first created; later
                // opens reuse them. Closing hides the frame at once, without animation.
                reasonMenuAnimator = ValueAnimator.ofInt(reasonMenu.getLayoutParams().height, animValue);
                reasonMenuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int curValue = (int) animation.getAnimatedValue();
                        reasonMenu.getLayoutParams().height = curValue;
                        reasonMenu.requestLayout();
                    }
                });
                reasonMenuAnimator.setDuration(200);
            }
            reasonMenuAnimator.start();
        } else {
            reasonMenuFrame.setVisibility(View.INVISIBLE);
        }
    }

    private void showExampleDialog() {
        final ExampleImageView imageView = new ExampleImageView(this, rootView, DrawableIds.pc_shot);
        imageView.setOnCloseListener(new ExampleImageView.OnCloseListener() {
            @Override
            public void onClose() {
                // Closing removes the example view from the root, so each call makes a new view
                // and nothing is kept between calls.
                rootView.removeView(imageView.getView());
            }
        });
    }

    private void addDealPic(String path) {
        // Three children are treated as the card-free baseline, so the difference is both the
        // number of cards already present and the insert position. Example: one card gives 4
        // children, so index 1; with three cards index 3 is rejected, so at most three are kept.
        int index = orderDetailsBar.getChildCount() - 3;
        if (index < 0 || index > 2) {
            return;
        }
        View imageCard = createDealPicView(path, index);
        // The random tag is the map key that confirmDeleteDealPic later uses to find and remove
        // this path.
        imageCard.setTag(UUID.randomUUID());
        dealPicMap.put(imageCard.getTag(), path);
        submitButton.setSelected(validateForm(false));
    }

    private void addEvidencePic(String path) {
        // Same count and position rule as addDealPic, applied to the evidence row.
        int index = evidenceImgArea.getChildCount() - 3;
        if (index < 0 || index > 2) {
            return;
        }
        View imageCard = createEvidenceView(path, index);
        imageCard.setTag(UUID.randomUUID());
        evidencePicMap.put(imageCard.getTag(), path);
        submitButton.setSelected(validateForm(false));
    }

    private void showSubmitError(final HttpError error) {
        // Clears the compression cache, then shows one dialog: a parse error gets the
        // image-too-large message, any other error the network message. The uploadFailed guard in
        // the callers makes this run at most once per attempt.
        FeedbackManager.clearCompressCache(this);
        runOnUiThreadIfAlive(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                SingleAskView askView = new SingleAskView(RefundFormActivity.this, rootView);
                String errorText = getString(error == HttpError.ResponseParseError ? StringIds.text_upload_image_failed_for_big_image : StringIds.text_submit_failed_for_network);
                askView.setup(errorText, getString(StringIds.ask_2_sure), null);
            }
        });
    }

    private void selectReason(String reason) {
        refundReasonText.setText(reason);
        refundReasonInMenu.setText(reason);
        // The tip appears only when the text exactly equals the first built-in reason, so a server
        // label with any other wording hides it.
        orderDetailsTip.setVisibility("重复扣款".equals(reason) ? View.VISIBLE : View.GONE);
        if (reasonMenu.getVisibility() == View.VISIBLE) {
            toggleReasonMenu(false);
        }
        submitButton.setSelected(validateForm(false));
    }

    private boolean isTouchOutsideEditText(View view, MotionEvent event) {
        if (view instanceof EditText) {
            // Window coordinates are compared with the raw event position, which for touches in
            // this window share one origin; edges are exclusive, so a touch exactly on the border
            // counts as outside. A non-EditText or null view returns false.
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private boolean isTouchOutsideReasonMenu(MotionEvent event) {
        // Runs on every ACTION_DOWN, even while the menu is hidden; the close it may trigger only
        // sets the frame INVISIBLE, so this does no harm.
        int[] location = {0, 0};
        reasonMenu.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int bottom = top + reasonMenu.getHeight();
        int right = left + reasonMenu.getWidth();
        return !(event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom);
    }

    private WechatRefundRequest buildRefundRequest() {
        WechatRefundRequest request = new WechatRefundRequest();
        request.refundReason = refundReasonText.getText().toString();
        request.refundReasonDetail = detailsEdit.getText().toString();
        //凭证
        request.otherPics.addAll(uploadedEvidenceUrls);

        request.wxorderNum = orderNumEdit.getText().toString();
        // The amount is trimmed and parsed again here; the submit gate already requires that it
        // parse to a value above zero.
        request.wxorderMoney = Float.parseFloat(refundNumEdit.getText().toString().trim());
        request.dealPics.addAll(uploadedDealUrls);
        request.wxid = wxNumEdit.getText().toString();
        return request;
    }

    private boolean validateForm(boolean scrollTips) {
        // Checks run in screen order; with scrollTips false, reminders are only hidden for valid
        // fields and never shown, and with true every invalid field shows its reminder while
        // hasScrolled limits scrolling to the first.
        boolean valid = true;
        boolean hasScrolled = false;
        //退款原因
        if (TextUtils.isEmpty(refundReasonText.getText().toString())) {
            valid = false;
            if (scrollTips) {
                remindReason.setVisibility(View.VISIBLE);
                hasScrolled = true;
                scrollToView(remindReason);
            }
        } else {
            remindReason.setVisibility(View.GONE);
        }
        //退款详情
        String detailsStr = detailsEdit.getText().toString().trim();
        // The trimmed description needs at least 10 characters; empty and short text get different
        // reminders. Example: "  bad fee " trims to 7 characters and gets the too-short reminder.
        if (TextUtils.isEmpty(detailsStr) || detailsStr.length() < 10) {
            valid = false;
            if (TextUtils.isEmpty(detailsStr)) {
                if (scrollTips) {
                    remindDetails.setVisibility(View.VISIBLE);
                    remindDetails.setText(getText(StringIds.text_remind));
                    if (!hasScrolled) {
                        hasScrolled = true;
                        scrollToView(remindDetails);
                    }
                }
            } else {//不足10个字
                if (scrollTips) {
                    remindDetails.setVisibility(View.VISIBLE);
                    remindDetails.setText(getString(StringIds.text_remind_2));
                    if (!hasScrolled) {
                        hasScrolled = true;
                        scrollToView(remindDetails);
                    }
                }
            }
        } else {
            remindDetails.setVisibility(View.GONE);
        }
        //订单号
        String orderNum = orderNumEdit.getText().toString().trim();
        if (TextUtils.isEmpty(orderNum)) {
            valid = false;
            if (scrollTips) {
                remindOrderNum.setVisibility(View.VISIBLE);
                if (!hasScrolled) {
                    hasScrolled = true;
                    scrollToView(remindOrderNum);
                }
            }
        } else {
            remindOrderNum.setVisibility(View.GONE);
        }
        //退款金额
        float refundNum = 0;
        String refundNumStr = refundNumEdit.getText().toString();
        if (TextUtils.isEmpty(refundNumStr)) {
            valid = false;
            if (scrollTips) {
                remindRefundNum.setVisibility(View.VISIBLE);
                if (!hasScrolled) {
                    hasScrolled = true;
                    scrollToView(remindRefundNum);
                }
            }
        } else {
            //是否有效数字
            try {
                // A non-numeric string logs the error and leaves refundNum at 0, so it fails the
                // check below like "0" or "0.00" would; "12.5" passes.
                refundNum = Float.parseFloat(refundNumStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //不能为0
            if (refundNum <= 0 || !valid) {
                valid = false;
            }
            if (refundNum > 0) {
                remindRefundNum.setVisibility(View.GONE);
            } else if (scrollTips) {
                remindRefundNum.setVisibility(View.VISIBLE);
                if (!hasScrolled) {
                    hasScrolled = true;
                    scrollToView(remindRefundNum);
                }
            }
        }
        //订单详情
        if (dealPicMap.size() <= 0) {
            valid = false;
            if (scrollTips) {
                remindOrderDetails.setVisibility(View.VISIBLE);
                if (!hasScrolled) {
                    hasScrolled = true;
                    scrollToView(submitButton);
                }
            }
        } else {
            remindOrderDetails.setVisibility(View.GONE);
        }
        //vx
        String vx = wxNumEdit.getText().toString().trim();
        // The account id must be non-blank after trimming.
        if (TextUtils.isEmpty(vx)) {
            valid = false;
            if (scrollTips) {
                remindVx.setVisibility(View.VISIBLE);
                if (!hasScrolled) {
                    hasScrolled = true;
                    scrollToView(remindVx);
                }
            }
        } else {
            remindVx.setVisibility(View.GONE);
        }
        return valid;
    }

    private void initUi() {
        // Views must be found first, because every later init step writes to them.
        findViews();
        loadReasons();
        initDetailsCount();
        initDealLayout();
        initEvidenceLayout();
    }

    private void loadReasons() {
        // The built-in reasons are shown at once; the asynchronous result may replace them, and if
        // it brings nothing usable the built-ins stay.
        final WechatRefundReasonResponse reasonResponse = defaultReasons();
        showReasonOptions(reasonResponse);
        FeedbackManager.getInstance().getRefundReasons(new Callback<WechatRefundReasonResponse>() {
            @Override
            public void onResult(WechatRefundReasonResponse response) {
                if (response != null && response.reasons != null && !response.reasons.isEmpty()) {
                    String jsonStr = null;
                    try {
                        jsonStr = JsonUtil.toJson(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A usable network list is cached in reason.json, so a later open without a
                    // response can still show it.
                    if (jsonStr != null) {
                        FileUtils.writeText(jsonStr, storageDir + "/reason.json");
                    }
                    showReasonOptions(response);
                } else {
                    //尝试从缓存文件获取退款原因配置
                    File file = new File(storageDir + "/reason.json");
                    // Without a usable network result, the cached file is used only if it exists
                    // and parses to a non-empty list.
                    if (file.exists()) {
                        String jsonStr = FileUtils.readText(file.getAbsolutePath());
                        WechatRefundReasonResponse localResponse = null;
                        try {
                            localResponse = JsonUtil.fromJson(jsonStr, WechatRefundReasonResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (localResponse != null) {
                            if (localResponse.reasons != null && !localResponse.reasons.isEmpty()) {
                                showReasonOptions(localResponse);
                            }
                        }
                    }
                }
            }
        });
    }

    private WechatRefundReasonResponse defaultReasons() {
        WechatRefundReasonResponse response = new WechatRefundReasonResponse();
        // Five built-in options; selectReason compares against the first of them to decide whether
        // to show the order-details tip.
        response.reasons = Arrays.asList(
                new WechatRefundReasonResponse.WechatRefundReasonConfig("重复扣款"),
                new WechatRefundReasonResponse.WechatRefundReasonConfig("付款后未能成功解锁VIP资源"),
                new WechatRefundReasonResponse.WechatRefundReasonConfig("对商品或服务不满意"),
                new WechatRefundReasonResponse.WechatRefundReasonConfig("存在应用BUG"),
                new WechatRefundReasonResponse.WechatRefundReasonConfig("其他原因"));
        return response;
    }

    private void showReasonOptions(final WechatRefundReasonResponse response) {
        // Posted to the UI thread because the network callback's thread is not guaranteed; old
        // items are removed first, so each call replaces the whole list.
        runOnUiThreadIfAlive(new Runnable() {
            @Override
            public void run() {
                reasonMenuAdd.removeAllViews();
                for (int i = 0; i < response.reasons.size(); i++) {
                    WechatRefundReasonResponse.WechatRefundReasonConfig reason = response.reasons.get(i);
                    // Entries with empty text are skipped. The last-item flag follows the original
                    // index, so if the final entry is empty, no visible item gets it.
                    if (!TextUtils.isEmpty(reason.shortText)) {
                        ReasonItemView itemView = new ReasonItemView(RefundFormActivity.this, reasonMenuAdd);
                        itemView.bind(reason.shortText, i == response.reasons.size() - 1, new Callback<String>() {
                            @Override
                            public void onResult(String reason) {
                                selectReason(reason);
                            }
                        });
                    }
                }
            }
        });
    }

    private void findViews() {
        // Each cast must match the widget type in the layout, or a ClassCastException is thrown at
        // startup.
        rootView = (ViewGroup) findViewById(ViewIds.root_view);
        scrollView = (ScrollView) findViewById(ViewIds.scroll_view);
        backButton = (ImageView) findViewById(ViewIds.btn_back);
        reasonBar = (RelativeLayout) findViewById(ViewIds.rl_reason_bar);
        reasonBarInMenu = (RelativeLayout) findViewById(ViewIds.rl_reason_bar_in_menu);
        detailsEdit = (EditText) findViewById(ViewIds.et_details_content);
        detailsNum = (TextView) findViewById(ViewIds.tv_details_num);
        evidenceNum = (TextView) findViewById(ViewIds.tv_evi_num);
        orderDetailsNum = (TextView) findViewById(ViewIds.tv_order_details_num);
        orderDetailsTip = (TextView) findViewById(ViewIds.tv_order_details_tip);
        evidenceImgArea = (LinearLayout) findViewById(ViewIds.ll_evi_img_area);
        orderDetailsBar = (LinearLayout) findViewById(ViewIds.ll_order_details_bar);
        evidenceEmpty = (ImageView) findViewById(ViewIds.cv_evidence_empty);
        detailsEmpty = (ImageView) findViewById(ViewIds.cv_details_empty);
        reasonMenuFrame = (FrameLayout) findViewById(ViewIds.fl_refund_reason_menu);
        reasonMenu = (LinearLayout) findViewById(ViewIds.ll_refund_reason_menu);
        reasonMenuAdd = (LinearLayout) findViewById(ViewIds.ll_refund_reason_menu_add);
        refundReasonText = (TextView) findViewById(ViewIds.tv_refund_reason);
        refundReasonInMenu = (TextView) findViewById(ViewIds.tv_refund_reason_in_menu);
        orderNumEdit = (EditText) findViewById(ViewIds.et_order_num);
        refundNumEdit = (EditText) findViewById(ViewIds.et_refund_num);
        yuanLabel = (TextView) findViewById(ViewIds.tv_yuan);
        wxNumEdit = (EditText) findViewById(ViewIds.et_vx_num);
        showExample = (LinearLayout) findViewById(ViewIds.ll_show_example);
        remindReason = (TextView) findViewById(ViewIds.tv_remind_reason);
        remindDetails = (TextView) findViewById(ViewIds.tv_remind_details);
        remindOrderNum = (TextView) findViewById(ViewIds.tv_remind_order_num);
        remindRefundNum = (TextView) findViewById(ViewIds.tv_remind_refund_num);
        remindOrderDetails = (TextView) findViewById(ViewIds.tv_remind_order_details);
        remindVx = (TextView) findViewById(ViewIds.tv_remind_vx);
        submitButton = (TextView) findViewById(ViewIds.tv_submit);
    }

    private void showLoading() {
        // One LoadingView is created lazily and reused for every later show and hide.
        if (loadingDialog == null) {
            loadingDialog = new LoadingView(this, rootView);
        }
        loadingDialog.setLoading(true);
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.setLoading(false);
        }
    }

    private boolean isLoading() {
        // False until showLoading has run once.
        return loadingDialog != null && loadingDialog.isShowing();
    }

    private String toLocalImagePath(String url) {
        // Builds storageDir/adrefund/img/ plus the URL's last path segment. Example: "a/b/x.png"
        // becomes storageDir + "/adrefund/img/x.png". Returns "" when storage is unknown, when the
        // url is null, or when splitting leaves nothing, as with "/".
        String path = "";
        if (!TextUtils.isEmpty(storageDir)) {
            if (url != null) {
                String[] list = url.split("/");
                if (list.length <= 0) {
                    return path;
                }
                String name = list[list.length - 1];
                path = storageDir + "/adrefund/" + "img" + "/" + name;
            }
        }
        return path;
    }

    private void scrollToView(View view) {
        // Converts the view's top-centre point into the scroll content's coordinates, so the
        // view's top edge lands at the top of the visible area.
        PointF point = new PointF((float) view.getWidth() / 2, 0);
        ViewPointUtil.convertPointFromViewToView(point, view, scrollView.getChildAt(0));
        scrollView.scrollTo((int) point.x, (int) point.y);
    }

    private View createEvidenceView(String path, int index) {
        final ImageCardView imageCard = new ImageCardView(this);
        // Square card sized by evidenceImageSize with a 10 dp right margin, inserted before the
        // add button; tapping it asks whether to delete it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(evidenceImageSize, evidenceImageSize);
        lp.rightMargin = ScreenUtils.dpToPx(10.0F);
        imageCard.setLayoutParams(lp);
        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteEvidencePic(v);
            }
        });
        evidenceImgArea.addView(imageCard, index);
        imageCard.setImgPath(path);
        evidenceNum.setText(getString(StringIds.img_dvi_num, index + 1));
        // The third card (index 2) hides the add button, so no further picks can be started for
        // this row.
        if (index == 2) {
            evidenceEmpty.setVisibility(View.GONE);
        }
        return imageCard;
    }

    private View createDealPicView(String path, int index) {
        final ImageCardView imageCard = new ImageCardView(this);
        // Mirrors createEvidenceView for the order-detail row, using dealImageSize and
        // confirmDeleteDealPic.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dealImageSize, dealImageSize);
        lp.rightMargin = ScreenUtils.dpToPx(10.0F);
        imageCard.setLayoutParams(lp);
        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteDealPic(v);

            }
        });
        orderDetailsBar.addView(imageCard, index);
        imageCard.setImgPath(path);
        orderDetailsNum.setText(getString(StringIds.img_dvi_num, index + 1));
        if (index == 2) {
            detailsEmpty.setVisibility(View.GONE);
        }
        return imageCard;
    }

    @Override
    public void onBackPressed() {
        //退回时保存当前输入值
        saveRefundDraft();
        super.onBackPressed();
    }

    private void saveRefundDraft() {
        // Drafts are written only for a fresh form (fromType 0) with known storage; a viewed
        // record is never written over.
        if (TextUtils.isEmpty(storageDir) || fromType != 0) {
            return;
        }
        WechatRefund refund = new WechatRefund();

        refund.refundReason = refundReasonText.getText().toString();
        refund.refundReasonDetail = detailsEdit.getText().toString();
        // Local paths are stored, not URLs, and in insertion order; fillForm reads them back for
        // fromType 0 without mapping.
        for (Map.Entry<Object, String> entry : evidencePicMap.entrySet()) {
            refund.otherPics.add(entry.getValue());
        }
        refund.wxorderNum = orderNumEdit.getText().toString();
        try {
            // An empty or unparsable amount is stored as 0, which fillForm shows as an empty
            // field.
            refund.wxorderMoney = Float.valueOf(refundNumEdit.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            refund.wxorderMoney = 0F;
        }
        for (Map.Entry<Object, String> entry : dealPicMap.entrySet()) {
            refund.dealPics.add(entry.getValue());
        }
        refund.wxid = wxNumEdit.getText().toString();

        try {
            FileUtils.writeText(JsonUtil.toJson(refund), storageDir + "/" + "adrefund/wxrefund.json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (prefs == null) {
            prefs = getSharedPreferences("SP_NAME", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The draft is flagged even when every field is empty; loadRefundData checks this flag
        // before reading the file.
        editor.putBoolean("REFUND_HISTORY", true);
        editor.apply();
    }

    public boolean isDestroyedOrFinishing() {
        return destroyed || isFinishing();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every ACTION_DOWN before any child sees it. A touch outside the focused EditText
        // hides the keyboard, clears focus and dispatches at once, so it skips the menu check.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                //点击其他区域，隐藏键盘，取消焦点
                hideKeyboard();
                // v cannot be null here, because isTouchOutsideEditText returns false for null.
                v.clearFocus();
                return super.dispatchTouchEvent(ev);
            }
            //若当前焦点不是输入框，则也隐藏一下键盘
            if (!(v instanceof EditText)) {
                hideKeyboard();
            }
            // Closes the reason menu for any touch outside it, including touches on fields behind
            // the open menu.
            if (isTouchOutsideReasonMenu(ev)) {
                toggleReasonMenu(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void confirmDeleteDealPic(final View v) {
        if (!ClickUtils.canClick()) {
            return;
        }
        final AskView askView = new AskView(this, rootView);
        askView.setTexts(getString(StringIds.ask_delete_img), getString(StringIds.ask_sure),
                getString(StringIds.ask_cancel));
        askView.setListener(new AskView.OnAskListener() {
            @Override
            public void onConfirm() {//确定删除
                //重新设置文本
                orderDetailsBar.removeView(v);
                String path = dealPicMap.remove(v.getTag());
                orderDetailsNum.setText(getString(StringIds.img_dvi_num, dealPicMap.size()));
                if (detailsEmpty.getVisibility() != View.VISIBLE) {
                    detailsEmpty.setVisibility(View.VISIBLE);
                }
                rootView.removeView(askView.getView());
                submitButton.setSelected(validateForm(false));
                //删除路径path下的文件
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.deleteFile(path);
                    }
                }).start();
            }

            @Override
            public void onCancel() {//取消删除
                rootView.removeView(askView.getView());
            }
        });
    }

    private void confirmDeleteEvidencePic(final View v) {
        if (!ClickUtils.canClick()) {
            return;
        }
        final AskView askView = new AskView(this, rootView);
        askView.setTexts(getString(StringIds.ask_delete_img), getString(StringIds.ask_sure),
                getString(StringIds.ask_cancel));
        askView.setListener(new AskView.OnAskListener() {
            @Override
            public void onConfirm() {//确定删除
                //重新设置文本
                evidenceImgArea.removeView(v);
                String path = evidencePicMap.remove(v.getTag());
                evidenceNum.setText(getString(StringIds.img_dvi_num, evidencePicMap.size()));
                if (evidenceEmpty.getVisibility() != View.VISIBLE) {
                    evidenceEmpty.setVisibility(View.VISIBLE);
                }
                rootView.removeView(askView.getView());
                //删除路径path下的文件
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.deleteFile(path);
                    }
                }).start();
            }

            @Override
            public void onCancel() {//取消删除
                rootView.removeView(askView.getView());
            }
        });
    }

    /**
     * Cleans the amount text in place: caps the length, trims extra decimals, turns a lone "."
     * into "0." and collapses a leading zero before a digit. It removes itself while editing so
     * its own replace calls do not trigger it again.
     */
    public class DecimalLimitWatcher implements TextWatcher {
        private final int maxLength, maxDecimals;
        private EditText editText = null;

        public DecimalLimitWatcher(EditText editText, int maxLength, int maxDecimals) {
            this.editText = editText;
            this.maxLength = maxLength;
            this.maxDecimals = maxDecimals;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editText == null) {
                return;
            }
            try {
                String str = s.toString();
                editText.removeTextChangedListener(this);
                InputFilter[] inputFilters = {new InputFilter.LengthFilter(maxLength)};
                // setFilters replaces any filters already on the field and runs on every change.
                editText.setFilters(inputFilters);

                if (str.contains(".")) {
                    // Example with maxDecimals 2: "12.345" has its dot at 2 and 6 - 1 - 2 = 3
                    // digits after it, so it is cut to substring(0, 5), which is "12.34".
                    if (str.length() - 1 - str.indexOf(".") > maxDecimals) {
                        str = str.substring(0, str.indexOf(".") + maxDecimals + 1);
                        s.replace(0, s.length(), str.trim());
                    }
                }

                if (str.trim().equals(".")) {
                    str = "0" + str;
                    s.replace(0, s.length(), str.trim());
                }

                // "05" becomes "0", dropping the rest, while "0.5" is kept because its second
                // character is a dot.
                if (str.startsWith("0") && str.trim().length() > 1) {
                    if (!str.startsWith(".", 1)) {
                        s.replace(0, s.length(), "0");
                    }
                }
                // Re-attached only after all replacements are done, so those edits do not run this
                // method again.
                editText.addTextChangedListener(this);

                // Re-validates like textWatcher, since this field does not use textWatcher.
                submitButton.setSelected(validateForm(false));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
