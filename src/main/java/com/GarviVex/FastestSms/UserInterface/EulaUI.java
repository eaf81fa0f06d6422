package com.GarviVex.FastestSms.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.GarviVex.FastestSms.LocalizedFileReader;
import com.GarviVex.FastestSms.R;

/**
 * This class shows the blocking end-user license agreement dialog.  It is designed
 * to be called by the activity that requires EULA acceptance.
 * It uses a saved preference-like entry to store EULA acceptance so
 * that the dialog only pops once a version (iVersion argument passed to DisplayEulaDialog).
 * The dialog contents (EULA text) are loaded with a call to a separate routine that
 * supports loading one of several localized versions of the EULA text file.
 */
public class EulaUI {
    // Private members
    private final static String TAG = "EulaUI";
    static AlertDialog mDialog;
    static AlertDialog.Builder mDialogBuilder;
    static boolean mbUserAcceptedTerms = false;
    static int miVersion;
    static Activity mActivityMainApp;

    // Primary key design constants
    // Each EULA text version has a version ID associated with it.  When information is stored for
    // retrieval from platform storage (preferences), that version ID is included in the KEY, via strKeyName,
    // so that each new EULA version needs its own acceptance.
    static String strKeyName="EulaAcceptanceVersion";
    static String strValueName="EulaAccepted";
    static String strEULATextFilename="EULAText";

    /**
     * Returns true only when acceptance of this version is already stored. When the dialog is
     * shown it returns false, and the user's answer is stored later by the button handlers.
     */
    public static boolean DisplayEulaDialog(Activity activityMainApp, int iVersion) {
        boolean bReturn = false;

        // These are kept in statics because the button handlers and WritePreferences read them
        // after this method has returned.
        miVersion = iVersion;
        mActivityMainApp = activityMainApp;

        // Override dialog behavior to show it each time, for test purposes.
        if (EditPreferencesActivity.DEBUGFORCESHOWEULA == true) WritePreferences(false);

        // Check preferences to see if the user needs to see the EULA.
        String strEulaVerKey = strKeyName + String.valueOf(iVersion);
        // The version is part of the preferences file name, so each version gets its own file. For
        // example, version 6 reads "EulaAcceptanceVersion6".
        SharedPreferences preferences = activityMainApp.getSharedPreferences(strEulaVerKey, 0);
        // A missing entry reads as false, so the first run of each new version shows the dialog.
        boolean bAlreadyAccepted = preferences.getBoolean(strValueName, false);
        mbUserAcceptedTerms = bAlreadyAccepted;

        // If the version hasn't already been accepted, put up the dialog.
        if (bAlreadyAccepted == false) {
             // Determine contents for the message
            mDialogBuilder = new AlertDialog.Builder(activityMainApp);

            // Get the resources object for getting strings.
            Resources res = activityMainApp.getResources();

            // Set Dialog Title and other dialog properties
            String strDialogTitle = res.getString(R.string.EulaDialogTitle);
            mDialogBuilder.setTitle(strDialogTitle);
            // Cancelable lets Back close the dialog, which fires the cancel listener below. A
            // cancel is treated as a refusal.
            mDialogBuilder.setCancelable(true);

            // Add the 'Accept' button
            String strAcceptButton = res.getString(R.string.EulaButtonAccept);
            mDialogBuilder.setPositiveButton(strAcceptButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mbUserAcceptedTerms = true;
                    // Storing true under the version key makes later calls return true without
                    // showing the dialog.
                    WritePreferences(true);
                }
            });

            // Add the 'Refuse' button
            String strRefuseButton = res.getString(R.string.EulaButtonRefuse);
            mDialogBuilder.setNegativeButton(strRefuseButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    WritePreferences(false);
                    // If the user declines the EULA, end the app.
                    mActivityMainApp.finish();
                }
            });

            // Add the handler for Cancel events
            mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                          public void onCancel(DialogInterface dialog) {
                              // A cancel is handled the same as Refuse: false is stored and the
                              // activity is finished.
                              WritePreferences(false);
                              // If the user declines the EULA, end the app.
                              mActivityMainApp.finish();
                          }
                      });

            // Get the EULA text.
            CharSequence charSeq = LocalizedFileReader.LoadLocalizedFile(strEULATextFilename, mActivityMainApp);

            // Set the EULA text
            mDialogBuilder.setMessage(charSeq);

            // Actually show the dialog.
            try {
                mDialog = mDialogBuilder.show();
            }
            catch (Exception e) {
                // A failed show is only logged. The method still returns false and nothing is
                // stored.
                Log.e(TAG, "Dialog create/show failed.  Exception data: " + e.getMessage());
            }
        }

        else {
            // Settings exist. Just return the EULA acceptance status from preferences.
            bReturn = mbUserAcceptedTerms;
        }

        return bReturn;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // WritePreferences()
    // This function will write the passed value for bAccepted to the app's preferences file.
    //
    private static void WritePreferences(boolean bAccepted) {

        // Preferences are keyed by the EULA version.
        String strEulaVerKey = strKeyName + String.valueOf(miVersion);
        SharedPreferences preferences = mActivityMainApp.getSharedPreferences(strEulaVerKey, 0);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(strValueName, bAccepted);
        // commit() writes before returning, so a call made right after in the same run sees the
        // new value.
        editor.commit();
    }
}
