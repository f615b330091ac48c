/*
 * Base class for dialogs that hold wheel pickers. The constructor records the screen width. A
 * subclass passes its content view to create(), which wraps it in an untitled Dialog whose width
 * is WIDTH_SCALE of the display width. Cancelling the dialog calls resetWheel(), which is an empty
 * hook here. mDialog and mTitleTv are not assigned anywhere in this class, so setTitle, show and
 * isShowing do nothing until create() and a subclass have set them.
 */
package com.dw.bcamera.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class BTWheelBaseDialog implements View.OnClickListener, BTWheelView.OnBTWheelViewSelectedListener{

    protected Dialog mDialog;
    protected Context mContext;
    protected TextView mTitleTv;
    protected TextView mCancelTv;
    protected TextView mConfirmTv;

    protected int mScreenWidth;

    public BTWheelBaseDialog(Context context) {
        this.mContext = context;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
    }


    protected void create(boolean cancelable,View view){
        mDialog = new Dialog(mContext);
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(cancelable);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetWheel();
            }
        });
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        Window window = mDialog.getWindow();
        // The content width is 75% of the current display width, so a 1080 px wide display gives
        // 810 px; the height follows the content.
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams( (int) (dm.widthPixels * BTWheelView.WIDTH_SCALE), ViewGroup.LayoutParams.WRAP_CONTENT);
        // requestFeature has to be called before setContentView, because the window throws once
        // content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        window.setContentView(view, contentParams);
    }

    protected void resetWheel(){}

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSelected(int index,int order) {

    }

    public void setTitle(int resId){
        if (mTitleTv != null){
            mTitleTv.setText(resId);
        }
    }


    public void show(){
        if (mDialog != null) {
            mDialog.show();
        }
    }

    protected boolean isShowing(){
       return  mDialog != null ? mDialog.isShowing() : false;
    }
}
