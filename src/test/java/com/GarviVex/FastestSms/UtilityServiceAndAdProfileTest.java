/*
 * Checks two jobs the conversation screen sets off under Robolectric. With DELETE_OLD_MESSAGES on,
 * TFUtilityService trims an SMS thread down to Recycler.SMS_LIMIT on its own thread and then stops
 * itself. TFWebHelper fetches the ad profile from a local AdProfileServer into
 * TFAdProfile.GlobalAdProfile and fills the fields the server leaves out with defaults.
 * LAST_SERVER_CONTACT_MS in PersistentSharedPreferences is the state the tests share: it holds -1
 * before a first contact, and a recorded time holds off the next fetch for
 * SERVER_CONTACT_INTERVAL_MS. A failed fetch keeps the stored profile and leaves the check due.
 */
package com.GarviVex.FastestSms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.GarviVex.FastestSms.UserInterface.EditPreferencesActivity;
import com.GarviVex.FastestSms.UserInterface.SettingsTest;
import com.GarviVex.FastestSms.host.AdProfileServer;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.Recycler;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 23: the utility service the conversation screen starts, and the ad profile it fetches. */
@RunWith(RobolectricTestRunner.class)
public class UtilityServiceAndAdProfileTest {

	Application app;
	PersistentSharedPreferences prefs;

	@Before
	public void setUp() {
		// SettingsTest.prepareHost runs before the application and preferences are read, so each
		// test starts from the host that SettingsTest sets up.
		SettingsTest.prepareHost();
		app = RuntimeEnvironment.getApplication();
		prefs = PersistentSharedPreferences.getInstance(app);
	}

	@Test
	public void startingAConversationTrimsAThreadOverTheLimitWhenOldMessagesAreDeleted() throws Exception {
		SharedPreferencesManager.getInstance(app).putBooleanComplex(EditPreferencesActivity.DELETE_OLD_MESSAGES, true);
		// Dates start 10,000,000 ms back and rise by 1 s each, so with SMS_LIMIT + 3 messages the
		// three oldest are "message 0" to "message 2". Trimming those leaves "message 3" first in
		// date order.
		long start = System.currentTimeMillis() - 10000000L;
		long thread = 0;
		for (int i = 0; i < Recycler.SMS_LIMIT + 3; i++)
			thread = SettingsTest.addSms("+15551230004", "message " + i, 1, start + i * 1000L);

		SettingsTest.launch();
		Intent started;
		// Robolectric only records started services, so the loop drains them until it reaches the
		// TFUtilityService intent. If none comes, started turns null and the test fails here.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!TFUtilityService.class.getName().equals(started.getComponent().getClassName()));
		// The recorded intent is run by hand: create, then one start command with start id 1.
		TFUtilityService service = Robolectric.buildService(TFUtilityService.class, started).create().startCommand(0, 1).get();
		// Trimming runs on mDeleteOldMessagesThread. Waiting up to 30 s for it keeps the query
		// below from racing the delete.
		service.mDeleteOldMessagesThread.join(30000);

		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"body"},
				"thread_id=?", new String[] {String.valueOf(thread)}, "date ASC");
		assertEquals(Recycler.SMS_LIMIT, c.getCount());
		c.moveToFirst();
		assertEquals("message 3", c.getString(0));
		c.close();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theConversationScreenFetchesTheAdProfileAtMostWhenDue() throws Exception {
		AdProfileServer server = new AdProfileServer();
		server.put("NO_AD_PERIOD", 3);
		server.put("BEGIN_AD_INTERVAL", 90);
		server.put("FIRST_WINDOW_START", 6);
		SharedPreferencesManager.getInstance(app).putString(TFWebHelper.AD_PROFILE_SERVER_URL, server.url());
		try {
			SettingsTest.launch();
			// Polls up to 100 times at 100 ms, about 10 s in all, while the fetch runs off the
			// test thread. The contact time leaves -1 once the fetch is done.
			for (int i = 0; i < 100 && prefs.getLong(TFWebHelper.LAST_SERVER_CONTACT_MS) == -1; i++)
				Thread.sleep(100);

			// Exactly one request: the launch fetches the profile once.
			assertEquals(1, server.requestCount());
			assertEquals(3, TFAdProfile.GlobalAdProfile.noAdPeriod_Days);
			assertEquals(90, TFAdProfile.GlobalAdProfile.beginAdInterval_Mins);
			assertEquals(6, TFAdProfile.GlobalAdProfile.getFirstWindowStart(prefs));
			// What the server leaves out is the default.
			assertEquals(TFWebHelper.END_TEXTS_PER_AD, TFAdProfile.GlobalAdProfile.endTextsPerAd);
			assertEquals(TFWebHelper.SECOND_WINDOW_START, TFAdProfile.GlobalAdProfile.getSecondWindowStart(prefs));

			// Not due again until a day has passed.
			assertFalse(TFWebHelper.isItTimeToTalkToTheServer(app));
			// Backdating the last contact by exactly the interval makes the check due again, so an
			// elapsed time equal to the interval already counts as due.
			prefs.putLong(TFWebHelper.LAST_SERVER_CONTACT_MS, System.currentTimeMillis() - TFWebHelper.SERVER_CONTACT_INTERVAL_MS);
			assertTrue(TFWebHelper.isItTimeToTalkToTheServer(app));
		} finally {
			server.stop();
		}
	}

	@Test
	public void anUnreachableServerKeepsTheStoredProfileAndStaysDue() throws Exception {
		AdProfileServer server = new AdProfileServer();
		server.put("NO_AD_PERIOD", 5);
		SharedPreferencesManager.getInstance(app).putString(TFWebHelper.AD_PROFILE_SERVER_URL, server.url());
		// This first fetch, made while the server runs, stores NO_AD_PERIOD 5.
		TFWebHelper.getGlobalAdProfile(app, false);
		server.stop();
		// Clears the recorded contact, so the second call below is due.
		prefs.putLong(TFWebHelper.LAST_SERVER_CONTACT_MS, -1);

		TFWebHelper.getGlobalAdProfile(app, false);
		// The failed call keeps the 5 from the first fetch. It records no contact, so the check
		// stays due.
		assertEquals(5, TFAdProfile.GlobalAdProfile.noAdPeriod_Days);
		assertTrue(TFWebHelper.isItTimeToTalkToTheServer(app));
	}
}
