/*
 * Drives public static calls under Robolectric and reads back what they leave behind: the
 * broadcasts the three shortcut calls send, in call order, and the text the two smiley conversions
 * return. The Gmail subject lookup runs only to show that it returns without failing. The shortcut
 * checks rely on the application recording every broadcast in send order, so the assertions index
 * that list by call position.
 */
package com.GarviVex.FastestSms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.GarviVex.FastestSms.UserInterface.IconPlacementUI;
import com.GarviVex.FastestSms.UserInterface.MainActivity;
import com.GarviVex.FastestSms.UserInterface.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 24: the public calls others make — shortcut broadcasts, the Gmail subjects and smiley conversions. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void shortcutsGoToTheLauncherAndSmileysConvertBothWays() {
        Context context = RuntimeEnvironment.getApplication();
        UnlockActivity.installShortcut(context);
        IconPlacementUI.addShortcut(context);
        IconPlacementUI.deleteShortcut(context);
        GmailHelpers.getGmailSubjects(context);   // no Gmail provider here: nothing to log, no failure

        // Index 0 comes from installShortcut, 1 from addShortcut and 2 from deleteShortcut; the
        // test expects each call to send exactly one broadcast.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertNotNull((Bitmap) sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(1).getAction());
        assertEquals(context.getString(R.string.app_name), sent.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(2).getAction());
        // Each names MainActivity and the app, so the uninstall matches the shortcut addShortcut made.
        for (Intent shortcut : sent.subList(0, 3)) {
            assertEquals(context.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        }

        // The round trip is not exact: ":)" becomes the happy tag, and that tag turns back into
        // ":-)", while ":-$" comes back unchanged.
        String tags = SmileyHelper.replaceEmoticonStringsWithImageTags("Hi :) and :-$");
        assertEquals("Hi <img src=\"emo_im_happy\"> and <img src=\"emo_im_money_mouth\">", tags);
        assertEquals("Hi :-) and :-$", SmileyHelper.replaceEmoticonImageTagsWithStrings(tags));
    }
}
