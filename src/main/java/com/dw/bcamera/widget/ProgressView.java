/*
 * Draws a recording progress bar from a list of cumulative time points in milliseconds. Each
 * recorded segment is drawn as a filled block followed by a white separator. An empty list instead
 * shows a marker at the minimum saveable time, and while the state is START a live block grows
 * from the wall-clock time between frames. onDraw ends with invalidate, so the bar redraws
 * continuously. setTimePoints must be called with an Activity context before anything is visible,
 * because perPixel starts at 0 and makes every width zero. preRemoveLastProgress marks the last
 * segment for deletion, and removeLastProgress then drops it.
 */
package com.dw.bcamera.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * 进度条
 */
public class ProgressView extends View {
	
	//进度画笔
	private Paint progressPaint;
	
	private Paint firstPaint;
	
	//分隔符画笔
	private Paint threePaint;
	
	private Paint breakPaint;
	
	private Paint preDelPaint;
	
	//临界点宽度
	private float firstWidth = 4f;
	//保存时分隔符宽度
	private float threeWidth = 2f;
	
	/**
	 * Cumulative end times of the recorded segments, in ascending order as recorded; the bar uses
	 * differences between neighbours.
	 */
	private LinkedList<Integer> linkedList = new LinkedList<Integer>();

	private static final String PROGRESS_COLOR = "#ffc627";
	
	private static final String BLINK_COLOR = "#f46d7f";
	
	private static final String BKG_COLOR = "#80333333";
	
	private static final String BREAK_COLOR = "#ffffff";
	
	private static final String CAN_SAVE_COLOR = "#020202";
	
	private static final String PRE_DEL_COLOR = "#e18400";
	
	private float perPixel = 0;
	
	//最大录制时长
	private float countRecorderTime = 8000;
	
	private float canSaveTime = 3000;
	
	private float blinkTime = 500;
	
	public void setTimePoints(float countTime, float saveTime){
		this.canSaveTime = saveTime;
		this.countRecorderTime = countTime;		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixels per millisecond of recording across the full screen width; for example 1080 /
		// 8000 = 0.135, so a 3000 ms save point sits at 405 px.
		perPixel = dm.widthPixels / countRecorderTime;
		perSecProgress = perPixel;
	}
	
	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public enum State {
		START(1),PAUSE(2);	
		
		private int mIntValue;
		
		/**
		 * Unknown integers map to PAUSE.
		 */
		static State mapIntToValue(int stateInt) {
			for (State value : State.values()) {
				if (stateInt == value.getIntValue()) {
					return value;
				}
			}
			return PAUSE;
		}
		
		private State(int intValue) {
			mIntValue = intValue;
		}
		
		int getIntValue() {
			return mIntValue;
		}
	}
	
	/**
	 * volatile so a state set outside the drawing thread is seen by the next onDraw.
	 */
	private volatile State currentState = State.PAUSE;
	
	//初始化
	private void init(Context context){
		progressPaint = new Paint();
		firstPaint = new Paint();
		threePaint = new Paint();
		breakPaint = new Paint();
		preDelPaint = new Paint();
		setBackgroundColor(Color.parseColor(BKG_COLOR));
		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setColor(Color.parseColor(PROGRESS_COLOR));
		
		firstPaint.setStyle(Paint.Style.FILL);
		firstPaint.setColor(Color.parseColor(BLINK_COLOR));
		
		threePaint.setStyle(Paint.Style.FILL);
		threePaint.setColor(Color.parseColor(CAN_SAVE_COLOR));
		
		breakPaint.setStyle(Paint.Style.FILL);
		breakPaint.setColor(Color.parseColor(BREAK_COLOR));
		
		preDelPaint.setStyle(Paint.Style.FILL);
		preDelPaint.setColor(Color.parseColor(PRE_DEL_COLOR));
		
	}
	
	private float countWidth = 0;
	
	//绘制的长度
	private float perProgress = 0;

	private long initTime;

	private float perSecProgress = 0;

	//闪烁变量
	private long drawFlashTime = 0;
	private boolean isVisible = true;
	
	private boolean isPreRemove = false;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long curTime = System.currentTimeMillis();
		countWidth = 0;
		if (!linkedList.isEmpty()) {
			float frontTime = 0;
			int cnt = linkedList.size();
			int i = 0;
			do {
				int time = linkedList.get(i);
				float left = countWidth;
				// Segment width comes from the gap to the previous point. With list [2000, 5000]
				// at 0.135 px/ms, the first block is 0..270 with a separator to 272, and the
				// second is 272..677 with a separator to 679.
				countWidth += ((time - frontTime) * perPixel);
				
				final Paint pnt;
				// Only the last segment takes the pre-delete colour while isPreRemove is set.
				if (isPreRemove && i == cnt-1) {
					pnt = preDelPaint;
				} else {
					pnt = progressPaint;
				}
					
				canvas.drawRect(left, 0, countWidth, getMeasuredHeight(), pnt);
				
				canvas.drawRect(countWidth, 0, countWidth+threeWidth, getMeasuredHeight(), breakPaint);
				countWidth += threeWidth;
				frontTime = time;
				i += 1;
			} while (i < cnt);
		} else {
			canvas.drawRect(perPixel * canSaveTime, 0, perPixel * canSaveTime + threeWidth,
					getMeasuredHeight(), threePaint);
		}

		if (currentState == State.START) {
			// Adds the pixels for the milliseconds since the previous frame, because initTime is
			// reset at the end of every draw; the block is clipped to the view width.
			perProgress += perSecProgress * (curTime - initTime);
			if (countWidth + perProgress <= getMeasuredWidth()) {
				canvas.drawRect(countWidth, 0, countWidth+perProgress, getMeasuredHeight(), progressPaint);
			}
			else {
				canvas.drawRect(countWidth, 0, getMeasuredWidth(), getMeasuredHeight(), progressPaint);
			}
		}

		initTime = System.currentTimeMillis();
		invalidate();
	} 
		
	public void setCurrentState(State state) {
		currentState = state;
		if (state == State.PAUSE) {
			// Resets the live block to one millisecond's width, so the next START grows from
			// nearly zero after the segment was stored with putProgressList.
			perProgress = perSecProgress;
		}
	}
	
	/**
	 * 记录每个时长点
	 * @param currentTime
	 */
	public void putProgressList(int currentTime){
		linkedList.add(currentTime);
	}

	/**
	 * 控制回删
	 */
	public int removeLastProgress() {
		int res = 0;

		try {
			// An empty list leaves the result 0 and keeps isPreRemove unchanged.
			res = linkedList.removeLast();
			isPreRemove = false;
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * 获取进度条最后时间点
	 */
	public int getLastProgress() {
		int res = 0;

		try {
			// Returns 0 when nothing has been recorded.
			res = linkedList.getLast();
		} catch (NoSuchElementException e) {
		}

		return res;
	}

	public void preRemoveLastProgress(boolean b) {
		isPreRemove = b;
	}
}
