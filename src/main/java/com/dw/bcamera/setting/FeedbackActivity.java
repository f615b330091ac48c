/*
 * Builds the feedback form: a contact field and a message field, with a title-bar send action. On
 * send, the contact is saved in Config and the message is packed as device info, channel, contact
 * and text joined by "%". It is cut to fit, wrapped in a FeedbackData, and handed to the engine's
 * common manager while a waiting dialog shows. The "/feedback" receiver hides that dialog. It then
 * finishes the screen on success or shows the error and keeps the form for another try. On each
 * open, the saved contact is put back into its field.
 */
package com.dw.bcamera.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.btime.baopai.common.model.FeedbackData;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.BTMessageLooper;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.TitleBar;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_feedback)
public class FeedbackActivity extends BaseActivity {

    /**
     * Id for the managed waiting dialog. showDialog and dismissDialog pass it, and onCreateDialog
     * switches on it to build the ProgressDialog.
     */
    private static final int DLG_WAITING = 256;

    @ViewById(R.id.title_bar)
    TitleBar titleBar;

    @ViewById(R.id.feedback_tips)
    TextView tips;

    @ViewById(R.id.tv_contact)
    TextView tvContact;

    @ViewById(R.id.et_contact)
    EditText mContactEt;

    @ViewById(R.id.tv_feedback)
    TextView tvFeedback;

    @ViewById(R.id.et_feedback)
    EditText mContentEt;

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sizes run as pixel values from ScaleUtils. The title-bar setup is skipped when the layout
     * has no title bar, which also leaves the screen with no send action.
     */
    @AfterViews
    void initViewDimen(){
        tvContact.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        tvFeedback.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        if (titleBar != null) {
            ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
            lp.height = ScaleUtils.scale(88);
            titleBar.setLayoutParams(lp);
            titleBar.setTitle(R.string.str_title_bar_title_feekback);
            titleBar.setLeftTool(101);
            titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {
                @Override
                public void onBackBao(View v) {
                    // The keyboard is hidden before finishing so it does not stay open over the
                    // previous screen.
                    hideSoftKeyBoard();
                    finish();
                }
            });
            // The right tool is the send action. Its listener reads both fields trimmed, so a
            // message of only spaces counts as empty.
            titleBar.setRightTool(4);
            titleBar.setOnSendListener(new TitleBar.OnSendListener() {
                @Override
                public void onSend(View v) {
                    String content = mContentEt.getText().toString().trim();
                    String contact = mContactEt.getText().toString().trim();
                    // An empty message shows a tip and sends nothing. The contact may be empty.
                    if (TextUtils.isEmpty(content)) {
                        CommonUI.showTipInfo(FeedbackActivity.this, R.string.error_add_new_no_des);
                    } else {
                        Config c = BTEngine.singleton().getConfig();
                        // The contact is saved before sending, so it is restored next time even if
                        // the send fails.
                        c.setFeedbackContact(contact);
                        // Example: device info "D", channel "C", contact "c@x" and message "hi"
                        // give "D%C%c@x%hi".
                        content = Utils.makeDeviceInfo(FeedbackActivity.this)
                                .toString()
                                + "%"
                                + Utils.getChannel(FeedbackActivity.this)
                                + "%"
                                + contact
                                + "%"
                                + content;
                        // A text of 2048 characters or more is cut to its first 2046 characters.
                        // For example, 3000 becomes 2046, while 2047 is kept as is.
                        if (!TextUtils.isEmpty(content) && content.length() >= 2048) {
                            content = content.substring(0,2046);
                        }
                        FeedbackData data = new FeedbackData();
                        data.setText(content);
                        data.setCreatetime(new Date(System.currentTimeMillis()));
                        BTEngine.singleton().getCommonMgr()
                                .addFeedback(data);
                        // The wait dialog appears after the request is queued. It is dismissed
                        // only by the "/feedback" reply or by the user cancelling it.
                        hideSoftKeyBoard();
                        showWaitDialog();
                    }
                }
            });
        }
        mContactEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        mContentEt.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(34));
        // Restores the last saved contact and puts the cursor at its end so typing continues after
        // it.
        Config c = BTEngine.singleton().getConfig();
        String contact = c.getFeedbackContact();
        if (!TextUtils.isEmpty(contact)) {
            mContactEt.setText(contact);
            mContactEt.setSelection(contact.length());
        }
        tips.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));
    }

    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/feedback",
                new BTMessageLooper.OnMessageListener() {

                    @Override
                    public void onMessage(Message msg) {
                        // The dialog is hidden first for either outcome. Only success closes the
                        // screen; a failure keeps the typed text.
                        hideWaitDialog();
                        if (isMessageOK(msg)) {
                            CommonUI.showTipInfo(FeedbackActivity.this,
                                    R.string.str_feedback_succeed);
                            finish();
                        } else {
                            CommonUI.showError(FeedbackActivity.this, msg.arg1);
                        }
                    }
                });
    }

    /**
     * Called through showDialog. Only DLG_WAITING is built here, and other ids go to the base
     * implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DLG_WAITING:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setIndeterminate(true);
                // The dialog can be cancelled with back. Cancelling only dismisses it; the sent
                // request is not withdrawn, and its reply is still handled by the receiver.
                progressDialog.setCancelable(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                hideWaitDialog();
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * dismissDialog throws IllegalArgumentException when the dialog was never shown. Catching it
     * lets this run safely from both the cancel path and the reply.
     */
    void hideWaitDialog() {
        try {
            dismissDialog(DLG_WAITING);
        } catch (IllegalArgumentException e) {
            // Do nothing.
        }
    }

    /**
     * Any exception from showDialog is swallowed, so a failure to show leaves the request running
     * with no dialog.
     */
    void showWaitDialog() {
        try {
            showDialog(DLG_WAITING);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the focused view's window token. With no focused view there is no keyboard to hide, and
     * nothing happens.
     */
    private void hideSoftKeyBoard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
