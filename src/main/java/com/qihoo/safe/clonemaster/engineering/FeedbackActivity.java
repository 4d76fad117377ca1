/*
 * Feedback screen where the user writes a message and a reply email, can insert canned
 * problem-type phrases, and submits both with a device description to the feedback service. Text
 * watchers on the two inputs keep messageFilled and emailValid current, and updateSubmitButton
 * enables submit only when both are true. A submit click passes isRapidClick, then submitFeedback
 * re-checks the email and scans the message for characters XML cannot carry, either showing errors
 * or calling sendFeedback. sendFeedback runs the request in an AsyncTask behind a progress dialog,
 * then toasts the outcome and leaves the screen whether or not it succeeded.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.util.ToastUtils;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.gms.util.GmsHelper;
import com.qihoo.safe.common.QihooRetrofit;
import com.qihoo.safe.common.FeedbackService;
import com.qihoo.safe.common.exception.NetworkErrorException;

/**
 * 用户反馈界面
 */
public class FeedbackActivity extends AppCompatActivity {

    private static final String TAG = FeedbackActivity.class.getSimpleName();
    /**
     * Static, so it is shared by all instances and seeded when the class loads; isRapidClick
     * compares each submit click against it.
     */
    private static long lastClickTime = System.currentTimeMillis();
    //反馈内容是否已填写
    private boolean messageFilled = false;

    //Email 是否合法
    private boolean emailValid = false;

    //Use the toast to tell user error
    private static boolean useToastForErrors = false;

    /**
     * Set on the worker thread when the service reports a too-frequent error, then read and
     * cleared by showSendResult on the main thread; being static, it outlives a single activity.
     */
    private static boolean tooFrequent = false;

    /**
     * Created once in onCreate, reused for every submission, and dismissed in onDestroy.
     */
    private ProgressDialog progressDialog = null;

    //反馈消息输入框
    @BindView(R.id.etFeedbackMessage)
    public EditText etFeedbackMessage;

    //提交按钮
    @BindView(R.id.btFeedbackSubmit)
    public Button btFeedbackSubmit;

    //反馈后回复Email地址输入框
    @BindView(R.id.etFeedbackEmail)
    public EditText etFeedbackEmail;

    //反馈类型：应用崩溃
    @BindView(R.id.llFeedbackTypeApplicationCrash)
    public LinearLayout llFeedbackTypeApplicationCrash;

    //反馈类型：不能启动
    @BindView(R.id.llFeedbackTypeUnableLaunch)
    public LinearLayout llFeedbackTypeUnableLaunch;

    //反馈类型：崩溃
    @BindView(R.id.llFeedbackTypeCrash)
    public LinearLayout llFeedbackTypeCrash;

    //反馈类型：其他
    @BindView(R.id.llFeedbackTypeOther)
    public LinearLayout llFeedbackTypeOther;

