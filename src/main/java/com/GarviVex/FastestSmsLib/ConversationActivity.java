/*
 * Runs the screen for one SMS/MMS thread: a list of its messages above a compose area that
 * switches between a plain-text SMS pane and an MMS pane with one image or video attachment.
 * Lifecycle order matters: onCreate wires the views and the attachment picker, onStart builds the
 * main-thread Handler and registers content observers and a broadcast receiver, onResume reads the
 * current Intent to pick the thread and start loading, onPause saves a draft, and onStop
 * unregisters what onStart registered. Observer callbacks, send-status callbacks and the receiver
 * all post message codes to that Handler, whose callback reloads messages on a background task and
 * pushes each batch into the list adapter. Drafts are kept in PersistentSharedPreferences under
 * keys prefixed by the thread id, or by "compose" for a new conversation, and each completed send
 * runs doAds, which decides from days since first use whether to show a banner ad.
 */
package com.GarviVex.FastestSmsLib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.UserInterface.RatingRequestUI; import com.GarviVex.FastestSms.sbTelephony.LoadImageThread; import com.GarviVex.FastestSms.UserInterface.EditPreferencesActivity; import com.GarviVex.FastestSms.SmileyHelper; import com.GarviVex.FastestSms.TFWebHelper; import com.GarviVex.FastestSms.SelectionOverlay; import com.GarviVex.FastestSms.SelectionOverlayCallbackInterface; import com.GarviVex.FastestSms.TFUtilityService; import com.GarviVex.FastestSms.SortCursor; import com.GarviVex.FastestSms.MmsDataManager;
import com.GarviVex.FastestSmsLib.ConversationMessages.ConversationMessage;
import com.GarviVex.FastestSms.TFAdProfile.GlobalAdProfile;
import com.GarviVex.FastestSms.TFAdProfile.PrivateAdProfile;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.ContactList;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.MessagingNotification;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.RateController;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;
import com.GarviVex.FastestSms.sbTelephony.Telephony;
import com.GarviVex.FastestSms.sbTelephony.VideoAttachmentView;
import com.GarviVex.FastestSms.sbTelephony.WorkingMessage;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is the WorkingMessage status listener, so the send code calls back into
 * onPreMessageSent and onMessageSent here while a message goes out.
 */
public class ConversationActivity extends ListActivity implements WorkingMessage.MessageStatusListener {

	static String DEBUG_TAG = ConversationActivity.class.getSimpleName();
	/**
	 * When true, both send paths run every step except the actual WorkingMessage.send() call, so
	 * counters, drafts and the UI still update.
	 */
	static boolean MONKEY_RUNNER = false;

	/**
	 * Used both as an Intent action that readIntent handles and as the broadcast that
	 * updateListViewData sends after refreshing the list.
	 */
	static String CONVERSATION_LOADED = "com.GarviVex.ConversationActivity.Loaded";
	/**
	 * Preference key of the running count of sent messages; each SMS and MMS send reads it and
	 * stores it plus one.
	 */
	static String NUMBER_SENT_MESSAGES = "number_sent_messages";
	static boolean debugFlurryLogger = false;

	/**
	 * The HANDLER_* values are Message.what codes posted to mHandler and dispatched by
	 * SmsMmsHandlerCallback.handleHandleMessageAction.
	 */
	static int HANDLER_SMSMSG_CONTENTUPDATE = 1000;
	static int HANDLER_MMSMSG_CONTENTUPDATE = 1005;
	/**
	 * Posted by UpdateViewReceiver; unlike the other content updates it also forces an adapter
	 * redraw and is not reported as "unchanged" by MessagesAsyncTask.
	 */
	static int HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD = 1010;
	static int HANDLER_MSG_CONTENTUPDATE_DELETE = 1001;
	/**
	 * HANDLER_SHOW_SENDING and HANDLER_SHOW_SENT are posted from the send callbacks so the status
	 * animations run on the Handler's thread.
	 */
	static int HANDLER_SHOW_SENDING = 1100;
	static int HANDLER_SHOW_SENT = 1101;

	/**
	 * Static flag checked in onPause; when set, onPause broadcasts that external storage is
	 * mounted.
	 */
	public static boolean VIEWED_MMS = false;

	// Activity States
	private String ACTIVITY_SMS_STATE = "sms";
	/**
	 * ACTIVITY_SMS_STATE and ACTIVITY_MMS_STATE are the two values of mCurrentActivityDisplayState
	 * and of the stored " ACTIVITY_STATE" draft key.
	 */
	private String ACTIVITY_MMS_STATE = "mms";

	/**
	 * Thread id as a string; "-1" before any thread is known and "" while composing a new
	 * conversation, and updateListViewData ignores both.
	 */
	public String mThreadId = "-1";
	String mMessageId;
	/**
	 * Holds "true" for a new-message compose, "false" when opened for a known thread, and ""
	 * otherwise; only the exact string "true" switches draft keys to "compose" and shows the
	 * recipient editor.
	 */
	String mNewConversation = "";
	/**
	 * Body of a message being forwarded, read from the "copied_message" extra and placed in the
	 * SMS text field.
	 */
	String mCopiedMessage;

	/**
	 * Shared message store that MessagesAsyncTask fills in the background and the context menu and
	 * delete code look up by message date.
	 */
	ConversationMessages mMessages = new ConversationMessages();
	/**
	 * Created in onStart on the main thread; every observer and receiver posts to it, so it must
	 * exist before any of them fires.
	 */
	Handler mHandler = null;
	SmsContentObserver mSmsObserver = null;
	MmsContentObserver mMmsObserver = null;
	ContactsObserver mContactsObserver = null;
	ImageStoreObserver mImageStoreObserver = null;

	public boolean useAnimations = false;
	/**
	 * Set true while a bulk delete from the selection overlay is in progress and back to false
	 * after the loop.
	 */
	boolean deleteSemaphore;

	// Contacts
	ContactList mRecipients;
	/**
	 * Current conversation; set by readIntent or by loadConversationFromNewMessageEdit when a new
	 * message is first sent.
	 */
	Conversation mConversation;
	Contact mContact;

	// Conversation view
	Cursor mConversationCursor;
	ConversationListAdapter mConversationListAdapter;
	Resources mResources;
	SortCursor mListViewSortCursor;
	ContentResolver mContentResolver;

	// Sms Tab members
	View mSmsView;
	TextView mSmsTv;
	Button mSmsSendButton;

	// Mms Tab members
	View mMmsView;
	TextView mMmsTv;
	Button mMsSendButton;

	// Mms General Members
	public Uri mMmsUri;
	/**
	 * Content URI created in MediaStore before launching the camera, so the capture app writes
	 * into that row; getLastImageUri may replace it after a photo is taken.
	 */
	private Uri mCapturedImageURI;
	SimpleCursorAdapter mSimpleContactAdapter;
	/**
	 * Cursor over all phone numbers backing the recipient auto-complete; opened in onResume and
	 * closed in onPause.
	 */
	Cursor mAutoCompleteCursor;
	MultiAutoCompleteTextView mEditContact;
	String mDraftMmsString = "";
	String mDraftSmsString = "";
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell picked media
	 * from captured media.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int TAKE_PICTURE = 2;
	private static final int SELECT_VIDEO = 3;
	private static final int TAKE_VIDEO = 4;
	/**
	 * Title given to the MediaStore row inserted for a capture, for photos and videos alike.
	 */
	private static final String PHOTO_FILE_NAME = "tempmms.jpg";
	private String mMmsToSendUri;
	/**
	 * Which compose pane is showing; saved in onSaveInstanceState and restored in onCreate,
	 * defaulting to SMS.
	 */
	private String mCurrentActivityDisplayState;
	PersistentSharedPreferences mPrefs;
	/**
	 * Non-null only while an ad banner is attached; showAd does nothing while it is set and
	 * HideAdCallback clears it.
	 */
	AdWhirlLayout mAdWhirlLayout;
	/**
	 * Timer that fires HideAdCallback through hideAdHandler; created with the first ad and
	 * cancelled when that ad is removed.
	 */
	private Timer mAdTimer;
	private Handler hideAdHandler;

	// Misc
	TFWorkingMessage mWorkingMmsMsg;
	/**
	 * Base content URIs for deletes; set in onStart, so deleteMessageFromConversation relies on
	 * onStart having run.
	 */
	public Uri mSmsUri;
	private final static String NEW_INCOMING_MM_CONSTRAINT = "(msg_box=1 AND read=0 AND (m_type=130 OR m_type=132))";

	long mListBackgroundColor;

	/**
	 * Restores the compose mode and attachment from saved state, sets up the compose panes and the
	 * recipient editor, and attaches the attachment picker to the insert button; all failures are
	 * logged instead of thrown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			Intent i = getIntent();
			long startTime = System.currentTimeMillis();

			// Launches from the unlock screen or from a notification must appear over the
			// keyguard, so the window is allowed to dismiss it, wake the screen and show while
			// locked; onPause clears the same flags.
			if (i.getAction() != null
					&& (i.getAction().equals("START_FROM_UNLOCK") || i
							.getAction().equals("FROM_NOTIFICATION"))) {

				this.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
			// Window features must be requested before setContentView, which is why this call
			// precedes it.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.conversation);

			Log.d("ConversationActivity:onCreate():START", " Exectution: "
					+ (System.currentTimeMillis() - startTime));

			// The status line stays hidden until a send animation makes it visible.
			TextView notImplementedText = (TextView) findViewById(R.id.conversationStatusText);
			notImplementedText.setVisibility(View.INVISIBLE);

			mContentResolver = getContentResolver();
			// Opening the conversation screen clears the new-message indicator kept by the
			// processing service.
			ProcessMessagesService.clearNewMessageIndicator(this);
			mPrefs = PersistentSharedPreferences.getInstance(this);
			Contact.init(this);

			Uri mmsToSendUri = null;

			if (savedInstanceState != null) {
				mCurrentActivityDisplayState = savedInstanceState
						.getString("ACTIVITY_STATE");
				mMmsToSendUri = savedInstanceState.getString("MMS_URI");
				mmsToSendUri = Uri.parse("content://media/" + mMmsToSendUri);
			}

			if (mCurrentActivityDisplayState == null) {
				mCurrentActivityDisplayState = ACTIVITY_SMS_STATE;
			}

			// Sets up the panes before configureEditContact so both text fields exist when the
			// recipient editor looks them up.
			configureMmsSmsButtons(mCurrentActivityDisplayState, mmsToSendUri);
			configureEditContact();

			// With no recipients yet the title reads as a new message; otherwise it shows the
			// recipients' names.
			if (mRecipients == null || mRecipients.size() == 0) {
				this.setTitle(getResources().getString(R.string.new_message));
			} else {
				setContactViews();
			}

			registerForContextMenu(getListView());

			int mBackGroundColor = EditPreferencesActivity
					.getDefaultBackgroundColor(ConversationActivity.this);
			getListView().setBackgroundColor(mBackGroundColor);

			getListView().setOnScrollListener(mScrollListener);
			Log.d("TIMER:" + DEBUG_TAG + ":onCreate():setBackgroundColor",
					"Exectution: " + (System.currentTimeMillis() - startTime));

			ImageButton insertMmsButton = (ImageButton) this
					.findViewById(R.id.insertMms);
			// Shows a four-item list from the mms_attachment_list array; the item's position in
			// that array picks pick-image, take-photo, pick-video or record-video.
			insertMmsButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					final CharSequence[] items = getResources()
							.getStringArray(R.array.mms_attachment_list);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getContext());
					builder.setTitle(getResources().getString(
							R.string.mms_action));
					builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int item) {

									// Each choice compares the tapped label with a fixed index of
									// the array, so the order of the array resource decides what
									// each entry does.
									if (items[item].equals(items[0])) {
										Intent i = new Intent(
												Intent.ACTION_PICK,
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(i, SELECT_PICTURE);
									} else if (items[item].equals(items[1])) {
										// A MediaStore row is inserted first and passed as
										// EXTRA_OUTPUT, so the camera stores its result at a URI
										// this activity already knows.
										ContentValues values = new ContentValues();
										values.put(MediaStore.Images.Media.TITLE,
												PHOTO_FILE_NAME);
										mCapturedImageURI = getContentResolver()
												.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														values);
										Intent i = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										i.putExtra(MediaStore.EXTRA_OUTPUT,
												mCapturedImageURI);
										startActivityForResult(i, TAKE_PICTURE);
									} else if (items[item].equals(items[2])) {
										Intent intent = new Intent();
										intent.setType("video/*");
										intent.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(
												Intent.createChooser(intent,
														"Select Video"), SELECT_VIDEO);
									} else if (items[item].equals(items[3])) {
										// The recording branch inserts its row into the video
										// table, so the returned URI path carries "video", which
										// configureMmsSmsButtons uses to treat it as a video.
										ContentValues values = new ContentValues();
										values.put(MediaStore.Images.Media.TITLE,
												PHOTO_FILE_NAME);
										mCapturedImageURI = getContentResolver()
												.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
														values);
										Intent i = new Intent(
												MediaStore.ACTION_VIDEO_CAPTURE);
										i.putExtra(MediaStore.EXTRA_OUTPUT,
												mCapturedImageURI);
										startActivityForResult(i, TAKE_VIDEO);
									}
								}
							});

					AlertDialog alert = builder.create();
					alert.show();

				}

			});

		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}

	}

	/**
	 * Tapping an MMS row opens its image through MmsDataManager, using the message id; SMS rows do
	 * nothing beyond the default handling.
	 */
	@Override
	public void onListItemClick(ListView parent, // The ListView
			View v, // The view of the ListItem
			int position, // The index of the ListItem
			long id // The row id of the ListItem
	) {
		super.onListItemClick(parent, v, position, id);

		// Find the clicked item
		Object item = parent.getItemAtPosition(position);
		ConversationMessage msg = (ConversationMessage) item;

		if ("mms".equals(msg.messageType)) {
			MmsDataManager.showMmsImage(this, String.valueOf(msg.id), 1);
		}
	}

