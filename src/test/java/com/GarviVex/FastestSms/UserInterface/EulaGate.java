package com.GarviVex.FastestSms.UserInterface;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

/** Tests begin behind the EULA: a start of MainActivity that puts it up accepts it through its own dialog. */
public final class EulaGate {

    private EulaGate() {
    }

    public static MainActivity accept(MainActivity activity) {
        if (EulaUI.mActivityMainApp == activity && EulaUI.mDialog != null && EulaUI.mDialog.isShowing()) {
            EulaUI.mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
