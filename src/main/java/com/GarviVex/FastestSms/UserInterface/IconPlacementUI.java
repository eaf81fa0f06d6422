/*
 * Decides, on each call from the main activity, whether to show a dialog offering to put a
 * launcher shortcut on the home screen, and builds that dialog. A call counter and a never-again
 * flag live in PersistentSharedPreferences: showAlert reads and advances the counter, and the
 * checkbox and OK listeners write the flag, which MainActivity checks before calling showAlert.
 * Choosing OK sends an uninstall and then an install shortcut broadcast, built by deleteShortcut
 * and addShortcut. The listeners use the activity and preferences that the last showAlert call
 * stored in static fields, so they only work after showAlert has run.
 */
package com.GarviVex.FastestSms.UserInterface;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;

public class IconPlacementUI {

    private static String DEBUG_TAG = IconPlacementUI.class.getName();
    private static MainActivity mParentActivity;
    private static AlertDialog mDlg;
    private static PersistentSharedPreferences mSharedPrefs;
    private static CheckBox mNeverAgainCheck;
    private static int mCurrentCount;
    /**
     * Counted in calls to showAlert, not in time: the stored counter must reach this value before
     * the dialog shows again.
     */
    private static int mNagIntervalDays = 5;
    public static String ICON_REQUEST_NAG_INTERVAL = "icon_request_nag_interval";
    public static String ICON_REQUEST_CURRENT_NAG_COUNT = "icon_request_nag_count";
    public static String ICON_NEVER_AGAIN = "icon_never_show_again";

    /**
     * Returns true only when the dialog was shown. A stored count of -1 marks the first run: it
     * becomes 0 and the dialog shows. After that, stored counts 0 to 3 become 1 to 4 and are saved
     * without a dialog. A stored 4 becomes 5, fails the less-than-5 test, and shows the dialog
     * with the counter reset to 0, so the dialog appears on every fifth call.
     */
    public static boolean showAlert(MainActivity parentActivity) {
        // first check to see if we need to check about showing it
        mSharedPrefs = PersistentSharedPreferences.getInstance(parentActivity.getApplicationContext());
        mParentActivity = parentActivity;
        boolean retValue = false;

        mCurrentCount = mSharedPrefs.getInt(ICON_REQUEST_CURRENT_NAG_COUNT);
        boolean firstRun = false;
        if (mCurrentCount == -1) {   // this is the very first time in the method
            firstRun = true;
        }
        ++mCurrentCount;
        // On Ice Cream Sandwich and later, unless MainActivity.forceDebug is set, no dialog is
        // shown and the never-again flag is set, so MainActivity stops calling here; the counter
        // is not saved in this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !MainActivity.forceDebug) {
            // on ICS and later don't show anything and never ask again
            mSharedPrefs.putBooleanComplex(ICON_NEVER_AGAIN, true);

        } else if (mCurrentCount < mNagIntervalDays && !firstRun) {
            Log.d(DEBUG_TAG, "Place Icon Nag Count: " + mCurrentCount);
            mSharedPrefs.putInt(ICON_REQUEST_CURRENT_NAG_COUNT, mCurrentCount);
        } else {
            mSharedPrefs.putInt(ICON_REQUEST_CURRENT_NAG_COUNT, 0);
            // now show the dialog
            View retView = parentActivity.getLayoutInflater().inflate(R.layout.icon_placement_dlg, null, false);
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);

            // The checkbox writes the never-again flag on each toggle, before and regardless of
            // which button is pressed.
            mNeverAgainCheck = (CheckBox) retView.findViewById(R.id.neverAgainCheckBox);
            mNeverAgainCheck.setOnCheckedChangeListener(mNeverShowAgainOnCheckedChangeListener);

            String strAcceptButton = mParentActivity.getResources().getString(android.R.string.ok);
            dlgBuilder.setPositiveButton(strAcceptButton, mPositiveClickListener);
            String strRejectButton = mParentActivity.getResources().getString(android.R.string.cancel);
            dlgBuilder.setNegativeButton(strRejectButton, mNegativeClickListener);
            dlgBuilder.setView(retView);
            dlgBuilder.setIcon(mParentActivity.getResources().getDrawable(R.drawable.ic_launcher));
            dlgBuilder.setTitle(mParentActivity.getResources().getString(R.string.add_shortcut));

            dlgBuilder.show();
            retValue = true;
        }
        return retValue;
    }
    private static CompoundButton.OnCheckedChangeListener mNeverShowAgainOnCheckedChangeListener  = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            mSharedPrefs.putBooleanComplex(ICON_NEVER_AGAIN,isChecked);
        }

    };
    /**
     * OK first sends a removal for a shortcut with the same name and target, then adds one, and
     * sets never-again so the dialog is not offered again.
     */
    private static DialogInterface.OnClickListener mPositiveClickListener  = new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteShortcut(mParentActivity.getApplicationContext());
            addShortcut(mParentActivity.getApplicationContext());
            mSharedPrefs.putBooleanComplex(ICON_NEVER_AGAIN, true);
            dialog.dismiss();

        }

    };
    private static DialogInterface.OnClickListener mNegativeClickListener  = new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

        }

    };
    @SuppressWarnings("deprecation")
    public static void addShortcut(Context context) {
        // The install broadcast names the shortcut from app_name and sets duplicate to false. Its
        // target is an ACTION_MAIN intent for MainActivity in this package, and its icon is the
        // application's own icon resource.
        Intent shortcut = new Intent( "com.android.launcher.action.INSTALL_SHORTCUT" );
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Shortcut name
        shortcut.putExtra( Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.app_name) );
        shortcut.putExtra("duplicate", false);

        // Setup target intent for shortcut
        ComponentName component = new ComponentName(appInfo.packageName, MainActivity.class.getName());

        Intent  shortcutIntent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, appInfo.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        context.sendBroadcast(shortcut);
    }


    public static void deleteShortcut(Context context) {
        // Uses the same name and target intent as addShortcut, so both broadcasts describe the
        // same shortcut.
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

        ApplicationInfo appInfo = context.getApplicationInfo();
        // Shortcut name
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.app_name));
        // Component to fire
        ComponentName comp = new ComponentName(appInfo.packageName, MainActivity.class.getName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_MAIN).setComponent(comp));
        context.sendBroadcast(shortcut);
    }
}
