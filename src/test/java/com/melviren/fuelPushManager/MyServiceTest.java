/*
 * Robolectric tests for MyService that seed six integer timers in the "TimeToNotify" preferences,
 * start the service and advance the main looper's fake clock to check what it writes back and
 * posts. The first timer counts in milliseconds, 1000 per second, and the others drop by 1 per
 * second. The shared fields give every test the same application, preferences and notification
 * manager.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	/**
	 * Order matters: index i is also notification id i + 1, whose title is TITLES[i].
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};
	static final String[] TITLES = {"Energy is Full", "Come Back!", "Your purchase is complete",
			"Your upgrade is complete", "Weekly competition has ended", "Monthly competition has ended"};
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("TimeToNotify", 0);
	NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	ShadowNotificationManager notifications = shadowOf(manager);

	/**
	 * Needs at least six values, written in KEYS order; commit writes them before the service is
	 * created so it reads them.
	 */
	MyService start(int... timers) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < 6; i++) editor.putInt(KEYS[i], timers[i]);
		editor.commit();
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
	}

	/**
	 * Runs every main-looper task that falls due within the given seconds.
	 */
	void tick(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The default of 99 makes a missing key fail the check.
	 */
	void assertStored(int... timers) {
		for (int i = 0; i < 6; i++) assertEquals(KEYS[i], timers[i], prefs.getInt(KEYS[i], 99));
	}

	@Test
	public void countsDownEachSecondAndSavesEachTick() {
		start(9000, 5, 6, 7, 8, 9);
		tick(1);
		// 9000 - 1000 = 8000 and each other timer drops by one, so one tick happens per second.
		assertStored(8000, 4, 5, 6, 7, 8);
		tick(2);
		assertStored(6000, 2, 3, 4, 5, 6);
	}

	@Test
	public void postsEachNotificationOnceAsItsTimerRunsOut() {
		// Checked as nonzero so the icon comparison below cannot pass on a missing resource.
		int icon = app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName());
		assertNotEquals(0, icon);
		start(2500, 0, 1, 3, 4, 5);
		// A timer fires once it drops below zero: reminder 0 goes to -1 at second 1, health 1 at
		// second 2, energy 2500 goes to -500 at second 3, and then 3, 4 and 5 at seconds 4 to 6.
		int[] expected = {2, 3, 1, 4, 5, 6};
		for (int id : expected) {
			tick(1);
			assertEquals(1, notifications.size());
			Notification n = notifications.getNotification(id);
			assertEquals(TITLES[id - 1], n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(icon, n.icon);
			assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
			assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
					shadowOf(n.contentIntent).getSavedIntent().getComponent());
			// Clearing after each check lets size() count only the next post.
			manager.cancelAll();
		}
		tick(3);
		assertEquals(0, notifications.size());
	}

	@Test
	public void stopRequestZeroesEveryTimerAndStops() {
		MyService service = start(9000, 5, 6, 7, 8, 9);
		tick(1);
		MyService.StopService = true;
		tick(1);
		assertStored(0, 0, 0, 0, 0, 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// A zero next-task time means no tick is left scheduled.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void stopsItselfOnlyOnceEveryTimerHasFired() {
		MyService service = start(2500, 0, 0, 0, 0, 0);
		// At second 3 energy reaches -500 and every timer has fired, yet the stop comes one tick
		// later.
		tick(3);
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertStored(-500, -3, -3, -3, -3, -3);
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Resumed about 25 days after energy fired, with the monthly timer still running.
		service = start(-2147482000, -2147482, -2147482, -2147482, -2147482, 2);
		tick(4);
		// Four ticks take 4000 off a value within 2000 of Integer.MIN_VALUE; the stored value must
		// stay negative rather than wrap to a large positive.
		assertTrue(prefs.getInt("TimeInMilis", 0) < -1000);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void recreatedServiceResumesFromSavedValuesWithOneChain() {
		start(9000, 5, 6, 7, 8, 9);
		tick(2);
		// Stored values dropping by exactly one step per second below show only one tick chain
		// runs.
		Robolectric.buildService(MyService.class).create().startCommand(0, 1).startCommand(0, 2);
		tick(1);
		assertStored(6000, 2, 3, 4, 5, 6);
		tick(1);
		assertStored(5000, 1, 2, 3, 4, 5);
		assertEquals(0, notifications.size());
	}

	@Test
	public void failingTickStopsTheService() {
		// With the package gone there is no launch intent, so the first notification cannot be
		// built.
		shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
		MyService service = start(0, 0, 0, 0, 0, 0);
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, notifications.size());
	}
}
