/*
 * Shows an incoming text message over the lock screen and lets the user act on it with a jog
 * control. When the activity is created or gets a new intent, it reads the thread id, message and
 * sender address from the intent. It then resolves the contact and conversation and fills the
 * name, message and time views. Touch-down and touch-up on the jog buttons show and hide the
 * message according to a preference-driven mode. An unlock swipe or a dismiss swipe clears the
 * unseen count and closes the screen; unlock also opens the main app on the thread. The activity
 * also finishes on an END_UNLOCK_ACTIVITY broadcast or intent action.
 */
package com.GarviVex.FastestSms.UserInterface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.SeekBar;
import android.widget.TextView;

import com.GarviVex.FastestSms.JogButtonActionsInterface;
import com.GarviVex.FastestSms.JogDismissUnlockButtons;
import com.GarviVex.FastestSms.ProcessMessagesService;
import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.TFLogger;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.ContactList;
import com.GarviVex.FastestSms.sbTelephony.ContactsHelper;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.MessagingNotification;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;
import com.GarviVex.FastestSms.sbTelephony.SmsSingleRecipientSender;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UnlockActivity extends Activity
{
	/**
	 * Serves both as the action of the close broadcast this activity listens for and as an intent
	 * action that makes onNewIntent finish the activity.
	 */
	public static String END_UNLOCK_ACTIVITY = "com.GarviVex.FastestSmsLib.END_UNLOCK_ACTIVITY";

	// utility
	private String DEBUG_TAG = UnlockActivity.class.getSimpleName();

	// logical
	private String mDisplayName;
	/**
	 * Taken from the intent first, then replaced by readContact with the id of the resolved
	 * conversation.
	 */
	private String mThreadId;
	private String mAddress;
	private String mMessage;
	
	// ui
	TextView nameTextView;
	Animation animation;
	Animation hideAnimation;
	// Runs the HOLD mode's delayed show and hide; each one cancels the other's pending task.
	Handler mHoldHandler = new Handler();
	TextView timeTextView;
	TextView messageTextView;
	TextView mScrollingTextView;

	QuickContactBadge contactBadge;

	SeekBar selectionRing = null;
	
	JogControl mJogControl;

	Conversation conversation;
	Contact contact;

	ArrayList<String> messageParts;

	/**
	 * Display modes compared against mShowMessageInfo, which is parsed from the
	 * SHOW_UNLOCK_INFO_WHEN preference; ALWAYS is used until onCreate reads it.
	 */
	private int SHOW_CONTACT_INFO_ALWAYS = 3;
	private int SHOW_CONTACT_INFO_HOLD = 2;
	private int SHOW_CONTACT_INFO_NEVER = 1;
	private int mShowMessageInfo = SHOW_CONTACT_INFO_ALWAYS;
	/**
	 * Set from the SHOW_CONTACT_NAME_IN_UNLOCK preference (true when unset); both animation
	 * methods apply it last to the name view.
	 */
	private boolean mShowContactInfo = false;

	CloseActivityReceiver mCloseActivityReceiver = new CloseActivityReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// These flags let the window appear over the keyguard and wake the screen when a
			// message arrives.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			// requestWindowFeature has to run before setContentView, or Android rejects it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.quick_message_unlock);
			PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.preferences, true);
			// JogControl looks up its view by id, so it must be built after setContentView.
			mJogControl = new JogControl(this);
			// readContact depends on mAddress and mThreadId, so the intent is read first; the
			// preferences are read before loadDataInterfaceElements because doHideAnimation
			// branches on mShowMessageInfo.
			readIntent(getIntent());
			readContact();
			mShowMessageInfo = SharedPreferencesManager.getInstance(this).getIntFromStringSafe(SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN);
			mShowContactInfo = SharedPreferencesManager.getInstance(this).getBooleanComplex(SharedPreferencesManager.SHOW_CONTACT_NAME_IN_UNLOCK, true);
			loadDataInterfaceElements();
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Finish this activity when the close broadcast arrives
		registerReceiver(mCloseActivityReceiver, new IntentFilter(END_UNLOCK_ACTIVITY));
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			MessagingNotification.trickNativeNotificationsNuclear(getApplicationContext());
			if (mCloseActivityReceiver != null) unregisterReceiver(mCloseActivityReceiver);
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		try
		{
			// The views are reloaded even when the action below is END_UNLOCK_ACTIVITY, and the
			// activity finishes right after.
			readIntent(intent);
			readContact();
			loadDataInterfaceElements();
			if (intent != null && intent.getAction() != null && END_UNLOCK_ACTIVITY.equals(intent.getAction()))
			{
				this.finish();
			}
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}


	private void readIntent(Intent intent)
	{
		if (intent != null)
		{
			try
			{
				mThreadId = intent.getStringExtra("threadId");
				mMessage = intent.getStringExtra("message");
				// Strips the promo signature from the message before it is displayed.
				mMessage = SmsSingleRecipientSender.removePromoSignature(this, mMessage);
				mAddress = intent.getStringExtra("address");
			}
			catch(Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}
	

	// ---------------------------------CONTACT-RESOLUTION-----------------------------------------------
	private void readContact()
	{
		try
		{
			Contact.init(getApplicationContext());
	
			// A non-empty sender address takes precedence; the thread-id branch is used only when
			// the address is null or empty.
			if(mAddress != null && !"".equals(mAddress))
			{
				ContactList recipients = new ContactList();
				Contact con = Contact.get(mAddress, true);
	
				recipients.add(con);
				conversation = Conversation.get(getApplicationContext(), recipients, true);
	
				mDisplayName = con.getName();							// If we are a contact we will have a display name
				mThreadId = String.valueOf(conversation.getThreadId());
	
				if (mDisplayName == null || "".equals(mDisplayName))	// If not we display the thread's address
				{
					// For a sender with no contact name, the name is replaced by the "address"
					// entry looked up for the thread.
					mDisplayName = (String) ContactsHelper.getContactNameAndNumberAndAddressThreadId(getContentResolver(),
							Long.valueOf(mThreadId)).get("address");
				}
			}else{
				// Long.valueOf throws when mThreadId is null or not numeric; the catch below logs
				// it and leaves the earlier fields unchanged.
				conversation = Conversation.get(getApplicationContext(), Long.valueOf(mThreadId).longValue(), true);
				mDisplayName = conversation.getRecipients().formatNames(", ");
				// Without an intent address, the joined recipient names also serve as the address.
				mAddress = mDisplayName;
			}
		}
		catch(Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	private void loadDataInterfaceElements()
	{
		try
		{
			nameTextView = (TextView)findViewById(R.id.quickMessageSentName);

			// Builds the header as the display name followed by the localized "says" string.
			nameTextView.setText(mDisplayName + " " + getResources().getString(R.string.says));

			messageTextView = (TextView)findViewById(R.id.quickMessageText);
			messageTextView.setText(mMessage);
			// Selecting and enabling the view are both needed for the marquee to scroll.
			messageTextView.setSelected(true);// marquee effect
			messageTextView.setEnabled(true);// marquee effect

			timeTextView = (TextView)findViewById(R.id.quickMessageTime);
			Calendar rightNow = Calendar.getInstance();
			Date time = rightNow.getTime();
			// Shows the device clock at the moment the views were loaded.
			timeTextView.setText(time.toLocaleString());
			
			// Sets the starting visibility for the current mode; in HOLD mode this also starts a
			// fade-out, so the message begins hidden until the user presses.
			doHideAnimation();
		}catch(Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	private void doShowAnimation()
	{
		try
		{
			// The fade-in is built once and reused on later presses: 0 to 1 alpha over 800 ms.
			if(animation == null)
			{
				animation = new AlphaAnimation(0.0f, 1.0f);		// Show animation
				animation.setInterpolator(new AccelerateInterpolator()); 
				animation.setFillAfter(true);
				animation.setDuration(800);
			}
			if (mShowMessageInfo == SHOW_CONTACT_INFO_HOLD)
			{
				// Cancels any pending hide task so it cannot hide the message again after this
				// show begins. For example, a press during a 500 ms fade-out drops that hide, and
				// the show task fires 800 ms after the press.
				mHoldHandler.removeCallbacksAndMessages(null);
				mHoldHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							// The animation's fill-after keeps the view drawn at full alpha, so it
							// is cleared once the fade ends. Only the visibility flag and
							// selection, which restarts the marquee, stay in effect.
							messageTextView.clearAnimation();
							messageTextView.setVisibility(View.VISIBLE);
							messageTextView.setSelected(true);
						}
					}, animation.getDuration());
				messageTextView.startAnimation(animation);
			}
			if (mShowMessageInfo == SHOW_CONTACT_INFO_ALWAYS)
			{
				messageTextView.setVisibility(View.VISIBLE);
				nameTextView.setVisibility(View.VISIBLE);
			}
			if (mShowMessageInfo == SHOW_CONTACT_INFO_NEVER)
			{
				nameTextView.setVisibility(View.INVISIBLE);
			}
			// Runs last, so the contact-name preference sets the name's final visibility in every
			// mode.
			nameTextView.setVisibility(mShowContactInfo ? View.VISIBLE : View.INVISIBLE);
		}catch(Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	private void doHideAnimation()
	{
		try
		{
			// The fade-out is built once: 1 to 0 alpha over 500 ms.
			if(hideAnimation == null)
			{
				// Hide animation
				hideAnimation = new AlphaAnimation(1.0f, 0.0f);
				hideAnimation.setInterpolator(new AccelerateInterpolator());
				hideAnimation.setFillAfter(true);
				hideAnimation.setDuration(500);
			}
			if (mShowMessageInfo == SHOW_CONTACT_INFO_HOLD)
			{
				// Cancels a pending show, so releasing before the 800 ms fade-in ends leaves the
				// message hidden once the 500 ms fade-out is done.
				mHoldHandler.removeCallbacksAndMessages(null);
				mHoldHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						messageTextView.clearAnimation();
						messageTextView.setVisibility(View.INVISIBLE);
					}
				}, hideAnimation.getDuration());
				messageTextView.startAnimation(hideAnimation);
			}
			if (mShowMessageInfo == SHOW_CONTACT_INFO_ALWAYS)
			{
				messageTextView.setVisibility(View.VISIBLE);
			}
			if (mShowMessageInfo == SHOW_CONTACT_INFO_NEVER)
			{
				messageTextView.setVisibility(View.INVISIBLE);
			}
			nameTextView.setVisibility(mShowContactInfo ? View.VISIBLE : View.INVISIBLE);
		}catch(Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Hides the message when a fade ends if it is attached to an animation as its listener.
	 */
	class HideAnimationListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			messageTextView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}

	private void launchTextApp()
	{
		try
		{
			Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
			intent.setAction("START_FROM_UNLOCK");
			// NEW_TASK is set on the intent because the launch uses the application context;
			// CLEAR_TOP reuses an existing MainActivity in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("threadId", mThreadId);			
			startActivity(intent);
			ProgressBar loadingProgressBar = (ProgressBar)findViewById(R.id.quickMessageProgressBar);
			// Shows a loading spinner on this screen while the main app starts.
			loadingProgressBar.setVisibility(View.VISIBLE);
		}
		catch(Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	/**
	 * Registered in onStart for END_UNLOCK_ACTIVITY; any matching broadcast finishes the activity.
	 */
	public class CloseActivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				UnlockActivity.this.finish();
			}
			catch (Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	};
	
	/**
	 * Asks the launcher, through its INSTALL_SHORTCUT broadcast, to add a home-screen shortcut
	 * that opens MainActivity under the app name and launcher icon. There is no try block, so a
	 * launcher icon that is not a BitmapDrawable throws ClassCastException to the caller.
	 */
	public static void installShortcut(Context context)
	{
		Resources res = context.getResources();						
		Intent shortcutIntent = new Intent();									// Create the shortcut intent
		shortcutIntent.setClassName(context.getPackageName(), MainActivity.class.getName());
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);

		Intent intent = new Intent();											// Then, set up the container intent
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, res.getString(R.string.app_name));
		BitmapDrawable iconDrawable = ((BitmapDrawable) res.getDrawable(R.drawable.ic_launcher));
		Bitmap icon = iconDrawable.getBitmap();
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");		// Now, broadcast it to the launcher
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * Receives the jog button callbacks and translates each touch or swipe into show, hide, unlock
	 * or dismiss behavior for the activity.
	 */
	protected class JogControl implements JogButtonActionsInterface
	{
		JogDismissUnlockButtons jogButtons;
		Context mContext;

		JogControl(Context context)
		{
			try
			{
				mContext = context;
				jogButtons = (JogDismissUnlockButtons)findViewById(R.id.dismissUnlockJogButtons);
				jogButtons.setVisibility(View.VISIBLE);
				// Registers this object with the jog view, so its callbacks start arriving as soon
				// as the view is touched.
				jogButtons.setButtonCallbacks(context, this); // registers itself as the observer
			}catch(Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}

		@Override
		public void onTouchDown(float x, float y)
		{
			// A press reveals the message as the current mode allows.
			doShowAnimation();
		}

		@Override
		public void onTouchUp(float x, float y)
		{
			// Releasing the jog control counts as seeing the message: the thread's unseen count
			// and the new-message indicator are cleared before the message is hidden.
			MessagingNotification.clearUnseenCount(mContext, mThreadId);	
			ProcessMessagesService.clearNewMessageIndicator(mContext);
			doHideAnimation();
		}

		@Override
		public void onJogSwipeUnlock()
		{
			MessagingNotification.clearUnseenCount(mContext, mThreadId);	
			ProcessMessagesService.clearNewMessageIndicator(mContext);
			// The main app is started before finish() so the handoff happens while this screen is
			// still up.
			launchTextApp();
			finish();
		}

		@Override
		public void onJogSwipeDismiss()
		{
			MessagingNotification.clearUnseenCount(mContext, mThreadId);	
			ProcessMessagesService.clearNewMessageIndicator(mContext);
			// Dismiss clears the same counters as unlock but closes without opening the app.
			finish();
		}
	}
}
