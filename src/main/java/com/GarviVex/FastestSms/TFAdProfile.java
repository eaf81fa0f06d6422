/*
 * Keeps the ad-timing settings and the per-user ad counters in a PersistentSharedPreferences
 * object, plus two helpers that read the current time. GlobalAdProfile copies its static fields
 * from TFWebHelper constants and reads or writes four window-start integers under fixed keys.
 * PrivateAdProfile stores the first-use time, today's text count, the texts since the last ad, the
 * time of the previous ad and the ads-today flag. checkForNewDay is the only method here that
 * resets the daily count and flag, so those values carry over from an earlier day until it has
 * been called. All state lives in the preferences object passed to each method, and neither nested
 * class holds instance data.
 */
package com.GarviVex.FastestSms;

import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;

import java.util.Calendar;
import java.util.Date;

/** 
 * public class TFAdProfile holds static helpers for the current time and
 * the stored global and private ad profile values.
 * 
 */
public class TFAdProfile {
	
	/**
	 * Preference key for the first-use time, read and written by
	 * PrivateAdProfile.getFirstUseDateMs; it is public and non-final, so it can be reassigned.
	 */
	public static String TIME_OF_INSTALLATION_MS = "time_of_installation_ms";

	/**
	* Method getNowString returns a string representation of the 
	* current time as produced by <code>Date.toString()</code>.
	* 
	* @return String 
	*/
   static public String getNowString() {
       // Date.toString formats in the JVM's default time zone, so the same instant gives different
       // strings on devices set to different zones.
       Calendar cal = Calendar.getInstance();
       Date date = cal.getTime();
       String finalDate = date.toString();
       return finalDate;
   }
   
   
   /**
	* Method getNowMs returns a Long representing the elapsed milliseconds in Unix System time.
	* Equivalent to <i> System.currentTimeMillis() </i>
	* @return Long
	*/
   static public Long getNowMs() {
       // getTimeInMillis counts milliseconds from the epoch in UTC, so the result does not depend
       // on the Calendar's time zone.
       Calendar cal = Calendar.getInstance();
       return cal.getTimeInMillis();
   }
   
    static public class GlobalAdProfile {
    	
    	/**
    	 * These values are copied from TFWebHelper once, when the class is first initialised;
    	 * being public and non-final, they can later be overwritten directly.
    	 */
    	public static int noAdPeriod_Days = TFWebHelper.NO_AD_PERIOD;
    	public static int beginTextsPerAd = TFWebHelper.BEGIN_TEXTS_PER_AD;
    	public static int endTextsPerAd = TFWebHelper.END_TEXTS_PER_AD;
    	public static int textsPerAdTransitionTime_Days = TFWebHelper.TEXTS_PER_AD_TRANSITION_TIME;
    	public static int textsBeforeFirstAd = TFWebHelper.TEXTS_BEFORE_FIRST_AD;
    	public static int beginAdInterval_Mins = TFWebHelper.BEGIN_AD_INTERVAL;
    	public static int endAdInterval_Mins = TFWebHelper.END_AD_INTERVAL;
    	public static int adIntervalTransitionTime_Days = TFWebHelper.AD_INTERVAL_TRANSITION_TIME;
    	
    	/**
    	 * These Integer fields are not read by the getters below, which go to the preferences
    	 * under the ADS_* keys.
    	 */
    	static Integer firstWindowStart = TFWebHelper.FIRST_WINDOW_START;
    	static Integer secondWindowStart = TFWebHelper.SECOND_WINDOW_START;
    	static Integer thirdWindowStart = TFWebHelper.THIRD_WINDOW_START;
    	static Integer finalWindowStart = TFWebHelper.FOURTH_WINDOW_START;
    	
    	static String ADS_FIRST_WINDOW_START = "adFirstWindowStart";
    	static String ADS_SECOND_WINDOW_START = "adSecondWindowStart";
    	static String ADS_THIRD_WINDOW_START = "adThirdWindowStart";
    	static String ADS_FINAL_WINDOW_START = "adFinalWindowStart";
    	
    	/**
    	 * Returns the value stored by putFirstWindowStart; no default is supplied here, so an
    	 * unset key returns whatever getInt gives for a missing entry.
    	 */
    	public static int getFirstWindowStart (PersistentSharedPreferences pref){
            int firstWindowStartInt = pref.getInt(ADS_FIRST_WINDOW_START);
            return firstWindowStartInt;
    	}
    	
    	public static void putFirstWindowStart (PersistentSharedPreferences pref, int firstWindowStartInt){
            pref.putInt(ADS_FIRST_WINDOW_START, firstWindowStartInt);
    	}
    	
    	public static int getSecondWindowStart (PersistentSharedPreferences pref){
            int secondWindowStartInt = pref.getInt(ADS_SECOND_WINDOW_START);
            return secondWindowStartInt;
    	}
    	
    	public static void putSecondWindowStart (PersistentSharedPreferences pref, int secondWindowStartInt){
            pref.putInt(ADS_SECOND_WINDOW_START, secondWindowStartInt);
    	}
    	
