/*
 * Exercises the verification code screen inside a LoginActivity: typing a code, the resend
 * countdown, and the back and close buttons. The MessageManager singleton records every request in
 * sent as a code and an argument array, and it answers with the replies queued by answer. Each
 * test clears sent first and queues replies before acting. Clicks and text changes post work to
 * the main looper, which the tests idle before asserting.
 */
package com.zenravio.sdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenravio.caui.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.LoginActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import platform.network.MessageManager;

@RunWith(RobolectricTestRunner.class)
public class SendVerificationTest {

	private static final String PHONE = "13800138000";

	private LoginActivity activity;
	private SendVerification screen;
	private final MessageManager server = MessageManager.getInstance();

	@Before
	public void show() {
		// The args entry supplies the agent 500, channel 1 and app id A9 that appear in every
		// request below.
		NPCSdkManager.getInstance().stackMap.put("args", new String[]{"agent", "500", "channel", "1", "appid", "A9"});
		// MessageManager is a singleton, so requests left from earlier tests are dropped here;
		// after this, sent(0) means this test's first request.
		server.sent.clear();
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		screen = new SendVerification(activity);
		activity.setContentView(screen);
		screen.setNowPhone(PHONE);
	}

	private void enterCode(String code) {
		VerificationCodeInput input = screen.findViewById(R.id.verificationCodeInput);
		// Fills the boxes one character at a time; the requests asserted afterwards are already
		// sent once the looper idles.
		for (int i = 0; i < code.length(); i++) ((EditText) input.getChildAt(i)).setText(code.substring(i, i + 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String enteredCode() {
		VerificationCodeInput input = screen.findViewById(R.id.verificationCodeInput);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < input.getChildCount(); i++) code.append(((EditText) input.getChildAt(i)).getText());
		return code.toString();
	}

	private Object[] sent(int i) {
		return server.sent.get(i);
	}

	@Test
	public void enteredCodeLogsInInTwoStepsAndHandsTheAccountOver() {
		assertEquals(PHONE, ((TextView) screen.findViewById(R.id.text_sendveri_phone)).getText().toString());
		// Replies are queued by request code before typing, so both login steps are answered at
		// once: the 4001 reply carries attach AT, which the 2012 request then sends back.
		server.answer(4001, 200, "{\"code\":200,\"attach\":\"AT\",\"msg\":\"ok\"}");
		String reply = "{\"extra\":{\"username\":\"u\",\"password\":\"p\"}}";
		server.answer(2012, 200, reply);
		enterCode("1234");
		assertEquals(4001, sent(0)[0]);
		assertArrayEquals(new Object[]{"A9", "500", "1", Build.MODEL, PHONE, "1234", "", "codeLogin"}, (Object[]) sent(0)[1]);
		assertEquals(2012, sent(1)[0]);
		assertArrayEquals(new Object[]{"A9", "500", "1", PHONE, "1234", "AT"}, (Object[]) sent(1)[1]);
		// The account handed over pairs the second reply's username and password with the phone
		// number, and the raw reply is kept as accountData.
		assertArrayEquals(new Object[]{false, "u", "p", "isVerifyLogin", PHONE}, activity.account);
		assertEquals(reply, activity.accountData);
		assertNull(activity.lastError);
		assertFalse(activity.busy);
	}

	@Test
	public void failedFirstStepShowsTheTimeoutOrResetsTheCode() {
		int restarts = server.restarts;
		// A -20 status with no body takes the timeout branch: a toast and one restart of the
		// message server.
		server.answer(4001, -20, null);
		enterCode("1234");
		assertEquals("请求超时， 请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(restarts + 1, server.restarts);

		server.answer(4001, 500, "{\"msg\":\"bad code\"}");
		enterCode("5678");
		// A 500 reply empties the boxes and shows its msg; only the two 4001 requests were sent,
		// so neither failure went on to a 2012 request.
		assertEquals("", enteredCode());
		assertEquals("bad code", ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.sent.size());
	}

	@Test
	public void resendWaitsSixtySecondsThenChecksThePhone() {
		TextView resend = screen.findViewById(R.id.text_sendveri_resend);
		screen.setVisibility(View.VISIBLE);
		assertEquals("60S后重新发送", resend.getText().toString());
		assertEquals(Color.parseColor("#BBBBBB"), resend.getCurrentTextColor());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59S后重新发送", resend.getText().toString());
		assertFalse(resend.isClickable());
		for (int i = 0; i < 61; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("重新发送验证码", resend.getText().toString());
		assertTrue(resend.isClickable());
		assertEquals(activity.getResources().getColor(R.color.focus), resend.getCurrentTextColor());

		server.answer(4000, 200, "{\"code\":200,\"msg\":\"sent\"}");
		resend.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The resend request carries 2012 as its last argument and is the first request this test
		// sent.
		assertArrayEquals(new Object[]{"A9", "500", "1", Build.MODEL, PHONE, 2012}, (Object[]) sent(0)[1]);
		assertEquals("sent", ShadowToast.getTextOfLatestToast());

		screen.setNowPhone("12345");
		resend.performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.sent.size());
	}

	@Test
	public void backPopsTheScreenAndCloseFinishesTheLogin() {
		ViewManager manager = ViewManager.getInstance(activity);
		View phoneScreen = new View(activity);
		// The screen stack holds the earlier screen below this one; back hides this screen and
		// shows the one beneath it.
		manager.views.add(phoneScreen);
		manager.views.add(screen);
		phoneScreen.setVisibility(View.GONE);
		screen.findViewById(R.id.image_sendveri_back).performClick();
		assertEquals(View.GONE, screen.getVisibility());
		assertEquals(View.VISIBLE, phoneScreen.getVisibility());

		// Pushed again before close, which empties the whole stack, phoneScreen included, and
		// finishes the activity.
		manager.views.add(screen);
		screen.findViewById(R.id.image_sendveri_close).performClick();
		assertTrue(manager.views.isEmpty());
		assertTrue(activity.isFinishing());
	}
}
