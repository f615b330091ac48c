/*
 * Binds FeedbackActivity's title bar, tip and label texts and the contact and feedback inputs once
 * activity_feedback is set, then calls initViewDimen. No clicks or extras are wired here. While
 * super.onCreate runs, this instance's notifier takes the listener registered in init_, and the
 * setContentView call afterwards triggers the binding.
 */
package com.dw.bcamera.setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.dw.bcamera.widget.TitleBar;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FeedbackActivity_ extends FeedbackActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier in and then restoring the old one keeps the registration tied to
        // this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The view fields stay null until this call. Each setContentView overload binds them again
        // and calls initViewDimen again.
        setContentView(R.layout.activity_feedback);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
        tips = ((TextView) hasViews.findViewById(R.id.feedback_tips));
        tvContact = ((TextView) hasViews.findViewById(R.id.tv_contact));
        mContactEt = ((EditText) hasViews.findViewById(R.id.et_contact));
        tvFeedback = ((TextView) hasViews.findViewById(R.id.tv_feedback));
        mContentEt = ((EditText) hasViews.findViewById(R.id.et_feedback));
        // Runs only after all six fields are assigned.
        initViewDimen();
    }
}