    	public static int getThirdWindowStart (PersistentSharedPreferences pref){
            int thirdWindowStartInt = pref.getInt(ADS_THIRD_WINDOW_START);
            return thirdWindowStartInt;
    	}
    	
    	public static void putThirdWindowStart (PersistentSharedPreferences pref, int thirdWindowStartInt){
            pref.putInt(ADS_THIRD_WINDOW_START, thirdWindowStartInt);
    	}
    	
    	public static int getFinalWindowStart (PersistentSharedPreferences pref){
            int finalWindowStartInt = pref.getInt(ADS_FINAL_WINDOW_START);
            return finalWindowStartInt;
    	}
    	
    	public static void putFinalWindowStart (PersistentSharedPreferences pref, int finalWindowStartInt){
            pref.putInt(ADS_FINAL_WINDOW_START, finalWindowStartInt);
    	}
    }
    
   
   
   static public class PrivateAdProfile {
	   
	   static String CURRENT_TODAY_MS = "currentTodayMs";
	   static String TEXTS_TODAY = "textsToday";
	   static String TEXT_COUNT_PER_AD = "textCountPerAd";
	   static String TIME_OF_PREVIOUS_AD = "timeOfPreviousAd";
	   static String ADS_TODAY_FLAG = "adsTodayFlag";
	   
	   /**
	    * A stored -1 is treated as "never recorded": the current time is saved and returned, so
	    * every later call returns that same first value.
	    */
	   public static Long getFirstUseDateMs(PersistentSharedPreferences pref) {
           
           Long firstUseDateMs = pref.getLong(TIME_OF_INSTALLATION_MS); 
           if (firstUseDateMs.equals( -1L) ) {
                   firstUseDateMs = System.currentTimeMillis(); 
                   pref.putLong(TIME_OF_INSTALLATION_MS, firstUseDateMs);
           }
           
           return firstUseDateMs;
   }
	 
   /**
    * Returns the current instant, not the start of the day.
    */
   static Long getTodaysDate_Ms() {
		    return System.currentTimeMillis();
   }
   
   /**
    * Compares DAY_OF_YEAR in the default time zone; for example, a stored time of 23:50 on day 100
    * checked at 00:10 on day 101 stores the new time, sets the text count to 0 and clears the
    * ads-today flag.
    */
   public static void checkForNewDay(PersistentSharedPreferences pref) {
	      Long currentDateMs = pref.getLong(CURRENT_TODAY_MS);
	      Calendar currentDateCal = Calendar.getInstance();
	      currentDateCal.setTimeInMillis(System.currentTimeMillis());
	      
	      Calendar storedDateCal = Calendar.getInstance();
	      storedDateCal.setTimeInMillis(currentDateMs);
	      
	      if (currentDateCal.get(Calendar.DAY_OF_YEAR) != storedDateCal.get(Calendar.DAY_OF_YEAR)) {
	            pref.putLong(CURRENT_TODAY_MS, System.currentTimeMillis());
	            pref.putLong(TEXTS_TODAY, 0);
	            pref.putBooleanComplex(ADS_TODAY_FLAG, false);
	      }
	   }
   
   public static float getNoAdPeriodDays(){
	   // Widens the global no-ad period, an int count of days, to a float.
	   return Float.valueOf(GlobalAdProfile.noAdPeriod_Days);
   }
   
   public static int getTextsToday(PersistentSharedPreferences pref) {
           // The count is stored as a long but returned as an int, and a stored -1 is reported as
           // 0.
           int textsToday = (int) pref.getLong(TEXTS_TODAY);
           if (textsToday == -1)  textsToday = 0;
           return textsToday;
   }

   public static void setTextsToday(PersistentSharedPreferences pref, int newVal) {
       pref.putLong(TEXTS_TODAY, newVal);
   }
   
   // Text messages received since the last ad.
   public static int getTextCountPerAd(PersistentSharedPreferences pref) {
           // Stored with putInt, unlike TEXTS_TODAY, which is stored as a long, so each key must
           // be read with the matching typed getter.
           return (int) pref.getInt(TEXT_COUNT_PER_AD);
   }

   // Text messages received since the last ad.
   public static void setTextCountPerAd(PersistentSharedPreferences pref, int newVal) {
       pref.putInt(TEXT_COUNT_PER_AD, newVal);
   }

   /**
    * Returns whatever long was last passed to setTimeOfPreviousAd.
    */
   public static long getTimeOfPreviousAdMs(PersistentSharedPreferences pref) {
           return  pref.getLong(TIME_OF_PREVIOUS_AD);
   }

   public static void setTimeOfPreviousAd(PersistentSharedPreferences pref, long newVal) {
      pref.putLong(TIME_OF_PREVIOUS_AD, newVal);
   }
   
   public static boolean AdsTodayFlag(PersistentSharedPreferences pref) {
	   // Returns false when the flag has not been stored.
	   return pref.getBooleanComplex(ADS_TODAY_FLAG, false);
   }
   
   public static void setAdsTodayFlag(PersistentSharedPreferences pref, boolean newVal) {	   
       pref.putBooleanComplex(ADS_TODAY_FLAG, newVal);
   }

   }
   
}
