/*
 * Shows an incoming text over the lock screen, with sender, message and the current time, and lets
 * the user dismiss it or open the conversation with a jog control. onCreate and onNewIntent follow
 * the same path: readIntent stores the extras, readContact resolves the display name and thread id
 * from them, and loadDataInterfaceElements fills the views and puts them in their resting state.
 * The show and hide animations depend on two preference fields read in onCreate. A broadcast of
 * END_UNLOCK_ACTIVITY, or a new intent with that action, finishes the activity.
 */
package com.GarviVex.FastestSmsLib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.SeekBar;
import android.widget.TextView;

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.JogButtonActionsInterface; import com.GarviVex.FastestSms.JogDismissUnlockButtons;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.ContactList;
import com.GarviVex.FastestSms.sbTelephony.ContactsHelper;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.MessagingNotification;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class UnlockActivity extends Activity {
    private String DEBUG_TAG = UnlockActivity.class.getSimpleName();
    /**
     * Action string used both as the broadcast the receiver listens for and as an intent action
     * that onNewIntent checks.
     */
    public static String END_UNLOCK_ACTIVITY = "com.GarviVex.FastestSmsLib.END_UNLOCK_ACTIVITY";
    JogControl mJogControl;
    private String mThreadId;
    private String mMessage;
    private String mAddress;
    private String mDisplayName;
    Contact contact;
    ArrayList<String> messageParts;
    QuickContactBadge contactBadge;
    TextView messageTextView;
    TextView nameTextView;
    TextView timeTextView;
    Conversation conversation;
    SeekBar selectionRing = null;
    /**
     * Possible values of the SHOW_UNLOCK_INFO_WHEN preference, compared with mShowMessageInfo: 3
     * keeps the message shown, 2 shows it only while the jog control is touched, 1 hides it.
     */
    private int SHOW_CONTACT_INFO_ALWAYS = 3;
    private int SHOW_CONTACT_INFO_HOLD = 2;
    private int SHOW_CONTACT_INFO_NEVER = 1;
    private int mShowMessageInfo = SHOW_CONTACT_INFO_ALWAYS;
    /**
     * Decides the name view's visibility in both animation methods, after the per-mode settings,
     * so it has the last word on the name.
     */
    private boolean mShowContactInfo = false;
    CloseActivityReceiver mCloseActivityReceiver = new CloseActivityReceiver();
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Lets this window appear above the keyguard and wake the screen when a message
            // arrives.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // Must come before setContentView, since Android rejects window features requested
            // after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.quick_message_unlock);
            
            PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.preferences, true);
            
            // The JogControl constructor looks up its view with findViewById, so it needs the
            // layout set above; otherwise it logs the failure and keeps a null button view.
            mJogControl = new JogControl(this);
            
            // readContact uses mAddress and mThreadId, so the intent has to be read first.
            readIntent(this.getIntent());
            readContact();
            
            mShowMessageInfo = SharedPreferencesManager.getInstance(this).getIntFromStringSafe(
                    SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN);
            mShowContactInfo = SharedPreferencesManager.getInstance(this).getBooleanComplex(
                    SharedPreferencesManager.SHOW_CONTACT_NAME_IN_UNLOCK, true);

            // Runs after the preferences are read because it ends with doHideAnimation, which
            // depends on mShowMessageInfo.
            loadDataInterfaceElements();
        }
        catch (Exception e) {
            TFLogger.logEvent(DEBUG_TAG, e);
        }
    }
    
    public void onStart() {
        super.onStart();
        // Lets a broadcast of END_UNLOCK_ACTIVITY close this screen; it is unregistered in
        // onDestroy.
        registerReceiver(mCloseActivityReceiver, new IntentFilter(END_UNLOCK_ACTIVITY));
    }
    
    public void onStop() {
        super.onStop();
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
              MessagingNotification.trickNativeNotificationsNuclear(this.getApplicationContext());
              if (mCloseActivityReceiver != null) {
                  this.unregisterReceiver(mCloseActivityReceiver);
            }
        }
        catch (Exception e) {
            TFLogger.logEvent(DEBUG_TAG, e);
        }
    }
    
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        try {
            // Each new intent replaces the previous message; getStringExtra gives null for a
            // missing extra, so an absent extra clears the old value.
            readIntent(newIntent);
            readContact();
            loadDataInterfaceElements();
            
            if (newIntent != null) {
                if (newIntent.getAction() != null) {
                    // The views are already refreshed at this point, and then the activity
                    // finishes.
                    if (newIntent.getAction().equals(END_UNLOCK_ACTIVITY)) {
                        finish();  
                    }
                }
            }
        }
        catch (Exception e) {
            TFLogger.logEvent(DEBUG_TAG, e);
        }
    }
    
    private void readIntent(Intent intent) {
        if (intent != null) {
            try {
                mThreadId = intent.getStringExtra("threadId");
                mMessage = intent.getStringExtra("message"); 
                mAddress = intent.getStringExtra("address");
            }
            catch (Exception e) {
                TFLogger.logEvent(DEBUG_TAG, e);
            }
        }
    }
    
    private void readContact() {
        try {
            Contact.init(this.getApplicationContext());
            // With no address, the sender is taken from the thread: Long.valueOf throws on a null
            // or non-numeric thread id, and that error is caught and logged below.
            if ((mAddress == null) || ("".equals(mAddress))) {
                conversation = Conversation.get(this.getApplicationContext(), Long.valueOf(mThreadId), true);
                ContactList list = conversation.getRecipients();
                if (list.size() != 0) {
                    this.contact = list.get(0);
                    mDisplayName = this.contact.getName();
                    // The name also becomes mAddress, and the early return keeps the thread id
                    // from the intent.
                    mAddress = mDisplayName;
                    return;
                }
            }
            // With an address, a one-contact conversation is looked up, and its thread id replaces
            // the one from the intent.
            ContactList list = new ContactList();
            Contact contact = Contact.get(mAddress, true);
            list.add(contact);
            conversation = Conversation.get(this.getApplicationContext(), list, true); 
            mDisplayName = contact.getName();
            mThreadId = String.valueOf(conversation.getThreadId());
            // If no name is returned, get number
            if ((mDisplayName == null) || ("".equals(mDisplayName))) {
                HashMap<String, String> map = ContactsHelper.getContactNameAndNumberAndAddressThreadId(getContentResolver(), Long.valueOf(mThreadId));
                // Falls back to the address of the thread's latest SMS or MMS; if the lookup
                // fails, the map is empty and the name becomes null.
                mDisplayName = map.get("address");
            }
        }
        catch (Exception e) {
            TFLogger.logEvent(DEBUG_TAG, e);
        }
    }
    
    private void loadDataInterfaceElements() {
        try {
            nameTextView = (TextView)findViewById(R.id.quickMessageSentName);
            // A null name prints as text, so the label reads "null" followed by the says string.
            nameTextView.setText(mDisplayName + " " + getResources().getString(R.string.says));
            
            
            messageTextView = (TextView)findViewById(R.id.quickMessageText);
            messageTextView.setText(mMessage);            
            messageTextView.setSelected(true);
            
            
            //Time String
            timeTextView = (TextView)findViewById(R.id.quickMessageTime);
            Calendar calendar = Calendar.getInstance();
            Date dtime = calendar.getTime();
            // Shows the time the screen was loaded, not the time the message was sent.
            timeTextView.setText(dtime.toLocaleString());
            // Sets the resting state: in hold mode the message fades out and stays hidden until a
            // touch.
            doHideAnimation();
            
        }
        catch (Exception e) {
            TFLogger.logEvent(DEBUG_TAG, e);
        }
    }
    
    private void doShowAnimation() {
        try {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_show_quick_message_curtain);
            // Keeps the final alpha after the animation ends, so the message stays faded in rather
            // than snapping back.
            animation.setFillAfter(true);

            if (mShowMessageInfo == SHOW_CONTACT_INFO_HOLD) {
                messageTextView.setAnimation(animation);
                animation.start();         
            }
            if (mShowMessageInfo == SHOW_CONTACT_INFO_ALWAYS) {
                messageTextView.setVisibility(View.VISIBLE);
                nameTextView.setVisibility(View.VISIBLE);
            }
            if (mShowMessageInfo == SHOW_CONTACT_INFO_NEVER) {
                nameTextView.setVisibility(View.INVISIBLE);
            }
            // Overrides the name visibility set by the mode checks above, so only mShowContactInfo
            // decides it.
            nameTextView.setVisibility((mShowContactInfo) ? View.VISIBLE : View.INVISIBLE);
        }
        catch (Exception e) {
            TFLogger.logEvent(DEBUG_TAG, e);
        }
    }
    
    private void doHideAnimation() {
        try {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_hide_quick_message_curtain);
            // As in doShowAnimation, the faded-out state persists after the animation.
            animation.setFillAfter(true);

            if (mShowMessageInfo == SHOW_CONTACT_INFO_HOLD) {
                messageTextView.setAnimation(animation);
                animation.start();         
            }
            if (mShowMessageInfo == SHOW_CONTACT_INFO_ALWAYS) {
                messageTextView.setVisibility(View.VISIBLE);
            }
            if (mShowMessageInfo == SHOW_CONTACT_INFO_NEVER) {
                messageTextView.setVisibility(View.INVISIBLE);
            }
            nameTextView.setVisibility((mShowContactInfo) ? View.VISIBLE : View.INVISIBLE);
        }
        catch (Exception e) {
            TFLogger.logEvent(DEBUG_TAG, e);
        }
    }

    
    /**
     * An inner class, so onReceive can finish the enclosing activity.
     */
    public class CloseActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            }
            catch (Exception e) {
                TFLogger.logEvent(DEBUG_TAG, e);
            }
        }
    }
    
    /**
     * Opens the conversation for mThreadId in a new task, clearing activities above it; the
     * progress bar is shown while it starts.
     */
    private void launchTextApp() {
        try {
            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
            intent.setAction("START_FROM_UNLOCK");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("threadId", mThreadId);
            this.startActivity(intent);
            ((ProgressBar)this.findViewById(R.id.quickMessageProgressBar)).setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            TFLogger.logEvent(DEBUG_TAG, e);
        }
    }
    
    /**
     * Passes jog button events to the activity: a dismiss swipe finishes it, an unlock swipe opens
     * the conversation and then finishes it, and touch down and up reveal and hide the message.
     */
    protected class JogControl implements JogButtonActionsInterface {
      
        JogDismissUnlockButtons jogButtons;
        Context mContext;
        
        JogControl (Context context) {
            try {
                mContext = context;
                jogButtons = (JogDismissUnlockButtons)UnlockActivity.this.findViewById(R.id.dismissUnlockJogButtons);
                jogButtons.setVisibility(View.VISIBLE);
                jogButtons.setButtonCallbacks(context, this);
            }
            catch (Exception e) {
                TFLogger.logEvent(DEBUG_TAG, e);
            }
        }

        public void onMove() {}

        public void onJogSwipeDismiss() {
            UnlockActivity.this.finish();
        }

        public void onJogSwipeUnlock() {
            // Started before finish so the conversation screen replaces this one.
            UnlockActivity.this.launchTextApp();
            UnlockActivity.this.finish();
        }
        
        public void onTouchDown(float x, float y) {
            // Pressing shows the message and releasing hides it again, which gives hold mode its
            // behavior.
            doShowAnimation();
        };
        public void onTouchUp(float x, float y) {
            doHideAnimation();
        };
    }  
    
    
  
}
