/*
 * Builds a Platform on a Robolectric activity and records every action array it hands back through
 * Actionable. The channel SDK singleton records each call it gets in calls, as an array with the
 * method name first. The SDK's answers are queued beforehand through its answerLogin,
 * answerPayment and answerExit. Each test drives doAction and checks the SDK calls, the platform's
 * state and result, and the actions sent back.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.downjoy.Downjoy;
import com.downjoy.LoginInfo;
import com.zenravio.sdk.manage.NPCSdkManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/**
	 * The pay test checks that cpOrder A1, ext x, roleId r1 and cpSign sig from this order appear
	 * in the payment call.
	 */
	private static final String ORDER = "{\"cpOrder\":\"A1\",\"roleId\":\"r1\",\"money\":\"6\",\"ext\":\"x\",\"cpSign\":\"sig\"}";

	private Activity activity;
	private final List<Object[]> actions = new ArrayList<>();
	private Platform platform;
	private Downjoy sdk;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		platform = new Platform(activity, new Actionable() {
			@Override
			public void putAction(Object[] actionParams) {
				actions.add(actionParams);
			}
		});
		// The singleton is fetched after the Platform constructor, so calls already holds the
		// start-up calls.
		sdk = Downjoy.getInstance();
	}

	private Object[] lastCall() {
		return sdk.calls.get(sdk.calls.size() - 1);
	}

	@Test
	public void startInitializesTheChannelAndSendsTheSettings() {
		assertEquals(Platform.STATE_READY, platform.getState());
		// The constructor leaves the platform READY, with the init call first and the location
		// call third. It also sends an InitializeConfig action of key, type and value triples.
		assertArrayEquals(new Object[]{"initDownjoy", "YOUR_MERCHANT_ID", "YOUR_APP_ID", "1", "YOUR_APP_KEY"}, sdk.calls.get(0));
		assertArrayEquals(new Object[]{"setInitLocation", 1}, sdk.calls.get(2));
		assertArrayEquals(new Object[]{"InitializeConfig", "Agent", "Number", "500", "Channel", "Number", "1",
				"AppWillCheckExit", "Boolean", "true"}, actions.get(0));
		assertArrayEquals(new String[]{"agent", "500", "channel", "1", "appid", "YOUR_APP_ID"},
				(String[]) NPCSdkManager.getInstance().stackMap.get("args"));
	}

	@Test
	public void loginFromTheGameThreadRunsOnTheUiThreadAndAnswers() throws Exception {
		// Code 2000 makes login succeed.
		sdk.answerLogin(2000, new LoginInfo("u1", "t1"));
		Thread game = new Thread(new Runnable() {
			@Override
			public void run() {
				platform.doAction("Login", new Object[0]);
			}
		});
		game.start();
		game.join();
		// Started off the main thread, the login waits on the main looper and stays BUSY until
		// idle() runs it.
		assertEquals(Platform.STATE_BUSY, platform.getState());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Platform.STATE_READY, platform.getState());
		assertArrayEquals(new Object[]{"u1", "t1"}, platform.getResult());

		sdk.answerLogin(2001, new LoginInfo("u1", "t1"));
		// Called on the test's main thread, the login finishes without idling. Answer 2001 gives
		// FAILED with an empty result.
		platform.doAction("Login", new Object[0]);
		assertEquals(Platform.STATE_FAILED, platform.getState());
		assertArrayEquals(new Object[]{""}, platform.getResult());
	}

	@Test
	public void logoutRestartsTheGame() {
		platform.doAction("Logout", new Object[0]);
		assertEquals("logout", lastCall()[0]);
		assertEquals(Platform.STATE_READY, platform.getState());
		assertArrayEquals(new Object[]{"RestartGame"}, actions.get(actions.size() - 1));
	}

	@Test
	public void payIsUnpaidUnlessTheChannelAnswersPaid() {
		Object[] pay = {"600", ORDER, "s1", "S1", "Rn"};
		platform.doAction("Pay", pay);
		// With no payment answer queued, the platform opens the dialog but ends FAILED with result
		// "1". After answer 2000 it ends READY with "0".
		assertArrayEquals(new Object[]{"openPaymentDialog", 6.0f, "1", "钻石", "购买钻石", "A1", "x", "s1", "S1", "r1",
				"Rn", "sig"}, lastCall());
		assertEquals(Platform.STATE_FAILED, platform.getState());
		assertArrayEquals(new Object[]{"1"}, platform.getResult());

		sdk.answerPayment(2000);
		platform.doAction("Pay", pay);
		assertEquals(Platform.STATE_READY, platform.getState());
		assertArrayEquals(new Object[]{"0"}, platform.getResult());
	}

	@Test
	public void payWithAnOrderThatIsNotJsonFailsInsteadOfStayingBusy() {
		int calls = sdk.calls.size();
		platform.doAction("Pay", new Object[]{"600", "not json", "s1", "S1", "Rn"});
		// An unparseable order makes no SDK call and fails at once, rather than leaving the state
		// BUSY.
		assertEquals(calls, sdk.calls.size());
		assertEquals(Platform.STATE_FAILED, platform.getState());
		assertArrayEquals(new Object[]{"1"}, platform.getResult());
	}

	@Test
	public void exitFinishesTheActivityOnlyOnConfirm() {
		// The exit dialog opens, but the activity finishes only when answer 2000 is queued.
		platform.doAction("Exit", null);
		assertEquals("openExitDialog", lastCall()[0]);
		assertFalse(activity.isFinishing());
		sdk.answerExit(2000);
		platform.doAction("Exit", null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void roleReportSendsTheRole() {
		platform.doAction("SubmitGameInfo", new Object[]{"1", "s1", "S1", "r1", "Rn", "7"});
		Object[] call = lastCall();
		assertEquals("submitGameRoleData", call[0]);
		assertArrayEquals(new Object[]{"s1", "S1", "r1", "Rn"}, new Object[]{call[1], call[2], call[3], call[4]});
		// Two slots of the role call carry the same value.
		assertEquals(call[5], call[6]);
		assertArrayEquals(new Object[]{"7", 1}, new Object[]{call[7], call[8]});
	}

	@Test
	public void lifecycleIsForwardedUntilTheChannelIsDestroyed() {
		platform.doAction("Pause", null);
		platform.doAction("Resume", null);
		platform.doAction("Destroy", null);
		int n = sdk.calls.size();
		assertEquals("pause", sdk.calls.get(n - 3)[0]);
		assertEquals("resume", sdk.calls.get(n - 2)[0]);
		assertEquals("destroy", sdk.calls.get(n - 1)[0]);
		// After destroy the singleton is gone. Later Pause and Destroy actions add no calls to the
		// old instance's list.
		assertNull(Downjoy.getInstance());
		platform.doAction("Pause", null);
		platform.doAction("Destroy", null);
		assertEquals(n, sdk.calls.size());
	}
}
