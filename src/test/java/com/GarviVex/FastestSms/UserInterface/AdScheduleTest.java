/*
 * Drives ConversationFragment.doAds through the default ad profile's phases and checks whether an
 * ad was recorded and what the ad view holds. Each test moves the stored first-use time back a set
 * number of days to pick a phase. setUp pins the local clock at 15:30 through a custom default
 * time zone, builds one SMS thread, loads the default profile and opens the thread. tearDown puts
 * the old zone back. All profile values go through the one PersistentSharedPreferences instance
 * that doAds reads.
 */
package com.GarviVex.FastestSms.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.TFAdProfile;
import com.GarviVex.FastestSms.TFAdProfile.PrivateAdProfile;
import com.GarviVex.FastestSms.TFWebHelper;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Job 24 (ConversationFragment.doAds) and the ad schedule of job 23, with the default profile:
 * no ads for NO_AD_PERIOD days, then windows 1-3, then the final phase. Runs at 15:30 local time.
 */
@RunWith(RobolectricTestRunner.class)
public class AdScheduleTest {

	static final long DAY = 24L * 60 * 60 * 1000;
	TimeZone mZone;
	ConversationFragment conversation;
	PersistentSharedPreferences prefs;

	@Before
	public void setUp() {
		mZone = TimeZone.getDefault();
		// Minutes since midnight UTC, since currentTimeMillis counts from the epoch in UTC.
		long minuteOfDay = (System.currentTimeMillis() / 60000) % 1440;
		// Zone offset in minutes that turns the current UTC minute into 15:30; at 10:00 UTC
		// minuteOfDay is 600 and the offset is 930 - 600 = 330, that is UTC+5:30.
		long offset = (15 * 60 + 30 - minuteOfDay + 1440) % 1440;
		// Keeps the offset within twelve hours either way: at 03:00 UTC the raw 750 becomes -690,
		// so local time is 15:30 of the day before.
		if (offset > 720) offset -= 1440;
		TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "AdScheduleTest"));

		SettingsTest.prepareHost();
		long thread = SettingsTest.addSms("+15551230005", "Hi", 1, System.currentTimeMillis() - 60000);
		MainActivity main = SettingsTest.launch();
		// Stored profile gone with the preferences: the defaults apply.
		TFWebHelper.getGlobalAdProfile(main, false);
		conversation = SettingsTest.openThread(main, thread);
		prefs = PersistentSharedPreferences.getInstance(main);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	/**
	 * Backdates first use by whole days, the unit the schedule counts from.
	 */
	void firstUseDaysAgo(long days) {
		prefs.putLong(TFAdProfile.TIME_OF_INSTALLATION_MS, System.currentTimeMillis() - days * DAY);
	}

	boolean adSent() {
		// Sentinel previous-ad time: an ad counts as shown only if doAds overwrote this value.
		long before = 12345L;
		PrivateAdProfile.setTimeOfPreviousAd(prefs, before);
		conversation.doAds(conversation.getActivity(), true);
		return PrivateAdProfile.getTimeOfPreviousAdMs(prefs) != before;
	}

	String adViewText() {
		ViewGroup adView = (ViewGroup) conversation.mFragmentView.findViewById(R.id.adView);
		return adView.getChildCount() == 0 ? "" : String.valueOf(((TextView) adView.getChildAt(0)).getText());
	}

	@Test
	public void noAdDuringTheNoAdPeriodThenTheAdViewShowsOne() {
		// Opened on the first day: nothing in the ad view, and sends show none.
		assertEquals("", adViewText());
		firstUseDaysAgo(TFWebHelper.NO_AD_PERIOD - 1);
		assertFalse(adSent());
		assertEquals("", adViewText());

		// Window 1 (alternate days): day 8 counts 8 + FIRST_WINDOW_START, even, so an ad.
		firstUseDaysAgo(TFWebHelper.NO_AD_PERIOD + 1);
		assertTrue(adSent());
		assertEquals("Ad", adViewText());
		firstUseDaysAgo(TFWebHelper.NO_AD_PERIOD + 2);
		assertFalse(adSent());
	}

	@Test
	public void theSecondWindowShowsOneAdADay() {
		// One day into the second window, with the once-a-day flag cleared, so the first send may
		// show an ad and the second must not.
		firstUseDaysAgo(TFWebHelper.NO_AD_PERIOD + TFWebHelper.FIRST_WINDOW_START + 1);
		PrivateAdProfile.setAdsTodayFlag(prefs, false);
		assertTrue(adSent());
		assertTrue(PrivateAdProfile.AdsTodayFlag(prefs));
		assertFalse(adSent());
	}

	@Test
	public void theFinalPhaseShowsAnAdEveryTextsPerAdSends() {
		// Day 4 of the final phase: 10 - (10 - 4) * 3 / 6 = 7 texts per ad.
		firstUseDaysAgo(TFWebHelper.NO_AD_PERIOD + TFWebHelper.THIRD_WINDOW_START - 1 + 4);
		PrivateAdProfile.setAdsTodayFlag(prefs, false);
		PrivateAdProfile.setTextCountPerAd(prefs, 0);
		PrivateAdProfile.setTimeOfPreviousAd(prefs, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		// Sends 1 to 6 only raise the per-ad text count; the seventh reaches 7, shows the ad,
		// resets the count to 0 and sets the day's flag.
		for (int i = 1; i < 7; i++) {
			conversation.doAds(conversation.getActivity(), true);
			assertEquals(i, PrivateAdProfile.getTextCountPerAd(prefs));
		}
		conversation.doAds(conversation.getActivity(), true);
		assertEquals(0, PrivateAdProfile.getTextCountPerAd(prefs));
		assertTrue(PrivateAdProfile.AdsTodayFlag(prefs));
		assertEquals("Ad", adViewText());
	}
}
