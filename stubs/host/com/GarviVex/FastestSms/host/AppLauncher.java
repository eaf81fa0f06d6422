/*
 * The host's start command (not a test): boots Robolectric's Android, registers the provider
 * stand-ins, puts three sample threads in them (a saved contact and two plain numbers, one of
 * them unread), starts MainActivity through the launcher intent the package manager resolves,
 * then prints what the screen shows (action-bar title, dialog, list rows or conversation) and
 * writes a PNG of it under the build directory. Arguments are user steps done one after the
 * other, each followed by a print and a PNG:
 *   accept | refuse   press the positive / negative button of the dialog that shows
 *   back              press the Back key
 *   tap N             tap row N (from 1) of the conversation list
 *   new               press the new-message button
 * Robolectric runs outside JUnit's usual runners through JUnitCore on the nested Session class.
 * Steps come as arguments or as the property launcher.steps (e.g. -Dlauncher.steps="accept tap 1").
 */
package com.GarviVex.FastestSms.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.TFConversationListItem;
import com.GarviVex.FastestSms.UserInterface.ASSlidingFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class AppLauncher {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The session runs in Robolectric's own class loader, so it gets its input as properties.
        if (args.length > 0)
            System.setProperty("launcher.steps", String.join(" ", args));
        File classes = new File(AppLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File buildDir = classes.getParentFile();
        System.setProperty("launcher.out", new File(buildDir, "launcher").getPath());

        // Robolectric builds its class loader from the context class loader's URLs. Next to the
        // class path come the classes of the androidx.test AARs the build unpacks (Maven puts no
        // AAR on a class path); a fresh loader above the platform's keeps the caller's classes out.
        List<URL> urls = new ArrayList<URL>();
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        if (current instanceof URLClassLoader) {
            urls.addAll(Arrays.asList(((URLClassLoader) current).getURLs()));
        } else {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
                urls.add(new File(entry).toURI().toURL());
        }
        for (String jar : new String[] { "monitor.jar", "idling.jar" })
            urls.add(new File(new File(buildDir, "aar"), jar).toURI().toURL());
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> junitCore = loader.loadClass(JUnitCore.class.getName());
        Object result = junitCore.getMethod("run", Class[].class).invoke(junitCore.getDeclaredConstructor().newInstance(),
                (Object) new Class<?>[] { loader.loadClass(Session.class.getName()) });
        boolean ok = (Boolean) result.getClass().getMethod("wasSuccessful").invoke(result);
        for (Object failure : (List<?>) result.getClass().getMethod("getFailures").invoke(result))
            System.out.println("Launcher failed: " + failure.getClass().getMethod("getTrace").invoke(failure));
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w360dp-h640dp-hdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {

        private int mShot = 0;

        @Test
        public void launch() throws Exception {
            // the app leaves cursors to the garbage collector; their close warnings would bury the screens
            CloseGuard.setEnabled(false);
            Context context = RuntimeEnvironment.getApplication();
            HostProviders.register();
            putSampleThreads(context.getContentResolver());

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
            System.out.println("Launcher intent resolves to " + info.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            idle();
            show(activity, "start");

            String[] steps = System.getProperty("launcher.steps", "").trim().split("\\s+");
            for (int i = 0; i < steps.length; i++) {
                String step = steps[i];
                if (step.isEmpty())
                    continue;
                Dialog dialog = showingDialog();
                if (step.equals("accept") || step.equals("refuse")) {
                    ((AlertDialog) dialog).getButton(step.equals("accept") ? AlertDialog.BUTTON_POSITIVE
                            : AlertDialog.BUTTON_NEGATIVE).performClick();
                } else if (step.equals("back")) {
                    if (dialog != null) {
                        dialog.onBackPressed();
                    } else {
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                } else if (step.equals("tap")) {
                    int row = Integer.parseInt(steps[++i]) - 1;
                    ListView list = conversationList(activity);
                    View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
                    list.performItemClick(rowView, row, list.getItemIdAtPosition(row));
                    step = "tap" + (row + 1);
                } else if (step.equals("new")) {
                    ((ASSlidingFragmentActivity) activity).getSlidingMenu().getMenu()
                            .findViewById(R.id.newMessage).performClick();
                } else {
                    throw new IllegalArgumentException("Unknown step " + step);
                }
                idle();
                show(activity, step);
            }
        }

        private static void idle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        private static void putSampleThreads(ContentResolver cr) {
            long now = System.currentTimeMillis();
            ContentValues contact = new ContentValues();
            contact.put("display_name", "Alice Martin");
            contact.put("data1", "+15551230001");
            cr.insert(ContactsContract.Data.CONTENT_URI, contact);
            sms(cr, "inbox", "+15551230001", "Are we still on for lunch?", now - 3 * 3600000L, 1);
            sms(cr, "sent", "+15551230001", "Yes, 12:30 at the usual place", now - 2 * 3600000L, 1);
            sms(cr, "inbox", "+15551230002", "Your parcel arrives today", now - 1800000L, 0);
            sms(cr, "sent", "+15551230003", "See you at 7", now - 26 * 3600000L, 1);
            System.out.println("Provider: 3 sample threads (Alice Martin, a saved contact; +15551230002,"
                    + " unread; +15551230003)");
        }

        private static void sms(ContentResolver cr, String box, String address, String body, long date, int read) {
            ContentValues v = new ContentValues();
            v.put("address", address);
            v.put("body", body);
            v.put("date", date);
            v.put("read", read);
            cr.insert(Uri.parse("content://sms/" + box), v);
        }

        private static Dialog showingDialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        private static ListView conversationList(Activity activity) {
            View menu = ((ASSlidingFragmentActivity) activity).getSlidingMenu().getMenu();
            return (ListView) menu.findViewById(android.R.id.list);
        }

        private void show(Activity activity, String step) throws Exception {
            File png = writePng(activity, step);
            System.out.println();
            System.out.println("== Screen after '" + step + "' ==");
            if (activity.isFinishing()) {
                System.out.println("The app has finished.");
                return;
            }
            CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
            System.out.println("Action bar: " + title);
            SlidingMenu menu = ((ASSlidingFragmentActivity) activity).getSlidingMenu();
            if (menu.isMenuShowing()) {
                System.out.println("Conversation list (slid open):");
                ListView list = conversationList(activity);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (row instanceof TFConversationListItem) {
                        boolean unread = row.findViewById(R.id.conversation_item_unread).getVisibility() == View.VISIBLE;
                        System.out.println("  " + (list.getFirstVisiblePosition() + i + 1) + ". "
                                + text(row, R.id.conversation_item_from) + " | "
                                + text(row, R.id.conversation_item_snippet) + " | "
                                + text(row, R.id.conversation_item_date) + (unread ? " | unread" : ""));
                    } else {
                        List<String> texts = new ArrayList<String>();
                        collectTexts(row, texts);
                        System.out.println("  " + String.join(" ", texts));
                    }
                }
            } else {
                System.out.println("Conversation pane:");
                List<String> texts = new ArrayList<String>();
                collectTexts(menu.getContent(), texts);
                for (String t : texts)
                    System.out.println("  " + t);
            }
            Dialog dialog = showingDialog();
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("Dialog: " + shadowOf(alert).getTitle());
                CharSequence message = shadowOf(alert).getMessage();
                if (message != null) {
                    String m = message.toString().trim().replaceAll("\\s+", " ");
                    System.out.println("  " + (m.length() > 160 ? m.substring(0, 160) + "..." : m));
                }
                ListView items = alert.getListView();
                ListAdapter adapter = items == null ? null : items.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                    System.out.println("  [" + adapter.getItem(i) + "]");
                for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                        AlertDialog.BUTTON_NEGATIVE }) {
                    Button b = alert.getButton(which);
                    if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0)
                        System.out.println("  [" + b.getText() + "]");
                }
            }
            System.out.println("PNG: " + png);
        }

        private static String text(View row, int id) {
            return String.valueOf(((TextView) row.findViewById(id)).getText());
        }

        private static void collectTexts(View v, List<String> out) {
            if (v == null || v.getVisibility() != View.VISIBLE)
                return;
            if (v instanceof EditText) {
                EditText e = (EditText) v;
                out.add(e.getText().length() > 0 ? "[" + e.getText() + "]" : "[" + e.getHint() + "]");
            } else if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && t.toString().trim().length() > 0)
                    out.add(v instanceof Button ? "[" + t + "]" : t.toString().trim());
            } else if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++)
                    collectTexts(g.getChildAt(i), out);
            }
        }

        /** Draws the window, and a showing dialog over it, as the screen shows them. */
        private File writePng(Activity activity, String step) throws Exception {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int w = dm.widthPixels, h = dm.heightPixels;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            if (!activity.isFinishing())
                draw(activity.getWindow().getDecorView(), canvas, w, h, 0, 0, true);
            Dialog dialog = showingDialog();
            if (dialog != null) {
                canvas.drawColor(Color.argb(150, 0, 0, 0));
                View decor = dialog.getWindow().getDecorView();
                int dw = (int) (w * 0.9f);
                decor.measure(View.MeasureSpec.makeMeasureSpec(dw, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                int dh = decor.getMeasuredHeight();
                draw(decor, canvas, dw, dh, (w - dw) / 2, (h - dh) / 2, false);
            }
            File dir = new File(System.getProperty("launcher.out"));
            dir.mkdirs();
            File file = new File(dir, "screen-" + (++mShot) + "-" + step + ".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return file;
        }

        private static void draw(View view, Canvas canvas, int w, int h, int x, int y, boolean measure) {
            endAnimations(view);
            if (measure)
                view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
            canvas.save();
            canvas.translate(x, y);
            view.draw(canvas);
            canvas.restore();
        }

        /** A picture shows the screen as it stands once its running animations are over. */
        private static void endAnimations(View v) {
            v.clearAnimation();
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    endAnimations(((ViewGroup) v).getChildAt(i));
        }
    }
}
