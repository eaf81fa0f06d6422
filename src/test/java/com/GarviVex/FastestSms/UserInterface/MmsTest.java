/*
 * Exercises MMS end to end against a local MmscServer. setUp points the apn_mmsc preference at the
 * server, makes the app the default SMS app, and puts a small red PNG in the media store. It also
 * adds one inbox SMS from PEER, whose thread the tests open. Tests attach through the attach
 * choice dialog and faked picker results, send through the MMS compose view, and receive by
 * handing a WAP push built from the server's notification straight to InboundMmsBroadcastReceiver.
 * Robolectric does not run started services, so runStartedServices builds and starts them, and
 * waitFor polls because the MMS work runs off the main thread.
 */
package com.GarviVex.FastestSms.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.GarviVex.FastestSms.InboundMmsBroadcastReceiver;
import com.GarviVex.FastestSms.ProcessMessagesService;
import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.host.HostProviders;
import com.GarviVex.FastestSms.host.MmscServer;
import com.GarviVex.FastestSms.TFWorkingMessage;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.ImageModel;
import com.GarviVex.FastestSms.sbTelephony.MmsConfig;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.TransactionService;
import com.GarviVex.FastestSms.sbTelephony.WorkingMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/** Jobs 13, 14, 15, 18, 19: MMS attach, send, receive and download through the conversation screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MmsTest {

    /**
     * Sender of the setUp SMS and of the pushed MMS. Tests look for it in the posted PDU as
     * PEER/TYPE=PLMN.
     */
    private static final String PEER = "+15551230002";

    private Application app;
    private MmscServer mmsc;
    private byte[] png;
    private Uri pictureUri;
    private long threadId;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        HostProviders.register();
        app = RuntimeEnvironment.getApplication();
        mmsc = new MmscServer();
        // The MMSC address the send and download paths use. withoutAnApnTheMmscIsAskedForAndStored
        // clears it again.
        PersistentSharedPreferences.getInstance(app).putString("apn_mmsc", mmsc.url());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // the picture in the media store
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The insert only makes the row and its URI. write then fills its file, so the picker
        // result can hand back real PNG bytes.
        pictureUri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        write(pictureUri, png);
        // Sets the icon placement never-again flag before any launch, as SettingsTest.prepareHost
        // does.
        PersistentSharedPreferences.getInstance(app).putBooleanComplex(IconPlacementUI.ICON_NEVER_AGAIN, true);
        ContentValues sms = new ContentValues();
        sms.put("address", PEER);
        sms.put("body", "hi");
        sms.put("date", System.currentTimeMillis() - 60000);
        // Inserting into the inbox files the message in a thread. Its thread_id is read back so
        // openThread can find the list row by item id.
        Cursor c = app.getContentResolver().query(app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms),
                new String[] { "thread_id" }, null, null, null);
        c.moveToFirst();
        threadId = c.getLong(0);
        c.close();
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    /** Writes the file of a media store row, as the camera does. */
    private void write(Uri media, byte[] bytes) throws Exception {
        OutputStream out = app.getContentResolver().openOutputStream(media);
        out.write(bytes);
        out.close();
    }

    /** Launches the app and taps the thread in the conversation list. */
    private void openThread() {
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The first launch shows the EULA, and EulaGate accepts it so that the main screen can be
        // reached.
        activity = EulaGate.accept(controller.get());
        idle();
        ListView threads = activity.getSlidingMenu().getMenu().findViewById(android.R.id.list);
        for (int i = 0; i < threads.getCount(); i++) {
            // Rows are matched by item id, which the conversation list reports as the thread id.
            // If nothing matches, nothing is tapped.
            if (threads.getItemIdAtPosition(i) == threadId)
                threads.performItemClick(threads.getChildAt(i), i, threadId);
        }
        idle();
    }

    private View content() {
        return activity.findViewById(R.id.content_frame);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Idles the main thread until the condition holds (the MMS work runs on worker threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 500 rounds, each a 20 ms sleep plus a one-second main looper idle. The final
        // call turns a condition that never held into a "timed out" assertion failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** The host runs the services the app started, as the system would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only two service classes are told apart: any intent not aimed at TransactionService
            // is built as ProcessMessagesService. startCommand(0, 1) passes no flags and start id
            // 1.
            Class<? extends Service> cls = intent.getComponent().getClassName().equals(TransactionService.class.getName())
                    ? TransactionService.class : ProcessMessagesService.class;
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    private int count(String uri) {
        Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Attach button, "pick picture", the media store answers with the picture. */
    private void attachPicture(Uri picture) {
        content().findViewById(R.id.insertMms).performClick();
        idle();
        // The attach choice dialog. Item 0 is the picture pick, which the ACTION_PICK assertion
        // below confirms.
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries the media URI as its data, as a picker would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Pausing and resuming after the result mirrors the return from the picker activity.
        controller.pause().resume();
        idle();
    }

    private void sendWithText(String text) throws Exception {
        View mms = content().findViewById(R.id.send_mms);
        ((TextView) mms.findViewById(R.id.msgEditText)).setText(text);
        mms.findViewById(R.id.sendButton).performClick();
        // Sending starts a service from a worker thread, so the test waits for it to be queued
        // before running it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        // One row in the sent box marks the PDU as posted to the MMSC.
        waitFor(() -> count("content://mms/sent") == 1);
        idle();
    }

    private View bubble(int index) throws Exception {
        ListView list = content().findViewById(android.R.id.list);
        // Rows appear once the list's data has loaded off the main thread. Index 0 is the setUp
        // SMS, so index 1 is the first message a test adds.
        waitFor(() -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    /** WAP push of the MMSC's notification for the first message it keeps, from the given sender. */
    private void push(String from) {
        Intent wap = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .putExtra("data", mmsc.notification(mmsc.url() + "/1", from));
        // The receiver is called directly rather than through a broadcast, and the services it
        // started are then run by hand.
        new InboundMmsBroadcastReceiver().onReceive(app, wap);
        runStartedServices();
    }

    @Test
    public void attachPictureShowsTheMmsComposeViewWithPreview() throws Exception {
        openThread();
        attachPicture(pictureUri);
        View mms = content().findViewById(R.id.send_mms);
        assertEquals(View.VISIBLE, mms.getVisibility());
        assertEquals(View.GONE, content().findViewById(R.id.send_sms).getVisibility());
        ImageView preview = mms.findViewById(R.id.mmsPreviewImage);
        // The preview is decoded off the main thread, so the test waits for its drawable.
        waitFor(() -> preview.getDrawable() != null);
        ConversationJobsTest.png(activity, "mms_attach");
    }

    @Test
    public void unreadablePictureIsRefusedAndAnOversizedOneScaledDown() throws Exception {
        Uri notAPicture = Uri.parse("content://media/external/images/media/8");
        // Plain text bytes served under an image URI make the attach fail with the
        // unsupported-type error.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(notAPicture,
                () -> new ByteArrayInputStream("plain text".getBytes()));
        openThread();
        attachPicture(notAPicture);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Unsupported Image or Video Type", shadowOf(error).getMessage().toString());

        // A picture over the carrier's limit goes out as a smaller JPEG.
        Bitmap noise = Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888);
        // The fixed seed keeps the noise, and so the PNG size, the same on every run. The OR
        // forces full alpha. Random pixels leave PNG little to compress, so 700 by 700 pixels grow
        // past the size limit.
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 700; y++)
            for (int x = 0; x < 700; x++)
                noise.setPixel(x, y, random.nextInt() | 0xFF000000);
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, big);
        assertTrue(big.size() > MmsConfig.getMaxMessageSize());
        Uri bigUri = Uri.parse("content://media/external/images/media/9");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(bigUri, () -> new ByteArrayInputStream(big.toByteArray()));
        WorkingMessage message = TFWorkingMessage.createEmpty(app);
        // Attaches through a WorkingMessage, bypassing the UI. The test takes a result of 0 as
        // success, and the image must come back as a JPEG no larger than the limit.
        assertEquals(0, message.setAttachment(1, bigUri, false));
        ImageModel sent = message.getSlideshow().get(0).getImage();
        assertEquals("image/jpeg", sent.getContentType());
        assertTrue(sent.getData().length <= MmsConfig.getMaxMessageSize());
    }

    @Test
    public void sendPostsTheSendReqAndShowsTheImageBubble() throws Exception {
        openThread();
        attachPicture(pictureUri);
        sendWithText("look at this");

        byte[] posted = mmsc.kept(mmsc.locations().get(0));
        // ISO-8859-1 maps each byte to exactly one char, so the recipient, the text and the raw
        // PNG bytes can all be found as substrings of the PDU.
        String wire = new String(posted, java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(wire.contains(PEER + "/TYPE=PLMN"));
        assertTrue(wire.contains("look at this"));
        assertTrue(wire.contains(new String(png, java.nio.charset.StandardCharsets.ISO_8859_1)));
        // After the post the message has left the outbox, and sendWithText has already seen it in
        // the sent box.
        assertEquals(0, count("content://mms/outbox"));

        // Index 1 is the sent MMS, the bubble after the setUp SMS.
        ImageView image = bubble(1).findViewById(R.id.meQuickContactMmsImage);
        waitFor(() -> image.getDrawable() != null);
        assertEquals("look at this", ((TextView) bubble(1).findViewById(R.id.meText)).getText().toString());
        ConversationJobsTest.png(activity, "mms_sent");
    }

    @Test
    public void recordedVideoGoesOutAsAVideoPart() throws Exception {
        openThread();
        content().findViewById(R.id.insertMms).performClick();
        idle();
        // Item 3 of the attach choice starts video capture, as the assertion below checks.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // The capture writes to the EXTRA_OUTPUT URI the app supplied. The result intent carries
        // no data, so the app must read that URI itself.
        write(record.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "the recorded video".getBytes());
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent());
        controller.pause().resume();
        idle();
        sendWithText("my video");

        String wire = new String(mmsc.kept(mmsc.locations().get(0)), java.nio.charset.StandardCharsets.ISO_8859_1);
        // The posted PDU must carry the video part with type video/mp4 and the name video_0.mp4.
        assertTrue(wire.contains("video/mp4") && wire.contains("video_0.mp4") && wire.contains("the recorded video"));
        assertEquals("my video", ((TextView) bubble(1).findViewById(R.id.meText)).getText().toString());
        ConversationJobsTest.png(activity, "mms_video_sent");
    }

    @Test
    public void pushedMmsPostsTheNewMessageNotificationAndTheUnlockScreen() throws Exception {
        // Restricted input mode makes the keyguard report a locked screen, which is the case in
        // which the unlock screen is expected.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        push(PEER);
        // Notification id 1230 is the new-message notification. No thread is open in this test.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1230);
        assertEquals(2, n.number); // the unread SMS of setUp and the MMS
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        assertEquals(PEER, unlock.getStringExtra("address"));
    }

    @Test
    public void pushedNotificationOffersDownloadThenShowsPictureAndText() throws Exception {
        openThread();
        attachPicture(pictureUri);
        sendWithText("round trip");
        Thread.sleep(1000); // MMS dates are in seconds: the pushed one must come after the sent one
        push(PEER);
        waitFor(() -> count("content://mms/inbox") == 1);
        idle();

        // Index 2 comes after the setUp SMS and the sent MMS.
        View them = bubble(2);
        TextView info = them.findViewById(R.id.themDownloadData);
        waitFor(() -> info.getVisibility() == View.VISIBLE);
        String text = info.getText().toString();
        assertTrue(text, text.contains(activity.getString(R.string.download)));
        assertTrue(text, text.contains(activity.getString(R.string.expires)));
        ConversationJobsTest.png(activity, "mms_notification");

        them.findViewById(R.id.themDownload).performClick();
        runStartedServices();
        // The test takes a cleared content location (ct_l) on the inbox row as the sign that the
        // message was fetched.
        waitFor(() -> {
            Cursor c = app.getContentResolver().query(Uri.parse("content://mms/inbox"), new String[] { "ct_l" }, null, null, null);
            boolean fetched = c.moveToFirst() && c.isNull(0);
            c.close();
            return fetched;
        });
        ImageView image = bubble(2).findViewById(R.id.themQuickContactMmsImage);
        // The download is finished when the picture has been decoded and the download button is
        // hidden.
        waitFor(() -> image.getDrawable() != null && bubble(2).findViewById(R.id.themDownload).getVisibility() == View.GONE);
        assertEquals("round trip", ((TextView) bubble(2).findViewById(R.id.themText)).getText().toString());
        ConversationJobsTest.png(activity, "mms_downloaded");

        // Tapping the bubble opens the picture.
        ListView list = content().findViewById(android.R.id.list);
        // Tapping the bubble must start ACTION_VIEW with the part's image/png type.
        list.performItemClick(bubble(2), 2, list.getItemIdAtPosition(2));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
    }

    @Test
    public void pushFromTheOwnNumberIsDropped() throws Exception {
        openThread();
        attachPicture(pictureUri);
        sendWithText("to myself");
        // The device's own number now equals the sender, so the push is expected to be dropped.
        // The 200 ms sleep gives any worker time to write before the inbox is counted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PEER);
        push(PEER);
        Thread.sleep(200);
        assertEquals(0, count("content://mms/inbox"));
    }

    @Test
    public void groupMessageGoesOutAsOneMmsAndItsReplyGoesToTheSender() throws Exception {
        // With auto-retrieve on, the pushed copy is downloaded without a tap.
        PersistentSharedPreferences.getInstance(app).putBooleanComplex(DownloadManager.AUTO_RETRIEVE, true);
        openThread();
        activity.getSlidingMenu().getMenu().findViewById(R.id.newMessage).performClick();
        idle();
        ((TextView) content().findViewById(R.id.contact)).setText("Al <" + PEER + ">, Bo <+15551230003>");
        View sms = content().findViewById(R.id.send_sms);
        ((TextView) sms.findViewById(R.id.msgEditText)).setText("hello all");
        sms.findViewById(R.id.sendButton).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        waitFor(() -> count("content://mms/sent") == 1);
        String wire = new String(mmsc.kept(mmsc.locations().get(0)), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(wire.contains(PEER + "/TYPE=PLMN") && wire.contains("+15551230003/TYPE=PLMN") && wire.contains("hello all"));

        // The sender's copy arrives and, with auto-download on, is fetched at once into the group thread.
        push(PEER);
        waitFor(() -> count("content://mms/inbox") == 1);
        // Runs the download service that auto-retrieve started.
        runStartedServices();
        waitFor(() -> bubble(1) != null
                && "hello all".equals(((TextView) bubble(1).findViewById(R.id.themText)).getText().toString()));

        ConversationJobsTest.messageMenu(activity, 1, R.string.reply_to_this_sender);
        // Replying to the sender switches to PEER's own one-to-one thread from setUp.
        assertEquals(String.valueOf(threadId), ConversationFragment.getActiveThreadId());
    }

    @Test
    public void withoutAnApnTheMmscIsAskedForAndStored() throws Exception {
        PersistentSharedPreferences.getInstance(app).putString("apn_mmsc", null);
        openThread();
        content().findViewById(R.id.insertMms).performClick();
        // With no MMSC stored, the attach button asks for one instead of offering attachments.
        AlertDialog noApn = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mms_apn_error), shadowOf(noApn).getTitle().toString());
        noApn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MmsApnDialogPreferences.class.getName(), started.getComponent().getClassName());

        MmsApnDialogPreferences apn = Robolectric.buildActivity(MmsApnDialogPreferences.class, started).setup().get();
        apn.mMmscEdit.setText(mmsc.url());
        // The edit field's parent holds the button row as its third child. The second button in
        // that row stores the MMSC and closes the screen, as the asserts show.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) apn.mMmscEdit.getParent()).getChildAt(2);
        buttons.getChildAt(1).performClick();
        assertTrue(apn.isFinishing());
        assertEquals(mmsc.url(), PersistentSharedPreferences.getInstance(app).getString("apn_mmsc"));

        // Now attaching is offered.
        content().findViewById(R.id.insertMms).performClick();
        // Four attach choices: the same list in which item 0 picks a picture and item 3 records
        // video.
        assertEquals(4, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount());
    }
}
