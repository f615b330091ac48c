/*
 * Feeds WXEntryActivity the answers the WeChat SDK delivers, built as BaseResp objects written
 * into intent extras, and checks the toast it shows and the broadcast it sends. lastBroadcast
 * takes the newest broadcast the application sent and requires the activity's action on it. Share
 * answers carry a string resource id as their result, and sign-in answers carry the auth code.
 */
package com.sydetor.videoclipper.lmcxm.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.dw.bcamera.SettingsTestSupport;
import com.sydetor.videoclipper.lmcxm.R;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat hands its answer to WXEntryActivity, which shows it and broadcasts it in the app. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryJobsTest {

	/**
	 * Serialises the response into extras with its own toBundle and addresses the intent to
	 * WXEntryActivity.
	 */
	private Intent answer(BaseResp resp) {
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
		intent.putExtras(extras);
		return intent;
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is checked, since earlier iterations in the same test leave
		// theirs in the list.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(WXEntryActivity.BROADCAST_ACTION, last.getAction());
		return last;
	}

	@Test
	public void sharedAnswerGivesTheToastAndTheBroadcast() {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.transaction = "wechattimeline-1700000000000";
		ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).create();
		// Creating the activity is enough: the toast and the broadcast both appear by the end of
		// create, and the activity finishes itself.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_share_succeed),
				SettingsTestSupport.latestToast());
		// The broadcast carries the string resource id as its result, not the text.
		assertEquals(R.string.str_share_succeed, lastBroadcast().getIntExtra(WXEntryActivity.BROADCAST_RESTULT, 0));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void signInAnswerCarriesTheCode() {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.transaction = "auth-1";
		resp.code = "code-42";
		Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).create();
		// The code from a sign-in answer is forwarded under WX_AUTH_CODE.
		assertEquals("code-42", lastBroadcast().getStringExtra(WXEntryActivity.WX_AUTH_CODE));
	}

	@Test
	public void cancelledDeniedAndOtherAnswersEachGiveTheirToast() {
		// codes and texts are parallel arrays: cancel expects str_cancel_share, denial expects
		// errcode_deny, and a failed send expects errcode_unknown.
		int[] codes = { BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_SENT_FAILED };
		int[] texts = { R.string.str_cancel_share, R.string.errcode_deny, R.string.errcode_unknown };
		for (int i = 0; i < codes.length; i++) {
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.errCode = codes[i];
			resp.transaction = "wechat-1";
			Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).create();
			assertEquals(RuntimeEnvironment.getApplication().getString(texts[i]), SettingsTestSupport.latestToast());
			assertEquals(texts[i], lastBroadcast().getIntExtra(WXEntryActivity.BROADCAST_RESTULT, 0));
		}
	}
}
