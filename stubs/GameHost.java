// Stand-in for the host game, run under Robolectric: it does the game's part and no more. It stores
// the six timers in "TimeToNotify", starts MyService as startService does, optionally sets
// MyService.StopService before second stopAt, and prints what the service stores and posts.
// mvn -q test -Dtest=GameHost -Dtimers=2500,2,0,3,4,5 [-DstopAt=N] [-Dseconds=60]
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import com.melviren.fuelPushManager.MyService;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("TimeToNotify", 0);
		String[] timers = System.getProperty("timers", "2500,2,0,3,4,5").split(",");
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < KEYS.length; i++) editor.putInt(KEYS[i], Integer.parseInt(timers[i].trim()));
		editor.commit();
		int stopAt = Integer.getInteger("stopAt", -1), seconds = Integer.getInteger("seconds", 60);
		ShadowNotificationManager notifications =
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
		boolean[] shown = new boolean[7];
		for (int second = 1; second <= seconds && !shadowOf(service).isStoppedBySelf(); second++) {
			if (second == stopAt) MyService.StopService = true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			StringBuilder line = new StringBuilder("second " + second + ":");
			for (String key : KEYS) line.append(' ').append(key).append('=').append(prefs.getInt(key, 0));
			System.out.println(line);
			for (int id = 1; id <= 6; id++) {
				Notification n = notifications.getNotification(id);
				if (n == null || shown[id]) continue;
				shown[id] = true;
				System.out.println("  notification " + id + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> opens "
						+ shadowOf(n.contentIntent).getSavedIntent().getComponent().flattenToShortString());
			}
		}
		System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());
	}
}
