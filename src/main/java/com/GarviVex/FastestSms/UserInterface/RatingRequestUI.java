package com.GarviVex.FastestSms.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.TFAdProfile;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;

import java.util.Locale;

/**
 * Decides, once per session, whether to ask the user for a rating, and shows a Yes / Later / Never
 * dialog. The click state lives in PersistentSharedPreferences. The session count lives in a
 * separate SharedPreferences file.
 */
public class RatingRequestUI {

	// ==========================================================================
	// Constants

	private static final String TAG = "RatingRequestUI";
	/**
	 * When set, the dialog is shown whatever bIsTimeToDisplay returns.
	 */
	private static boolean DEBUGFORCESHOWRATINGREQUEST = false;

	//Sessions required before the dialog is first shown.
	final static int miInitialNumberSessionsBeforeShow = 100;
	final static String mStrSkippedManufacturer = "Commtiva";

	// ==========================================================================
	// Private Members

	static Activity mActivityMainApp = null;
	static AlertDialog.Builder mDialogBuilder;
	static AlertDialog mDialog;
	static PersistentSharedPreferences mPrefs = null;

	// ==========================================================================
	// Together with method WritePreferenceSessionCount, this defines the
	// "hidden" preferences that are maintained by this class.
	static final String mStrKeyName = "RatingRequestData";
	static final String mStrSessionCountValueName = "SessionCount";

	//These "did you" variables are functionally distinct from each other,
	//but the code treats them identically internally.  Using distinct strings
	//to keep them distinct internally though.
	static final String mStrClickedYesValueName = "DidUserClickYes";
	static final String mStrClickedNeverValueName = "DidUserClickNever";
	static final String mStrClickedLaterValueName = "DidUserClickLater";

	//This "after" variable is only relevant with mStrClickedLater, i.e. in the
	//state where a user choose Ask Later instead of Yes/Never, and also
	//refers to the sessions after that point.
	static final String mStrLaterCountValueName = "SessionCountSinceClickedLater";

	// ==========================================================================
	// Methods

	//Counts this session and decides whether the rating dialog is due.
	private static boolean bIsTimeToDisplay(Activity activityMainApp) {

		boolean bIsTime = false;

		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(activityMainApp);
		Locale locale = Locale.getDefault();
		String strLanguageCode = locale.getLanguage();

		//Only show the thing if the user's phone is in English.
		if (!strLanguageCode.equalsIgnoreCase("en")) {
			return bIsTime;
		}

		String strManufacturer = android.os.Build.MANUFACTURER;
		String strModel =  android.os.Build.MODEL;
		String strCarrier = android.os.Build.BRAND;

		//Skip the Huawei U8180.
		if (strManufacturer.equalsIgnoreCase("HUAWEI") &&
		    strModel.equalsIgnoreCase("U8180") ) {
			return bIsTime;
		}

		//Skip the Kyocera M9300.
		if (strManufacturer.equalsIgnoreCase("KYOCERA") &&
			strModel.equalsIgnoreCase("M9300") ) {
			return bIsTime;
		}

		//Skip the Samsung SCH-I500 on the "cs" brand.
		if (strManufacturer.equalsIgnoreCase("Samsung") &&
		    strModel.equalsIgnoreCase("SCH-I500") &&
		    strCarrier.equalsIgnoreCase("cs") ) {
			return bIsTime;
		}

		//Skip the Sony Ericsson X8.
		if (strManufacturer.equalsIgnoreCase("Sony Ericsson") &&
		    strModel.equalsIgnoreCase("X8") ) {
			return bIsTime;
		}

		//Up the session count by one, and save the new count:
		int iNumSessionsToDate = ReadPreferenceSessionCount(activityMainApp);
		iNumSessionsToDate++;
		WritePreferenceSessionCount(activityMainApp, iNumSessionsToDate);

		//Only show once two weeks have passed since first use.
		long firstInstall_ms = TFAdProfile.PrivateAdProfile.getFirstUseDateMs(prefs);
		// Computed in int: 14*24*60*60*1000 = 1,209,600,000, which fits below 2,147,483,647. With
		// 28 days the product would be 2,419,200,000, which overflows before the widening to long.
		long threshold_days_ms = 14 * 24 * 60 * 60 * 1000;
		boolean boolTimeElapsed = (System.currentTimeMillis() > firstInstall_ms + threshold_days_ms);

		// All four conditions must hold: at least 100 sessions, more than 75 sent messages, 14
		// days since first use, and a manufacturer other than mStrSkippedManufacturer.
		boolean looksGoodSoFar = ((iNumSessionsToDate >= miInitialNumberSessionsBeforeShow)
									&& (prefs.getLong(ConversationFragment.NUMBER_SENT_MESSAGES) > 75)
		                          && boolTimeElapsed
		                          && (strManufacturer.compareToIgnoreCase(mStrSkippedManufacturer) != 0));

		if (looksGoodSoFar) {
			boolean bAlreadyClickedNever = prefs.getBooleanComplex(mStrClickedNeverValueName, false);
			boolean bAlreadyClickedYes = prefs.getBooleanComplex(mStrClickedYesValueName, false);

			//If the user ever clicked never or Yes, they're off the hook.  We're done.
			if (bAlreadyClickedNever || bAlreadyClickedYes) {
				return bIsTime;
			}

			//Seems to be time to display, as of now.  But there's a catch,
			//if the user clicked later, we still can't show it till the
			//mStrLaterCountValueName has elapsed.
			boolean bAlreadyClickedLater = prefs.getBooleanComplex(mStrClickedLaterValueName, false);
			int iSessionCountAfterClickedLater = prefs.getInt(mStrLaterCountValueName);

			if (bAlreadyClickedLater) {
				// After Later, 100 more qualifying sessions are needed. The counter stops at 100,
				// so from then on the dialog shows every qualifying session until the user picks
				// Later again (which resets it to 0), Yes or Never.
				if (iSessionCountAfterClickedLater >= 100) {
					bIsTime = true;
				} else {
				  //Haven't hit the "Ask Later" threshold yet; count this session.
					prefs.putInt(mStrLaterCountValueName, ++iSessionCountAfterClickedLater);
				}

			} else {
				//Never clicked Later, nor Yes, nor Never, so display it.
				bIsTime = true;
			}
		}

		return bIsTime;
	}

