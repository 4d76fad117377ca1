/*
 * Lets the user either choose a security question and store its answer, or answer the stored
 * question to reset the gesture password. The mode comes from the intent's "action" extra, which
 * defaults to ACTION_SET. onCreate fills the question spinner and calls loadSavedQuestion. That
 * method first runs setupButtons to install the next-button handler for the mode, then, in answer
 * mode, locks the spinner to the stored question. Picking a question sets questionId and shows
 * either a text field (ids 0 and 4) or a date picker (ids 1 to 3). The handler builds an answer
 * string "<id>, <value>" and stores it, or compares it with the stored one, under the
 * PasswordStore key "SecurityQuestion".
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.util.PasswordStore;
import com.qihoo.safe.clonemaster.util.PrefUtils;
import com.qihoo.safe.clonemaster.util.ToastUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class SecurityQuestionActivity extends AppCompatActivity {
    private static final String TAG = SecurityQuestionActivity.class.getSimpleName();

    /**
     * SINGLE_TOP plus REORDER_TO_FRONT make Android reuse a running instance of this activity
     * instead of stacking a new one. The action goes in as a Serializable extra under "action",
     * which getAction reads back.
     */
    public static Intent createIntent(Context context, Action action) {
        Intent intent = new Intent(context, SecurityQuestionActivity.class);
        intent.putExtra("action", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    enum Action {
        ACTION_SET, // set security question
        ACTION_ANSWER // answer security question
    }

    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.question)
    AppCompatSpinner spQuestion;
    @BindView(R.id.answer_input)
    EditText etAnswerInput;
    @BindView(R.id.date_picker)
    DatePicker datePicker;
    @BindView(R.id.btNext)
    Button btNext;

    private PasswordStore passwordStore;
    /**
     * Filled by setupButtons from the intent. loadSavedQuestion reads it right afterwards, so
     * setupButtons must run first.
     */
    Action action;
    /**
     * The spinner position of the chosen question. Both click handlers use it to pick the answer
     * format, and it is also the first character of the stored answer.
     */
    int questionId;
    /**
     * Holds the watcher currently attached to the answer field, so it can be removed before a new
     * one is added and only one watcher stays active.
     */
    private TextWatcher answerWatcher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Logger.warn(TAG,"set display home failed!");
        }

        // pan the window so the focused input stays visible
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // specify an adapter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.security_questions, R.layout.layout_spinner_style);

        // no dates in the future
        Calendar calendar = Calendar.getInstance();
        // Caps the picker at the present moment, so date answers cannot lie in the future.
        datePicker.setMaxDate(calendar.getTimeInMillis());

        // bind view data
        spQuestion.setAdapter(adapter);

        // setSelection in loadSavedQuestion also triggers this listener, so the input mode for the
        // stored question is set the same way as for a manual pick.
        spQuestion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            @Instrumented
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemSelected(this, parent, view, position, id);
                Logger.debug(TAG,"question id (%d,%d) selected", position, id);
                questionId = position;
                // The button starts enabled for date questions. The text cases below turn it off
                // again until something is typed.
                btNext.setEnabled(true);
                switch (questionId) {
                    case 0:
                        datePicker.setEnabled(false);
                        datePicker.setVisibility(View.GONE);
                        etAnswerInput.setEnabled(true);
                        etAnswerInput.setVisibility(View.VISIBLE);
                        // Clearing the field and disabling the button make the user type a fresh
                        // answer each time this question is picked.
                        etAnswerInput.getText().clear();
                        btNext.setEnabled(false);
                        etAnswerInput.removeTextChangedListener(answerWatcher);
                        etAnswerInput.addTextChangedListener(answerWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Enables the button only while the field holds at least one
                                // character. For example, deleting the last letter turns it off
                                // again.
                                btNext.setEnabled(editable != null && !editable.toString().equals(""));
                            }
                        });
                        break;
                    // Ids 1, 2 and 3 hide the text field and take the answer from the date picker
                    // instead.
                    case 1:
                        datePicker.setEnabled(true);
                        datePicker.setVisibility(View.VISIBLE);
                        etAnswerInput.setEnabled(false);
                        etAnswerInput.setVisibility(View.GONE);
                        break;
                    case 2:
                        datePicker.setEnabled(true);
                        datePicker.setVisibility(View.VISIBLE);
                        etAnswerInput.setEnabled(false);
                        etAnswerInput.setVisibility(View.GONE);
                        break;
                    case 3:
                        datePicker.setEnabled(true);
                        datePicker.setVisibility(View.VISIBLE);
                        etAnswerInput.setEnabled(false);
                        etAnswerInput.setVisibility(View.GONE);
                        break;
                    case 4:
                        datePicker.setEnabled(false);
                        datePicker.setVisibility(View.GONE);
                        etAnswerInput.setEnabled(true);
                        etAnswerInput.setVisibility(View.VISIBLE);
                        // Same text-answer setup as question 0, with its own replacement watcher.
                        etAnswerInput.getText().clear();
                        btNext.setEnabled(false);
                        etAnswerInput.removeTextChangedListener(answerWatcher);
                        etAnswerInput.addTextChangedListener(answerWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                btNext.setEnabled(editable != null && !editable.toString().equals(""));
                            }
                        });
                        break;
                    default:
                        // A position the switch does not list leaves both inputs as they were and
                        // keeps the button enabled.
                        Logger.warn(TAG,"unknown question id (%d,%d) !", position, id);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs after the listener is set, so the spinner selection made inside it updates the
        // inputs.
        loadSavedQuestion();
    }

    @Override
    public void onBackPressed() {
        // In answer mode, back simply leaves. In set mode, back discards the partly set password
        // and reopens the gesture setup screen instead.
        if (getAction() == Action.ACTION_ANSWER) {
            super.onBackPressed();
        } else {
            // clear the stored password and go back to the gesture setup page
            PasswordStore.getInstance(this).clear();

            Intent intent = CreateGestureActivity.createIntent(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean result;

        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed, so in set mode it clears the stored
            // password in the same way.
            case android.R.id.home:
                onBackPressed();
                result = true;
                VdsAgent.handleClickResult(new Boolean(true));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                VdsAgent.handleClickResult(new Boolean(result));
                break;
        }

        return result;
    }

    /**
     * The last step of setting a password. It turns on the enable-password preference so other
     * screens treat the password as active, then closes.
     */
    private void onPasswordSet() {
        PrefUtils.setBooleanPref(getBaseContext(), "pref_b_enable_password", true);

        // tips for success
        ToastUtils.showToast(this,
                getString(R.string.set_ges_pw_suc));

        finish();
    }

    /**
     * Runs once the question is answered correctly or no answer was ever stored. It wipes every
     * stored password value, turns the preference off, and returns to MainActivity. CLEAR_TOP
     * removes any activities above an existing MainActivity.
     */
    private void resetPasswordAndExit() {
        // tips for reset
        ToastUtils.showToast(this, getString(R.string.reset_ges_pw));

        // clear
        PasswordStore.getInstance(getApplicationContext()).clear();
        PrefUtils.setBooleanPref(this, "pref_b_enable_password", false);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Reads the action back from the launching intent. A missing extra counts as ACTION_SET, so a
     * plain launch behaves as the setup flow.
     */
    private Action getAction() {
        Action action;

        Serializable actionSer = getIntent().getSerializableExtra("action");
        if (actionSer != null) {
            action = (Action) actionSer;
        } else {
            action = Action.ACTION_SET;
        }

        return action;
    }

    /**
     * Installs exactly one next-button handler, chosen by the intent's action, and sets the
     * matching titles. The handlers read passwordStore only when clicked, so it does not matter
     * that loadSavedQuestion assigns it after this call.
     */
    private void setupButtons() {
        action = getAction();
        if (action == Action.ACTION_SET) {
            // set action bar title
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(
                        String.format("%s: %s",
                                getString(R.string.title_activity_password),
                                getString(R.string.set_password_step3)
                        ));
            }

            mTitle.setText(getText(R.string.set_security_question_title));
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // Stays null only for an unknown questionId, which leads to showInvalidAnswer
                    // instead of storing anything.
                    String answer = null;

                    switch (questionId) {
                        case 0:
                            // Text answers are stored as "<id>, <text>", for example "0, Rex".
                            answer = String.format(Locale.getDefault(),"%d, %s",
                                    questionId, etAnswerInput.getText());
                            break;
                        case 1:
                            // DatePicker months are zero-based, so 12 May 1990 under question 2 is
                            // stored as "2, 1990/4/12". The answer check uses the same format, so
                            // the two always agree.
                            answer = String.format(Locale.getDefault(),"%d, %d/%d/%d",
                                    questionId,
                                    datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            break;
                        case 2:
                            answer = String.format(Locale.getDefault(),"%d, %d/%d/%d",
                                    questionId,
                                    datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            break;
                        case 3:
                            answer = String.format(Locale.getDefault(),"%d, %d/%d/%d",
                                    questionId,
                                    datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            break;
                        case 4:
                            answer = String.format(Locale.getDefault(),"%d, %s",
                                    questionId, etAnswerInput.getText());
                            break;
                        default:
                            Logger.warn(TAG,"unknown question type %d", questionId);
                            break;
                    }

                    // save answer
                    if (answer != null) {
                        // Overwrites any earlier answer under the same key. The stored text
                        // carries the question id, so both the question and its answer are kept.
                        passwordStore.put("SecurityQuestion", answer);
                        // finish activity
                        onPasswordSet();
                    } else {
                        showInvalidAnswer();
                    }
                }
            });
        } else {
            mTitle.setText(getText(R.string.answer_security_question_title));
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    String answer = null;
                    // Read at click time. A null value means no question was ever stored, and the
                    // code below then resets without checking anything.
                    String savedAnswer = passwordStore.get("SecurityQuestion");

                    // Builds the candidate exactly as the set handler does, so a correct answer
                    // produces an equal string, the question id included.
                    switch (questionId) {
                        case 0:
                            answer = String.format(Locale.getDefault(),"%d, %s",
                                    questionId, etAnswerInput.getText());
                            break;
                        case 1:
                            answer = String.format(Locale.getDefault(),"%d, %d/%d/%d",
                                    questionId,
                                    datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            break;
                        case 2:
                            answer = String.format(Locale.getDefault(),"%d, %d/%d/%d",
                                    questionId,
                                    datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            break;
                        case 3:
                            answer = String.format(Locale.getDefault(),"%d, %d/%d/%d",
                                    questionId,
                                    datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            break;
                        case 4:
                            answer = String.format(Locale.getDefault(),"%d, %s",
                                    questionId, etAnswerInput.getText());
                            break;
                        default:
                            Logger.warn(TAG,"unknown question type %d", questionId);
                            break;
                    }

                    // reset password
                    if (savedAnswer == null) {
                        // no saved answer
                        resetPasswordAndExit();
                    } else {
                        // The comparison is exact and case-sensitive. "0, rex" does not match a
                        // stored "0, Rex".
                        if (answer != null) {
                            if (answer.equals(savedAnswer)) {
                                resetPasswordAndExit();
                            } else {
                                showInvalidAnswer();
                            }
                        } else {
                            showInvalidAnswer();
                        }
                    }
                }
            });
        }
    }

    /**
     * Chains setupButtons, the store lookup, and the spinner lock. This is where the mode-specific
     * behaviour starts during onCreate.
     */
    private void loadSavedQuestion() {
        setupButtons();
        passwordStore = PasswordStore.getInstance(getApplicationContext());
        String savedQuestion = passwordStore.get("SecurityQuestion");

        // lock the spinner to the saved question
        if (action == Action.ACTION_ANSWER && savedQuestion != null) {
            // Takes only the first character of the stored "<id>, ..." string as the spinner
            // position. For example, "3, 2001/0/9" selects question 3. Disabling the spinner then
            // stops the user from switching to another question.
            spQuestion.setSelection(Integer.parseInt(savedQuestion.substring(0, 1)));
            spQuestion.setEnabled(false);
        }
    }

    private void showInvalidAnswer() {
        Logger.warn(TAG,"answer is null!");
        ToastUtils.showToast(this, getString(R.string.answer_invalid_input));
    }
}
