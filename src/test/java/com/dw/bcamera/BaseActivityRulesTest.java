/*
 * Robolectric tests that BaseActivity delivers messages only while the screen is alive.
 * ProbeActivity registers for the "/probe" key and records what the engine's message looper sends
 * it and what its own handler passes to handleMessage. Each test sends messages, checks what
 * arrived, then destroys the screen through its controller and checks nothing more arrives.
 */
package com.dw.bcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.BTMessageLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The message looper reaching a screen (BaseActivity) that registered for a key, and not after it is gone. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityRulesTest {

	/** A screen registering for one key, as the screens do in onRegisterMessageReceiver. */
	public static class ProbeActivity extends BaseActivity {
		/**
		 * Each message the looper delivered for "/probe", in arrival order.
		 */
		final List<Message> received = new ArrayList<Message>();
		/**
		 * isMessageOK's answer for the message at the same index in received.
		 */
		final List<Boolean> ok = new ArrayList<Boolean>();
		/**
		 * The what codes that reached handleMessage.
		 */
		final List<Integer> handled = new ArrayList<Integer>();

		@Override
		public void onRegisterMessageReceiver() {
			// Sends under any other key must not reach this listener; the test checks that with
			// "/other".
			registerMessageReceiver("/probe", new BTMessageLooper.OnMessageListener() {
				@Override
				public void onMessage(Message msg) {
					received.add(msg);
					ok.add(isMessageOK(msg));
				}
			});
		}

		@Override
		protected void handleMessage(Message msg) {
			handled.add(msg.what);
		}
	}

	@Before
	public void setUp() {
		// The engine is a singleton that outlives each test, so it is set up only once.
		if (BTEngine.singleton().getMessageLooper() == null) {
			BTEngine.singleton().init(RuntimeEnvironment.getApplication());
		}
	}

	private static Message reply(int result) {
		// arg1 carries the result that isMessageOK judges: the test expects 0 to pass and -1 to
		// fail.
		Message msg = Message.obtain();
		msg.arg1 = result;
		return msg;
	}

	@Test
	public void looperReachesRegisteredScreenUntilDestroyed() {
		ActivityController<ProbeActivity> controller = Robolectric.buildActivity(ProbeActivity.class).setup();
		ProbeActivity activity = controller.get();
		BTMessageLooper looper = BTEngine.singleton().getMessageLooper();

		looper.sendMessage("/probe", reply(0));
		looper.sendMessage("/probe", reply(-1));
		// The count staying at 2 shows delivery goes by key.
		looper.sendMessage("/other", reply(0));
		assertEquals(2, activity.received.size());
		assertTrue(activity.ok.get(0));
		assertFalse(activity.ok.get(1));

		// After the full teardown, a further send to "/probe" must not reach the gone screen.
		controller.pause().stop().destroy();
		looper.sendMessage("/probe", reply(0));
		assertEquals(2, activity.received.size());
	}

	@Test
	public void handlerDeliversToHandleMessageOnlyWhileAlive() {
		ActivityController<ProbeActivity> controller = Robolectric.buildActivity(ProbeActivity.class).setup();
		ProbeActivity activity = controller.get();

		// Message 7 is due after 100 ms and message 8 after 5000 ms, so idling 200 ms runs only
		// the first.
		activity.mHandler.sendEmptyMessageDelayed(7, 100);
		activity.mHandler.sendEmptyMessageDelayed(8, 5000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(1, activity.handled.size());
		assertEquals(7, (int) activity.handled.get(0));

		controller.pause().stop().destroy();
		// Idling past the 5000 ms mark after destroy: message 8 must not reach handleMessage.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(6000));
		assertEquals(1, activity.handled.size());
	}
}