	/**
	 * The menu item's id is its index in the options array and its order is the list position
	 * stored by onCreateContextMenu, so getOrder() recovers which message was long-pressed.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		super.onContextItemSelected(item);
		int menuItemIndex = item.getItemId();
		int selectedRow = item.getOrder();

		final ConversationMessage msg = (ConversationMessage) getListView()
				.getItemAtPosition(selectedRow);

		// Index 0 asks for confirmation and then deletes the message from its provider, from
		// mMessages and from the adapter before refreshing.
		if (menuItemIndex == 0) {
			AlertDialog.Builder delete = new AlertDialog.Builder(this);
			delete.setTitle(getResources().getString(R.string.delete_message));
			delete.setIcon(R.drawable.ic_launcher);
			delete.setNegativeButton(
					getResources().getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			delete.setPositiveButton(
					getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteMessageFromConversation(msg);
							mConversationListAdapter.notifyDataSetChanged();
							Toast toast = Toast
									.makeText(
											ConversationActivity.this,
											getResources().getString(
													R.string.message_deleted),
											500);
							toast.show();
						}
					});
			AlertDialog popUp = delete.create();
			popUp.show();

		} else if (menuItemIndex == 1) {
			// Index 1 copies the body of the message found in mMessages by its date key.
			ClipboardManager clipboard = (ClipboardManager) this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ConversationMessage message = mMessages.mConversationListItems
					.get(msg.date);
			clipboard.setText(message.body);
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.message_copied), 500);
			toast.show();
		} else if (menuItemIndex == 2) {
			// Index 2 forwards by starting this activity again with an action that readIntent
			// handles as a new compose prefilled with the copied body.
			Intent intent = new Intent(this, ConversationActivity.class);
			intent.setAction("START_NEW_CONVERSATION_FORWARD_MESSAGE");
			ConversationMessage message = mMessages.mConversationListItems
					.get(msg.date);
			intent.putExtra("copied_message", message.body);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);

		}
		return true;
	}

	/**
	 * Builds the long-press menu, using the MMS options array for MMS rows and the plain one
	 * otherwise.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			if (v.getId() == android.R.id.list) {
				ListView lv = (ListView) v;

				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

				CharSequence[] menuItems = null;
				Object item = this.getListView().getAdapter()
						.getItem(info.position);
				ConversationMessage msg = (ConversationMessage) item;
				if ("mms".equals(msg.messageType)) {
					menuItems = getResources().getStringArray(
							R.array.conversation_message_options_list_mms);
				} else {
					menuItems = getResources().getStringArray(
							R.array.conversation_message_options_list);
				}

				// Each entry gets its array index as item id and the row position as order;
				// onContextItemSelected reads both back.
				for (int i = 0; i < menuItems.length; i++) {
					menu.add(0, i, info.position, menuItems[i]);
				}
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Keeps the compose mode and attachment path so onCreate can rebuild the MMS pane after the
	 * activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Need to save the current mode (sms / mms to re-load after pause)
		try {

			outState.putString("ACTIVITY_STATE", mCurrentActivityDisplayState);

			if (mMmsToSendUri != null) {
				outState.putString("MMS_URI", mMmsToSendUri);
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Handles a new launch of the already running activity; setIntent makes later getIntent()
	 * calls, including the one in onResume, see this Intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		try {
			setIntent(intent);

			// Mark the conversation screen as active
			SharedPreferencesManager
					.getInstance(getApplicationContext())
					.putBooleanComplex(
							SharedPreferencesManager.CONVERSATION_ACTIVITY_ACTIVE,
							true);

			readIntent(intent);

			configureMmsSmsButtons(mCurrentActivityDisplayState, null);

			// mThreadId may still be "" or "-1" here; updateListViewData skips those values
			// itself.
			if (mThreadId != null) {
				updateListViewData(mThreadId, true, true);
			}

			// Notify the unlock activity that it's time to go away.
			Intent finishIntent = new Intent(UnlockActivity.END_UNLOCK_ACTIVITY);
			// Tells the unlock screen to finish now that the conversation is visible.
			sendBroadcast(finishIntent);

		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}

	}

	/**
	 * Marks the screen active, then creates the Handler and content observers and registers them
	 * together with the transaction receiver; onStop undoes each registration.
	 */
	@Override
	public void onStart() {
		super.onStart();

		try {
			SharedPreferencesManager
					.getInstance(getApplicationContext())
					.putBooleanComplex(
							SharedPreferencesManager.CONVERSATION_ACTIVITY_ACTIVE,
							true);

			useAnimations = EditPreferencesActivity
					.showConversationTranslateAnimations(this);

			MessagingNotification.init(this);

			// The Handler is created here, on the main thread, so every observer, the receiver and
			// the send callbacks post their codes to one queue handled on that thread.
			mHandler = new Handler(new SmsMmsHandlerCallback());
			mSmsObserver = new SmsContentObserver(mHandler);
			mContactsObserver = new ContactsObserver(mHandler);
			mImageStoreObserver = new ImageStoreObserver(mHandler);
			// Notifies on any change under the SMS provider, including descendant URIs.
			getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true,
					mSmsObserver);
			getContentResolver()
					.registerContentObserver(
							ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							true, mContactsObserver);
			getContentResolver().registerContentObserver(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
					mImageStoreObserver);
			// A completed transaction broadcast arrives as HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD
			// through UpdateViewReceiver.
			registerReceiver(mUpdateViewReceiver, new IntentFilter(
					"android.intent.action.TRANSACTION_COMPLETED_ACTION"));

			RatingRequestUI.DisplayRatingRequestDialog(this);

			// Refreshing the global ad profile may talk to a server, so it runs on a low-priority
			// background thread and only when TFWebHelper says it is time.
			Thread t = new Thread() {

				@Override
				public void run() {
					if (TFWebHelper
							.isItTimeToTalkToTheServer(getApplicationContext())) {
						TFWebHelper.getGlobalAdProfile(
								getApplicationContext(), false);
					}
				}
			};

			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

			// Delete calls pick one of these two providers depending on the message type.
			mSmsUri = Uri.parse("content://sms/");
			mMmsUri = Uri.parse("content://mms/");

			if (mThreadId != null && !"".equals(mThreadId)) {
				updateListViewData(mThreadId, true, true);
			}

			Intent utilityIntent = new Intent(this, TFUtilityService.class);
			this.startService(utilityIntent);

			// Reads the first-use date, which doAds measures all its ad windows from.
			PrivateAdProfile.getFirstUseDateMs(PersistentSharedPreferences
					.getInstance(this));

			TFLogger.start(this, EditPreferencesActivity.useFlurry(this));

		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Reads the current Intent to choose the thread, reloads the list, builds the contact
	 * auto-complete, and records this thread as the active conversation.
	 */
	@Override
	public void onResume() {

		super.onResume();
		try {
			long t = System.currentTimeMillis();
			// readIntent may change mThreadId and the compose mode, so the panes are configured
			// and the list refreshed only after it.
			readIntent(getIntent());
			configureMmsSmsButtons(mCurrentActivityDisplayState, null);
			updateListViewData(mThreadId, true, true);
			Log.d("TIMER:" + DEBUG_TAG + ":onResume():updateListViewData",
					"Exectution: " + (System.currentTimeMillis() - t));

			mResources = this.getResources();

			// Unfiltered cursor over every phone entry; typed text is narrowed later by
			// mFilterQueryProvider.
			mAutoCompleteCursor = getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone._ID,
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
									ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null,
							null);

			String[] from = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER };
			int[] to = new int[] { R.id.simpleContactName, R.id.simpleContactNumber };
			mSimpleContactAdapter = new SimpleCursorAdapter(this,
					R.layout.simple_contact, mAutoCompleteCursor, from, to);

			// The filter provider replaces this cursor with one matching the typed prefix.
			mSimpleContactAdapter.setFilterQueryProvider(mFilterQueryProvider);
			mSimpleContactAdapter
					.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
						// Turns a chosen suggestion into the text placed in the editor: the row's
						// number is looked up as a Contact and rendered as its name-and-number
						// string, after re-checking whether send may be enabled.
						public CharSequence convertToString(
								android.database.Cursor cur) {
							int index = cur
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
							String str = cur.getString(index);
							checkSendButtonEnabled();
							Contact c = Contact.get(str, true);
							return c.getNameAndNumber();
						}
					});

			mEditContact.setAdapter(mSimpleContactAdapter);

			// Clears the unseen count and notifications for mThreadId.
			markConversationRead(mConversation);

			// Stores the open thread id under ACTIVE_CONVERSATION; onPause resets it to "".
			PersistentSharedPreferences.getInstance(getApplicationContext())
					.putString("ACTIVE_CONVERSATION", mThreadId);

			// Notify the unlock activity that it's time to go away.
			Intent finishIntent = new Intent(UnlockActivity.END_UNLOCK_ACTIVITY);
			sendBroadcast(finishIntent);

		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Removes the selection overlay, closes the auto-complete cursor, clears the lock-screen
	 * window flags, forgets the active conversation and saves the current text as a draft with a
	 * toast.
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {

			final View smsView = findViewById(R.id.send_sms);
			TextView textEntryView = (TextView) smsView.findViewById(R.id.msgEditText);
			if (!textEntryView.getText().toString().equalsIgnoreCase("")) {

			}

			// The overlay view is held statically in SelectionOverlay, so it is detached here and
			// the static flag reset, and the overlay does not survive the pause.
			RelativeLayout pane1 = (RelativeLayout) this.findViewById(R.id.footer);
			View selectionWhiteOut = SelectionOverlay.mActionView;
			pane1.removeView(selectionWhiteOut);
			SelectionOverlay.mShowSelection = false;

			if (mAutoCompleteCursor != null && !mAutoCompleteCursor.isClosed()) {
				mAutoCompleteCursor.close();
			}

			this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			PersistentSharedPreferences.getInstance(getApplicationContext())
					.putString("ACTIVE_CONVERSATION", "");

			// Passing true shows "Draft Saved" when there is any text or attachment.
			saveDraft(true);

			if (VIEWED_MMS) {
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory())));
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}

	}

	/**
	 * Marks the screen inactive and unregisters each observer and the receiver registered in
	 * onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		try {

			SharedPreferencesManager
					.getInstance(this)
					.putBooleanComplex(
							SharedPreferencesManager.CONVERSATION_ACTIVITY_ACTIVE,
							false);

			// Unregister the observers
			if (mSmsObserver != null) {
				// Observers and the receiver are registered in onStart, where the handler and
				// observers are rebuilt, and released here.
				getContentResolver().unregisterContentObserver(mSmsObserver);
			}
			if (mMmsObserver != null) {
				getContentResolver().unregisterContentObserver(mMmsObserver);
			}
			if (mContactsObserver != null) {
				getContentResolver().unregisterContentObserver(mContactsObserver);
			}
			if (mImageStoreObserver != null) {
				getContentResolver().unregisterContentObserver(mImageStoreObserver);
			}
			if (mUpdateViewReceiver != null) {
				unregisterReceiver(mUpdateViewReceiver);
			}
			TFLogger.stop(this);

		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*
	 * Clear the unseen count and the notifications for this conversation.
	 */
	public void markConversationRead(Conversation conv) {
		// Works only for a known thread; the conv argument is not read.
		try {
			if (!"".equals(mThreadId) && mThreadId != null) {
				MessagingNotification.clearUnseenCount(this, mThreadId);
				MessagingNotification.trickNativeNotificationsNuclear(getApplicationContext());
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Finds the newest image row by descending _ID, re-inserts its file through insertImage and
	 * returns the new URI, also storing it in mCapturedImageURI; if nothing is found or the insert
	 * fails, the previously captured URI is returned.
	 */
	private Uri getLastImageUri() {
		Uri returnVal = null;

		try {
			String[] projection = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, MediaStore.Images.Media._ID + " DESC");
			if (cursor != null && cursor.moveToFirst()) {

				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Images.Media._ID));
				String fullPath = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				Log.d(DEBUG_TAG, "getLastImageId::id " + id);
				Log.d(DEBUG_TAG, "getLastImageId::path " + fullPath);
				if (!cursor.isClosed()) {
					cursor.close();
				}

				try {
					// insertImage throws FileNotFoundException when the file at the row's path
					// cannot be read; that case keeps the old mCapturedImageURI.
					returnVal = Uri.parse(MediaStore.Images.Media.insertImage(
							getContentResolver(), fullPath, null, null));
					mCapturedImageURI = returnVal;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		return (returnVal != null) ? returnVal : mCapturedImageURI;
	}

	/**
	 * Copies the conversation's recipient list into mRecipients.
	 */
	public void readContact(Conversation conversation) {
		try {
			mRecipients = conversation.getRecipients();
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Chooses the thread and compose mode from the Intent action: SENDTO opens or creates the
	 * thread for a number, SEND with a stream starts an MMS compose, the unlock, notification and
	 * default launches open a thread id from extras, the new-conversation actions start an empty
	 * or forwarded compose, and UPDATE_THREAD or CONVERSATION_LOADED only refresh the list.
	 */
	public void readIntent(Intent intent) {
		try {
			if (intent != null) {

				Contact.init(this);

				if (intent.getAction() != null
						&& intent.getAction().equals(
								"android.intent.action.SENDTO")) {
					// The data string is decoded and its "smsto:" scheme removed to leave the
					// number.
					String number = Uri.decode(intent.getDataString());

					number = number.replace("smsto:", "");
					// The number is wrapped in a URI that Conversation.get resolves, creating the
					// thread if needed.
					String text = "@value sms:" + number;
					mConversation = Conversation.get(this, Uri.parse(text),
							true);
					mThreadId = String.valueOf(mConversation.getThreadId());
					this.loadSavedDrafts();
					mRecipients = mConversation.getRecipients();
					if (mConversation.getRecipients().size() > 0) {
						readContact(mConversation);
					}

					// Messages load on a background task; results reach the list through
					// onProgressUpdate.
					MessagesAsyncTask mMessageLoader = new MessagesAsyncTask();
					mMessageLoader.execute(MessagesAsyncTask.LOAD_MESSAGES);

					FlurryAgent.logEvent("Conversation START_SEND_TO");

				} else if (intent.getAction() != null
						&& intent.getAction().equals("android.intent.action.SEND")) {
					// A shared stream switches straight to the MMS pane with that attachment and
					// returns, skipping the logging at the end.
					if (intent.getExtras() != null
							&& intent.getExtras().containsKey(
									"android.intent.extra.STREAM")) {
						try {
							// Without an open conversation the share becomes a new compose, using
							// "compose" draft keys and showing the recipient editor.
							if (mConversation == null) {
								mNewConversation = "true";
								mThreadId = "";
							}
							this.configureEditContact();
							Uri mmsToSendUri = (Uri) intent.getExtras()
									.getParcelable("android.intent.extra.STREAM");
							configureMmsSmsButtons(
									ACTIVITY_MMS_STATE, mmsToSendUri);
							return;
						} catch (Exception ex) {
							Log.e(getClass().getName(), ex.toString());
						}
					} else if (intent.getExtras().containsKey(
							"android.intent.extra.TEXT")) {
						// Shared plain text leads to no action here.
						return;
					}
				} else if (intent.getAction() != null
						&& intent.getAction().equals("START_FROM_UNLOCK")) {
					// This activity was launched from the unlock activity.
					mThreadId = intent.getStringExtra("threadId");
					// The unlock launch carries its id as "threadId", while the notification and
					// default launches use "thread_id"; a missing or non-numeric extra makes
					// Long.valueOf throw, which the outer catch logs.
					mConversation = Conversation.get(this,
							Long.valueOf(mThreadId), true);
					readContact(mConversation);
					setContactViews();
					mNewConversation = "false";
					this.configureEditContact();

					this.loadSavedDrafts();
					MessagesAsyncTask mMessageLoader = new MessagesAsyncTask();
					mMessageLoader.execute(MessagesAsyncTask.LOAD_MESSAGES);

					FlurryAgent.logEvent("Conversation START_FROM_UNLOCK");

				} else if (intent.getAction() != null
						&& intent.getAction().equals("START_NEW_CONVERSATION")) {
					// Clearing mThreadId makes draft keys and list refreshes treat this as a
					// compose with no thread.
					mNewConversation = "true";
					mThreadId = "";

					this.configureEditContact();

					this.loadSavedDrafts();
					FlurryAgent.logEvent("Conversation START_NEW_CONVERSATION");

				} else if (intent.getAction() != null
						&& intent.getAction().equals(
								"START_NEW_CONVERSATION_FORWARD_MESSAGE")) {
					mNewConversation = "true";
					// The forwarded body is placed in the SMS field by configureEditContact and
					// later by the SMS branch of configureMmsSmsButtons.
					mCopiedMessage = intent.getStringExtra("copied_message");

					mThreadId = "";
					this.configureEditContact();
					FlurryAgent
							.logEvent("Conversation START_NEW_CONVERSATION_FORWARD_MESSAGE");

				} else if (intent.getAction() != null
						&& intent.getAction().equals("UPDATE_THREAD")) {
					updateListViewData(mThreadId, true, true);

				} else if (intent.getAction() != null
						&& intent.getAction().equals("FROM_NOTIFICATION")) {

					this.mThreadId = intent.getStringExtra("thread_id");

					this.mConversation = Conversation.get(this,
							Long.valueOf(this.mThreadId), true);
					this.loadSavedDrafts();
					if (this.mConversation.getRecipients().size() > 0) {
						this.readContact(mConversation);
					}

					setContactViews();

					MessagesAsyncTask mMessageLoader = new MessagesAsyncTask();
					mMessageLoader.execute(MessagesAsyncTask.LOAD_MESSAGES);

					FlurryAgent.logEvent("Conversation START_FROM_NOTIFICATION");

				} else if (intent.getAction() != null
						&& intent.getAction().equals(CONVERSATION_LOADED)) {
					updateListViewData(mThreadId, true, true);

					FlurryAgent.logEvent("Conversation CONVERSATION_LOADED");

				} else {
					// Any other launch, including a null action, expects a "thread_id" extra.
					mThreadId = intent.getStringExtra("thread_id");

					this.mConversation = Conversation.get(this,
							Long.valueOf(this.mThreadId), true);

					this.loadSavedDrafts();

					MessagesAsyncTask mMessageLoader = new MessagesAsyncTask();
					mMessageLoader.execute(MessagesAsyncTask.LOAD_MESSAGES);

					if (this.mConversation.getRecipients().size() > 0) {
						this.readContact(mConversation);
					}
					setContactViews();

					FlurryAgent.logEvent("Conversation START_OTHER");
				}
				TFLogger.logEvent(DEBUG_TAG, "thread_id\t\t\t= " + mThreadId);
				TFLogger.logEvent(DEBUG_TAG, "_id\t\t\t\t= " + mMessageId);
				TFLogger.logEvent(DEBUG_TAG, "new_conversation\t= "
						+ mNewConversation);
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/*
	 * Refresh the listview containing messages for a conversation
	 */
	public void updateListViewData(String thread_id, boolean updateVisuals,
			boolean selectLastElement) {

		// Redraws the adapter and, when asked, jumps to the last row, then broadcasts
		// CONVERSATION_LOADED; nothing happens for "-1" or "".
		try {
			long t = System.currentTimeMillis();
			if (getListView() != null && !thread_id.equals("-1")
					&& !thread_id.equals("")) {

				if (updateVisuals && mConversationListAdapter != null) {
					mConversationListAdapter.notifyDataSetChanged();
				}

				// setSelection(count - 1) shows the newest message, since the list is ordered with
				// the newest last.
				if (selectLastElement) {
					getListView()
							.setSelection(getListView().getCount() - 1);
				}
				sendBroadcast(new Intent(CONVERSATION_LOADED));
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/*
	 * Configure the views and buttons of the MMS or SMS compose area.
	 */
	private void configureMmsSmsButtons(String which, Uri uriOfPicture) {
		// Looks up both panes each time, shows one and hides the other, carries typed text across,
		// and wires the send, remove and keyboard-send actions for the chosen pane.
		try {
			mMmsView = findViewById(R.id.send_mms);
			mSmsView = findViewById(R.id.send_sms);
			mMmsTv = (TextView) mMmsView.findViewById(R.id.msgEditText);
			mSmsTv = (TextView) mSmsView.findViewById(R.id.msgEditText);

			mSmsSendButton = (Button) mSmsView.findViewById(R.id.sendButton);
			mMsSendButton = (Button) mMmsView.findViewById(R.id.sendButton);

			// MMS mode copies the SMS text into the MMS field, prefers a saved MMS draft, loads a
			// preview and attaches the media to a fresh TFWorkingMessage.
			if (ACTIVITY_MMS_STATE.equals(which)) {
				mCurrentActivityDisplayState = ACTIVITY_MMS_STATE;
				mSmsView.setVisibility(View.GONE);
				mMmsView.setVisibility(View.VISIBLE);
				if (mSmsTv.getText() != null) {
					mMmsTv.setText("");
					mMmsTv.append(mSmsTv.getText());
				}

				final ImageView imgView = (ImageView) mMmsView
						.findViewById(R.id.mmsPreviewImage);
				if (uriOfPicture != null) {
					mMmsToSendUri = uriOfPicture.getPath();
				}
				// A stored MMS draft replaces the copied text only when both a draft URI and draft
				// text exist.
				if (hasMmsSavedDrafts()) {
					mMmsTv.setText("");
					mMmsTv.append(mDraftMmsString);
				}

				checkSendButtonEnabled();

				// This is image (1) or video (2)?
				String fullPathToImage = "content://media/" + mMmsToSendUri;
				// The attachment counts as a video only when its URI string contains "video", as
				// MediaStore video URIs do; otherwise it is treated as an image.
				int attachmentType = WorkingMessage.IMAGE;
				if (fullPathToImage != null && fullPathToImage.contains("video")) {
					attachmentType = WorkingMessage.VIDEO;
				}

				// Image previews load on a low-priority LoadImageThread, while a video thumbnail
				// is built here on the calling thread.
				if (attachmentType == WorkingMessage.IMAGE) {
					final LoadImageThread liThread = new LoadImageThread(
							imgView, Uri.parse(fullPathToImage));
					liThread.setPriority(Thread.MIN_PRIORITY);
					liThread.start();
				} else {
					Bitmap bm = VideoAttachmentView.createVideoThumbnail(this,
							Uri.parse(fullPathToImage));
					imgView.setImageBitmap(bm);
				}

				final Button removeButton = (Button) this
						.findViewById(R.id.removeMmsButton);
				// Removing the attachment returns the screen to SMS mode, which carries the MMS
				// text back to the SMS field.
				removeButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {
						configureMmsSmsButtons(ACTIVITY_SMS_STATE, null);
						Toast.makeText(getBaseContext(), "MMS Removed", 1000).show();
					}
				});

				// setAttachment reports a result code; any code other than OK shows a dialog whose
				// OK button drops back to SMS mode.
				mWorkingMmsMsg = TFWorkingMessage.createEmpty(this);

				int result = mWorkingMmsMsg.setAttachment(attachmentType,
						Uri.parse(fullPathToImage), true);

				String errorMsg = "";

				if (result == WorkingMessage.UNSUPPORTED_TYPE)
					errorMsg = "Unsupported Image or Video Type";

				if (result == WorkingMessage.MESSAGE_SIZE_EXCEEDED)
					errorMsg = "Message size limit reached.  Sorry, you cannot attach this to your message.";

				if (result == WorkingMessage.IMAGE_TOO_LARGE)
					errorMsg = "Message size limit reached.  Sorry, you cannot attach this to your message.";

				if (result != WorkingMessage.OK) {

					AlertDialog.Builder error = new AlertDialog.Builder(this);
					error.setTitle(getResources().getString(R.string.information));
					error.setIcon(R.drawable.ic_launcher);
					error.setMessage(errorMsg);
					error.setPositiveButton(
							getResources().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									configureMmsSmsButtons(ACTIVITY_SMS_STATE, null);
									Toast.makeText(getBaseContext(), "Media Removed", 1000).show();
								}
							});
					error.show();
				}
				// Both buttons are enabled after the result check, including after a rejected
				// attachment, until the dialog's OK reverts the pane.
				mMsSendButton.setEnabled(true);
				removeButton.setEnabled(true);

				// The keyboard's send action clicks the MMS send button and toggles the soft
				// keyboard.
				mMmsTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;

						if (actionId == EditorInfo.IME_ACTION_SEND) {
							mMsSendButton.performClick();
							InputMethodManager imgr = (InputMethodManager) ConversationActivity.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imgr.toggleSoftInput(0, 0);
							handled = true;
						}
						return handled;
					}
				});

				// Resolves recipients into mConversation first, since the working message needs a
				// conversation before sending.
				mMsSendButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {

						try {
							loadConversationFromNewMessageEdit();

							mThreadId = String.valueOf(mConversation
									.getThreadId());

							mWorkingMmsMsg
									.setConversation(ConversationActivity.this.mConversation);
							// Both buttons stay disabled until the pane is rebuilt; the sent
							// callback rebuilds it in SMS mode.
							removeButton.setEnabled(false);
							mMsSendButton.setEnabled(false);

							Spanned st = (Spanned) mMmsTv.getText();
							if (st != null) {
								// Text is attached only when its HTML form is non-empty, so an
								// attachment-only message sends without text.
								if (!Html.toHtml(st).equals("")) {
									mWorkingMmsMsg.setText(st);
								}
							}
							mSmsTv.setText("");
							mMmsTv.setText("");

							// Sending runs on a low-priority thread; onPreMessageSent and
							// onMessageSent are called from the send and post their UI work to
							// mHandler.
							Thread sendThread = new Thread(new Runnable() {
								public void run() {

									RateController
											.init(getBaseContext());
									if (!MONKEY_RUNNER)
										mWorkingMmsMsg.send();
									FlurryAgent.logEvent("SEND_MMS");
									mPrefs.putLong(
											NUMBER_SENT_MESSAGES,
											(mPrefs
													.getLong(NUMBER_SENT_MESSAGES) + 1));

								}
							});

							sendThread
									.setPriority(Thread.MIN_PRIORITY);
							sendThread.start();

						} catch (Exception e) {
							TFLogger.logEvent(DEBUG_TAG, e);
						}
					}
				});

				// Stores the MMS draft state without a toast, so the attachment survives if the
				// screen is left before sending.
				saveDraft(false);

			}

			// SMS mode puts any forwarded body first, then appends the MMS field's text, and lets
			// a saved SMS draft override both.
			if (ACTIVITY_SMS_STATE.equals(which)) {
				mCurrentActivityDisplayState = ACTIVITY_SMS_STATE;
				mSmsView.setVisibility(View.VISIBLE);
				mMmsView.setVisibility(View.GONE);
				if (mMmsTv.getText() != null) {
					mSmsTv.setText("");
					if (mCopiedMessage != null
							|| "".equals(mCopiedMessage)) {
						mSmsTv.setText(mCopiedMessage);
					}
					mSmsTv.append(mMmsTv.getText());
				}
				if (hasSmsSavedDrafts()) {
					mSmsTv.setText("");
					mSmsTv.append(mDraftSmsString);
				}

				checkSendButtonEnabled();

				mSmsTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						boolean handled = false;

						if (actionId == EditorInfo.IME_ACTION_SEND) {
							mSmsSendButton.performClick();
							InputMethodManager imgr = (InputMethodManager) ConversationActivity.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imgr.toggleSoftInput(0, 0);
							handled = true;
						}
						return handled;
					}
				});

				// Sends only non-empty text: the field is converted to HTML so emoticon images
				// survive, recipients are resolved, then the fields and the forwarded body are
				// cleared and the sent counter grows by one.
				mSmsSendButton.setOnClickListener(new View.OnClickListener() {
					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						return false;
					}

					public void onClick(final View v) {
						try {
							Spanned t = (Spanned) mSmsTv.getText();
							if (t != null) {
								String msgText = Html.toHtml(t);
								if (!msgText.equals("")) {
									loadConversationFromNewMessageEdit();
									sendSMS(
											getBaseContext(),
											msgText);
									mSmsTv.setText("");
									mMmsTv.setText("");
									mCopiedMessage = "";

									mPrefs.putLong(
											NUMBER_SENT_MESSAGES,
											(mPrefs
													.getLong(NUMBER_SENT_MESSAGES) + 1));
									FlurryAgent.logEvent("SEND_SMS");
								}
							}
						} catch (Exception e) {
							TFLogger.logEvent(DEBUG_TAG, e);
						}
					}
				});

				// Re-evaluates the send buttons on every edit of the SMS text.
				mSmsTv.addTextChangedListener(new TextWatcher() {

					public void beforeTextChanged(CharSequence s,
							int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						checkSendButtonEnabled();
					}

					public void afterTextChanged(
							final Editable editable) {
					}
				});

			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Accepts picked or captured media only when its URI path contains "external/" and switches to
	 * MMS mode with it; other media get an information dialog and the screen is left unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == SELECT_PICTURE || requestCode == SELECT_VIDEO) {
					Uri selectedImageUri = imageReturnedIntent.getData();

					// Media whose path lacks "external/", such as content from another provider,
					// is refused with can_only_send_local_media.
					if (selectedImageUri.getPath()
							.contains("external/")) {
						configureMmsSmsButtons(
								ACTIVITY_MMS_STATE, selectedImageUri);
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(getResources().getString(
								R.string.information));
						builder.setIcon(getResources().getDrawable(
								R.drawable.ic_launcher));
						builder.setMessage(getResources().getString(
								R.string.can_only_send_local_media));
						builder.setPositiveButton(
								getResources().getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
									}
								});
						builder.show();
					}
				}

				if (requestCode == TAKE_PICTURE || requestCode == TAKE_VIDEO) {
					// For a taken picture, getLastImageUri updates mCapturedImageURI when it can
					// re-insert the newest image. Otherwise the URI created before launching the
					// camera is used.
					if (requestCode == TAKE_PICTURE)
						getLastImageUri();

					// Capture results use the URI prepared before launching the camera, or the one
					// getLastImageUri stored for photos.
					if (mCapturedImageURI.getPath().contains("external/")) {
						configureMmsSmsButtons(ACTIVITY_MMS_STATE,
								mCapturedImageURI);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(getResources().getString(
								R.string.information));
						builder.setIcon(getResources().getDrawable(
								R.drawable.ic_launcher));
						builder.setMessage(getResources().getString(
								R.string.can_only_send_local_media));
						builder.setPositiveButton(
								getResources().getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
									}
								});
						builder.show();
					}

				}

			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Returns the DATA column of the given MediaStore URI, or "" when the query or read fails; the
	 * cursor is closed on both paths.
	 */
	public String getMediaStorePath(Uri selectedImageUri) {
		String returnVal = "";
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(selectedImageUri,
					projection, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			returnVal = cursor.getString(column_index);
			cursor.close();
		} catch (Exception e) {
			try {
				TFLogger.logEvent(DEBUG_TAG, e, cursor);
			} catch (Exception e1) {
				TFLogger.logEvent(DEBUG_TAG, e1);
			}
			if (cursor != null)
				cursor.close();
		}
		return returnVal;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.conversation_activity_menu, menu);
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		return true;
	}

	/**
	 * Handles settings, the emoticon picker and the toggle of multi-select deletion; any exception
	 * is logged and the item counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			boolean returnVal = false;
			if (item.getItemId() == R.id.settings) {
				startActivity(new Intent(this, EditPreferencesActivity.class));
				returnVal = true;
			} else if (item.getItemId() == R.id.add_emoticon) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Insert Smiley");

				List<Map<String, Object>> objRows = new ArrayList<Map<String, Object>>();

				// The icon, label and shortcut arrays in SmileyHelper are parallel, so index i of
				// each describes the same emoticon.
				for (int i = 0; i < SmileyHelper._intSmileyEmoticons.length; i++) {
					objRows.add(SmileyHelper.createIconDetailListItemMap(
							SmileyHelper._intSmileyEmoticons[i],
							SmileyHelper._strEmoticonLabels[i],
							SmileyHelper._strShortcuts[i]));
				}
				final View sendView = findViewById(R.id.send_sms);

				String[] strKeys = { "icon", "label", "shortcut" };
				int[] intViewIds = { R.id.icon_smiley,
						R.id.text_smiley_label, R.id.text_smiley_shortcut };
				SimpleAdapter objEmoticonList = new SimpleAdapter(this,
						objRows, R.layout.emoticon_list_item, strKeys,
						intViewIds);

				// A tapped emoticon appends its text shortcut to the SMS field, whichever pane is
				// showing.
				builder.setAdapter(objEmoticonList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int intPosition) {
							EditText tv = (EditText) sendView
									.findViewById(R.id.msgEditText);
							String smiley = SmileyHelper._strShortcuts[intPosition];
							tv.append(smiley);
						}
					});
				builder.show();
				returnVal = true;
			} else if (item.getItemId() == R.id.delete_multiple_messages) {
				// The static flag flips on each press: turning on inflates the overlay over the
				// message root with callbackHandler, turning off detaches the static action view
				// from the footer.
				SelectionOverlay.mShowSelection = !SelectionOverlay.mShowSelection;
				if (SelectionOverlay.mShowSelection) {
					RelativeLayout pane1 = (RelativeLayout) this
							.findViewById(R.id.conversation_message_root);
					SelectionOverlay overlayView = new SelectionOverlay();
					overlayView.inflate(this, pane1, callbackHandler);
				} else {
					RelativeLayout pane1 = (RelativeLayout) this
							.findViewById(R.id.footer);
					View selectionWhiteOut = SelectionOverlay
							.mActionView;
					pane1.removeView(selectionWhiteOut);
				}
				mConversationListAdapter.notifyDataSetChanged();
				returnVal = true;

			} else {
				returnVal = super.onOptionsItemSelected(item);
			}
			return returnVal;
		} catch (Exception e) {
			try {
				TFLogger.logEvent(DEBUG_TAG, e);
				return true;
			} catch (Exception e1) {
				TFLogger.logEvent(DEBUG_TAG, e1);
			}
			return true;

		}
	}

	/**
	 * Deletes one row from the SMS or MMS provider by _id, adds the number of deleted rows to
	 * mNumDeleted, and removes the message from mMessages by date and from the adapter.
	 */
	private void deleteMessageFromConversation(ConversationMessage msg) {
		try {
			Uri uri = mSmsUri;
			Long id = msg.id;
			if ("mms".equals(msg.messageType)) {
				uri = mMmsUri;
			}
			// Deleted from its own store only; the next message load reads and resets mNumDeleted.
			mNumDeleted += getContentResolver().delete(uri, "_id=?", new String[] { String.valueOf(id) });
			// mMessages is keyed by message date, so two messages with the same date share one
			// entry there.
			mMessages.deleteMessage(getContentResolver(), Long.valueOf(msg.date));
			mConversationListAdapter.deleteMessage(msg, false);
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Sets the title to the recipient names only when recipients are known.
	 */
	private void setContactViews() {
		try {
			if (mRecipients != null) {
				String title = getDisplayName();
				setTitle(title);
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Resolves an HTML image source name to a drawable resource of this package; an unknown name
	 * gives resource id 0 and returns null.
	 */
	public Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable emoticon = null;

			try {
				int resourceId = getResources().getIdentifier(source,
						"drawable", getPackageName());
				if (resourceId == 0) {
					emoticon = null;
				} else {
					emoticon = getResources().getDrawable(resourceId);
					// Bounds are set to the drawable's natural size because a drawable without
					// bounds is drawn with zero size.
					emoticon.setBounds(0, 0,
							emoticon.getIntrinsicWidth(),
							emoticon.getIntrinsicHeight());
				}
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
			return emoticon;
		}
	};

	/**
	 * Shows the "sending" text in the status line and starts the translate animation; fill is
	 * enabled so the animated state holds after it ends.
	 */
	private void showSendingMessage() {

		try {
			Animation translateAndFade = AnimationUtils
					.loadAnimation(this,
							R.anim.translate_right_message_status);

			translateAndFade.reset();
			translateAndFade.setFillEnabled(true);
			final TextView tv = (TextView) findViewById(R.id.conversationStatusText);
			tv.setText(R.string.sending_message);
			tv.setVisibility(View.VISIBLE);
			tv.clearAnimation();
			tv.startAnimation(translateAndFade);
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}

	}

	/**
	 * Replays the sent animation set on the status line, restarting any animation already running
	 * on it.
	 */
	private void showSentMessage() {
		try {
			boolean returnEarly = false;

			if (!returnEarly) {

				AnimationSet translateAndFade = (AnimationSet) AnimationUtils.loadAnimation(
						this, R.anim.sent_message_animation_set);

				translateAndFade.reset();
				final TextView tv2 = (TextView) findViewById(R.id.conversationStatusText);
				tv2.setText(R.string.sending_message);
				tv2.clearAnimation();
				tv2.startAnimation(translateAndFade);
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}

	}

	/**
	 * Sets the failure text and plays the failure animation set on the status line.
	 */
	private void showFailedMessage() {
		try {
			AnimationSet translateAndFade = (AnimationSet) AnimationUtils
					.loadAnimation(this,
							R.anim.sent_fail_message_animation_set);

			translateAndFade.reset();
			final TextView tv2 = (TextView) findViewById(R.id.conversationStatusText);
			tv2.setText(R.string.failure);
			tv2.clearAnimation();
			tv2.startAnimation(translateAndFade);
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Any change to contacts only redraws the list, so names and avatars are re-rendered.
	 */
	private class ContactsObserver extends ContentObserver {

		public ContactsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfUpdate) {
			super.onChange(selfUpdate);
			try {
				if (mConversationListAdapter != null) {
					mConversationListAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}

	/**
	 * Turns any SMS provider change into HANDLER_SMSMSG_CONTENTUPDATE on the Handler, which
	 * reloads messages.
	 */
	private class SmsContentObserver extends ContentObserver {
		Handler handler;

		public SmsContentObserver(Handler h) {
			super(h);
			handler = h;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);

			try {
				if (handler != null) {
					handler.sendEmptyMessage(HANDLER_SMSMSG_CONTENTUPDATE);
				}
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}

		}
	}

	/**
	 * Posts an MMS content update and marks the current conversation read on each change.
	 */
	private class MmsContentObserver extends ContentObserver {
		Handler handler;

		public MmsContentObserver(Handler h) {
			super(h);
			handler = h;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);

			try {
				if (handler != null) {
					handler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE);
				}
				ConversationActivity.this.markConversationRead(ConversationActivity.this.mConversation);

			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}

	/**
	 * Changes to the external image store trigger the same reload as an MMS content change.
	 */
	private class ImageStoreObserver extends ContentObserver {

		Handler mHandler;

		public ImageStoreObserver(Handler h) {
			super(h);
			mHandler = h;
		}

		@Override
		public void onChange(boolean selfUpdate) {
			super.onChange(selfUpdate);
			try {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE);
				}
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}

		}
	}

	/**
	 * Example: typing "Jo" queries phone entries whose display name matches "Jo%", that is, starts
	 * with "Jo".
	 */
	FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
		public Cursor runQuery(CharSequence str) {

			// The typed text is passed as a selection argument, not spliced into the SQL
			return getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone._ID,
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
									ContactsContract.CommonDataKinds.Phone.NUMBER },
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
							new String[] { str + "%" }, null);
		}
	};

	/**
	 * Counts one more text for today, then checks which ad window today falls in, measured in days
	 * from the first-use date plus the no-ad period, and shows an ad when that window's rules
	 * allow; shown ads update the stored previous-ad time, the daily flag or the per-ad text
	 * count.
	 */
	public void doAds(Context context, boolean fromSend) {
		try {
			// checkForNewDay runs first so today's counters start fresh before this send is
			// counted.
			PrivateAdProfile.checkForNewDay(mPrefs);
			PrivateAdProfile.setTextsToday(mPrefs,
					PrivateAdProfile.getTextsToday(mPrefs) + 1);

			long now = System.currentTimeMillis();
			// Today's date
			Calendar todaysDate = Calendar.getInstance();
			todaysDate.setTimeInMillis(now);

			// First time loaded date
			Calendar firstusedate = Calendar.getInstance();
			firstusedate.setTimeInMillis(PrivateAdProfile.getFirstUseDateMs(mPrefs));

			// Window bounds are offsets in days from first use: no ads for no_ad_period days, then
			// windows ending at no_ad_period plus each window start value.
			int no_ad_period = (int) PrivateAdProfile.getNoAdPeriodDays();

			int first_window_start = GlobalAdProfile.getFirstWindowStart(mPrefs);
			int second_window_start = GlobalAdProfile.getSecondWindowStart(mPrefs);
			int third_window_start = GlobalAdProfile.getThirdWindowStart(mPrefs);
			int final_window_start = GlobalAdProfile.getFinalWindowStart(mPrefs);

			// Date of most recent ad
			Calendar prevAdDate = Calendar.getInstance();
			prevAdDate.setTimeInMillis(PrivateAdProfile.getTimeOfPreviousAdMs(mPrefs));

			boolean sendMessage = fromSend;

			// Hours come from the local calendar, while the day numbers below are whole days since
			// the epoch by integer division.
			int hourOfDay = todaysDate.get(Calendar.HOUR_OF_DAY);
			int hourOfDayPrevAd = prevAdDate.get(Calendar.HOUR_OF_DAY);

			int dayNumberToday = millisecondsToDays(todaysDate.getTimeInMillis());
			int dayNumberFirst = millisecondsToDays(firstusedate.getTimeInMillis());

			Boolean adFlagShown = false;

			// FIRST WINDOW
			if ((todaysDate.after(calendarAddDays(firstusedate, no_ad_period)))
					&& todaysDate
							.before(calendarAddDays(firstusedate, no_ad_period
									+ first_window_start))) {

				// Example: with first_window_start 3 and five whole days since first use,
				// dayNumber is 5 + 3 = 8, an even day, so an ad may show after 14:00 if more than
				// a day has passed since the previous ad.
				int dayNumber = millisecondsToDays(todaysDate.getTimeInMillis())
						- millisecondsToDays(firstusedate.getTimeInMillis()) + first_window_start;

				// If this is an even day of the first window, show ad.
				if (dayNumber % 2 == 0) {
					if (sendMessage && hourOfDay >= 14
							&& todaysDate.after(calendarAddDays(prevAdDate, 1))) {

						this.showAd(context);
						PrivateAdProfile.setTimeOfPreviousAd(mPrefs, now);
						adFlagShown = true;
					}
				}

			} // END FIRST WINDOW

			else if ((todaysDate.after(calendarAddDays(firstusedate, no_ad_period
					+ first_window_start))) // SECOND WINDOW
					&& todaysDate
							.before(calendarAddDays(firstusedate, no_ad_period
									+ second_window_start))) {

				// Second window: at most one ad per day, after 14:00, tracked by the AdsTodayFlag
				// preference.
				if (sendMessage && (hourOfDay >= 14) // is time after 2:00pm
						&& !PrivateAdProfile.AdsTodayFlag(mPrefs)) {

					this.showAd(context);
					PrivateAdProfile.setAdsTodayFlag(mPrefs, true);
					PrivateAdProfile.setTimeOfPreviousAd(mPrefs, now);
					adFlagShown = true;
				}
			}

			else if ((todaysDate.after(calendarAddDays(firstusedate, no_ad_period
					+ second_window_start))) // THIRD WINDOW
					&& todaysDate
							.before(calendarAddDays(firstusedate, no_ad_period
									+ third_window_start))) {

				// Third window: an ad shows on the first send of a calendar day different from the
				// previous ad's day.
				if (sendMessage
						&& ((hourOfDay <= 12) || (hourOfDay >= 13))
						&& (todaysDate.get(Calendar.DAY_OF_YEAR) != prevAdDate
								.get(Calendar.DAY_OF_YEAR))) {

					this.showAd(context);
					PrivateAdProfile.setTimeOfPreviousAd(mPrefs, now);
					adFlagShown = true;

				}

				// not 12pm-12:59pm
				// has it been 2 hours since the last one?
				// if so show an ad
				if (!PrivateAdProfile.AdsTodayFlag(mPrefs) && sendMessage
						&& ((hourOfDay < 12) || (hourOfDay >= 13))
						&& hourOfDay >= (hourOfDayPrevAd + 2)) {

					// A further ad may show the same day when the daily flag is not set, the hour
					// is not 12, and the hour is at least two past the previous ad's hour.
					this.showAd(context);
					PrivateAdProfile.setTimeOfPreviousAd(mPrefs, now);
					PrivateAdProfile.setAdsTodayFlag(mPrefs, true);
					adFlagShown = true;
				}

			}

			// FINAL WINDOW
			else if (todaysDate.after(calendarAddDays(firstusedate, no_ad_period + third_window_start
					- 1))) {
				// Day number within the final window.
				int dayNumber = millisecondsToDays(todaysDate.getTimeInMillis())
						- (millisecondsToDays(firstusedate.getTimeInMillis()) + no_ad_period
								+ third_window_start - 1);

				// dayNumber counts from the last day of the third window, clamped to at least 1,
				// so the interpolation below starts at its beginning value.
				if (dayNumber < 1) {
					dayNumber = 1;
				}

				int textsPerAd = 0;

				if (dayNumber < GlobalAdProfile.textsPerAdTransitionTime_Days) {
					// Linear step from beginTextsPerAd to endTextsPerAd with integer division; for
					// example, begin 10, end 4 and a 5-day transition give 10 - (6 * 2 / 4) = 7
					// texts per ad on day 3.
					textsPerAd = GlobalAdProfile.beginTextsPerAd
							- ((GlobalAdProfile.beginTextsPerAd - GlobalAdProfile.endTextsPerAd)
									* (dayNumber - 1) / (GlobalAdProfile.textsPerAdTransitionTime_Days - 1));

				} else {
					textsPerAd = GlobalAdProfile.endTextsPerAd;
				}

				int adInterval = 0;

				// Same interpolation for the minimum minutes between ads, reaching
				// endAdInterval_Mins once dayNumber reaches the transition length.
				if (dayNumber < GlobalAdProfile.adIntervalTransitionTime_Days) {
					adInterval = GlobalAdProfile.beginAdInterval_Mins
							- ((GlobalAdProfile.beginAdInterval_Mins - GlobalAdProfile.endAdInterval_Mins)
									* (dayNumber - 1) / (GlobalAdProfile.adIntervalTransitionTime_Days - 1));
				} else {
					adInterval = GlobalAdProfile.endAdInterval_Mins;
				}

				// On the day the final window starts, the first ad also requires more texts today
				// than textsBeforeFirstAd.
				if ((dayNumberToday == dayNumberFirst + no_ad_period + third_window_start)
						&& (PrivateAdProfile.getTextsToday(mPrefs) > GlobalAdProfile.textsBeforeFirstAd)
						&& sendMessage) {

					// The first ad of that day resets the per-ad text counter and sets the daily
					// flag.
					if (!PrivateAdProfile.AdsTodayFlag(mPrefs)) {
						this.showAd(context);
						adFlagShown = true;
						PrivateAdProfile.setTimeOfPreviousAd(mPrefs, now);
						PrivateAdProfile.setTextCountPerAd(mPrefs, 0);
						PrivateAdProfile.setAdsTodayFlag(mPrefs, true);

					} else if (PrivateAdProfile.AdsTodayFlag(mPrefs)) {

						// Later texts that day count toward the next ad, which shows once the
						// interval has passed since the previous ad and enough texts were sent.
						int textCount = PrivateAdProfile.getTextCountPerAd(mPrefs);
						textCount++;
						PrivateAdProfile.setTextCountPerAd(mPrefs, textCount);

						textCount = PrivateAdProfile.getTextCountPerAd(mPrefs);

						// Example: with a 30-minute interval the next ad needs now beyond the
						// previous ad time plus 30 * 60,000 = 1,800,000 ms.
						long prevAdTime = prevAdDate
								.getTimeInMillis();

						// Ad interval in milliseconds.
						long interval = ((long) (adInterval) * (1000 * 60));

						// Adds the interval to the previous ad
						// time.
						prevAdTime += interval;

						// Checks if the previous ad time plus the
						// interval have passed.
						if ((now > (prevAdTime)) && (textCount >= textsPerAd)) {

							this.showAd(context);
							adFlagShown = true;
							PrivateAdProfile.setTimeOfPreviousAd(mPrefs, now);
							PrivateAdProfile.setTextCountPerAd(mPrefs, 0);

						}

					}

				}

				// After that first day every send increments the per-ad text count and checks the
				// same interval and count rule; the two branches differ only in whether the daily
				// flag gets set.
				if ((todaysDate.after(calendarAddDays(firstusedate, no_ad_period
						+ third_window_start))) && sendMessage) {

					if (!PrivateAdProfile.AdsTodayFlag(mPrefs)) {
						// Update the text count per ad.
						int textCount = PrivateAdProfile.getTextCountPerAd(mPrefs);
						textCount++;
						PrivateAdProfile.setTextCountPerAd(mPrefs, textCount);

						textCount = PrivateAdProfile.getTextCountPerAd(mPrefs);

						long prevAdTime = prevAdDate
								.getTimeInMillis();

						// Ad interval in milliseconds.
						long interval = ((long) (adInterval) * (1000 * 60));

						// Adds the interval to the previous ad
						// time.
						prevAdTime += interval;

						// Checks if the previous ad time plus the
						// interval have passed.
						if ((now > (prevAdTime)) && (textCount >= textsPerAd)) {

							this.showAd(context);
							adFlagShown = true;
							PrivateAdProfile.setTimeOfPreviousAd(mPrefs, now);
							PrivateAdProfile.setTextCountPerAd(mPrefs, 0);
							PrivateAdProfile.setAdsTodayFlag(mPrefs, true);
						}

					} else if (PrivateAdProfile.AdsTodayFlag(mPrefs)) {

						// Update the text count per ad.
						int textCount = PrivateAdProfile.getTextCountPerAd(mPrefs);
						textCount++;
						PrivateAdProfile.setTextCountPerAd(mPrefs, textCount);

						textCount = PrivateAdProfile.getTextCountPerAd(mPrefs);

						long prevAdTime = prevAdDate
								.getTimeInMillis();

						// Ad interval in milliseconds.
						long interval = ((long) (adInterval) * (1000 * 60));

						// Adds the interval to the previous ad
						// time.
						prevAdTime += interval;

						// Checks if the previous ad time plus the
						// interval have passed.
						if ((now > (prevAdTime)) && (textCount >= textsPerAd)) {
							// UPDATE COUNT AND DATE
							this.showAd(context);
							adFlagShown = true;
							PrivateAdProfile.setTimeOfPreviousAd(mPrefs, now);
							PrivateAdProfile.setTextCountPerAd(mPrefs, 0);
						}

					}

				}

			} // FINAL WINDOW

			// The lines below only log the profile values and the outcome.
			Log.d(DEBUG_TAG, "AdProfile----> NoAdPeriod = " + no_ad_period);
			Log.d(DEBUG_TAG, "AdProfile----> BeginTextsPerAD = "
					+ GlobalAdProfile.beginTextsPerAd);
			Log.d(DEBUG_TAG, "AdProfile----> EndTextPerAd = " + GlobalAdProfile.endTextsPerAd);

			Log.d(DEBUG_TAG, "AdProfile----> TextsPerAdTransitionTime(days) = "
					+ GlobalAdProfile.textsPerAdTransitionTime_Days);
			Log.d(DEBUG_TAG, "AdProfile----> TextsBeforeFirstAd = "
					+ GlobalAdProfile.textsBeforeFirstAd);
			Log.d(DEBUG_TAG, "AdProfile----> BeginAdInterval(mins) = "
					+ GlobalAdProfile.beginAdInterval_Mins);
			Log.d(DEBUG_TAG, "AdProfile----> EndAdInterval(mins) = "
					+ GlobalAdProfile.endAdInterval_Mins);
			Log.d(DEBUG_TAG, "AdProfile----> AdIntervalTransitionTime(days) = "
					+ GlobalAdProfile.adIntervalTransitionTime_Days);
			Log.d(DEBUG_TAG, "AdProfile----> FirstWindowStart(days) = " + first_window_start);
			Log.d(DEBUG_TAG, "AdProfile----> SecondWindowStart(days) = " + second_window_start);
			Log.d(DEBUG_TAG, "AdProfile----> ThirdWindowStart(days) = " + third_window_start);
			Log.d(DEBUG_TAG, "AdProfile----> FinalWindowStart(days) = " + final_window_start);
			Log.d(DEBUG_TAG, "AdProfile----> Todays Date(ms) = " + todaysDate.getTimeInMillis());
			Log.d(DEBUG_TAG,
					"AdProfile----> Todays Date(date) = " + todaysDate.getTime().toLocaleString());

			Log.d(DEBUG_TAG, "AdProfile----> First Use Date(ms) = " + firstusedate.getTimeInMillis());
			Log.d(DEBUG_TAG, "AdProfile----> First Use Date(date) = "
					+ firstusedate.getTime().toLocaleString());
			Log.d(DEBUG_TAG, "AdProfile----> Sent Texts = " + PrivateAdProfile.getTextsToday(mPrefs));
			Log.d(DEBUG_TAG, "AdProfile----> Text Count Per Ad = "
					+ PrivateAdProfile.getTextCountPerAd(mPrefs));
			Log.d(DEBUG_TAG, "AdProfile----> AD SHOWN = " + adFlagShown);

		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Returns a new Calendar exactly days * 86,400,000 ms after sday, without calendar-day
	 * adjustment; calendarAddDays(c, 2) lands 172,800,000 ms later.
	 */
	public Calendar calendarAddDays(Calendar sday, long days) {
		Calendar day = Calendar.getInstance();
		long dayTime = daysToMilliseconds(days);
		long sdayTime = sday.getTimeInMillis();
		long next = sdayTime + dayTime;
		day.setTimeInMillis(next);
		return day;
	}

	/**
	 * Arithmetic is done in long because days is a long; 3 days give 259,200,000 ms.
	 */
	public long daysToMilliseconds(long days) {
		return (long) (days * 24 * 60 * 60 * 1000);
	}

	/**
	 * Whole days since the epoch with truncation, so boundaries fall at UTC midnight; 86,400,000
	 * ms gives 1 and 86,399,999 gives 0.
	 */
	public int millisecondsToDays(long ms) {
		return (int) (ms / (1000 * 60 * 60 * 24));
	}

	/**
	 * Attaches one AdWhirl banner to the ad area if none is showing and starts a timer that
	 * removes it later; while a banner is attached, further calls do nothing.
	 */
	public void showAd(Context context) {
		try {

			if (mAdWhirlLayout == null) {

				// AdWhirl's cached configuration expires after 1000 * 60 * 5 = 300,000 ms.
				AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

				mAdWhirlLayout = new AdWhirlLayout(this, context.getResources().getString(
						R.string.adwhirl_key));
				// The 420 x 72 size is replaced two lines below by fill-parent width and
				// wrap-content height.
				RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
						420, 72);
				LinearLayout lp = (LinearLayout) this
						.findViewById(R.id.conversationMessageAd);

				adWhirlLayoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
				adWhirlLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				lp.addView(mAdWhirlLayout, adWhirlLayoutParams);

				// The timer runs on its own thread, so removal is posted to a Handler created on
				// the thread that calls showAd.
				hideAdHandler = new Handler(new HideAdCallback());

				// Hide the ad again every 10 minutes
				if (mAdTimer == null) {
					mAdTimer = new Timer();
					// The first tick, ten minutes after showing, runs HideAdCallback, which
					// removes the banner and cancels this timer, so each banner lasts about ten
					// minutes.
					mAdTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							hideAdHandler.sendEmptyMessage(0);
						}

					}, 10 * 60 * 1000L, 10 * 60 * 1000L);
				}
				FlurryAgent.logEvent("AD_SHOWN");
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}

	}

	// Shows the recipient editor for new conversations and wires its
	// listeners.
	public void configureEditContact() {

		// The editor is hidden by default and shown only for a new compose, where it replaces the
		// header.
		mEditContact = (MultiAutoCompleteTextView) this.findViewById(R.id.contact);
		final View smsView = this.findViewById(R.id.send_sms);

		TextView msgText = (TextView) smsView.findViewById(R.id.msgEditText);

		mEditContact.setVisibility(View.GONE);

		if (mNewConversation != null && mNewConversation.equals("true")) {

			mEditContact.setVisibility(View.VISIBLE);
			// The editor takes the header's place, as in the program's new-message screen.
			findViewById(R.id.header).setBackgroundDrawable(null);
			findViewById(R.id.header_textview).setVisibility(View.INVISIBLE);
			// CommaTokenizer lets several recipients be chosen, separated by commas.
			mEditContact
					.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

			if (mCopiedMessage != null || "".equals(mCopiedMessage)) {
				msgText.setText(mCopiedMessage);
			}
		}
		// Selection and focus loss re-check whether sending is allowed, since the recipient text
		// may have changed.
		mEditContact.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> l, View v, int position, long id) {
				checkSendButtonEnabled();
			}

			public void onNothingSelected(AdapterView<?> v) {
				checkSendButtonEnabled();
			}
		});

		mEditContact.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkSendButtonEnabled();
				}
			}

		});

	}

	/**
	 * Enables both send buttons only when there is a recipient and something to send.
	 */
	public void checkSendButtonEnabled() {
		String contactString = "";
		boolean validContact = true;
		if (mEditContact != null) {
			contactString = mEditContact.getText().toString();
		}

		String msgText = "";
		if (mSmsTv != null) {
			msgText = mSmsTv.getText().toString();
		}

		if (mMmsTv != null) {
			msgText = msgText.toString() + mMmsTv.getText().toString();
		}

		msgText = msgText.toString();

		// No recipient means at most one character typed in the editor and an empty mRecipients;
		// nothing to send means both text fields empty and no attachment path. Example: editor
		// text "5" with no recipients disables sending.
		if ((contactString.length() <= 1 && (mRecipients == null || mRecipients.size() <= 0))
				|| (msgText.length() <= 0 && mMmsToSendUri == null)) {
			validContact = false;
		}

		if (mMsSendButton != null) {
			mMsSendButton.setEnabled(validContact);
		}

		if (mSmsSendButton != null) {
			mSmsSendButton.setEnabled(validContact);
		}
	}

	public void onProtocolChanged(boolean mms) {
	}

	public void onAttachmentChanged() {
	}

	/**
	 * Posts the sending animation to the Handler and then sleeps the calling thread for 1500 ms
	 * before returning to the send.
	 */
	public void onPreMessageSent() {
		mHandler.sendEmptyMessage(HANDLER_SHOW_SENDING);
		try {
			mHandler.getLooper().getThread();
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called after a send: bumps the ad event count, clears the draft, posts HANDLER_SHOW_SENT,
	 * then sleeps the calling thread 500 ms.
	 */
	public void onMessageSent() {
		long messagesSent = EditPreferencesActivity
				.getNumberOfAdEvents(this.getApplicationContext()) + 1;

		EditPreferencesActivity.setNumberOfAdEvents(this.getApplicationContext(),
				messagesSent);

		clearDraft();

		// The Handler's SHOW_SENT branch runs doAds, resets the pane to SMS and reloads the
		// messages.
		mHandler.sendEmptyMessage(HANDLER_SHOW_SENT);
		try {
			mHandler.getLooper().getThread();
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public void onMaxPendingMessagesReached() {
	}

	public void onAttachmentError(int error) {
	}

	/**
	 * Returns the first recipient's number, or "" when there are no recipients.
	 */
	public String getContactPhoneNumber() {
		String phoneNumber = "";
		if (mRecipients != null && mRecipients.size() >= 1) {
			phoneNumber = mRecipients.get(0).getNumber();
		}
		return phoneNumber;
	}

	/**
	 * Uses mResources, which onResume sets, and falls back to the default contact icon.
	 */
	public Drawable getContactAvatar() {
		if (mRecipients != null && (mRecipients == null || mRecipients.size() >= 1)) {
			return mRecipients.get(0).getAvatar(this,
					mResources.getDrawable(R.drawable.contact_icon));
		}
		return mResources.getDrawable(R.drawable.contact_icon);
	}

	/**
	 * Formats up to two recipients and, above three, appends a count of the rest; four recipients
	 * A to D give "A, B and 2 others", each name formatted with its number.
	 */
	public String getDisplayName() {
		String displayName = "";
		if (mRecipients != null) {
			if (mRecipients.size() >= 1) {
				displayName = Contact.formatNameAndNumber(mRecipients.get(0).getName(),
						mRecipients.get(0).getNumber());
			}
			if (mRecipients.size() >= 2) {
				displayName = displayName
						+ ", "
						+ Contact.formatNameAndNumber(mRecipients.get(1).getName(), mRecipients
								.get(1).getNumber());
			}

			if (mRecipients.size() > 3) {
				displayName = displayName + " and " + String.valueOf(mRecipients.size() - 2)
						+ " others";
			}

		}
		return displayName;
	}

	/**
	 * Turns the recipient editor's text into mRecipients, gets or creates the matching
	 * conversation and its thread id, then hides the editor and restores the header and title.
	 */
	public void loadConversationFromNewMessageEdit() {
		String toStringContactTo = mEditContact.getText().toString();
		// Numbers are taken from inside angle brackets; "Ann <555-1234>, Bob <555-9876>" yields
		// ["555-1234", "555-9876"].
		List<String> tokens = tokenize(toStringContactTo, "<", ">");
		// Text without brackets, such as a typed number, is used whole after PhoneNumberUtils
		// formatting.
		if ("".equals(tokens) || tokens.size() == 0) {
			tokens.add(PhoneNumberUtils.formatNumber(toStringContactTo));
		}

		if (mRecipients == null) {
			mRecipients = new ContactList();
		}

		for (String item : tokens) {
			Contact contact = Contact.get(item, true);

			// Contacts already in the list and contacts with an empty name-and-number string are
			// skipped, so repeated sends do not duplicate recipients.
			if (!mRecipients.contains(contact) && !"".equals(contact.getNameAndNumber())) {
				mRecipients.add(contact);
			}
		}

		mConversation = Conversation.get(this, mRecipients, true);
		mConversation.setRecipients(mRecipients);
		// ensureThreadId gives a real thread id, which later draft keys and list refreshes use.
		mThreadId = String.valueOf(mConversation.ensureThreadId());
		mEditContact.setVisibility(View.INVISIBLE);
		findViewById(R.id.header).setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_header));
		findViewById(R.id.header_textview).setVisibility(View.VISIBLE);

		setContactViews();

	}

	/**
	 * Escapes the regexp special characters in a string.
	 * 
	 * @param regexp
	 *            Regexp to preprocess
	 * @return Regexp with the special chars escaped
	 */
	public static String escapeRegexp(final String regexp) {
		// The backslash comes first so backslashes added for later characters are not escaped
		// again.
		final String specChars = "\\$.*+?|()[]{}^";
		String result = regexp;

		for (int i = 0; i < specChars.length(); i += 1) {
			Character curChar = specChars.charAt(i);
			// The pattern is the character escaped as a literal; in the replacement, backslash and
			// dollar need one more backslash, so "\" becomes "\\" and "$" becomes "\$", while "."
			// becomes "\.".
			result = result.replaceAll("\\" + curChar,
					"\\\\" + (i < 2 ? "\\" : "") + curChar);
		}
		return result;
	}

	/**
	 * Finds the given group matches on the content using pattern
	 * 
	 * @param content
	 *            to examine
	 * @param pattern
	 *            to be matched in content
	 * @param group
	 *            to extract from the pattern match
	 * @return The list of matched group
	 */
	public static List<String> findGroup(String content, String pattern, int group) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(content);
		List<String> result = new ArrayList<String>();

		// Collects the chosen group of every successive match in order; no match gives an empty
		// list.
		while (m.find()) {
			result.add(m.group(group));
		}
		return result;
	}

	/**
	 * Extracts the texts enclosed between the given start and end delimiters.
	 * 
	 * @param content
	 *            to be analyzed
	 * @param firstToken
	 *            as delimiter for the beginning of a token
	 * @param lastToken
	 *            as delimiter for the end of a token
	 * @return The list of parsed tokens
	 */
	public static List<String> tokenize(String content, String firstToken, String lastToken) {
		String pattern;

		// With a one-character end delimiter the pattern is "<([^>]*)>" for "<" and ">", so a
		// token cannot run past the next end mark; longer delimiters use a lazy match instead.
		if (lastToken.length() > 1) {
			pattern = escapeRegexp(firstToken) + "(.*?)" + escapeRegexp(lastToken);
		} else {
			pattern = escapeRegexp(firstToken) + "([^" + lastToken + "]*)"
					+ escapeRegexp(lastToken);
		}
		return findGroup(content, pattern, 1);
	}

	/**
	 * An MMS draft counts only when both an attachment path and text were stored.
	 */
	public boolean hasMmsSavedDrafts() {
		return (mMmsToSendUri != null && !"".equals(mMmsToSendUri))
				&& (mDraftMmsString != null && !"".equals(mDraftMmsString));
	}

	public boolean hasSmsSavedDrafts() {
		return (mDraftSmsString != null && !"".equals(mDraftSmsString));
	}

	/**
	 * Reads the draft for the current key, "compose" for a new conversation or the thread id
	 * otherwise; an MMS draft also restores the attachment path and mode, and true is returned
	 * only when something non-empty was loaded.
	 */
	public boolean loadSavedDrafts() {
		boolean loadedDrafts = false;

		if (mPrefs != null) {
			String threadKey = mThreadId;
			if ("true".equals(mNewConversation)) {
				threadKey = "compose";
			}

			// Keys are the thread key, a space and a suffix, for example "17 draftSms" for thread
			// 17.
			String stateStored = mPrefs.getString(threadKey + " ACTIVITY_STATE");
			if (ACTIVITY_MMS_STATE.equals(stateStored)) {
				mDraftMmsString = mPrefs.getString(threadKey + " draftMms");
				mMmsToSendUri = mPrefs.getString(threadKey + " MMS_URI");
				mCurrentActivityDisplayState = mPrefs.getString(threadKey + " ACTIVITY_STATE");
				if (mMmsToSendUri != null && !"".equals(mMmsToSendUri)) {
					// The stored value is rebuilt as a content URI and reduced back to its path,
					// the form mMmsToSendUri is kept in.
					mMmsToSendUri = Uri.parse("content://media/" + mMmsToSendUri).getPath();
					loadedDrafts = true;
				}
			} else {
				mDraftSmsString = mPrefs.getString(threadKey + " draftSms");
				if (mDraftSmsString != null && !"".equals(mDraftSmsString)) {
					loadedDrafts = true;
				}
			}
		}
		return loadedDrafts;
	}

	/**
	 * Writes the current text, and in MMS mode the mode and attachment path, under the thread's
	 * draft keys; an empty draft clears all keys instead.
	 */
	public void saveDraft(boolean notify) {

		if (mPrefs != null) {
			String threadKey = mThreadId;

			if ("true".equals(mNewConversation)) {
				threadKey = "compose";
			}

			// The SMS text is stored by default; in MMS mode the MMS text replaces it and is
			// written under both draft keys.
			String messageDraft = mSmsTv.getText().toString();
			String uriOfPicture = "";

			if (ACTIVITY_MMS_STATE.equals(mCurrentActivityDisplayState)) {
				messageDraft = mMmsTv.getText().toString();
				uriOfPicture = mMmsToSendUri.toString();
				mPrefs.putString(threadKey + " ACTIVITY_STATE", ACTIVITY_MMS_STATE);
				mPrefs.putString(threadKey + " MMS_URI", uriOfPicture);
				mPrefs.putString(threadKey + " draftMms", messageDraft);
			}

			mPrefs.putString(threadKey + " draftSms", messageDraft);
			mPrefs.putString(threadKey + " MMS_URI", uriOfPicture);

			if (notify && (!"".equals(uriOfPicture) || !"".equals(messageDraft))) {
				Toast toast = Toast.makeText(getApplicationContext(), "Draft Saved", 500);
				toast.show();
			}
			// Nothing to keep, so the stored mode returns to SMS and every draft field is emptied.
			if ("".equals(uriOfPicture) && "".equals(messageDraft)) {
				clearDraft();
			}
		}
	}

	/**
	 * Resets the stored mode to SMS, empties all draft keys for the thread key, and clears the
	 * in-memory drafts and attachment path.
	 */
	public void clearDraft() {
		if (mPrefs != null) {
			String threadKey = mThreadId;

			if ("true".equals(mNewConversation)) {
				threadKey = "compose";
			}
			mPrefs.putString(threadKey + " ACTIVITY_STATE", this.ACTIVITY_SMS_STATE);
			mPrefs.putString(threadKey + " draftSms", "");
			mPrefs.putString(threadKey + " draftMms", "");
			mPrefs.putString(threadKey + " MMS_URI", "");
			mDraftMmsString = "";
			mDraftSmsString = "";
			mMmsToSendUri = "";
		}

	}

	/**
	 * Converts the HTML text back to plain text, with emoticon images first turned into their
	 * shortcut strings and the result trimmed, then sends it through a fresh working message on
	 * the current conversation.
	 */
	private void sendSMS(Context context, String message) {
		try {

			String nakedMessage = Html.fromHtml(SmileyHelper.replaceEmoticonImageTagsWithStrings(message)).toString().trim();
			mWorkingMmsMsg = TFWorkingMessage.createEmpty(this);
			RateController.init(this);
			RateController.init(getBaseContext());

			// Relies on mConversation set by loadConversationFromNewMessageEdit just before this
			// call.
			mThreadId = String.valueOf(mConversation.getThreadId());
			mWorkingMmsMsg.setConversation(mConversation);
			mWorkingMmsMsg.setText(nakedMessage);

			if (!MONKEY_RUNNER) {
				mWorkingMmsMsg.send();
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Runs on the main thread's Handler and turns each posted code into UI work; exceptions are
	 * logged and every message counts as handled.
	 */
	protected class SmsMmsHandlerCallback implements Handler.Callback {

		public SmsMmsHandlerCallback() {
		}

		@Override
		public boolean handleMessage(Message msg) {
			try {
				handleHandleMessageAction(msg);
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
			return true;
		}

		public void handleHandleMessageAction(Message msg) {
			if (msg.what == HANDLER_SHOW_SENDING) {
				showSendingMessage();
			}

			if (msg.what == HANDLER_SHOW_SENT) {

				// A finished send may show an ad, resets the compose area to SMS, reloads the
				// list, plays the sent animation and clears the draft.
				doAds(getApplicationContext(), true);
				configureMmsSmsButtons(ACTIVITY_SMS_STATE, null);

				MessagesAsyncTask mMessageLoader = new MessagesAsyncTask();
				mMessageLoader.execute(MessagesAsyncTask.UPDATE_MESSAGES,
						msg.what);

				showSentMessage();

				ConversationActivity.this.clearDraft();

			}

			// Content changes reload messages in the background with the code passed as the second
			// argument, which MessagesAsyncTask reads.
			if (msg.what == HANDLER_SMSMSG_CONTENTUPDATE
					|| msg.what == HANDLER_MMSMSG_CONTENTUPDATE
					|| msg.what == HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD) {

				MessagesAsyncTask mMessageLoader = new MessagesAsyncTask();
				mMessageLoader.execute(MessagesAsyncTask.UPDATE_MESSAGES,
						msg.what);

				if (msg.what == HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD) {
					if (mConversationListAdapter != null) {
						mConversationListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Removes the banner and stops the timer; the next showAd then creates a new banner.
	 */
	protected class HideAdCallback implements Handler.Callback {

		public HideAdCallback() {
		}

		@Override
		public boolean handleMessage(Message msg) {
			try {
				if (mAdWhirlLayout != null) {

					LinearLayout lp = (LinearLayout) ConversationActivity.this
							.findViewById(R.id.conversationMessageAd);
					lp.removeView(mAdWhirlLayout);
					mAdWhirlLayout = null;
					mAdTimer.cancel();
					mAdTimer = null;
				}
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
			return false;
		}
	}

	SelectionCallbackHandler callbackHandler = new SelectionCallbackHandler();

	/**
	 * Receives the selection overlay's results: deleting the selected messages, cancelling, or
	 * selecting every message.
	 */
	public class SelectionCallbackHandler implements
			SelectionOverlayCallbackInterface {

		public void affirmativeSelectionResult() {
			try {
				setProgressBarIndeterminate(true);

				// The overlay's static map holds the selected messages keyed by date; an empty map
				// returns at once.
				Iterator<?> it = SelectionOverlay.mListItemsToDelete.entrySet()
						.iterator();
				deleteSemaphore = true;
				if (!it.hasNext()) {
					return;
				}
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();

					ConversationMessage msg = (ConversationMessage) pairs.getValue();
					deleteMessageFromConversation(msg);
				}

				deleteSemaphore = false;
				String formatString = "";
				// The toast count is the number of selected entries, read before the map is
				// cleared.
				Integer count = SelectionOverlay.mListItemsToDelete.size();
				formatString = count
						+ " "
						+ getResources().getString(R.string.messages_deleted);

				Toast toast = Toast.makeText(ConversationActivity.this,
						formatString, 1500);
				toast.show();
				SelectionOverlay.mListItemsToDelete.clear();
				setProgressBarIndeterminate(false);

			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}

		public void cancelSelectionResult() {

			try {
				mConversationListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}

		public void selectAll(boolean checked) {
			try {
				// With checked false the loop does not run and only the list is redrawn; with true
				// every adapter message is added to the map by date.
				for (int i = 0; checked && i < mConversationListAdapter.mMessages.size(); i++) {
					ConversationMessage msg = mConversationListAdapter.mMessages
							.get(i);
					SelectionOverlay.mListItemsToDelete.put(msg.date, msg);
				}
				mConversationListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}

	/**
	 * Loads or reloads the thread's messages off the main thread; ConversationMessages calls
	 * doProgress with each batch, and the result code is only logged.
	 */
	class MessagesAsyncTask
			extends
			AsyncTask<Integer, ArrayList<ConversationMessage>, Integer> {
		public static final int LOAD_MESSAGES = 100;
		public static final int UPDATE_MESSAGES = 200;

		/**
		 * The first parameter, LOAD_MESSAGES or UPDATE_MESSAGES, is stored here; an update also
		 * needs a second parameter with the Handler code.
		 */
		Integer mUpdateType = -1;

		@Override
		protected Integer doInBackground(Integer... message) {
			mUpdateType = message[0];

			if (mUpdateType == LOAD_MESSAGES) {
				mMessages.loadMessagesArray(ConversationActivity.this,
						mContentResolver, this, mThreadId);
			} else
			{
				// Returns 0 when no thread is set, no latest message is found, or the latest
				// message is in another thread, so those changes do not reload this list.
				int msgType = message[1];

				if (mThreadId == null || "".equals(mThreadId)) {
					return 0;
				}

				HashMap<String, String> mostRecentMessageInfo = TFMessageStore
						.getMostRecentMessageInfo(getContentResolver(),
								ConversationActivity.this, mThreadId);
				if (mostRecentMessageInfo == null) {
					return 0;
				}
				String thread_id = mostRecentMessageInfo.get("thread_id");
				if (!thread_id.equals(mThreadId)) {
					return 0;
				}

				int beginSize = mMessages.mConversationListIds.size();
				mMessages.loadMessagesArray(ConversationActivity.this, mContentResolver, this,
						mThreadId);
				int afterSize = mMessages.mConversationListIds.size();
				// Returns 2 when the reload added no messages, except for download updates, which
				// always return 1.
				if (afterSize == beginSize
						&& msgType != HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD) {
					return 2;
				}

			}

			return 1;
		}

		@Override
		protected void onProgressUpdate(ArrayList<ConversationMessage>... messages) {
			try {
				// The first batch creates the adapter and attaches it to the list; later batches
				// replace the adapter's contents; the list then shows its last row.
				if (mConversationListAdapter != null) {
					mConversationListAdapter.clear();
					mConversationListAdapter.addAll(messages[0]);
					mConversationListAdapter.notifyDataSetChanged();
				} else {
					mConversationListAdapter = new ConversationListAdapter(
							ConversationActivity.this, R.id.conversation_message_root, messages[0],
							ConversationActivity.this);
					getListView().setAdapter(mConversationListAdapter);
				}

				getListView().setSelection(
						getListView().getCount() - 1);

			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}

		/**
		 * Public wrapper for publishProgress, so the loader outside this class can deliver batches
		 * to onProgressUpdate on the UI thread.
		 */
		public void doProgress(ArrayList<ConversationMessage>... messages) {
			publishProgress(messages);
		}

		@Override
		public void onPostExecute(Integer i) {
			Log.d(DEBUG_TAG, "Post Execute: " + i);

			boolean smoothScroll;
			// After a delete the list keeps its position instead of jumping to the newest message;
			// mNumDeleted is then reset.
			if (mNumDeleted > 0) {
				smoothScroll = true;
			} else {
				smoothScroll = false;
			}

			updateListViewData(mThreadId, true, !smoothScroll);
			mNumDeleted = 0;
		}
	}

	/**
	 * Turns the transaction-completed broadcast into a download update on mHandler.
	 */
	public class UpdateViewReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				mHandler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD);
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}

	}

	UpdateViewReceiver mUpdateViewReceiver = new UpdateViewReceiver();
	/**
	 * Rows deleted since the last load finished; deleteMessageFromConversation adds to it and
	 * onPostExecute reads and resets it.
	 */
	int mNumDeleted = 0;

	/**
	 * Records the list's latest scroll state, using the AbsListView SCROLL_STATE values.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {

		public int mScrollState = 0;

		public ScrollListener() {
		}

		/**
		 * Keeps track of the scroll state of the list.
		 */
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	}

	ScrollListener mScrollListener = new ScrollListener();
}
