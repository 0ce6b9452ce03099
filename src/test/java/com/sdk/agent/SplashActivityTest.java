/*
 * Drives the splash activity through its permission flow under Robolectric. With the three
 * permissions granted, it starts the game activity and finishes. Otherwise it requests them, and
 * on a refusal it shows a dialog: the negative button finishes the activity and the positive
 * button retries. Each test picks its branch by granting permissions on the application shadow
 * before a step or between steps.
 */
package com.sdk.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zenravio.weapongirl.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Order matters: the request test compares this array element by element with what the
	 * activity asked for.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

	private static void grantAll() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
	}

	private static void assertStartedGame(SplashActivity splash) {
		ShadowActivity shadow = shadowOf(splash);
		// Intents without a component are skipped below, so only an explicit start of the game
		// activity counts, whatever was started before it.
		Intent next = shadow.getNextStartedActivity();
		while (next != null && next.getComponent() == null) next = shadow.getNextStartedActivity();
		assertNotNull("the game was not started", next);
		assertEquals(Application.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void grantedPermissionsStartTheGame() {
		grantAll();
		assertStartedGame(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	@Test
	public void missingPermissionsAreRequestedAndARefusalAsksAgainOrFinishes() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(220190430, request.requestCode);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
		assertFalse(splash.isFinishing());

		// Denying only the first permission is enough to take the refusal branch and show the
		// dialog.
		splash.onRequestPermissionsResult(220190430, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("是否对应用进行授权?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog button's click reaches the activity through the main looper, so the looper is
		// drained before checking that the activity finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void retryStartsTheGameWhenThePermissionsWereGrantedMeanwhile() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.onRequestPermissionsResult(220190430, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
		// Granting after the refusal but before the click means the retry finds every permission
		// held, so it starts the game instead of asking again.
		grantAll();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertStartedGame(splash);
	}
}
