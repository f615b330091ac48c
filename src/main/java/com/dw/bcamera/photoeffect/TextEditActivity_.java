/*
 * Activity subclass that binds TextEditActivity's fields to the views of R.layout.layout_heart_lib
 * and runs updateEditTextContent on the main thread. onCreate registers this object on its own
 * notifier, loads mAnimation before the superclass onCreate runs, and then sets the content view.
 * Every setContentView overload fires onViewChanged, which looks up the views, wires the clear
 * button to clearClick and only then calls initUI, so initUI always sees bound fields.
 */
package com.dw.bcamera.photoeffect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dw.bcamera.widget.TabPageIndicator;
import com.dw.bcamera.widget.TitleBar;
import com.sydetor.videoclipper.lmcxm.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TextEditActivity_
    extends TextEditActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in before init_ so the registration inside it goes to this activity's notifier;
        // the previous notifier is restored right after the superclass onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after super.onCreate, so the superclass onCreate runs before any view field is
        // bound.
        setContentView(R.layout.layout_heart_lib);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.mAnimation = AnimationUtils.loadAnimation(this, R.anim.heart_tips_show);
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
        this.titleBarHeart = ((TitleBar) hasViews.findViewById(R.id.title_bar_heart));
        this.mHeartTitleTv = ((TextView) hasViews.findViewById(R.id.tv_title_heart));
        this.mEditLayout = ((RelativeLayout) hasViews.findViewById(R.id.layout_edit));
        this.mLimitTv = ((TextView) hasViews.findViewById(R.id.tv_limit));
        this.mHeartEt = ((EditText) hasViews.findViewById(R.id.et_heart));
        this.mClearIv = ((ImageView) hasViews.findViewById(R.id.iv_clear));
        this.mDivideLine = ((ImageView) hasViews.findViewById(R.id.iv_divider_line));
        this.mIndicator = ((TabPageIndicator) hasViews.findViewById(R.id.indicator));
        this.mViewPager = ((ViewPager) hasViews.findViewById(R.id.viewpager));
        {
            // Looked up again for the listener; a missing view just leaves the click unwired.
            View view = hasViews.findViewById(R.id.iv_clear);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        TextEditActivity_.this.clearClick();
                    }

                });
            }
        }
        // Called last, after every field and the click listener are in place.
        initUI();
    }

    @Override
    void updateEditTextContent(final String content) {
        // Returns at once; the superclass update runs later on the main thread, so the text is not
        // yet changed when this method returns.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                TextEditActivity_.super.updateEditTextContent(content);
            }

        });
    }

}