	public static void DisplayRatingRequestDialog(final Activity activityMainApp) {
		try {
			// The Yes handler uses this static reference rather than its own captured activity, so
			// it acts on the most recent caller.
			mActivityMainApp = activityMainApp;
			boolean bDisplayNow = bIsTimeToDisplay(activityMainApp);

			//No major dialog cleanliness here, just want to be able to force it
			if (DEBUGFORCESHOWRATINGREQUEST) {
				bDisplayNow = true;
			}

			if (bDisplayNow) {
				//We're getting ready to launch the dialog, here's the builder.
				mDialogBuilder = new AlertDialog.Builder(activityMainApp);

				Resources res = activityMainApp.getResources();
				String strDialogTitle;
				strDialogTitle = res.getString(R.string.RatingRequestDialogTitle);
				mDialogBuilder.setTitle(strDialogTitle);
				// Cancelling records nothing, so the dialog comes back on the next qualifying
				// session.
				mDialogBuilder.setCancelable(true);
				mDialogBuilder.setIcon(R.drawable.ic_launcher);

				String strYesButton;
				strYesButton = res.getString(R.string.RatingRequestButtonYes);

				mDialogBuilder.setPositiveButton(strYesButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						//Remember that the user agreed:
						mPrefs = PersistentSharedPreferences.getInstance(activityMainApp);
						mPrefs.putBooleanComplex(mStrClickedYesValueName, true);

						//Do the "yes" action here:
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivityMainApp.getPackageName()));
						try {
							mActivityMainApp.startActivity(marketIntent);
							// Closes the calling activity after handing off to the store page.
							mActivityMainApp.finish();
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "No app store to open.", e);
						}
					}
				});

				String strNoButton;
				strNoButton = res.getString(R.string.RatingRequestButtonPostpone);
				mDialogBuilder.setNeutralButton(strNoButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						//Remember the postponement and restart the later-session count.
						mPrefs = PersistentSharedPreferences.getInstance(activityMainApp);
						mPrefs.putBooleanComplex(mStrClickedLaterValueName, true);
						mPrefs.putInt(mStrLaterCountValueName, 0);

						mDialog.dismiss();
					}
				});

				String strNeverShowAgainButton;
				strNeverShowAgainButton = res.getString(R.string.RatingRequestButtonNeverShowAgain);
				mDialogBuilder.setNegativeButton(strNeverShowAgainButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//Remember that the user declined for good:
						mPrefs = PersistentSharedPreferences.getInstance(activityMainApp);
						mPrefs.putBooleanComplex(mStrClickedNeverValueName, true);

						//Dismiss the dialog:
						mDialog.dismiss();
					}
				});

				mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						//Back just dismisses the dialog
						mDialog.dismiss();
					}
				});

				String strDialogText;
				strDialogText = res.getString(R.string.RatingRequestDialogBody);;
				mDialogBuilder.setMessage(strDialogText);

				//Show the dialog
				try {
					// A failed show is only logged. The "Displayed" log below still runs.
					mDialog = mDialogBuilder.show();
				} catch (Exception e) {
					Log.e(TAG, "Dialog create/show failed.  Exception data: " + e.getMessage());
				}

				Log.d(TAG, "Displayed Rating Request Dialog");

			}

		} catch (Exception e) {
			Log.e(TAG, "DisplayRatingRequestDialog() Failed", e);
			e.printStackTrace();
		}
	}

	private static int ReadPreferenceSessionCount(Activity activityMain) {
		int iSessionCount = 0;

		try {
			SharedPreferences sp = activityMain.getSharedPreferences(mStrKeyName, Context.MODE_PRIVATE);
			// A missing value reads as 0, and so does any read error.
			iSessionCount = sp.getInt(mStrSessionCountValueName, 0);
			Log.d(TAG, "Read Session Count = " + Integer.valueOf(iSessionCount).toString());
		} catch (Exception e) {
			Log.e(TAG, "ReadPreferenceSessionCount() Failed", e);
			e.printStackTrace();
		}

		return iSessionCount;
	}

	private static void WritePreferenceSessionCount(Activity activityMain, int iNewCount) {
		try {
			SharedPreferences sp;
			SharedPreferences.Editor spe;

			sp = activityMain.getSharedPreferences(mStrKeyName, Context.MODE_PRIVATE);

			// If there are no saved values then create them.
			spe = sp.edit();
			spe.putInt(mStrSessionCountValueName, iNewCount);
			// commit writes synchronously before returning.
			spe.commit();
			Log.d(TAG, "Wrote Session Count = " + Integer.valueOf(iNewCount).toString());

		} catch (Exception e) {
			Log.e(TAG, "WritePreferenceSessionCount() Failed", e);
			e.printStackTrace();
		}
	}
}
