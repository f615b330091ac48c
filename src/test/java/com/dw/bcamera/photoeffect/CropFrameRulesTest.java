package com.dw.bcamera.photoeffect;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crop frame of the crop tool: what a touch takes, and how moving and growing keep it in the picture. */
@RunWith(RobolectricTestRunner.class)
public class CropFrameRulesTest {

	/**
	 * Builds a frame over a 400x300 picture; keepAspect both fixes the frame's ratio and turns
	 * free ratio off.
	 */
	private HighlightView frame(RectF crop, boolean keepAspect) {
		HighlightView hv = new HighlightView(new View(RuntimeEnvironment.getApplication()));
		// picture at (0,0)-(400,300), as the editor sets it up (identity matrix)
		hv.setup(new Matrix(), new Rect(0, 0, 400, 300), crop, false, keepAspect);
		hv.setFreeRatio(!keepAspect);
		return hv;
	}

	@Test
	public void touchTakesEdgeInsideOrNothing() {
		HighlightView hv = frame(new RectF(100, 100, 300, 200), false);
		assertEquals(HighlightView.MOVE, hv.getHit(200, 150));
		// 102 is 2 px inside the left edge at 100, so the touch takes that edge, not a move.
		assertEquals(HighlightView.GROW_LEFT_EDGE, hv.getHit(102, 150));
		assertEquals(HighlightView.GROW_RIGHT_EDGE | HighlightView.GROW_BOTTOM_EDGE, hv.getHit(298, 198));
		// A touch outside the frame takes nothing.
		assertEquals(HighlightView.GROW_NONE, hv.getHit(20, 20));
	}

	@Test
	public void moveAndGrowStayInsideThePicture() {
		HighlightView hv = frame(new RectF(100, 100, 300, 200), false);
		// The move is clamped: the 200x100 frame stops with its right side at 400 (left 200) and
		// its top at 0.
		hv.handleMotion(HighlightView.MOVE, 500, -500);
		assertEquals(new Rect(200, 0, 400, 100), hv.getCropRect());

		// free ratio: the right edge grows the width only (on both sides, as far as the picture allows)
		hv = frame(new RectF(100, 100, 300, 200), false);
		// A grow of 20 widens by 40, 20 on each side: 100..300 becomes 80..320.
		hv.handleMotion(HighlightView.GROW_RIGHT_EDGE, 20, 0);
		assertEquals(new Rect(80, 100, 320, 200), hv.getCropRect());
		// Clamped to the picture: 0..400.
		hv.handleMotion(HighlightView.GROW_RIGHT_EDGE, 1000, 0);
		assertEquals(new Rect(0, 100, 400, 200), hv.getCropRect());

		// a kept ratio (2:1) grows the height with the width
		hv = frame(new RectF(100, 100, 300, 200), true);
		// Width grows by 40 (200 to 240), so height grows by 20 (100 to 120), 10 on each side.
		hv.handleMotion(HighlightView.GROW_RIGHT_EDGE, 20, 0);
		assertEquals(new Rect(80, 90, 320, 210), hv.getCropRect());
	}
}
