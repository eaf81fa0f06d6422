/*
 * Drives MainActivity through the package's launcher intent and checks the EULA dialog it puts up.
 * The dialog must show its title and some text. Accepting must store EulaAccepted in the
 * EulaAcceptanceVersion6 preferences, so that a later start shows no dialog. Refusing or
 * cancelling must finish the activity without storing acceptance. Each start goes through
 * launch(), which clears EulaUI.mDialog first so that a stale dialog cannot be taken for a new
 * one.
 */
package com.GarviVex.FastestSms.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.host.HostProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start: MainActivity through the launcher intent puts up the EULA, and its answer is kept or ends the app. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    private Context context;

    @Before
    public void setUp() {
        HostProviders.register();
        context = RuntimeEnvironment.getApplication();
    }

    private ActivityController<MainActivity> launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // The reset matters for the second launch in the accept test: that launch is expected to
        // leave the field null, which only proves something if the first dialog was cleared here.
        EulaUI.mDialog = null;
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void launcherShowsEulaAndAcceptIsKeptForVersion6() {
        launch();
        AlertDialog eula = EulaUI.mDialog;
        assertTrue(eula.isShowing());
        String title = context.getString(R.string.EulaDialogTitle);
        assertEquals(title, shadowOf(eula).getTitle().toString());
        assertFalse(shadowOf(eula).getMessage().toString().trim().isEmpty());

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so idling runs it before the preference
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("EulaAcceptanceVersion6", 0).getBoolean("EulaAccepted", false));

        launch();
        assertEquals(null, EulaUI.mDialog);
    }

    @Test
    public void refuseOrBackEndsTheApp() {
        MainActivity refused = launch().get();
        EulaUI.mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        MainActivity backed = launch().get();
        // Cancelling stands for the back key. The preference check after it covers both refusal
        // paths, since neither may store acceptance.
        EulaUI.mDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backed.isFinishing());
        assertFalse(context.getSharedPreferences("EulaAcceptanceVersion6", 0).getBoolean("EulaAccepted", false));
    }
}