    /**
     * Walks the string by code point rather than by char, so a surrogate pair such as U+1F600 is
     * tested as one value and advances i by 2, while a lone surrogate is tested alone and fails.
     * Returns at the first failing code point, and an empty string returns false.
     */
    private static boolean hasInvalidChars(String str) {
        boolean has = false;
        final int sz = str.length();
        for (int i = 0; i < sz; i += Character.charCount(str.codePointAt(i))) {
            int ch = str.codePointAt(i);
            if (!isValidXmlChar(ch)) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Whether the character is allowed in XML
     *
     * @param ch Code point which to be validated
     */
    private static boolean isValidXmlChar(int ch) {
        // Unpaired surrogate halves (0xD800–0xDFFF) and 0xFFFE/0xFFFF fall outside these ranges, so
        // a message containing any of them is rejected; a pair is checked as one code point.
        return (ch == 0x00) || (ch == 0x09) || (ch == 0x0A) || (ch == 0x0D)
                || (ch >= 0x20 && ch <= 0xD7FF) || (ch >= 0xE000 && ch <= 0xFFFD)
                || (ch >= 0x10000 && ch <= 0x10FFFF);
    }

    /**
     * Only accepted clicks move lastClickTime, so with taps at 0, 500 and 1000 ms the second is
     * rejected (gap 500) and the third accepted (gap 1000 from the first). A zero or negative gap
     * counts as accepted.
     */
    private static boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastClickTime;
        if (0 < diff && diff < 800 /**ms*/) {
            return true;
        } else {
            lastClickTime = currentTime;
            return false;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Must follow setContentView so the annotated fields resolve, because every listener below
        // uses them.
        ButterKnife.bind(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // An empty field shows a centered hint. Gaining focus aligns it to the start and drops the
        // hint, and losing focus restores the hint but recenters only when the field is still
        // empty.
        etFeedbackMessage.setGravity(Gravity.CENTER);
        etFeedbackMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etFeedbackMessage.setGravity(Gravity.NO_GRAVITY | Gravity.START);
                    etFeedbackMessage.setHint(null);
                } else {
                    if ((etFeedbackMessage.getText() == null)
                            || (etFeedbackMessage.getText().length() == 0)) {
                        etFeedbackMessage.setGravity(Gravity.CENTER);
                    }
                    etFeedbackMessage.setHint(getText(R.string.feedback_message_hint));
                }
            }
        });
        etFeedbackMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit recomputes messageFilled from the whole text and refreshes the button.
                // Non-empty text is forced to start alignment so that appended or prefilled text
                // does not stay centered.
                if (s == null || s.length() == 0) {
                    messageFilled = false;
                    updateSubmitButton();
                } else {
                    messageFilled = true;
                    updateSubmitButton();
                    etFeedbackMessage.setGravity(Gravity.NO_GRAVITY | Gravity.START);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etFeedbackEmail.setGravity(Gravity.CENTER);
        etFeedbackEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etFeedbackEmail.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    etFeedbackEmail.setHint(null);
                } else {
                    if ((etFeedbackEmail.getText() == null)
                            || (etFeedbackEmail.getText().length() == 0)) {
                        etFeedbackEmail.setGravity(Gravity.CENTER);
                    }
                    etFeedbackEmail.setHint(getText(R.string.feedback_email_hint));
                }
            }
        });
        etFeedbackEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() != 0) {
                    etFeedbackEmail.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    // The text is trimmed before matching so that surrounding spaces do not turn
                    // it red; submitFeedback trims the same way before its own check.
                    boolean isValid = android.util.Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches();
                    if (isValid) {
                        emailValid = true;
                        etFeedbackEmail.setTextColor(getResources().getColor(R.color.feedback_input));
                    } else {
                        emailValid = false;
                        etFeedbackEmail.setTextColor(getResources().getColor(R.color.feedback_input_wrong));
                    }
                } else {
                    // An empty field counts as invalid, which disables submit.
                    emailValid = false;
                }
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Stays disabled until the watchers report both a filled message and a valid email.
        btFeedbackSubmit.setEnabled(false);
        btFeedbackSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Clicks arriving under 800 ms after the last accepted one are dropped, so a
                // double tap cannot start two uploads.
                if (isRapidClick()) {
                    return;
                }
                submitFeedback();
            }
        });

        // Not cancelable, so the user cannot dismiss it while a request runs; showProgress hides
        // it afterwards.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.feedback_submit_waiting));

        // Each type row adds its fixed phrase through appendToMessage, which ignores a phrase the
        // message already contains.
        llFeedbackTypeApplicationCrash.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                appendToMessage(getString(R.string.feedback_error_type_application_crash));
            }
        });

        llFeedbackTypeUnableLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                appendToMessage(getString(R.string.feedback_error_type_unable_launch));
            }
        });

        llFeedbackTypeCrash.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                appendToMessage(getString(R.string.feedback_error_type_crash));
            }
        });

        llFeedbackTypeOther.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                appendToMessage(getString(R.string.feedback_error_type_other));
            }
        });

        feedbackService = FeedbackService.getInstance();
        // A caller may prefill the message through the feedback_message extra, and the newline
        // puts later text on its own line. The append fires the text watcher, so messageFilled
        // becomes true.
        final String errorInfo = getIntent().getStringExtra("feedback_message");
        if (!TextUtils.isEmpty(errorInfo)) {
            etFeedbackMessage.append(errorInfo + "\n");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed here so a dialog still showing is not left on the destroyed activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports the item to VdsAgent before handling it, and reports the handled result
        // afterwards.
        VdsAgent.onOptionsItemSelected(this, item);
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        VdsAgent.handleClickResult(new Boolean(handled));

        return handled;
    }

    /**
     * Any exception from showing or hiding is logged and swallowed so that a dialog problem never
     * interrupts a submission. Hiding rather than dismissing keeps the dialog for reuse.
     */
    private void showProgress(boolean show) {
        try {
            if (progressDialog != null) {
                if (show) {
                    VdsAgent.showDialog(progressDialog);
                } else {
                    progressDialog.hide();
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "exception", ex);
        }
    }

    /**
     * Re-validates even though the button is enabled only for a valid email, because the message
     * can still hold characters XML cannot carry.
     */
    private void submitFeedback() {
        String email = etFeedbackEmail.getText().toString().trim();
        String message = etFeedbackMessage.getText().toString();

        boolean valid_email = isValidEmail(email);
        boolean valid_message = !hasInvalidChars(message);

        if (valid_email && valid_message) {
            sendFeedback(this, message, email);
        } else {
            // setError is tried first. If it throws, both errors are cleared and useToastForErrors
            // becomes true; being static, it stays true for the rest of the process, so later
            // failures go straight to toasts.
            if (!useToastForErrors) {
                try {
                    if (!valid_email) {
                        etFeedbackEmail.requestFocus();
                        etFeedbackEmail.setError(getText(R.string.feedback_error_invalid_email));
                    }

                    if (!valid_message) {
                        // When both inputs are invalid, both fields show their error, and the
                        // message field takes focus last and keeps it.
                        etFeedbackMessage.requestFocus();
                        etFeedbackMessage.setError(getText(R.string.feedback_error_invalid_message));
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "Exception occurred in editText.setError", e);
                    etFeedbackEmail.setError(null);
                    etFeedbackMessage.setError(null);
                    useToastForErrors = true;
                }
            }

            if (useToastForErrors) {
                // The toast path shows one combined message when both inputs are invalid, and
                // otherwise the message for whichever one failed.
                if (!valid_email && !valid_message) {
                    ToastUtils.showToast(this, getString(R.string.feedback_error_invalid_input));
                } else {
                    if (!valid_email) {
                        ToastUtils.showToast(this, getString(R.string.feedback_error_invalid_email));
                    } else {
                        ToastUtils.showToast(this, getString(R.string.feedback_error_invalid_message));
                    }
                }
            }
        }
    }

    /**
     * onPreExecute and showSendResult run on the main thread, and sendFeedbackRequest runs on a
     * worker thread.
     */
    private void sendFeedback(final Context appCtx, final String message, final String email) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                showProgress(true);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return sendFeedbackRequest(params);
            }

            protected Boolean sendFeedbackRequest(Void... params) {
                // Stays false unless the service returns true. Any exception leaves it false, and
                // a too-frequent error also sets tooFrequent for showSendResult.
                boolean ret = false;
                try {
                    // Build and app details are serialized to JSON with Gson and sent together
                    // with the message and email.
                    QihooRetrofit.DeviceInfo deviceInfo = new QihooRetrofit.DeviceInfo();
                    deviceInfo.fingerPrint = Build.FINGERPRINT;
                    deviceInfo.manufacturer = Build.MANUFACTURER;
                    deviceInfo.model = Build.MODEL;
                    deviceInfo.device = Build.DEVICE;
                    deviceInfo.brand = Build.BRAND;
                    deviceInfo.hardware = Build.HARDWARE;
                    deviceInfo.androidVer = Build.VERSION.RELEASE;
                    deviceInfo.packageName = appCtx.getPackageName();
                    deviceInfo.apkVer = GmsHelper.getApkVersion(appCtx);

                    Gson gson = new Gson();
                    ret = feedbackService.submitFeedback(getApplicationContext(), message, email, gson.toJson(deviceInfo));
                } catch (NetworkErrorException e) {
                    Logger.warn(TAG, "NetworkErrorException occurred: " + e);
                    if (e.errorCode == NetworkErrorException.ErrorCode.TOO_FREQUENTLY) {
                        tooFrequent = true;
                    }
                } catch (Exception ex) {
                    Logger.warn(TAG, "Exception occurred: " + ex);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                showSendResult(success);
            }

            // Hides the progress dialog, then toasts success, the too-frequent error or a generic
            // network error, and leaves the screen in every case. tooFrequent is reset after use
            // so that the next failure is not misreported.
            protected void showSendResult(boolean success) {
                showProgress(false);
                // If a toast throws IllegalStateException, it is logged and skipped, and the
                // screen still closes.
                try {
                    if (success) {
                        ToastUtils.showToast(FeedbackActivity.this, getString(R.string.feedback_submit_done));
                    } else {
                        if (tooFrequent) {
                            ToastUtils.showToast(FeedbackActivity.this, getString(R.string.feedback_submit_error_too_frequently));
                            tooFrequent = false;
                        } else {
                            ToastUtils.showToast(FeedbackActivity.this, getString(R.string.error_response_network));
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger.warn(TAG, "the fragment was detached, ignoring to show toast");
                }

                super.onPostExecute(success);
                goBackSafely();
            }
        }.execute();
    }

    /**
     * Assigned in onCreate from the service singleton; sendFeedbackRequest depends on it being
     * set.
     */
    private FeedbackService feedbackService;

    /**
     * Both text watchers call this after updating their own flag, so the button always reflects
     * the latest pair.
     */
    private void updateSubmitButton() {
        if (messageFilled && emailValid) {
            btFeedbackSubmit.setEnabled(true);
        } else {
            btFeedbackSubmit.setEnabled(false);
        }
    }

    /**
     * Empty input is rejected before matching, and otherwise the platform email pattern decides.
     */
    private boolean isValidEmail(String email) {
        if (email == null || email.length() == 0) {
            return false;
        }

        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Adds phrase s only if the message does not contain it yet. An empty message becomes s.
     * Otherwise, a total above 498 characters shows a toast and changes nothing (490 + 10 = 500 is
     * refused). With focus and the caret strictly before the end, s is inserted at the caret; in
     * every other case it goes on a new line at the end.
     */
    synchronized void appendToMessage(String s) {
        String message = etFeedbackMessage.getText().toString();
        if (!message.contains(s)) {
            int newSel = 0;

            if (message.equals("")) {
                etFeedbackMessage.setText(String.format("%s", s));
            } else {
                if (message.length() + s.length() > 498) {
                    ToastUtils.showToast(this, getString(R.string.feedback_error_input_limit));
                    return;
                }
                int index = 0;
                if (etFeedbackMessage.hasFocus()) {
                    index = etFeedbackMessage.getSelectionStart();
                    Editable edit = etFeedbackMessage.getEditableText();
                    if (index < 0 || index >= edit.length()) {
                        etFeedbackMessage.setText(String.format("%s\n%s", message, s));
                    } else {
                        edit.insert(index, s);
                        newSel = index + s.length();
                    }
                } else {
                    etFeedbackMessage.setText(String.format("%s\n%s", message, s));
                }
            }

            // newSel stays 0 on every setText path, which sends the caret to the end; after an
            // insert, the caret sits just after s.
            if (newSel == 0) {
                etFeedbackMessage.setSelection(etFeedbackMessage.getText().length());
            } else {
                etFeedbackMessage.setSelection(newSel);
            }
            // Focus is requested last so that the focus listener switches the field to start
            // alignment and clears its hint.
            etFeedbackMessage.requestFocus();
        }
    }

    /**
     * Skipped once the activity is finishing, and an IllegalStateException from onBackPressed is
     * logged and ignored.
     */
    private void goBackSafely() {
        if (!isFinishing()) {
            try {
                onBackPressed();
            } catch (IllegalStateException e) {
                Logger.debug(TAG, "ignore IllegalStateException");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a feedback screen view on every resume, including returns from other screens.
        AppAnalytics.INSTANCE.onScreen(AppAnalytics.Screen.FEEDBACK);
    }
}
