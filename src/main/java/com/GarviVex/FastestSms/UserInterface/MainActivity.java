/*
 * Hosts the app's main screen: a content pane with the current conversation and a sliding menu
 * with the conversations list, or both panes at once when the main layout already contains
 * conversationListRoot. onCreate picks a theme from saved preferences, adjusts the window when
 * launched from the lock screen or a notification, adds the two fragments, and then runs the
 * icon-shortcut, EULA and rating prompts in that order. A static instance pointer and a static
 * lock flag let other screens reach this activity: showLockedWarning and onNewIntent restart it
 * with a new intent, and a USER_PRESENT receiver clears the lock state. Static helpers check and
 * request default SMS app status.
 */
package com.GarviVex.FastestSms.UserInterface;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.TFLogger;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.SqliteWrapper;
import com.crashlytics.android.Crashlytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MainActivity extends ASSlidingFragmentActivity {

    private static String DEBUG_TAG = MainActivity.class.getName();
    Handler mOutboundHandler = null;
    private Fragment mContent;
    SlidingMenu mSlidingMenu;
    /**
     * Assigned in the constructor, so it points at the most recently constructed instance;
     * getInstance and showLockedWarning depend on it being set.
     */
    public static MainActivity mInstance;
    static boolean forceDebug = false;
    private BroadcastReceiver mUnlockReceiver;
    ConversationFragment mConversationFragment;
    ConversationsListingFragment mConversationListingFragment;
    /**
     * True while the activity was launched from the lock screen with the keyguard still up. It
     * stops Back from opening the menu until the USER_PRESENT receiver clears it.
     */
    static boolean mIsLocked=false;

    private static final String[] SEND_PROJECTION = new String[] {
        "_id",             //0
        "thread_id",       //1
        "address",         //2
        "body",            //3
       "status",           //4
    };
    public MainActivity() {
        super();
        mInstance=this;
    }

    public static MainActivity getInstance() {
        return mInstance;
    }
    

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         Crashlytics.start(this);
        // The theme is chosen before setContentView builds the views. Stored -1 or 0 gives light,
        // 1 dark and 2 grey; any other value leaves the theme unchanged.
        int savedTheme = PersistentSharedPreferences.getInstance(this).getInt("global_theme");
        if(savedTheme == -1){
            setTheme(R.style.AppThemeLight);
        }
        if(savedTheme == 1){
            setTheme(R.style.AppThemeDark);
        }
        else if(savedTheme == 0){
            setTheme(R.style.AppThemeLight);
        }
        else if(savedTheme == 2){
            setTheme(R.style.AppThemeGrey);
        }
        Intent intent = getIntent();

        // Unlock and notification launches both get flags that turn the screen on and show the
        // activity over the keyguard.
        if(intent.getAction() != null) {
                if(intent.getAction().equals("START_FROM_UNLOCK")  ||
                        intent.getAction().equals("FROM_NOTIFICATION")){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        mIsLocked = false;
        // The UI is locked only for an unlock launch while the keyguard still restricts input;
        // sliding is then disabled so the menu cannot be dragged open.
        if (intent.getAction() != null && intent.getAction().equals("START_FROM_UNLOCK")) {
                KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                 getSlidingMenu().setSlidingEnabled(false);
                 mIsLocked = true;

            }
        }


        setContentView(R.layout.responsive_content_frame);

        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setSlidingActionBarEnabled(false);

        // If there is no responsive container visible with an ID of R.id.conversationListRoot, we need to set the view
        // programmatically.
        // This presence or lack of presence of a specific container view in the main 'frame' layout is the method
        // whereby the UI determines whether or not it is on a large screen and thus should render multiple panes at
        // once.
        if (findViewById(R.id.conversationListRoot) == null) {
            setBehindContentView(R.layout.conversations_list);

        }
        mConversationFragment = (ConversationFragment) getSupportFragmentManager()
                .findFragmentByTag(ConversationFragment.class.getName());
        // A fragment found by tag means the manager restored the fragments after recreation, so
        // both are added only when it is missing. The list fragment goes into conversationListRoot
        // whether that container is in the main layout or in the behind view set above.
        if (mConversationFragment == null) {
            mConversationFragment = new ConversationFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mConversationFragment, ConversationFragment.class.getName())
                    .commit();

            getSupportFragmentManager().beginTransaction().replace(R.id.conversationListRoot, new ConversationsListingFragment(), ConversationsListingFragment.class.getName()).commit();
        }

        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setBehindScrollScale(.25f);
        mSlidingMenu.setFadeDegree(0.25f);


        // check to see if this is the first launch of the application and ask
        // to place an icon
        while (true) {
            PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(getApplicationContext());
            boolean showNeverAgain = prefs.getBooleanComplex(IconPlacementUI.ICON_NEVER_AGAIN, false);
            if (showNeverAgain == true) {
                // we don't want to show the icon placement dialog
                break;
            } else {
                boolean shown = IconPlacementUI.showAlert(this);
                if (shown) {
                    break;
                }
            }
            break;
        }
        // 6 is the EULA version. EulaUI stores acceptance under a key that includes the version,
        // so raising this number makes every user accept again.
        EulaUI.DisplayEulaDialog(this, 6);

        RatingRequestUI.DisplayRatingRequestDialog(this);

        ContentResolver cr = getContentResolver();
        try {
            //Get the current system security method
           Settings.Secure.getInt(cr, "lock_pattern_autolock");
        } catch (Settings.SettingNotFoundException e) {

        }


        // USER_PRESENT arrives once the user gets past the keyguard. The receiver clears the lock
        // state from an unlock launch, re-enables sliding, and clears the background of the list
        // view in the menu content.
        mUnlockReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent receivedIntent) {
                mIsLocked = false;
                if(mSlidingMenu != null) {
                    mSlidingMenu.setSlidingEnabled(true);
                    if (mSlidingMenu != null && mSlidingMenu.getContent() != null) {
                        // will remove the black view showing all the time on tablets
                        // the alternative is to set android:windowBackground
                        View content = mSlidingMenu.getContent().findViewById(android.R.id.list);
                        if (content != null) {
                            content.setBackgroundDrawable(null);
                        }
                    }
                }
            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(mUnlockReceiver, filter);


            // make the action bar scroll
            int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            final TextView title = (TextView)getWindow().findViewById(titleId);
            if(title != null) {
                title.setSingleLine();
                title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                title.postDelayed(new Runnable() {
                    public void run() {
                        title.setSelected(true);
                        title.requestFocus();
                    }
                }, 1500);
            }

    }

    @SuppressLint("NewApi")
    public static boolean isDefaultApp(Context context) {
        boolean bRet = true;
        String myPackageName = context.getPackageName();
        //Check for version with a default SMS App (0x13+)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context);
            //If our package isn't the default, report it
            if (!myPackageName.equals(defaultSmsApp))
            {
               bRet = false;

            }
        }
        return bRet;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Request code passed to startActivityForResult in makeDefault and matched in
     * onActivityResult.
     */
    static int MAKE_DEFAULT = 1000;
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        if(mUnlockReceiver!=null) {
            unregisterReceiver(mUnlockReceiver);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode,event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When the menu is closed, Back opens it unless the UI is locked, and the press is
        // consumed either way. When the menu is open, Back finishes the activity. Other keys go to
        // the superclass.
        boolean bHandled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK && !mSlidingMenu.isMenuShowing()){
            if(mIsLocked == false) {
                mSlidingMenu.showMenu(true);
            }
            bHandled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
            // pressing back means end the app and sending it back to the system
            finish();
            bHandled = true;
        }
        else
            bHandled = super.onKeyUp(keyCode,event);

        return bHandled;
    }
    @Override
    public void onNewIntent(Intent intent) {
        // The intent is not applied in place. The activity broadcasts END_UNLOCK_ACTIVITY to close
        // the unlock screen, finishes, and starts again with the new intent so onCreate reads the
        // new action. Any exception is dropped.
        super.onNewIntent(intent);

        try {
            setIntent(intent); // replace the current intent
            Intent finish = new Intent(UnlockActivity.END_UNLOCK_ACTIVITY);
            sendBroadcast(finish);
            finish();
            startActivity(intent);
        } catch(Exception e) {
        }
    }

    /**
     * Shows a prompt. On confirm it asks the system to make this package the default SMS app, with
     * the result coming back under MAKE_DEFAULT. A MAKE_DEFAULT broadcast is sent at once and
     * again in onActivityResult.
     */
    public static void makeDefault(final MainActivity activity) {
        final String myPackageName = activity.getPackageName();

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setTitle(activity.getResources().getString(R.string.unlock_title));
        dlg.setIcon(activity.getResources().getDrawable(R.drawable.ic_launcher));
        dlg.setMessage(activity.getResources().getString(R.string.make_default_text_app));
        dlg.setPositiveButton(activity.getResources().getString(R.string.make_default),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent =
                    new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                activity.startActivityForResult(intent, MAKE_DEFAULT);
                Intent env = new Intent();
                env.setAction("MAKE_DEFAULT");
                activity.sendBroadcast(env);
            }

            });
        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        dlg.show();

    }

    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result code, whether the change was accepted or refused. The action becomes
        // FROM_MAKE_DEFAULT so later reads of getIntent see this origin.
        if(requestCode == MAKE_DEFAULT) {
            Intent env = new Intent();
            env.setAction("MAKE_DEFAULT");
            sendBroadcast(env);
            getIntent().setAction("FROM_MAKE_DEFAULT");
        }
    }

    static String NEVER_SHOW_LOCK_WARNING_AGAIN ="never_show_lock_warning_again";
    /**
     * Restarts the main activity with the given intent. When intent is null, it uses the
     * activity's own intent with its action set to empty, so onCreate no longer treats the launch
     * as an unlock or notification launch. With the never-again flag set this happens at once;
     * otherwise a dialog offers it, and Cancel changes nothing.
     */
    public static void showLockedWarning(final FragmentActivity activity, final Intent intent) {
        final PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(activity);
        boolean showNeverAgain = prefs.getBooleanComplex(NEVER_SHOW_LOCK_WARNING_AGAIN, false);
        if (showNeverAgain == true) {
            // we don't want to show the lock warning dialog
            // stop the application
            MainActivity.getInstance().finish();
            // start it up again
            Intent newIntent = intent;
            if(newIntent == null) {
                MainActivity.getInstance().getIntent().setAction("");
                newIntent = MainActivity.getInstance().getIntent();
            }
            activity.startActivity(newIntent);
            return;
        }else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setTitle(activity.getResources().getString(R.string.unlock_title));
            dlg.setIcon(activity.getResources().getDrawable(R.drawable.ic_launcher));
            View retView;
            retView = activity.getLayoutInflater().inflate(R.layout.alert_unlock, null, false);
            dlg.setMessage(activity.getResources().getString(R.string.unlock_warning));
            // do the nag checkbox
            CheckBox cb = (CheckBox) retView.findViewById(R.id.alert_unlock_never_again_checkbox);
            // The listener writes the flag on every toggle, so it is saved even if the user then
            // cancels.
            cb.setChecked(false);
            final PersistentSharedPreferences finalPrefs = prefs;
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    finalPrefs.putBooleanComplex(NEVER_SHOW_LOCK_WARNING_AGAIN, isChecked);
                }
            });

            dlg.setPositiveButton(activity.getResources().getString(R.string.unlock_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // stop the application
                        MainActivity.getInstance().finish();
                        // start it up again
                        Intent newIntent = intent;
                        if(newIntent == null) {
                            MainActivity.getInstance().getIntent().setAction("");
                            newIntent = MainActivity.getInstance().getIntent();
                        }
                        activity.startActivity(newIntent);

                    }
            });
            dlg.setNegativeButton(activity.getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
            });
            dlg.setView(retView);
            dlg.setCancelable(true);
            dlg.show();
        }
    }
    /**
     * Handler callback that only shows a toast and reports every message as handled.
     */
    class OutboundHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Toast.makeText(MainActivity.this, "message going", Toast.LENGTH_LONG).show();
            return true;
        }

    }
    /**
     * On any change it queries queued outgoing SMS ordered by date ascending, so the first row is
     * the oldest. That row is deleted from the SMS provider by its _id. Errors are logged, and the
     * cursor is closed in every case.
     */
    class OutboundMessageObserver extends ContentObserver {

        public OutboundMessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // delete the oldest queued outgoing message
            Toast.makeText(MainActivity.this, "message going", Toast.LENGTH_LONG).show();
            Cursor c =  SqliteWrapper.query(MainActivity.this, MainActivity.this.getContentResolver(),
	                                         Uri.parse("content://sms/queued"), new String[]{"*"},
	 	                                         null, null, "date ASC");
            if( c != null)  {
                try {
                    // moveToFirst returns false on an empty queue, so nothing is deleted.
                    if(c.moveToFirst()) {
                        int messageID = c.getInt(c.getColumnIndex("_id"));
                        SqliteWrapper.delete(MainActivity.this, MainActivity.this.getContentResolver(),
	                                   Uri.parse("content://sms"), "_id=" + messageID, null);
                        Toast.makeText(MainActivity.this, "message deleted", Toast.LENGTH_LONG).show();
                    }
                } catch(Exception e) {
                    TFLogger.logEvent(DEBUG_TAG, e);
                } finally {
                    c.close();
                }

           }
        }
    }
}
