package com.GarviVex.FastestSms.sbTelephony;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.UserInterface.MainActivity;
import com.GarviVex.FastestSms.UserInterface.UnlockActivity;

import java.util.LinkedHashSet;

/**
 * The new-message notification (id 1230): it lists the unseen messages of the SMS and MMS inboxes,
 * leaving out the thread open on screen (ACTIVE_CONVERSATION), and opens the thread, or the
 * conversation list when several threads have unseen messages.
 */
public class MessagingNotification {

	public static final int NOTIFICATION_ID = 1230;
	static final String CHANNEL_ID = "new_messages";
	static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	static final Uri MMS_INBOX_URI = Uri.parse("content://mms/inbox");

	public static void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		}
	}

	/**
	 * Posts the notification again from the unseen messages, or cancels it when there are none.
	 * isNew makes it alert (sound, ticker); otherwise an already shown notification is only updated.
	 */
	public static void blockingUpdateNewMessageIndicator(Context context, boolean isNew, boolean isStatusMessage) {
		String activeThread = PersistentSharedPreferences.getInstance(context).getString("ACTIVE_CONVERSATION");
		LinkedHashSet<String> threads = new LinkedHashSet<String>();
		LinkedHashSet<String> senders = new LinkedHashSet<String>();
		String newestText = null;
		long newestDate = -1;
		int count = 0;

		Cursor c = context.getContentResolver().query(SMS_INBOX_URI,
				new String[] { "thread_id", "address", "body", "date" }, "seen=0", null, "date DESC");
		if (c != null) {
			while (c.moveToNext()) {
				if (c.getString(0) == null || c.getString(0).equals(activeThread))
					continue;
				count++;
				threads.add(c.getString(0));
				senders.add(Contact.get(c.getString(1), true).getName());
				if (c.getLong(3) > newestDate) {
					newestDate = c.getLong(3);
					newestText = c.getString(2);
				}
			}
			c.close();
		}
		c = context.getContentResolver().query(MMS_INBOX_URI,
				new String[] { "_id", "thread_id", "sub", "date" }, "seen=0", null, "date DESC");
		if (c != null) {
			while (c.moveToNext()) {
				if (c.getString(1) == null || c.getString(1).equals(activeThread))
					continue;
				count++;
				threads.add(c.getString(1));
				String from = AddressUtils.getFrom(context, Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, c.getString(0)));
				senders.add(Contact.get(from, true).getName());
				// MMS dates are stored in seconds
				if (c.getLong(3) * 1000 > newestDate) {
					newestDate = c.getLong(3) * 1000;
					newestText = c.getString(2);
				}
			}
			c.close();
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (count == 0) {
			nm.cancel(NOTIFICATION_ID);
			return;
		}

		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("FROM_NOTIFICATION");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("multiple_threads", threads.size() > 1);
		intent.putExtra("thread_id", threads.iterator().next());
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String title = android.text.TextUtils.join(", ", senders);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(newestText)
				.setNumber(count)
				.setWhen(newestDate)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.setOnlyAlertOnce(!isNew);
		if (isNew)
			builder.setTicker(title + ": " + newestText).setDefaults(Notification.DEFAULT_ALL);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
	}

	/**
	 * Marks the thread's inbox messages read and seen.
	 */
	public static void clearUnseenCount(Context context, String threadId) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		values.put("seen", 1);
		String[] args = new String[] { threadId };
		context.getContentResolver().update(SMS_INBOX_URI, values, "thread_id=? AND (read=0 OR seen=0)", args);
		context.getContentResolver().update(MMS_INBOX_URI, values, "thread_id=? AND (read=0 OR seen=0)", args);
	}

	/**
	 * Marks every inbox message seen, which is what the system messaging app's own new-message
	 * notification counts, so that notification goes away too. Read state is left alone.
	 */
	public static void trickNativeNotificationsNuclear(Context context) {
		ContentValues values = new ContentValues();
		values.put("seen", 1);
		context.getContentResolver().update(SMS_INBOX_URI, values, "seen=0", null);
		context.getContentResolver().update(MMS_INBOX_URI, values, "seen=0", null);
	}

	/**
	 * Shows the unlock screen for a message of the given type ("Sms" or "Mms") from address while the
	 * keyguard is up. The screen gets the sender's thread and the newest message of that type in it;
	 * UnlockActivity itself applies SHOW_UNLOCK_INFO_WHEN and SHOW_CONTACT_NAME_IN_UNLOCK.
	 */
	public static void showUnlockActivity(Context context, String messageType, String address) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (!km.inKeyguardRestrictedInputMode())
			return;
		ContactList recipients = new ContactList();
		recipients.add(Contact.get(address, true));
		String threadId = String.valueOf(Conversation.get(context, recipients, true).getThreadId());

		boolean mms = "Mms".equals(messageType);
		String message = null;
		Cursor c = context.getContentResolver().query(mms ? MMS_INBOX_URI : SMS_INBOX_URI,
				new String[] { mms ? "sub" : "body" }, "thread_id=?", new String[] { threadId }, "date DESC");
		if (c != null) {
			if (c.moveToFirst())
				message = c.getString(0);
			c.close();
		}

		Intent intent = new Intent(context, UnlockActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("threadId", threadId);
		intent.putExtra("address", address);
		intent.putExtra("message", message);
		context.startActivity(intent);
	}
}
