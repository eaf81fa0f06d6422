/*
 * Runs the screen for a single SMS/MMS conversation. It reads the activity's intent to decide
 * which thread, draft or forwarded text to show, and merges the thread's SMS and MMS rows from the
 * telephony content providers into one date-keyed cursor for the list. It also drives the SMS and
 * MMS composers and their send buttons. Sending goes through a TFWorkingMessage, whose status
 * callbacks post codes to the static mHandler; SmsMmsHandlerCallback turns those codes, and the
 * ones from the content observers and the transaction receiver, into composer resets, status
 * animations and list reloads. onStart builds the handler and observers that onResume and
 * reloadConversation register and onStop removes, so onStart has to run first.
 */
package com.GarviVex.FastestSms.UserInterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.GarviVex.FastestSms.MmsDataManager;
import com.GarviVex.FastestSms.ProcessMessagesService;
import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.SelectionOverlay;
import com.GarviVex.FastestSms.SelectionOverlayCallbackInterface;
import com.GarviVex.FastestSms.SmileyHelper;
import com.GarviVex.FastestSms.SmsDataManager;
import com.GarviVex.FastestSms.SmsListCursorAdapter;
import com.GarviVex.FastestSms.SortCursor;
import com.GarviVex.FastestSms.TFAdProfile;
import com.GarviVex.FastestSms.TFConversationMessage;
import com.GarviVex.FastestSms.TFLogger;
import com.GarviVex.FastestSms.TFUtilityService;
import com.GarviVex.FastestSms.TFWebHelper;
import com.GarviVex.FastestSms.TFWorkingMessage;
import com.GarviVex.FastestSms.sbTelephony.AddressUtils;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.ContactList;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.DraftCache;
import com.GarviVex.FastestSms.sbTelephony.LoadImageThread;
import com.GarviVex.FastestSms.sbTelephony.MessagingNotification;
import com.GarviVex.FastestSms.sbTelephony.MmsConfig;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.RateController;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;
import com.GarviVex.FastestSms.sbTelephony.SlideModel;
import com.GarviVex.FastestSms.sbTelephony.SqliteWrapper;
import com.GarviVex.FastestSms.sbTelephony.Telephony;
import com.GarviVex.FastestSms.sbTelephony.TransactionService;
import com.GarviVex.FastestSms.sbTelephony.TransactionSettings;
import com.GarviVex.FastestSms.sbTelephony.VideoAttachmentView;
import com.GarviVex.FastestSms.sbTelephony.WorkingMessage;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpAdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements WorkingMessage.MessageStatusListener so the working message can report attachment
 * changes and send progress back. Those callbacks only post codes to mHandler, and the UI work
 * happens in SmsMmsHandlerCallback.
 */
public class ConversationFragment extends ListFragment
                              implements WorkingMessage.MessageStatusListener {		

		/**
		 * Request codes that the attach dialog in onCreateView passes to startActivityForResult
		 * and that onActivityResult matches. Picture and video picks share one path there, and
		 * camera picture and camera video share another.
		 */
		static final int SELECT_PICTURE = 0;
		static final int TAKE_PICTURE   = 1;
		static final int SELECT_VIDEO   = 2;
		private static final int TAKE_VIDEO = 3;

		View mFragmentView;
	    View mMmsView;
		View mSmsView;
	    TextView mSmsTv;
	    TextView mMmsTv;
	    View mFooterView;	
		View mHeaderView;
		ListView mListView;
		Resources mResources;
		static String DEBUG_TAG = ConversationFragment.class.getSimpleName();
		TFWorkingMessage mWorkingMsg;
		private static final String DRAFT_THREADID = "100000";
		/**
		 * When true, both send paths skip mWorkingMsg.send(), but they still clear the draft flag
		 * and count the message.
		 */
		static boolean MONKEY_RUNNER = false;
		/**
		 * Preference key of the running total of sent messages. sendSms and the background thread
		 * in sendMms(Context) each add one per send.
		 */
		static String NUMBER_SENT_MESSAGES = "number_sent_messages";
		static boolean debugFlurryLogger = false;
		
		/**
		 * what codes for mHandler. The three content-update codes all empty the message cache and
		 * reload the list. SHOW_SENDING, SHOW_SENT and CONFIGURE_UI are posted by the
		 * MessageStatusListener callbacks and redraw the status line or composer.
		 */
		static int HANDLER_SMSMSG_CONTENTUPDATE = 1000;
		static int HANDLER_MMSMSG_CONTENTUPDATE = 1005;
		public static int HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD = 1010;
		static int HANDLER_MSG_CONTENTUPDATE_DELETE = 1001;
		static int HANDLER_SHOW_SENDING = 1100;
		public static int HANDLER_SHOW_SENT = 1101;		
		static int HANDLER_CONFIGURE_UI = 1102;
		
		/**
		 * URI handed to the camera as EXTRA_OUTPUT. For a picture, getLastImageUri later replaces
		 * it with the URI of a resized copy.
		 */
		private Uri mCapturedImageURI;
		private static final String PHOTO_FILE_NAME  = "tempmms.jpg";
		
		public Conversation mConversation;
		public static boolean VIEWED_MMS = false;
		ContactList mRecipients;
		ContactList mNewConversationList;
		/**
		 * Created anew in each onStart and shared by the content observers, UpdateViewReceiver and
		 * the status callbacks. Because it is static, every poster reaches the handler of the
		 * fragment that started last.
		 */
		public static Handler mHandler = null;
		Button mSmsSendButton;
		Button mMsSendButton;
		ImageView mMmsImgView;
		Contact mContact;
		SmsListCursorAdapter mListCursorAdapter;
		private static String ACTIVITY_SMS_STATE = "sms";
		static String ACTIVITY_MMS_STATE = "mms";		
		/**
		 * Current thread id, static so getActiveThreadId can hand it out. readIntent and
		 * loadConversationFromNewMessageEdit set it, and an empty string marks a new conversation
		 * that has no thread yet.
		 */
		public static String mThreadId = "-1";
		public static Uri mSmsUri = Uri.parse("content://sms/");
		public static Uri mMmsUri = Uri.parse("content://mms/");		
		PersistentSharedPreferences mPrefs;
		String mMessageId;
		ContentResolver mContentResolver;
		SmsContentObserver mSmsObserver = null;
		MmsContentObserver mMmsObserver = null;
		ContactsObserver mContactsObserver = null;
		ImageStoreObserver mImageStoreObserver = null;
		SimpleCursorAdapter mSimpleContactAdapter;
	    Cursor mAutoCompleteCursor;
	    MultiAutoCompleteTextView mEditContact;	    
		Menu mMenu;
		Bundle mSavedInstanceState;
		BroadcastReceiver mEncryptedStateReceiver;
		SlidingMenu mSlidingMenu;
		/**
		 * True only while the background APN lookup started in onActivityCreated is running, so
		 * another onActivityCreated in the meantime does not start a second lookup.
		 */
		static boolean apnSearchActive  = false;
		RelativeLayout mMakeDefaultLayout;
		TextView mMakeDefaultView;
		Intent mOldIntent;
		
		/**
		 * Last merged cursor built by getConversationSortCursor. loadMessageAdapter gives the same
		 * object to the list adapter.
		 */
		static SortCursor mSortCursor = null;
		static int THUMBNAIL_SIZE = 320;
		SortCursor mListViewSortCursor;
		/**
		 * Set to 1 by ScrollListener whenever the list leaves the idle scroll state.
		 */
		public static int mScrollingState = 0;
		static boolean showingAd = false;
		TextView mHeaderTextView;
		DfpAdView mAdView;
		long mListBackgroundColor;
	    public boolean useAnimations = false;
	    /**
	     * Set while affirmativeSelectionResult is deleting the selected messages.
	     */
	    boolean deleteSemaphore;
	    /**
	     * Number of rows removed by the latest deleteMessagesFromContentProvider call, with the
	     * SMS and MMS counts added together.
	     */
	    int mNumDeleted = 0;
	    Button mRemoveAttachmentButton;		
		
		/**
		 * Inflates the conversation layout and wires the two composers, the list, the make-default
		 * banner and the attach dialog. Each composer has its own msgEditText and sendButton
		 * inside send_sms or send_mms. setRetainInstance keeps this fragment object, and so its
		 * fields, across configuration changes of the activity.
		 */
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	super.onCreateView(inflater,container,savedInstanceState);      	       
			try {
                mFragmentView = inflater.inflate(R.layout.conversation, container, false);   
              
                mResources = getResources();
				
				Intent intent = getActivity().getIntent();
				this.setRetainInstance(true);
				
				// When the screen is opened from the unlock screen or a notification, the window
				// may show over the keyguard and turn the screen on. onPause clears the same three
				// flags.
				if (intent.getAction() != null && (intent.getAction().equals("START_FROM_UNLOCK")
						|| intent.getAction().equals("FROM_NOTIFICATION")))
					getActivity().getWindow().addFlags(
	                	WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	                	WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON    |
	                	WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);				
				
	            TextView sentMessageTextView = (TextView) mFragmentView.findViewById(R.id.conversationStatusText);
	            sentMessageTextView.setVisibility(View.INVISIBLE);
	            
	            mMmsView = mFragmentView.findViewById(R.id.send_mms);
	            mSmsView = mFragmentView.findViewById(R.id.send_sms);
				// Both composers share mTextWatcher, so typing in either one re-runs
				// checkSendButtonEnabled.
				mMmsTv = (TextView) mMmsView.findViewById(R.id.msgEditText);	
				mMmsTv.addTextChangedListener(mTextWatcher);
				mSmsTv = (TextView) mSmsView.findViewById(R.id.msgEditText);
				mSmsTv.addTextChangedListener(mTextWatcher);
				mSmsSendButton = (Button) mSmsView.findViewById(R.id.sendButton);	            
				mMsSendButton = (Button) mMmsView.findViewById(R.id.sendButton);	  
	            mMmsImgView = (ImageView) mMmsView.findViewById(R.id.mmsPreviewImage);		    
				mFooterView = mFragmentView.findViewById(R.id.footer);
				mRemoveAttachmentButton = (Button) mFragmentView.findViewById(R.id.removeMmsButton);		
				mRemoveAttachmentButton.setOnClickListener(mRemoveAttachmentButtonListener);
	           
				mEditContact = (MultiAutoCompleteTextView) mFragmentView.findViewById(R.id.contact);           
				mListView = (ListView)mFragmentView.findViewById(android.R.id.list);
				mListView.setOnCreateContextMenuListener(this);
				mListView.setOnScrollListener(mScrollListener);

	            registerForContextMenu(mListView);
	            
				mMakeDefaultView = (TextView) mFragmentView.findViewById(R.id.textview_makedefault);
				mMakeDefaultLayout = (RelativeLayout) mFragmentView.findViewById(R.id.layout_makedefault);		

				// The banner asking to become the default SMS app shows only when this app is not
				// the default. Tapping it calls makeDefault, and mMakeDefaultReceiver hides the
				// banner once a MAKE_DEFAULT broadcast finds the app is default.
				if (MainActivity.isDefaultApp(getActivity()))
					mMakeDefaultLayout.setVisibility(View.GONE);
				else {
					mMakeDefaultLayout.setVisibility(View.VISIBLE);
					mMakeDefaultView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							MainActivity.makeDefault(getASActivity());
						}				
					});
				}
				getASActivity().registerReceiver(mMakeDefaultReceiver, new IntentFilter("MAKE_DEFAULT"));				
				mSavedInstanceState = savedInstanceState;				
				mContentResolver = getActivity().getContentResolver();				
				ProcessMessagesService.clearNewMessageIndicator(getActivity());
				mPrefs = PersistentSharedPreferences.getInstance(getActivity());
				Contact.init(getActivity());
	            
	            ImageButton attachButton = (ImageButton)mFragmentView.findViewById(R.id.insertMms);
	            attachButton.setOnClickListener(new OnClickListener() {
	 				@Override
					public void onClick(View v) {	
	                    // The attach dialog opens only when checkMmsAPNSettings finds MMS
	                    // settings; otherwise that method may show its own dialog. The activity
	                    // intent is saved first because each choice replaces it, and
	                    // onActivityResult restores it when the user cancels.
	                    if (checkMmsAPNSettings(getActivity())) {
		                    mOldIntent = getActivity().getIntent();	 
		                    final CharSequence[] items = getResources().getStringArray(R.array.mms_attachment_list);
		                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		                    builder.setTitle(getResources().getString(R.string.mms_action));
		                    builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int item) {								
								// Choices are matched against the first four entries of
								// mms_attachment_list, in this order: pick picture, take picture,
								// pick video, record video. Reordering that array changes which
								// action runs.
								if (items[item].equals(items[0])) { 
								   // Putting the picker intent on the activity makes onResume skip
								   // readIntent when the user comes back. onResume then only
								   // redraws the composer, so the draft is kept.
								   Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								   getActivity().setIntent(intent);	
								   startActivityForResult(intent, SELECT_PICTURE);								    
								}	                        		
						   		else if (items[item].equals(items[1])) {						  
									// An empty MediaStore row is inserted first so the camera
									// writes into a URI this fragment already holds.
									ContentValues values = new ContentValues();
									values.put(MediaStore.Images.Media.TITLE, PHOTO_FILE_NAME);
									mCapturedImageURI = mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);					
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
									intent.putExtra(MediaStore.EXTRA_OUTPUT,mCapturedImageURI);								
									getActivity().setIntent(intent);
									startActivityForResult(intent,TAKE_PICTURE);
								}								   
						   		else if (items[item].equals(items[2])) {
                        			Intent intent = new Intent();
                        			intent.setType("video/*");
                        			intent.setAction(Intent.ACTION_GET_CONTENT);                				
                        			getActivity().setIntent(intent);								
                        			// The GET_CONTENT intent is only stored on the activity for
                        			// onResume to recognise. The request actually started is an
                        			// ACTION_PICK over the video store.
                        			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        			startActivityForResult(i, SELECT_VIDEO);				               
								}								  
						   		else if (items[item].equals(items[3])) {
									ContentValues values = new ContentValues();
									values.put(MediaStore.Images.Media.TITLE, PHOTO_FILE_NAME);
									// Same as the take-picture case, but the row goes into the
									// video store and the activity intent is left as it is.
									mCapturedImageURI = mContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values);					
									Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,mCapturedImageURI);                 								
									startActivityForResult(intent, TAKE_VIDEO);                        			
								}								    
						    }
		                });
		      
		                AlertDialog alert = builder.create();
		                alert.show();
		              }	          
		         }
		        });
	            
			   	mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 		   	   
		   		    @Override 
		   		    public void onGlobalLayout()  {  		   		 
		   		    	// When the fragment is more than 100 pixels shorter than its root view, it
		   		    	// sends the same CONVERSATIONLIST_STOPPED broadcast that idle scrolling
		   		    	// and list loading send.
		   		    	int heightDiff = mFragmentView.getRootView().getHeight() - mFragmentView.getHeight(); 
		   		    	if (heightDiff > 100)
		   		    		getActivity().sendBroadcast(new Intent("CONVERSATIONLIST_STOPPED"));
		   		    	
		   		    }  		   	   
		   	   });
			   	
			 	mSlidingMenu = getASActivity().getSlidingMenu();	  			 	

			 	mFragmentView.invalidate();			 	
		        
        	} catch (Exception error) {
        		
        		// Any failure during setup is logged and the method returns null, which leaves the
        		// fragment without a view.
        		while(true) {
        			TFLogger.logEvent(DEBUG_TAG, error);
        		    Crashlytics.logException(error);
        			try {
        				return null;
        			} catch (Exception innerException) {			                      
        				error = innerException;
        			}		                     
        		}
    		}  
        	
    		return mFragmentView;
        }	
        
 		/**
 		 * Casts the host activity. Every caller assumes the fragment sits in MainActivity.
 		 */
 		public MainActivity getASActivity(){
 			return (MainActivity)getActivity();
 		}		
        
     	@Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);           
            setHasOptionsMenu(true);            
            DraftCache.init(getActivity());
 
    		// The show_encryption_settings flag is consumed once. Its thread_id is copied to
    		// mThreadId and the flag is removed, so a later read of the same intent ignores it.
    		Intent intent = getActivity().getIntent();
    		if (intent != null)
    			if (intent.getBooleanExtra("show_encryption_settings", false)) {
                    mThreadId = intent.getStringExtra("thread_id"); 
                    intent.removeExtra("show_encryption_settings");
                    getActivity().setIntent(intent);
    			}
    		
            // The APN lookup thread is only created here; it is started only under the conditions
            // below.
            Thread t = new Thread(new Runnable() {		
    			@Override
    			public void run() {
    		        apnSearchActive = true;
    			    TransactionSettings.getAPNValues(getActivity());
    			    apnSearchActive = false;
    			}
    		});
            
            // Runs only on API levels 17 and 18, when no lookup is already running and the stored
            // MMSC is missing, "<Not Set>" or "default".
            if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            	if (!apnSearchActive) {
		    		String mmsc = mPrefs.getString("apn_mmsc");
		    		if (mmsc == null || "<Not Set>".equals(mmsc) || "default".equals(mmsc)) {
		    			t.setPriority(Thread.MIN_PRIORITY);
		    			t.start();
		    		}
            	}
            }
     	}
     	
        public static String getActiveThreadId() {
        	return mThreadId;
        }          

		/**
		 * Decides the row type by asking for the body column. In getConversationSortCursor only
		 * the SMS queries project body, so a row from an MMS cursor makes the lookup throw and is
		 * classed as MMS. Any other exception during the lookup also yields true.
		 */
		public static boolean isMmsMessage(Cursor c) {					  
			boolean isMms = true;
		    try {  	  				    	
		    	c.getString(c.getColumnIndexOrThrow("body"));
		    	isMms = false;
		    } catch (Exception error) {}
		    return isMms;			
		}
	        
	    /**
	     * The adapter item is the merged cursor, already moved to the clicked row. Only MMS rows
	     * react, opening the MMS image view for that row's _id.
	     */
	    @Override
	    public void onListItemClick(ListView parent, View view, int position, long id) {
	       super.onListItemClick(parent, view, position, id);	    
	       SortCursor msgCursor = (SortCursor) parent.getItemAtPosition(position);		
	   	   if (isMmsMessage(msgCursor)) {
	   		MmsDataManager.showMmsImage(getActivity(),
	   				String.valueOf(msgCursor.getInt(msgCursor.getColumnIndex("_id"))), 1);
	   	   }
	    }			

		/**
		 * Restores the banner background and header text that the new-conversation and share
		 * branches of readIntent blank out.
		 */
		public void showInitialHeaderState(){
			View header = mFragmentView.findViewById(R.id.header);
			header.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_header));
			TextView textView = (TextView) mFragmentView.findViewById(R.id.header_textview);
			textView.setVisibility(View.VISIBLE);				
		}			
		
	    @Override
	    public boolean onContextItemSelected(android.view.MenuItem item) {
	    	// While the sliding menu covers the list, the context action is not consumed.
	    	if (mSlidingMenu.isMenuShowing())
	    		return false;

	    	else {
	    		// onCreateContextMenu stored each item's list position as its order, so getOrder
	    		// gives back the row the menu was opened on. The actions are then told apart by
	    		// comparing titles.
	    		final int selectedRow  = item.getOrder();
	        	SortCursor msgCursor = (SortCursor)this.getListAdapter().getItem(selectedRow);
	        	final int recordId = msgCursor.getInt(msgCursor.getColumnIndex("_id"));	        	 
	        	final boolean isMms = isMmsMessage(msgCursor);
	        	
	     	    if (getResources().getString(R.string.delete_message).equals(item.getTitle())) {		
	     	    	// Deleting needs the default SMS app, so otherwise the selection goes to the
	     	    	// superclass and nothing is deleted.
	     	    	if (!MainActivity.isDefaultApp(getASActivity()))
	     	    		return super.onContextItemSelected(item);
		     	    AlertDialog.Builder delete = new AlertDialog.Builder(getActivity());
	    			delete.setTitle(getResources().getString(R.string.delete_message_warning));
	    			delete.setIcon(R.drawable.ic_launcher);
	    			delete.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Do nothing here
					   }
					});
	    			delete.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The _id selection is run against the row's own store only; "0" matches
							// nothing in the other.
							deleteMessagesFromContentProvider(isMms ? "0" : "_id=" + recordId, isMms ? "_id=" + recordId : "0");
							// Drops the cached bitmap kept under this row's _id.
							MmsDataManager.mBitmapCache.remove(String.valueOf(recordId));
							Toast.makeText(getActivity(), getResources().getString(R.string.message_deleted),Toast.LENGTH_LONG).show();
					    }
					});
					
	    			AlertDialog alert = delete.create();
	    			alert.show();	
	    			
	    		} else if (getResources().getString(R.string.reply_to_this_sender).equals(item.getTitle())) {
					Toast.makeText(getActivity(), getResources().getString(R.string.conversation_changed),Toast.LENGTH_SHORT).show();
	    			// Reads the sender from the MMS with this _id and finds or creates a
	    			// one-contact conversation for them. Its thread id goes on a fresh activity
	    			// intent that has no action, so reloadConversation's readIntent takes its
	    			// final branch and opens that thread.
	    			Uri messageUri = Uri.parse("content://mms/" + recordId);
	    			String fromAddress = AddressUtils.getFrom(getActivity(), messageUri);
	    			Contact mThisMessageFrom = Contact.get(fromAddress, false);
	    			ContactList list = new ContactList();
	    			list.add(mThisMessageFrom);
	    			Conversation conv = Conversation.get(getActivity(), list, true);
	    			Intent intent = new Intent(getActivity(), MainActivity.class).addFlags(
	    			    Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			intent.putExtra(SmsDataManager.THREAD_ID,String.valueOf(conv.getThreadId()));
	    			getActivity().setIntent(intent);
	    			reloadConversation();

	    		} else if (getResources().getString(R.string.forward).equals(item.getTitle())) {
					// forward_id carries the adapter's message key. reloadConversation then takes
					// the forward branch of readIntent, which opens a conversation with no
					// recipients, prefilled with the cached text of this message.
					Intent intent = new Intent();
					intent.setAction("START_NEW_CONVERSATION_FORWARD_MESSAGE");
					Long id = msgCursor.getLong(msgCursor.getColumnIndex("_id"));
	                ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);
	                intent.putExtra("forward_id", SmsListCursorAdapter.getMessageKey(msgCursor));
	                getActivity().setIntent(intent);	                
	                reloadConversation();
	    							
	    	    } else if (getResources().getString(R.string.copy_message).equals(item.getTitle())) {
	    	    	ClipboardManager clipboard;
					clipboard = (ClipboardManager) getActivity().getSystemService(
	    			    Context.CLIPBOARD_SERVICE);
					// Copies the raw body column of the row to the clipboard.
					String  body = msgCursor.getString(msgCursor.getColumnIndex("body"));
					clipboard.setText(body);
					Toast.makeText(getActivity(), getResources().getString(R.string.message_copied), Toast.LENGTH_LONG).show();
									
	    	    } else if (getResources().getString(R.string.bubble_settings).equals(item.getTitle())) {
	    	    	// Opens the bubble preferences as a new task, clearing any copy already on
	    	    	// top.
	    	    	Intent intent = new Intent(getActivity(), BubblePreferences.class);
	    	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  			  
	    			startActivity(intent); 	    			
	    			return true;
	    	   }
	    	    
    		   return super.onContextItemSelected(item);
 	   	   }
	   }
	    
	   /**
	    * Builds the per-message menu from one of four arrays, chosen by row type and by whether
	    * this app is the default SMS app. Each item's id is its index and its order is the clicked
	    * list position, which onContextItemSelected reads back.
	    */
	   @Override
	   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        
	        try {
		    	 if (v.getId() == android.R.id.list) {
		    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		 			SortCursor msgCursor = (SortCursor) getListView().getAdapter().getItem(info.position);

		 			CharSequence[] items;
		 			
		 			if (isMmsMessage(msgCursor)) {
		 				items = getResources().getStringArray(R.array.conversation_message_options_list_mms);
		 				if (!MainActivity.isDefaultApp(getASActivity()))
		 			        items = getResources().getStringArray(R.array.conversation_message_options_list_mms_not_default);		 					
		 			}
		 		    else {		 			
		 				items = getResources().getStringArray(R.array.conversation_message_options_list);
		 				if (!MainActivity.isDefaultApp(getASActivity()))
		 			        items = getResources().getStringArray(R.array.conversation_message_options_list_not_default);		 					
		 			} 	                            	    				 	
		 			
			        for (int i = 0; i < items.length; i++)
			          menu.add(Menu.NONE, i, info.position, items[i]);			        
		     	 }
	        } catch (Exception error){
	    	    TFLogger.logEvent(DEBUG_TAG,error);	 
	        }
	    }	  
	   
	   /**
	    * Rebuilds the handler and all four content observers on every start; onResume then
	    * registers them. Also registers the unlock and encryption receivers that onStop removes,
	    * and starts the background server check and the utility service.
	    */
	   @Override
	   public void onStart() {
		   super.onStart();
		   
		   try {	
			   	    // Marks the conversation screen active in shared preferences; onStop writes
			   	    // false.
			   	    SharedPreferencesManager.getInstance(getActivity()).putBooleanComplex(
			   	    	SharedPreferencesManager.CONVERSATION_ACTIVITY_ACTIVE, true);
	                useAnimations = EditPreferencesActivity.showConversationTranslateAnimations(getActivity());
					MessagingNotification.init(getActivity());
					DownloadManager.init(getActivity());
					DownloadManager.registerRoamingStateListener(getActivity());
					mHandler = new Handler(new SmsMmsHandlerCallback());
					mSmsObserver = new SmsContentObserver(mHandler);
					mMmsObserver = new MmsContentObserver(mHandler);
					mContactsObserver = new ContactsObserver(mHandler);
					mImageStoreObserver = new ImageStoreObserver(mHandler);
					
					// After the device is unlocked, removes the locked background that
					// readIntent's START_FROM_UNLOCK branch put behind the list.
					mUnlockReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							getListView().setBackgroundDrawable(null);
						}						
					};

					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_USER_PRESENT);
					getActivity().registerReceiver(mUnlockReceiver,filter);
					
					mEncryptedStateReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (mMenu != null)
							if (mResources == null) {}						    
					   }
					};

					IntentFilter filter_encrypt = new IntentFilter();
					filter_encrypt.addAction("ENCRYPTION_KEY");
					getActivity().registerReceiver(mEncryptedStateReceiver,	filter_encrypt);
					
					// Fetches the global ad profile on a low-priority thread, but only when
					// TFWebHelper reports it is time to contact the server.
					Thread updateServerInfoThread = new Thread() {
						@Override
						public void run() {
							 if (TFWebHelper.isItTimeToTalkToTheServer(getActivity())) {
								 TFWebHelper.getGlobalAdProfile(getActivity(), false);
							 }
						}	   
					};
					
					updateServerInfoThread.setPriority(Thread.MIN_PRIORITY);
					updateServerInfoThread.start();

					Intent utilityService = new Intent(getActivity(), TFUtilityService.class);
					getActivity().startService(utilityService);
					
					TFAdProfile.PrivateAdProfile.getFirstUseDateMs(PersistentSharedPreferences.getInstance(getActivity()));
					TFLogger.start(getActivity(),EditPreferencesActivity.useFlurry(getActivity()));
				    
		   } catch (Exception error) { 
			   TFLogger.logEvent(DEBUG_TAG, error);
		   }
	  }
	   
	  /**
	   * Starts the curtain-hide animation on the list; reloadConversation starts the matching show
	   * animation.
	   */
	  public void fadeOutContent(){
		 Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_hide_quick_message_curtain); 
		 getListView().setAnimation(fadeOut);
		 fadeOut.start();			
	  }		   

	   /**
	    * Posts reloadConversation to the fragment's view after delay milliseconds, so it runs on
	    * the UI thread.
	    */
	   public void reloadConversationDelayed(int delay){
		   mFragmentView.postDelayed(new Runnable(){
			   public void run() {
				   reloadConversation();
			   }		   
		   },delay);
	   }			    
	  
	   /**
	    * Resets both composers, then rereads the activity intent to choose the thread, so whatever
	    * the caller put on that intent decides what shows. Afterwards it re-registers the SMS,
	    * contacts and image observers and the transaction receiver. It also marks the thread read
	    * and records it as ACTIVE_CONVERSATION.
	    */
	   public void reloadConversation(){	
		    getActivity().setTitle(getString(R.string.refreshing));
		   	// Nulling the working message makes readIntent load the draft of the newly chosen
		   	// conversation instead of keeping the old message.
		   	mWorkingMsg = null;		   	
			mSmsView.setVisibility(View.GONE);
			mMmsView.setVisibility(View.GONE);		
			mSmsTv.setText("");
			mMmsTv.setText("");		   	
		   
			readIntent(getActivity().getIntent());		   	
		   	
			if (mMmsImgView != null) 
				mMmsImgView.setImageBitmap(null);
			setMenuVisibility(true);
			
			// With no recipients, the action bar title falls back to the new-message text.
			if (mRecipients == null || mRecipients.size() == 0)
				getASActivity().getSupportActionBar().setTitle(getResources().getString(R.string.new_message));
			else setContactViews();
    		
    		if (mContentResolver == null)
    			mContentResolver = getActivity().getContentResolver();
    		// Each observer is removed first, so the one onResume registered is not added twice.
    		mContentResolver.unregisterContentObserver(mSmsObserver);
    		mContentResolver.registerContentObserver(Uri.parse("content://sms/inbox"), true,mSmsObserver);    		
    		mContentResolver.unregisterContentObserver(mContactsObserver);
    		mContentResolver.registerContentObserver(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, true, 
    				mContactsObserver);	
   	
    	    mContentResolver.unregisterContentObserver(mImageStoreObserver);
    	    mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
    	    		mImageStoreObserver);			
		
		    getActivity().registerReceiver(mUpdateViewReceiver, 
				new IntentFilter("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
		
		    markConversationRead(mConversation);

		    // ACTIVE_CONVERSATION holds the open thread while the screen is up; onPause sets it
		    // back to an empty string.
		    PersistentSharedPreferences.getInstance(getActivity()).putString("ACTIVE_CONVERSATION",mThreadId);
		    MessagingNotification.blockingUpdateNewMessageIndicator(getActivity(), false, false);	   		    

		   	Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_show_quick_message_curtain); 
		   	getListView().setAnimation(fadeIn);
			fadeIn.start();
			
			getASActivity().getSupportActionBar().setTitle(getDisplayName());
	   }   

	  /**
	   * Runs when the sliding menu closes back onto this conversation. It clears the thread's
	   * unseen count and the notification, makes the listing fragment (found by its class name as
	   * tag) redraw its rows, and shows the call button instead of settings.
	   */
	  SlidingMenu.OnCloseListener mSliderClose = new SlidingMenu.OnCloseListener(){		
		@Override
		public void onClose() {
			if (getActivity() != null) {
				MessagingNotification.clearUnseenCount(getActivity(), ConversationFragment.getActiveThreadId());

				ConversationsListingFragment listFragment = (ConversationsListingFragment)
					getActivity().getSupportFragmentManager().findFragmentByTag(ConversationsListingFragment.class.getName());
			    listFragment.mConversationListAdapter.notifyDataSetChanged();				
				
				MessagingNotification.cancelNotification(getActivity(), MessagingNotification.NOTIFICATION_ID);
				if (mMenu != null) {
					mMenu.findItem(R.id.settings).setVisible(false);
					mMenu.findItem(R.id.call_contact).setVisible(true);
				}
			}
		}	   
	   };
	   
	   /**
	    * Opening the menu saves the draft without a toast. Half a second later it hides the
	    * keyboard if the fragment is still attached. The menu then shows settings instead of the
	    * call button.
	    */
	   SlidingMenu.OnOpenedListener mSliderOpened = new SlidingMenu.OnOpenedListener(){				
		@Override
		public void onOpened() {
			saveDraft(false);
	    	mFragmentView.postDelayed(new Runnable() {
				public void run() {					
					if (getActivity() != null) {
						InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						
						imgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);										
					}
				}
	    	},500);
	    	if (mMenu != null) {
	    		mMenu.findItem(R.id.settings).setVisible(true);
	    		mMenu.findItem(R.id.call_contact).setVisible(false);
	    	}	    }	      			   
	   };		   
	   
	   
		/**
		 * Returning from one of the attach pickers leaves the activity intent with the picker's
		 * action, or with no action. In that case only the contact views and composer are redrawn,
		 * so the draft and attachment are kept; any other action goes through readIntent.
		 */
		@Override
		public void onResume(){
			super.onResume();
		    try {		    
				Intent intent = getActivity().getIntent(); 						
				if (intent == null || intent.getAction() == null || "android.intent.action.PICK".equals(intent.getAction()) || 
						"android.media.action.IMAGE_CAPTURE".equals(intent.getAction()) ||
						"android.intent.action.GET_CONTENT".equals(intent.getAction())) {
				    setContactViews();
				    configureEditContact();	   
				    if (mWorkingMsg.hasAttachment()) 
					   configureMms();
					else configureSms();	  			    
				} 
				else readIntent(getActivity().getIntent());	       
			    
				// Observers and receivers are registered on every resume and removed in onStop. Each
				// observer is removed first, so a resume after a pause alone doesn't add it twice.
				if (mContentResolver == null)
					mContentResolver = getActivity().getContentResolver();
	    	        mContentResolver.unregisterContentObserver(mSmsObserver);
	    	        mContentResolver.registerContentObserver(Uri.parse("content://sms/inbox"), true,
	    	        		mSmsObserver);
		    		mContentResolver.unregisterContentObserver(mMmsObserver);
		    		mContentResolver.registerContentObserver(Uri.parse("content://mms/inbox"), false,
		    				mMmsObserver);
	    	        mContentResolver.unregisterContentObserver(mContactsObserver);
	    	        mContentResolver.registerContentObserver(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, true,
	    	        		mContactsObserver);
	    	        mContentResolver.unregisterContentObserver(mImageStoreObserver);
	    	        mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
	    	        		mImageStoreObserver);
	    	    getActivity().registerReceiver(mUpdateViewReceiver, new IntentFilter("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
	    	    getASActivity().registerReceiver(mMakeDefaultReceiver, new IntentFilter("MAKE_DEFAULT"));
	    	    mSlidingMenu.setOnOpenedListener(mSliderOpened);
	    	    mSlidingMenu.setOnCloseListener(mSliderClose);	    	      	    	    	    	           	 	
	    	    	
				markConversationRead(mConversation);		
				PersistentSharedPreferences.getInstance(getActivity()).putString("ACTIVE_CONVERSATION",mThreadId);	   
				// Tells the unlock activity to finish now that the conversation is in front.
				Intent finishIntent = new Intent(UnlockActivity.END_UNLOCK_ACTIVITY);
				getActivity().sendBroadcast(finishIntent);
				MessagingNotification.blockingUpdateNewMessageIndicator(getActivity(), false, false);

				// The footer slide-in starts 800 ms after resume, and only if the fragment is
				// still attached.
				if (mFooterView != null)
				    mFooterView.postDelayed(new Runnable(){
					   public void run() {	        	   	
						   Context context = getActivity();						   
						   if (context != null) {
					  	        Animation animation = AnimationUtils.loadAnimation(context, R.anim.expand_control_vertical);
				  	            mFooterView.setAnimation(animation);
				  	            animation.startNow();
						   }						   
					   }
				   },800);					
		    } catch (Exception error) {
                TFLogger.logEvent(DEBUG_TAG, error);
		    }		   
		}
		
		@Override
	    public void onPause(){
	 	    super.onPause(); 
	 	   
	 	    try{
	 	    	// Removes the selection overlay that onOptionsItemSelected adds through its own
	 	    	// Cancel, which turns selection mode off, so the fragment comes back without it.
	 	    	if (SelectionOverlay.mShowSelection)
	 	    		SelectionOverlay.mActionView.findViewById(R.id.list_action_button_two).performClick();
	 	    	
		 	    if (mAutoCompleteCursor != null && !mAutoCompleteCursor.isClosed()) 
		 		    mAutoCompleteCursor.close();
		 	    // Undoes the keyguard flags that onCreateView may have set.
		 	    getActivity().getWindow().clearFlags(
		 		    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		 		    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON   |
		 		    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);				        
	 		    PersistentSharedPreferences.getInstance(getActivity()).putString("ACTIVE_CONVERSATION","");
	 		    // Saves the draft without a toast, so leaving the screen keeps what was typed.
	 		    saveDraft(false);
	 		   
	 		    // After an MMS was viewed, broadcasts ACTION_MEDIA_MOUNTED for the root of
	 		    // external storage.
	 		    if (VIEWED_MMS) {
	 			   Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
	 			            Uri.parse("file://" +  Environment.getExternalStorageDirectory()));
	 			   getActivity().sendBroadcast(intent);
	 		    }
	 		    
	 		    // last_thread_id stores the thread that was open when the screen was left.
	 		    SharedPreferencesManager.getInstance(getActivity()).putString("last_thread_id",
	 		    	mThreadId);		   
	 	    } catch (Exception error) {
	            TFLogger.logEvent(DEBUG_TAG, error);
	 	    }
		}
		
		/**
		 * Undoes onStart and onResume: clears the active flag, removes every observer and
		 * receiver, and stops roaming listening and the logger. All of it sits in one try, so a
		 * failing unregister skips the steps after it.
		 */
		@Override
		public void onStop() {
			super.onStop();

			try{
				SharedPreferencesManager.getInstance(getActivity()).putBooleanComplex(
					SharedPreferencesManager.CONVERSATION_ACTIVITY_ACTIVE, false);

				if (mSmsObserver != null)
	 		        mContentResolver.unregisterContentObserver(mSmsObserver);	
			    if (mMmsObserver != null)
   		            mContentResolver.unregisterContentObserver(mMmsObserver);			
	 		    if (mContactsObserver != null)
	 		        mContentResolver.unregisterContentObserver(mContactsObserver);
	 		    if (mImageStoreObserver != null)
	 			    mContentResolver.unregisterContentObserver(mImageStoreObserver);

	 		    if (mUpdateViewReceiver != null)
	 			    getActivity().unregisterReceiver(mUpdateViewReceiver);	  
	 		    if (mUnlockReceiver != null)
	 			    getActivity().unregisterReceiver(mUnlockReceiver);	 	  
	 		    if (mEncryptedStateReceiver != null)
	 			    getActivity().unregisterReceiver(mEncryptedStateReceiver);	
	 		    if (mMakeDefaultReceiver != null)
		            getASActivity().unregisterReceiver(mMakeDefaultReceiver);	 	  
	            
	            DownloadManager.unregisterRoamingStateListener(getActivity());	 		    
	 		    TFLogger.stop(getActivity());		
			} catch (Exception error) { 
				TFLogger.logEvent(DEBUG_TAG, error);
			}
		}	 
			
		/**
		 * Works on the static mThreadId, not on the conversation passed in. An empty or null id,
		 * as for a new conversation, does nothing.
		 */
		public void markConversationRead(Conversation conv) {
			try{		
			    if (!"".equals(mThreadId) && mThreadId != null) {
				   MessagingNotification.clearUnseenCount(getActivity(), mThreadId);
				   MessagingNotification.trickNativeNotificationsNuclear(getActivity());
			    }
		    } catch (Exception error) {
                TFLogger.logEvent(DEBUG_TAG, error);
		    }			
		}
			
		/**
		 * Needs options filled by a bounds-only decode. Rounds the height and width ratios and
		 * keeps the smaller one; an image no larger than the request stays at 1. Example: 1200 x
		 * 1600 against 300 x 300 gives a height ratio of 5 (1600/300 = 5.33) and a width ratio of
		 * 4, so 4.
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		    // Raw height and width of image
			final int height = options.outHeight;
		    final int width = options.outWidth;
		    int resize = 1;

		    if (height > reqHeight || width > reqWidth) {
		        final int heightRatio = Math.round((float) height / (float) reqHeight);
		        final int widthRatio = Math.round((float) width / (float) reqWidth);
		        resize = (heightRatio < widthRatio ? heightRatio : widthRatio);
		    }
		    return resize;
		}   
			
		/**
		 * Treats the newest row of the external image store as the photo just taken. It makes a
		 * downsized, fixed-size copy, adds it to the store and returns the copy's URI, also
		 * storing it in mCapturedImageURI. If no image is found or any step fails, the camera's
		 * own mCapturedImageURI is returned unchanged.
		 */
		private Uri getLastImageUri() {
		    Uri uri = mCapturedImageURI;		
		    Cursor imageCursor = null;		
		    try {
		        final String[] imageColumns = new String[] { 
		        		MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		        // Sorting by _ID descending puts the most recently inserted image first.
		        final String imageOrderBy = MediaStore.Images.Media._ID +" DESC";
		        imageCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
		        	null, null, imageOrderBy);	
		        
		      	System.gc();	    
		            
		        if(imageCursor != null && imageCursor.moveToFirst()){
		        	int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
		        	String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
		        
		        	Log.d(DEBUG_TAG,"getLastImageId::id " +  id);
		        	Log.d(DEBUG_TAG,"getLastImageId::path " +  fullPath);	            
		            
					 try {
						    String filePath = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
							// The first decode reads only the bounds. The second decodes at the
							// sample size that calculateInSampleSize picks for a 300 x 300 target.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(filePath, options);
		
							options.inSampleSize = calculateInSampleSize(options, 300, 300);
							options.inJustDecodeBounds = false;		
										
							Bitmap b = BitmapFactory.decodeFile(filePath, options);
							   
							// The output is always 480 x 640, or 640 x 480 for a landscape bitmap,
							// whatever the source aspect ratio. For example, a 400 x 300 decode is
							// stretched to 640 x 480.
							int finalWidth = 480;
							int finalHeight = 640;
								
			                if (b.getWidth() > b.getHeight()){
			                	finalWidth = 640;
			                    finalHeight = 480;
			                }
		
							Bitmap out = Bitmap.createScaledBitmap(b, finalWidth, finalHeight,false);			
							// The copy is written as resize.png in the public DCIM folder,
							// overwriting any earlier file of that name, and then added to the
							// image store as a new entry.
							File file = new File(Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DCIM), "resize.png");		
							FileOutputStream fOut = null;
							try {
								fOut = new FileOutputStream(file);
								// PNG output is lossless, so the quality argument of 80 has no
								// effect on it.
								out.compress(Bitmap.CompressFormat.PNG, 80, fOut);
								fOut.flush();
						        fOut.close();										
								b.recycle();
								out.recycle();		
							} catch (Exception ex) {
								// A copy that can't be written is not added: the capture's own URI stays.
								if (fOut != null)
									fOut.close();
								throw ex;
							}													
								   
						   // insertImage copies the file into the store, and the URI string it
						   // returns becomes the attachment URI.
						   String imageUri = MediaStore.Images.Media.insertImage(mContentResolver, file.getPath(), null, null);					   				   
						   uri = Uri.parse(imageUri);					   
						   mCapturedImageURI = uri;		  						    
					 } catch (Exception error) {
		                try {					    	
						    TFLogger.logEvent(DEBUG_TAG, error);
					   	    if (!imageCursor.isClosed()) 
					   	        imageCursor.close();
		                } catch (Exception subError) {
		                   TFLogger.logEvent(DEBUG_TAG, subError);
		                }
				    }
		        }	
		    } catch (Exception error) {       
			    TFLogger.logEvent(DEBUG_TAG, error);
		    }	
		    // Closes the cursor on every path that did not already close it.
		    if (imageCursor != null && !imageCursor.isClosed())
		        imageCursor.close();
		    return uri;
		}
		
		/**
		 * Copies the conversation's recipients into mRecipients. A failure, for example a null
		 * conversation, is logged and leaves mRecipients as it was.
		 */
		public void readContact(Conversation conversation) {
			 try{	
			    mRecipients = conversation.getRecipients();	  
				
		    } catch (Exception error) { 
			    TFLogger.logEvent(DEBUG_TAG, error);
			} 
		}	
		
		/**
		 * Merges the thread's rows from four SMS folders (inbox, sent, queued, outbox) and three
		 * MMS folders (inbox, sent, outbox) into one SortCursor keyed on the date column. Each
		 * source is already in ascending date order. SMS queries project _id, date, type and body;
		 * MMS queries only _id and date, which isMmsMessage relies on. A null or empty thread id
		 * returns null and leaves the static mSortCursor unchanged.
		 */
		public static SortCursor getConversationSortCursor(ContentResolver cr, String threadId){
		    SortCursor mSortCursor = null;
		
			if(threadId != null && !"".equals(threadId)) {	    
				Uri mmsUriIn =  Uri.parse("content://mms/inbox");
				Uri mmsUriSent =  Uri.parse("content://mms/sent");
				Uri mmsUriOut =  Uri.parse("content://mms/outbox");	
				Uri smsUriIn =  Uri.parse("content://sms/inbox");
			    Uri smsUriSent =  Uri.parse("content://sms/sent");
			    Uri smsUriDrafts =  Uri.parse("content://sms/queued");		
				Uri smsUriOut = Uri.parse("content://sms/outbox");			
					
				// The query builder places the selection inside parentheses, so this string closes
				// that parenthesis early and produces WHERE (thread_id=?) GROUP BY (date). Within
				// one folder, rows that share a date come back as one row.
				String selection = "thread_id=?) GROUP BY (date";
				String[] selectionArgs = new String[] { threadId };
										  
			    Cursor mSmsCursorIn = cr.query(smsUriIn, 
					new String[] { "_id","date","type","body"}, selection, selectionArgs, "date ASC");
			    Cursor mSmsCursorSent = cr.query(smsUriSent,
					new String[] { "_id","date","type","body" }, selection, selectionArgs, "date ASC");
			    Cursor mSmsCursorDrafts = cr.query(smsUriDrafts,
					new String[] { "_id","date","type","body"}, selection, selectionArgs, "date ASC");
				Cursor mSmsCursorOut = cr.query(smsUriOut,
						new String[] { "_id","date","type","body"}, selection, selectionArgs, "date ASC");			
			    Cursor mMmsCursorIn = cr.query(mmsUriIn, new String[] { "_id","date" },
					selection, selectionArgs, "date ASC");
			    Cursor mMmsCursorSent = cr.query(mmsUriSent, new String[] { "_id","date" },
					selection, selectionArgs, "date ASC"); 
			    Cursor mMmsCursorOut = cr.query(mmsUriOut, new String[] { "_id","date" },
						selection, selectionArgs, "date ASC");								

			    ConversationFragment.mSortCursor = new SortCursor(new Cursor[] { 
						 mSmsCursorOut, mSmsCursorDrafts, mMmsCursorIn, mSmsCursorIn,
						 mSmsCursorSent, mMmsCursorSent, mMmsCursorOut }, "date");
			    mSortCursor = ConversationFragment.mSortCursor;
			}
		
			return mSortCursor;
		}			
		
		/**
		 * Builds a new SmsListCursorAdapter over a freshly merged cursor for mThreadId and
		 * installs it. It then selects the last row so the newest message shows, and broadcasts
		 * CONVERSATIONLIST_STOPPED. For an empty thread id the adapter gets a null cursor and no
		 * row is selected.
		 */
		protected void loadMessageAdapter(boolean selectLastItem, boolean includeDrafts) {
			
			// The list is rebuilt from a fresh merged cursor on every call; the one it replaces is closed.
			SortCursor sortCursor = getConversationSortCursor(mContentResolver,mThreadId);
			boolean isAtEnd = true;		
			
			if (mListCursorAdapter != null)
				mListCursorAdapter.changeCursor(null);
			mListCursorAdapter = new SmsListCursorAdapter(this, sortCursor);
			this.setListAdapter(mListCursorAdapter);		
					
			if (isAtEnd && sortCursor != null) {
				int selectedId = sortCursor.getCount();
				if (mListView != null)
				    mListView.setSelection(selectedId-1);
				getActivity().sendBroadcast(new Intent("CONVERSATIONLIST_STOPPED"));
			}
		}  			
		
		/**
		 * Turns the activity intent into screen state. It picks or creates mConversation and
		 * mThreadId, loads or creates the working message, shows the SMS or MMS composer, fills
		 * the header and contact box, loads the list and decides whether the sliding list opens.
		 * An intent with no known action falls to the last branch, which reads the thread_id
		 * extra. Everything runs inside one try, so a failure partway leaves the screen as far as
		 * it got.
		 */
		public void readIntent(Intent intent) {
		  	try  {
		  		if (intent != null) {
		  			Contact.init(getActivity());
		  			boolean slideOpenConversationList = false;
				    showInitialHeaderState();

		  			// Both caches are emptied on every read (the message cache not for a forward, which reads it), so bitmaps and parsed messages from
		  			// the previously shown thread are not reused.
		  			MmsDataManager.mBitmapCache.evictAll();
		  			if (!"START_NEW_CONVERSATION_FORWARD_MESSAGE".equals(intent.getAction()))
		  				SmsListCursorAdapter.mMessageCache.evictAll();
		  			
		  			// A launcher start, a theme reload or any action containing ACTION_MAIN is
		  			// rewritten into START_NEW_CONVERSATION with multiple_threads set, and the
		  			// conversation list slides open. The rewrite stays on the intent, so the
		  			// matching branch handles it now and on later reads.
		  			if ((((intent.getCategories() != null && intent.getCategories().contains("android.intent.category.LAUNCHER")) ||
		  				intent.getBooleanExtra("LOADING_THEME", false)) || intent.getAction() != null && intent.getAction().contains(Intent.ACTION_MAIN))) {
		  				intent.setAction("START_NEW_CONVERSATION");
		  				intent.putExtra("multiple_threads",  true);
		  				slideOpenConversationList = true;
		  				intent.removeCategory("android.intent.category.LAUNCHER");
		  			}
				// The recipient comes from the smsto: data URI, decoded and with the scheme text
				// removed; smsto:5551234 gives 5551234. An existing working message is kept;
				// otherwise the thread's draft is loaded.
				if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SENDTO)) {
					String contactPhoneNumber = Uri.decode(intent.getDataString());
					contactPhoneNumber = contactPhoneNumber.replace("smsto:", "");
					String uri = "@value sms:" + contactPhoneNumber;
					mConversation  = Conversation.get(getActivity(), Uri.parse(uri),	true);
					mThreadId = String.valueOf(mConversation.getThreadId());
					mRecipients = mConversation.getRecipients();
					if (mWorkingMsg == null) {
						mWorkingMsg = TFWorkingMessage.loadDraft(this, mConversation);
						mWorkingMsg.setConversation(mConversation);
					}
					if (mWorkingMsg.hasAttachment()) 
						configureMms();
					 else configureSms();	
		  
					Calendar firstUseCal = Calendar.getInstance();
					firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
					long currentTimeMs = System.currentTimeMillis();
					Calendar   dateCal = Calendar.getInstance();
					dateCal.setTimeInMillis(currentTimeMs);	

					showAd(getActivity());

					if (mConversation.getRecipients().size() > 0)
						readContact(mConversation);	
			  
					setContactViews();
					loadMessageAdapter(true, false);
			 
					configureEditContact();						
					FlurryAgent.logEvent("Conversation START_SEND_TO");
				} 
				else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
					// A shared stream is attached as an image. With no conversation open, the
					// thread id and recipients are cleared so the contact box appears for choosing
					// recipients. An open conversation keeps its recipients and gets the
					// attachment on its draft.
					if (intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {	
							try {					  								
								if (mConversation == null) {
									mThreadId = "";
									mRecipients = null;
								}

								Uri uri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);						
							
								if (mWorkingMsg == null && mConversation != null ) {
									mWorkingMsg = TFWorkingMessage.loadDraft(this, mConversation);
									mWorkingMsg.setConversation(mConversation);
								}

								if (mWorkingMsg == null && mConversation == null)
									mWorkingMsg = TFWorkingMessage.createEmpty(this);

								mWorkingMsg.setAttachment(WorkingMessage.IMAGE, uri, false);						

								setContactViews();
							  
								View header = mFragmentView.findViewById(R.id.header);
								header.setBackgroundDrawable(getResources().getDrawable(R.color.white));
								TextView textView = (TextView) mFragmentView.findViewById(R.id.header_textview);
								textView.setVisibility(View.INVISIBLE);							
								configureEditContact();
								slideOpenConversationList = false;
							} catch (Exception exception) {
								Log.e(getClass().getName(), exception.toString());
							}
						  }
						else intent.getExtras().containsKey(Intent.EXTRA_TEXT);
					}
					else if (intent.getAction() != null && intent.getAction().equals("START_FROM_UNLOCK")) {
						// Opens the thread named by the threadId extra, which is camel case unlike
						// thread_id elsewhere, over the locked background. Ads show only once
						// seven days have passed since first use.
						mThreadId = intent.getStringExtra("threadId");	
						mConversation = Conversation.get(getActivity(), Long.valueOf(mThreadId), true);					
	
						if (mWorkingMsg == null) {
							mWorkingMsg = TFWorkingMessage.loadDraft(this, mConversation);
							mWorkingMsg.setConversation(mConversation);
						}

						if (mWorkingMsg.hasAttachment()) 
							configureMms();
						else configureSms();	
					
						getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.locked_background));
						readContact(mConversation);	
										
						setContactViews();								
						configureEditContact();
						loadMessageAdapter(true, false);  		    		  

						Calendar firstUseCal = Calendar.getInstance();
						firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
						long currentTimeMs = System.currentTimeMillis();
						Calendar   dateCal = Calendar.getInstance();
						dateCal.setTimeInMillis(currentTimeMs);
	  		    		    
						// Example: a first use at noon on day 0 allows ads from just after noon on
						// day 7.
						if (dateCal.after(calendarAddDays(firstUseCal, 7)))
							showAd(getActivity());
							
						FlurryAgent.logEvent("Conversation START_FROM_UNLOCK");
					}				    		   
					else if (intent.getAction() != null && intent.getAction().equals("START_NEW_CONVERSATION")) {			   
						// Clears all conversation state and the list, leaving an empty SMS
						// composer, a blank header and the contact box for choosing recipients.
						mThreadId = "";
						mConversation = null;			
						mRecipients = null;
						mWorkingMsg = null;
						mNewConversationList = null;
						setContactViews();
						configureSms();
						View header = mFragmentView.findViewById(R.id.header);
						header.setBackgroundDrawable(getResources().getDrawable(R.color.white));
						TextView textView = (TextView) mFragmentView.findViewById(R.id.header_textview);
						textView.setVisibility(View.INVISIBLE);						
						configureEditContact();
						setListAdapter(null);
						FlurryAgent.logEvent("Conversation START_NEW_CONVERSATION");
					}
					else if (intent.getAction() != null && intent.getAction().equals("START_NEW_CONVERSATION_FORWARD_MESSAGE")) {				   
						// Starts a conversation with no recipients and a fresh working message
						// holding the text of the message cached under forward_id. The key is -1
						// when the extra is missing.
						mRecipients = null;			
						mThreadId = "";
						mConversation = null;					
	
						Long uriId = intent.getLongExtra("forward_id", -1);
						TFConversationMessage msg = SmsListCursorAdapter.mMessageCache.get(uriId);
											
						mWorkingMsg = TFWorkingMessage.createEmpty(this);		    
						mWorkingMsg.setText(msg.getTextString());
						
						if (mWorkingMsg.hasAttachment()) 
							configureMms();
						else configureSms();					    
					    
						setContactViews();					    
						configureEditContact();
						FlurryAgent.logEvent("Conversation START_NEW_CONVERSATION_FORWARD_MESSAGE");
					} 
					else if (intent.getAction() != null &&intent.getAction().equals("UPDATE_THREAD")) {
						// Only reloads the list for the current thread.
						loadMessageAdapter(true, false);
					}
					else if (intent.getAction() != null &&intent.getAction().equals("FROM_MAKE_DEFAULT")) {
						// Handles the return after the app became default. With a conversation
						// open, the screen is rebuilt and any send that sendSms or sendMms put off
						// (their SEND_SMS / SEND_MMS extras) is done now, with its flag reset.
						// Without a conversation, the screen is cleared as for a new one.
						if (mConversation != null) {
			  	            if (mWorkingMsg.hasAttachment()) 
			  	            	configureMms();
			  	            else configureSms();
							readContact(mConversation);	
													
							setContactViews();								
							configureEditContact();

							Calendar firstUseCal = Calendar.getInstance();
							firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
							long currentTimeMs = System.currentTimeMillis();
							Calendar   dateCal = Calendar.getInstance();
							dateCal.setTimeInMillis(currentTimeMs);
			  	    		    
							if (dateCal.after(calendarAddDays(firstUseCal, 7)))
								showAd(getActivity());		

							if (mConversation.getRecipients().size() > 0)
								readContact(mConversation);	
							
							setContactViews();
							loadMessageAdapter(true, false);	
							if (getActivity().getIntent().getBooleanExtra("SEND_SMS", false)) {
								sendSms();
								getActivity().getIntent().putExtra("SEND_SMS", false);
							} 
							else if(getActivity().getIntent().getBooleanExtra("SEND_MMS", false)) {
								sendMms();	
								getActivity().getIntent().putExtra("SEND_MMS", false);
							}						
					    }
					    else {
					    	mThreadId = "";
							mConversation = null;			
							mRecipients = null;
							mWorkingMsg = null;
							mNewConversationList = null;
							setContactViews();
							configureSms();
							View header = mFragmentView.findViewById(R.id.header);
							header.setBackgroundDrawable(getResources().getDrawable(R.color.white));
							TextView textView = (TextView) mFragmentView.findViewById(R.id.header_textview);
							textView.setVisibility(View.INVISIBLE);							
							configureEditContact();
							setListAdapter(null);
					    }
				} 
				else if (intent.getAction() != null &&intent.getAction().equals("FROM_NOTIFICATION")) {
                    // A notification covering several threads sets multiple_threads and only
                    // slides the list open. One for a single thread opens that thread from the
                    // thread_id extra.
                    slideOpenConversationList = intent.getBooleanExtra("multiple_threads", false);				
				    if (!slideOpenConversationList) {
						mThreadId = intent.getStringExtra("thread_id");	
						mConversation = Conversation.get(getActivity(), Long.valueOf(mThreadId), true);
					
						if (mWorkingMsg == null) {
							mWorkingMsg = TFWorkingMessage.loadDraft(this, mConversation);
							mWorkingMsg.setConversation(mConversation);
						}

						if (mWorkingMsg.hasAttachment()) 
							configureMms();
						else configureSms();
				  
						readContact(mConversation);
										
						setContactViews();
						configureEditContact();

						Calendar firstUseCal = Calendar.getInstance();
						firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
						long currentTimeMs = System.currentTimeMillis();
						Calendar   dateCal = Calendar.getInstance();
						dateCal.setTimeInMillis(currentTimeMs);
		  				
						if (dateCal.after(calendarAddDays(firstUseCal, 7)))
							showAd(getActivity());

						if (mConversation.getRecipients().size() > 0)
							readContact(mConversation);	
								
						setContactViews();
						loadMessageAdapter(true, false);				    
					 }
					 FlurryAgent.logEvent("Conversation START_FROM_NOTIFICATION"); 						
				} 
				else {
					// Any other intent opens the thread in thread_id. A missing or empty id is
					// passed to Conversation.get as Long.MAX_VALUE.
					mThreadId = intent.getStringExtra("thread_id");
                    Long threadid = 0L;
            	    if (mThreadId != null && !"".equals(mThreadId))
			            threadid = Long.valueOf(mThreadId);					
					else threadid = Long.MAX_VALUE;
										
					mConversation = Conversation.get(getActivity(),threadid, true);	

					if (mWorkingMsg == null) {
						mWorkingMsg = TFWorkingMessage.loadDraft(this, mConversation);
						mWorkingMsg.setConversation(mConversation);
					}

					if (mWorkingMsg.hasAttachment()) 
						configureMms();
					else configureSms();
			
					if (mConversation.getRecipients().size() > 0)
						readContact(mConversation);	
							
					setContactViews();
					configureEditContact();
					loadMessageAdapter(true, false);  
					Calendar firstUseCal = Calendar.getInstance();
					firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
					long currentTimeMs = System.currentTimeMillis();
					Calendar   dateCal = Calendar.getInstance();
					dateCal.setTimeInMillis(currentTimeMs);
					
					if (dateCal.after(calendarAddDays(firstUseCal, 7)))
						showAd(getActivity()); 			    
					FlurryAgent.logEvent("Conversation START_OTHER");
				}
	  				    
				// Half a second later the sliding menu either opens over the conversation or
				// closes onto it. The activity is captured now, and the null checks cover a menu
				// that is not yet set up.
				final ASSlidingFragmentActivity activity = getASActivity();	
				if (slideOpenConversationList)
				    getASActivity().getSlidingMenu().postDelayed(new Runnable() {
		               @Override
					   public void run() {
		            	   if (activity != null) {
		            		   SlidingMenu menu = activity.getSlidingMenu();
		            		   if (menu != null)
			            	       menu.showMenu(true);
		            	   }
		            	}
				    }, 500);
		       else
		    	   getASActivity().getSlidingMenu().postDelayed(new Runnable() {
		               @Override
					   public void run() {
		            	   if (activity != null) {
		            		   SlidingMenu menu = activity.getSlidingMenu();
		            		   if (menu != null)
			            	            menu.showContent(true);
		            	   }
		            	}
				    }, 500);
		  		  				
				// The settings item is hidden whenever an intent is read; the slider listeners
				// show it again while the menu is open.
				if (mMenu != null)
			        mMenu.findItem(R.id.settings).setVisible(false); 
				  				
				TFLogger.logEvent(DEBUG_TAG,"thread_id\t\t\t= " + mThreadId);
				TFLogger.logEvent(DEBUG_TAG,"_id\t\t\t\t= " + mMessageId);						    	  
	        }
		  	} catch (Exception error) {			  	  
	  		    TFLogger.logEvent(DEBUG_TAG, error);
			}
	    }
		
		/**
		 * Replaces any attachment with plain text, clears the conversation's draft flag, discards
		 * the working message and blanks the preview. The remove-attachment button and the
		 * SHOW_SENT handling both use it.
		 */
		public void clearWorkingMessage() {
			if (mWorkingMsg != null) {
				mWorkingMsg.setAttachment(WorkingMessage.TEXT,null,false);
				if (mWorkingMsg.getConversation() != null)
			        mWorkingMsg.getConversation().setDraftState(false);
			    mWorkingMsg.discard();
			    if (mMmsImgView != null)
			        mMmsImgView.setImageBitmap(null);
			}
		}
	
	    /**
	     * Turns the contact box text into recipients. Each piece of text between < and > becomes a
	     * contact; text with no brackets at all is taken as one formatted number. New contacts are
	     * added to mRecipients without duplicates. The matching conversation is then found or
	     * created, given a thread id and attached to the working message.
	     */
	    public void loadConversationFromNewMessageEdit() {
			String displayName = mEditContact.getText().toString();
			
			List<String> tokens = tokenize(displayName, "<", ">");
			if ("".equals(tokens) || 0 == tokens.size()) {			
				tokens.add(PhoneNumberUtils.formatNumber(displayName));
		    }	
			
			if (mRecipients == null)
				mRecipients = new ContactList();
				
			for (String item : tokens) {
				Contact temp = Contact.get(item, true);			 			    
			    // Contacts whose name-and-number text is empty are skipped.
			    if (!mRecipients.contains(temp) && !"".equals(temp.getNameAndNumber())) {				
					mRecipients.add(temp);
				}
			}
			
			mConversation  = Conversation.get(getActivity(), mRecipients, true);
			mConversation.setRecipients(mRecipients);

			if (mWorkingMsg == null)
				mWorkingMsg = TFWorkingMessage.createEmpty(this);
			mWorkingMsg.setConversation(mConversation);
			// ensureThreadId gives a new set of recipients a real thread id, which mThreadId then
			// tracks.
			mThreadId = String.valueOf(mConversation.ensureThreadId());
			
			mEditContact.setVisibility(View.INVISIBLE);
			setContactViews();
	    }    	
	    
		/**
		 * Sends the MMS composer's content. If the app is not the default SMS app, it only
		 * resolves the recipients, sets SEND_MMS on the activity intent and asks to become
		 * default; readIntent's FROM_MAKE_DEFAULT branch calls this method again. Otherwise it
		 * disables both buttons (configureMms enables them again), appends the signature if
		 * enabled and resolves recipients for new or forwarded conversations. It then puts the
		 * text on the working message and sends it in the background.
		 */
		void sendMms() {
			try{
				if (!MainActivity.isDefaultApp(getASActivity())) {
					loadConversationFromNewMessageEdit();
					getActivity().getIntent().putExtra("SEND_MMS", true);
					MainActivity.makeDefault(getASActivity());
				}
				else {
					mRemoveAttachmentButton.setEnabled(false);
		            mMsSendButton.setEnabled(false);		
					Spanned st = (Spanned) mMmsTv.getText();
					
					boolean useSignature  = SharedPreferencesManager.getInstance(getActivity()).
							getBooleanComplex("pref_conversation_use_signature", false);
					String signature = SharedPreferencesManager.getInstance(getActivity()).
							getString("pref_conversation_signature");
					// When a signature is enabled, it is appended after one space: "See you" and
					// "Thanks" give "See you Thanks". The rebuilt text has no spans.
					if (useSignature)
					    st = new SpannedString(st.toString() + " " + signature);			
					
					Intent intent = getActivity().getIntent();		
					if (intent != null && intent.getAction() != null && (intent.getAction().equals("START_NEW_CONVERSATION_FORWARD_MESSAGE") ||
						     intent.getAction().equals("START_NEW_CONVERSATION")  || intent.getAction().equals("FROM_MAKE_DEFAULT") ||
						     mConversation == null))
					    loadConversationFromNewMessageEdit();					

				    mThreadId = String.valueOf(mConversation.getThreadId());
					mWorkingMsg.setConversation(mConversation);	
					// The text is reset first, so an empty composer sends no leftover text.
					mWorkingMsg.setText("");				

					if (st != null) {
					    String msgText = st.toString();	
                        if (!msgText.equals(""))					
						    mWorkingMsg.setText(msgText);
					}
					
					sendMms(getActivity());
					configureEditContact();
				}
		    } catch (Exception error) {
                TFLogger.logEvent(DEBUG_TAG, error);
            }	
		}
		
		/**
		 * Shows the MMS composer, sliding it in after 500 ms if it was hidden, and fills its text
		 * from the working message. It loads a preview of the first slide on a low-priority
		 * LoadImageThread and wires the send button and the keyboard's send action. A video
		 * slide's preview is a thumbnail made from the working message's last media URI; with no
		 * bitmap, the thread loads the image URI instead.
		 */
		void configureMms() {
			if (mMmsView.getVisibility() != View.VISIBLE) {
				mSmsView.setVisibility(View.GONE);
			    if (mFooterView != null) 
			        mFooterView.postDelayed(new Runnable(){
				       public void run() {
				           Context context = getActivity();
					       if (context != null) {
					           Animation animation = AnimationUtils.loadAnimation(context,
						           R.anim.expand_control_vertical);	        	                            
						       mFooterView.setAnimation(animation);
						       animation.startNow();
						       mMmsView.setVisibility(View.VISIBLE);							    
					       }
					       else mMmsView.setVisibility(View.VISIBLE);							
				       }	
			    }, 500);					
			}
		    mMmsTv.setText(mWorkingMsg.getText());		    
		    checkSendButtonEnabled();
		    
		    if (mWorkingMsg.hasAttachment()) {		    	
		    	SlideModel mediaModel = mWorkingMsg.getSlideshow().get(0);
		    	Bitmap bm = null;
		    	
		    	if (mediaModel.hasImage()) 
		    		bm = mediaModel.getImage().getBitmap();
		    	
		    	if (mediaModel.hasVideo()) {		    		   		
		    		Uri imageUri = mWorkingMsg.mLastMediaUri;		    		
		    		bm = VideoAttachmentView.createVideoThumbnail(getActivity(), imageUri);
		    	}
		    	
		    	LoadImageThread liThread;		    	
		    	if (bm != null)		    				   		
		    		liThread = new LoadImageThread(getActivity(),mMmsImgView, bm);		    			    		 		    		
		    	else liThread = new LoadImageThread(getActivity(), mMmsImgView, mediaModel.getImage().getUri());		    			    		     	  
		    	liThread.setPriority(Thread.MIN_PRIORITY);
		    	liThread.start();    	
		    } 

		    mMsSendButton.setEnabled(true);
		    mRemoveAttachmentButton.setEnabled(true);		    
		    
			mMmsTv.setOnEditorActionListener(new TextView.OnEditorActionListener(){	
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					  // The keyboard's Send key presses the send button, then toggles the soft
					  // keyboard.
					  if (actionId == EditorInfo.IME_ACTION_SEND) {
					     mMsSendButton.performClick();
						 InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						 imgr.toggleSoftInput(0, 0);						 
						 handled = true;
					  }
					  return handled;
				}			
			});			    
			
			mMsSendButton.setOnClickListener(mOnMmsSendButtonListener);	    
		}	
		
		/**
		 * Sends the SMS composer's text. If the app is not the default, it resolves recipients,
		 * saves a draft, sets SEND_SMS on the activity intent and requests default status;
		 * readIntent's FROM_MAKE_DEFAULT branch then sends. Otherwise the text, with any
		 * signature, is converted to HTML so sendSMS can turn emoticon image tags back into text.
		 * Recipients are resolved for new or forwarded conversations, the message is sent, both
		 * composers are emptied and the sent counter goes up.
		 */
		void sendSms() {			
	        try{
	        	if (!MainActivity.isDefaultApp(getASActivity())) {
	        		loadConversationFromNewMessageEdit();
	        		saveDraft(false);
	        		getActivity().getIntent().putExtra("SEND_SMS", true);
	        	    MainActivity.makeDefault(getASActivity());
	        	}
	        	else {
					Spanned t = (Spanned) mSmsTv.getText();
				
					if(t != null){
						boolean useSignature  = SharedPreferencesManager.getInstance(getActivity()).
								getBooleanComplex("pref_conversation_use_signature", false);
						String signature = SharedPreferencesManager.getInstance(getActivity()).
								getString("pref_conversation_signature");
						
						if (useSignature)
						    t = new SpannedString(t.toString() + " " + signature);	
						
						String msgText = Html.toHtml(t);  
	                    // An empty HTML result sends nothing and leaves the composers as they are.
	                    if (!msgText.equals("")) {					  
					        Intent intent = getActivity().getIntent();				   
			                if (intent != null && intent.getAction() != null && (intent.getAction().equals("START_NEW_CONVERSATION_FORWARD_MESSAGE") ||
			        	        intent.getAction().equals("START_NEW_CONVERSATION") || mConversation == null))
                                loadConversationFromNewMessageEdit();

			                msgText = msgText.trim();
			    	        sendSMS(getActivity(), msgText);					    	
					    	configureEditContact();			
					    	mSmsTv.setText("");	
					    	mMmsTv.setText("");		
					    	
					        mPrefs.putLong(NUMBER_SENT_MESSAGES,
					        		mPrefs.getLong(NUMBER_SENT_MESSAGES) + 1);
					        
					        FlurryAgent.logEvent("SEND_SMS");
	                    }
					}
	        	}
	        } catch (Exception error) { 
	    	    TFLogger.logEvent(DEBUG_TAG, error);
	        }	
		}		

		/**
		 * Shows the SMS composer, sliding it in after 500 ms if it was hidden, and fills it. Text
		 * already in the MMS field is carried over, and the working message's own text replaces it
		 * if there is any. Then it wires the send button and the keyboard's send action.
		 */
		void configureSms() {
			if (mSmsView.getVisibility() != View.VISIBLE){
                mMmsView.setVisibility(View.GONE);
                final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.expand_control_vertical);
                if (mFooterView != null) 
     	   	        mFooterView.postDelayed(new Runnable(){
     		           public void run() {
     			           mFooterView.setAnimation(animation);
     			           animation.startNow();
     			           mSmsView.setVisibility(View.VISIBLE);
     		            }
     	           }, 500);
			    }							
			    
			CharSequence oldMmsText = mMmsTv.getText();
			if (oldMmsText != null && oldMmsText.length() > 0) {		    				    
			    mSmsTv.setText(""); 
			    mSmsTv.append(mMmsTv.getText());
			}
			else 
				mSmsTv.setText("");	
			
			if (mWorkingMsg != null && mWorkingMsg.hasText())
			    mSmsTv.setText(mWorkingMsg.getText());			
			
				checkSendButtonEnabled();	
			    mSmsTv.setOnEditorActionListener(new TextView.OnEditorActionListener(){				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					 if (actionId == EditorInfo.IME_ACTION_SEND) {
						    mSmsSendButton.performClick();
							InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
							imgr.toggleSoftInput(0, 0);						 
							handled = true;
					 }
					 return handled;
				}			
			    });
			    
			    mSmsSendButton.setOnClickListener(mOnSmsSendButtonListener);			
		}

		/**
		 * Shows an information dialog for any result other than OK. Size-limit results quote the
		 * carrier limit from MmsConfig, unsupported types get their own text, and everything else
		 * says the image could not be read. The dialog's OK button switches back to the SMS
		 * composer.
		 */
		protected void checkAttachmentForError(int result) {
	    	String errorMsg = "Error reading image.";
	     	
	    	if (result == WorkingMessage.UNSUPPORTED_TYPE) 
			    errorMsg = "Unsupported Image or Video Type";						
			    if (result == WorkingMessage.MESSAGE_SIZE_EXCEEDED || result == WorkingMessage.IMAGE_TOO_LARGE)				
				    errorMsg = "Message size limit reached.  Sorry, your carrier may not allow " + 
				        "messages over " + MmsConfig.getMaxMessageSize() + " bytes.";
			if (result != WorkingMessage.OK) {
				AlertDialog.Builder error = new AlertDialog.Builder(getActivity());
				error.setTitle(getResources().getString(R.string.information));
				error.setIcon(R.drawable.ic_launcher);
				error.setMessage(errorMsg);
				error.setPositiveButton(getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {              
					@Override
					public void onClick(DialogInterface dialog, int which) {
						configureSms();
						Toast.makeText(getActivity(), "Media Removed",Toast.LENGTH_LONG).show();
					}
				});
				error.show();
			}		  
	    }
		
	    /**
	     * Handles the four attach requests. A camera picture is first replaced by its resized copy
	     * through getLastImageUri. The attachment goes onto the working message, which is created
	     * if needed and given the SMS composer's text, and checkAttachmentForError reports the
	     * result. A cancelled or failed request puts the saved activity intent back.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {      	
        	try {    	    
            if (resultCode == Activity.RESULT_OK) {       	
	      	    if (requestCode == SELECT_PICTURE || requestCode == SELECT_VIDEO) {	      	    	 		        			    
		           Uri selectedImageUri = data.getData();
		           String path = selectedImageUri.getPath();
		                   
		           // A store URI path such as /external/images/media/42 passes. A path without
		           // external/ or video is refused with the local-media dialog.
		           if (!path.contains("external/") && !path.contains("video")) {
                       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                       builder.setTitle(getResources().getString(R.string.information));
                       builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                       builder.setMessage(getResources().getString(R.string.can_only_send_local_media));
                       builder.setPositiveButton(getResources().getString(android.R.string.ok), 
		                      new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {}
			           });		
                       builder.show();
                   }		      	    		            
                   else {			
			           if (mWorkingMsg == null)					    		   			    
		                    mWorkingMsg = TFWorkingMessage.createEmpty(this);
		    		   
		    	       mWorkingMsg.setText(mSmsTv.getText());
		    		   // unDiscard lets a message that was discarded earlier, for example by
		    		   // removing an attachment, carry the new one.
		    		   mWorkingMsg.unDiscard();
		    		   
		    		   // 1 = image attachment, 2 = video attachment
		    		   int type = WorkingMessage.IMAGE;
		    		   if (requestCode == SELECT_VIDEO)
		    			   type = WorkingMessage.VIDEO;
		    		   
		    	       int result = mWorkingMsg.setAttachment(type, selectedImageUri, false);
		    	       checkAttachmentForError(result);
                   }	       	    	    	  	    	
	      	    } else if (requestCode == TAKE_PICTURE || requestCode == TAKE_VIDEO) {	      	    	   
				    if (requestCode == TAKE_PICTURE)
				        getLastImageUri();  
			    
				    if (mCapturedImageURI.getPath().contains("external/")) {
	    		       if (mWorkingMsg == null)					    		   			    
			               mWorkingMsg = TFWorkingMessage.createEmpty(this);		    		   
			           mWorkingMsg.setText(mSmsTv.getText());

				       int result = mWorkingMsg.setAttachment(requestCode == TAKE_VIDEO ? WorkingMessage.VIDEO : WorkingMessage.IMAGE, mCapturedImageURI, false);
				       checkAttachmentForError(result);
				    } else {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    	builder.setTitle(getResources().getString(R.string.information));
				    	builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
				    	builder.setMessage(getResources().getString(R.string.can_only_send_local_media));
				    	builder.setPositiveButton(getResources().getString(android.R.string.ok), 
				    		new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int which) {}
				    	});
				    	builder.show();
				    }
			    }
	        }
	        else {
	    	    if (mOldIntent != null)
	    		    getActivity().setIntent(mOldIntent);
	        }
        	} catch (Exception error) {
    	        TFLogger.logEvent(DEBUG_TAG, error);
        	}
	    }
    
	    /**
	     * Returns the DATA column (the file path) of the first row for a store URI, or an empty
	     * string when the query or lookup fails.
	     */
	    public String getMediaStorePath(Uri uri) {
			String retVal = "";
			Cursor cursor = null; 
			try
			{
				String[] projection = {MediaStore.Images.Media.DATA};
				cursor = mContentResolver.query(uri, projection, null, null, null); 
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst(); 
				retVal = cursor.getString(column_index);
				cursor.close();
			} catch (Exception error) {
				try {
				    TFLogger.logEvent(DEBUG_TAG,error,cursor);
			    } catch (Exception subError) {
			    	TFLogger.logEvent(DEBUG_TAG,subError);
			    }
			}
			return retVal;
		}
	    
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Inflate a different menu depending on whether this is the default SMS app
  			if (!MainActivity.isDefaultApp(getASActivity()))  				
  			    inflater.inflate(R.menu.conversation_activity_not_default_menu, menu);	  			
  			else inflater.inflate(R.menu.conversation_activity_menu, menu);	
			
  			super.onCreateOptionsMenu(menu, inflater);
			// The menu is kept so the slider listeners and readIntent can toggle the settings and
			// call_contact items.
			mMenu = menu;
		}		

  		/**
  		 * Decodes a bitmap from a content URI in two passes: first only the bounds, then a decode
  		 * with a power-of-two sample size that brings the longer side toward THUMBNAIL_SIZE (320).
  		 * Returns null when the bounds cannot be read. Example: a long side of 1000 gives 1000 /
  		 * 320 = 3 by integer division, rounded down to a sample size of 2, so about 500 pixels.
  		 */
  		public static Bitmap getThumbnail(Context context, Uri uri) throws FileNotFoundException, IOException {
  		    InputStream input = context.getContentResolver().openInputStream(uri);  		    

  		    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
  		    onlyBoundsOptions.inJustDecodeBounds = true;
  		    onlyBoundsOptions.inDither = true;//optional
  		    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
  		    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
  		    input.close();

  		    if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
  		        return null;
 
  		    int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ?
  		    					onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

  		    double sampleRatio = 1;
  		    // The integer division happens before the cast, so the ratio is always a whole number.
  		    if (originalSize > THUMBNAIL_SIZE)
  		    	sampleRatio = (double)(originalSize / THUMBNAIL_SIZE);

  		    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
  		    bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(sampleRatio);
  		    bitmapOptions.inDither = false;//optional
  		    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
  		    input = context.getContentResolver().openInputStream(uri);
  		    Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
  		    input.close();
  		    
  		    return bitmap;
  		}

  		/**
  		 * Rounds the ratio down to a power of two: 3 gives 2, 7 gives 4, 8 gives 8, and anything
  		 * below 1 gives 1.
  		 */
  		private static int getPowerOfTwoForSampleRatio(double ratio){
  		    int k = Integer.highestOneBit((int)Math.floor(ratio));
  		    if(k==0) return 1;
  		    else return k;
  		}  		
  		
 		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
 			try {
				if (item.getItemId() == R.id.settings) {
				   Intent intent = new Intent(getActivity(), EditPreferencesActivity.class);
				
				   // When the app is locked, the settings intent is handed to showLockedWarning
				   // instead of being started.
				   if (MainActivity.mIsLocked) {			    	
				       MainActivity.showLockedWarning(getActivity(), intent);						
					   return super.onOptionsItemSelected(item);			    	
				   }		    	
				
				   startActivity(intent);
				   return true;
			    }
				else  if (item.getItemId() == R.id.add_emoticon) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Insert Smiley");
					// Builds one row per smiley from SmileyHelper's parallel arrays. The chosen
					// row's shortcut text is appended to the SMS composer only, even while the MMS
					// one is showing.
					List<Map<String, Object>> objRows = new ArrayList<Map<String, Object>>();
					for ( int i = 0; i < SmileyHelper._intSmileyEmoticons.length; i++ )
						   objRows.add( SmileyHelper.createIconDetailListItemMap( 
								   SmileyHelper._intSmileyEmoticons[ i ], SmileyHelper._strEmoticonLabels[ i ], SmileyHelper._strShortcuts[ i ] ) );
					final View sendView = mFragmentView.findViewById(R.id.send_sms);
					String[] strKeys = { "icon", "label", "shortcut" };
					SimpleAdapter objEmoticonList = new SimpleAdapter(getActivity(), objRows,
							R.layout.emoticon_list_item, strKeys, new int[] {
					              R.id.icon_smiley,R.id.text_smiley_label,R.id.text_smiley_shortcut });
					
					builder.setAdapter( objEmoticonList , new DialogInterface.OnClickListener() {										
						@Override
						public void onClick(DialogInterface dialog, int intPosition) {
							
							EditText tv = (EditText) sendView.findViewById(R.id.msgEditText);
							String smiley = SmileyHelper._strShortcuts[intPosition];
							tv.append(smiley);
						}
	                });
					
					builder.show();
					return true;
				}	  			
				else  if (item.getItemId() == R.id.delete_multiple_messages) {
					if (MainActivity.mIsLocked) {
				        MainActivity.showLockedWarning(getActivity(), null);		    	
						return super.onOptionsItemSelected(item);    	
					}
			        if (!MainActivity.isDefaultApp(getASActivity()))
			            return super.onOptionsItemSelected(item);			        	
			        else {
			        	// The same menu item toggles selection mode on and off; turning it off
			        	// removes the overlay.
			        	SelectionOverlay.mShowSelection = !SelectionOverlay.mShowSelection;
			        	if (SelectionOverlay.mShowSelection) {
						    // The overlay is inflated over the conversation root, reports back
						    // through callbackHandler, and the adapter is notified so the rows
						    // redraw for selection.
						    RelativeLayout layout = (RelativeLayout)mFragmentView.findViewById(R.id.conversation_message_root);
						    SelectionOverlay overlay = new SelectionOverlay();
						    overlay.inflate(getActivity(), layout, callbackHandler);
						    getASActivity().getSlidingMenu().showContent(true);
						    mListCursorAdapter.notifyDataSetChanged();
			        	}
			        	else {
			        		// The overlay's own Cancel takes away the bar and the select-all header.
			        		SelectionOverlay.mActionView.findViewById(R.id.list_action_button_two).performClick();
			        	}				     

			            return true;
			        }
				}
				else if (item.getItemId() == R.id.call_contact) {
					// Calls the first recipient. With no recipients the lookup throws and the
					// error is only logged.
					String numberString = mRecipients.get(0).getNumber();
					Uri number = Uri.parse("tel:" + numberString);
					Intent dial = new Intent(Intent.ACTION_CALL, number);
					if (MainActivity.mIsLocked) {
				    	MainActivity.showLockedWarning(getActivity(), dial);						
						return super.onOptionsItemSelected(item);			    				    	
					}
					else startActivity(dial);
				}
				else return super.onOptionsItemSelected(item);
			} catch (Exception error) {
    	        TFLogger.logEvent(DEBUG_TAG, error);
			}
					
			// Every path that has not returned earlier reports the item as handled, including
			// after a caught error.
			return true;
		}	
		
		public void needAConversationAlert() {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			dlg.setTitle(getResources().getString(R.string.information));
			dlg.setMessage(getResources().getString(R.string.you_need_to_select_a_conversation));
			dlg.setPositiveButton(getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							dialog.dismiss();
						}
			});
			dlg.show();			
		}		
		
		/**
		 * smsIds and mmsIds are full WHERE clauses, either "_id=N" or an OR list of them, applied
		 * to the SMS and to the MMS table; "0" deletes nothing from that table.
		 */
		private void deleteMessagesFromContentProvider(final String smsIds, final String mmsIds) {
			mNumDeleted = mContentResolver.delete(mSmsUri,smsIds,null);
			mNumDeleted += mContentResolver.delete(mMmsUri,mmsIds,null);
			MmsDataManager.mBitmapCache.remove(mmsIds);
				        		
			// Rebuilds the list afterwards so the deleted rows disappear at once.
			loadMessageAdapter(false, false);
        }

		/**
		 * Puts the recipients' joined names in the action bar title and the matching avatar as its
		 * icon.
		 */
		private void setContactViews(){
			try {
			   String titleString = getDisplayName();
			   getASActivity().getSupportActionBar().setTitle(titleString);
			   Drawable drawable  = getContactAvatar();
			   getASActivity().getSupportActionBar().setIcon(drawable);
		    } catch (Exception error) { 
	    	   TFLogger.logEvent(DEBUG_TAG, error);
	        }
		}			
		
		/**
		 * Registered for the transaction-completed broadcast.
		 */
		public class UpdateViewReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Every completed transaction already triggers a list reload through the
					// handler; a successful one also reloads directly.
					mHandler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD);
					if (intent != null) {
						int returnTransactionState = intent.getIntExtra("state", -1);
						// 1 = transaction succeeded
						if (returnTransactionState == TransactionService.STATE_SUCCESS)
							loadMessageAdapter(true, false);
					}
				} catch (Exception error) {
					TFLogger.logEvent(DEBUG_TAG, error);
				}
			}
		}		

	    UpdateViewReceiver mUpdateViewReceiver = new UpdateViewReceiver();
		
		/**
		 * Sets the status line to the sending text and slides it in after 500 ms.
		 */
		private void showSendingMessage(){
			try {
			    final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_right_message_status);
			    animation.reset();
			    animation.setFillEnabled(true);

				final TextView tv = (TextView) mFragmentView.findViewById(R.id.conversationStatusText);
				tv.setText(R.string.sending_message);
				tv.postDelayed(new Runnable() {
					public void run() {
						tv.startAnimation(animation);
						tv.setVisibility(View.VISIBLE);
					}
				}, 500);	
	        } catch (Exception error) { 
		       TFLogger.logEvent(DEBUG_TAG, error);
	        }
		}
		
		/**
		 * Starts the sent animation set on the status line two seconds later.
		 */
		private void showSentMessage(){		
			boolean earlyExit = false;
			
			if (earlyExit == false) {
				try{
				    final AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(),
						R.anim.sent_message_animation_set);

				    animation.reset();

				    final TextView tv = (TextView)getActivity().findViewById(R.id.conversationStatusText);
			        tv.setText(R.string.sending_message);
				    tv.clearAnimation();
					tv.postDelayed(new Runnable() {
						public void run() {
							tv.startAnimation(animation);
						}
					}, 2000);		     				    
			    } catch (Exception error) { 
	     	       TFLogger.logEvent(DEBUG_TAG, error);
	            }
			}
		}
		
		/**
		 * Empties both composers at once and sends the working message on a low-priority thread;
		 * that thread also clears the draft flag and raises the sent counter. mWorkingMsg is read
		 * only when the thread runs.
		 */
		private void sendMms(final Context context){
			 mSmsTv.setText("");		    
			 mMmsTv.setText("");			
						
			 Thread t = new Thread(new Runnable() {		
				 @Override
				 public void run() {
					 RateController.init(getActivity());
					 if (!MONKEY_RUNNER)
						mWorkingMsg.send();
					 mWorkingMsg.getConversation().setDraftState(false);
					 FlurryAgent.logEvent("SEND_MMS");
							        
						mPrefs.putLong(NUMBER_SENT_MESSAGES,
								mPrefs.getLong(NUMBER_SENT_MESSAGES) + 1);					        
				 }	
			 });
			
			 t.setPriority(Thread.MIN_PRIORITY);
			 t.start();
		}
		
		/**
		 * Takes text produced by Html.toHtml in sendSms. Emoticon image tags become their text and
		 * the HTML becomes plain text, and the last two characters, the line breaks left after the
		 * paragraph, are dropped. Several recipients turn it into a group message sent through
		 * sendMms with an empty subject. One recipient sends on the calling thread; the activity
		 * intent then loses its action and gets thread_id, so the next readIntent reopens this
		 * thread.
		 */
		private void sendSMS(Context context, String message){	
			message = Html.fromHtml(SmileyHelper.replaceEmoticonImageTagsWithStrings(message)).toString();		
			message = message.substring(0,message.length()-2);			
			String normalText = message;
						
			if (mRecipients.getNumbers().length > 1) {
				mWorkingMsg.setSubject("", false);
				mWorkingMsg.setText(normalText);
				sendMms(context);	
			}
		    else {		    	
				mWorkingMsg.setText(normalText);	
				if (!MONKEY_RUNNER)
				    mWorkingMsg.send();
				mWorkingMsg.getConversation().setDraftState(false);
				getActivity().getIntent().setAction("");
				getActivity().getIntent().putExtra("thread_id", mThreadId);				
		    }		
		}	
				
		/**
		 * Returns a new calendar set to baseCalendar plus numDays x 24 hours, leaving the base
		 * unchanged; 7 days adds 604,800,000 ms. Because it adds fixed milliseconds, a
		 * daylight-saving change shifts the wall-clock hour.
		 */
		public Calendar calendarAddDays(Calendar baseCalendar, long numDays) {
			Calendar cal = Calendar.getInstance();
			long numDaysMilliseconds = daysToMilliseconds(numDays);
			long baseMilliseconds = baseCalendar.getTimeInMillis();
			long totalMilliseconds = baseMilliseconds + numDaysMilliseconds;
			
			cal.setTimeInMillis(totalMilliseconds);
			return cal;
		}
		
		/**
		 * The product is computed in long because days is a long.
		 */
		public long daysToMilliseconds(long days) {
			return (days * 24 * 60 * 60 * 1000);
		}

		/**
		 * Whole days since the epoch, truncated; 86,400,000 ms per day fits in an int. Example:
		 * 129,600,000 ms gives 1.
		 */
		public int millisecondsToDays(long milliseconds) {
			return (int)(milliseconds / (1000 * 60 * 60 * 24));
		}	
	
		/**
		 * Loads an ad into the layout's ad view at most once per fragment, because mAdView stays
		 * set afterwards, and only once the conversation has recipients.
		 */
		public void showAd(Context context) {
			try {
			    if (mAdView == null && mRecipients != null && mRecipients.size() > 0) {
			    	mAdView = (DfpAdView)mFragmentView.findViewById(R.id.adView);	
	    		 	mAdView.loadAd(new AdRequest());	    		 	
			    	FlurryAgent.logEvent("AD_SHOWN");
			    }
			} catch (Exception error) {
	    		TFLogger.logEvent(DEBUG_TAG, error);
	    	}				
		}		
		
		/**
		 * Sets up the contact box and header for the current state. The suggestion adapter is
		 * built once, over all phone rows, with mFilterQueryProvider for typed prefixes. A chosen
		 * suggestion is added to mNewConversationList and becomes the working message's
		 * recipients. With no recipients, the box shows, the header is blank and any forwarded
		 * text is copied into the SMS field; with recipients, the header shows and the box hides.
		 */
		public void configureEditContact() {
			if (mEditContact == null)
				mEditContact = (MultiAutoCompleteTextView) mFragmentView.findViewById(R.id.contact);

			if (mEditContact.getAdapter() == null) {
				mAutoCompleteCursor = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { "_id", "display_name", "data1" }, null, null, null);
				String[] from = { "display_name", "data1" };
				mSimpleContactAdapter = new SimpleCursorAdapter(getActivity(), R.layout.simple_contact,
					mAutoCompleteCursor, from, new int[] { R.id.simpleContactName, R.id.simpleContactNumber });
				mSimpleContactAdapter.setFilterQueryProvider(mFilterQueryProvider);
				mSimpleContactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
					@Override
					public CharSequence convertToString(Cursor cursor) {
						// data1 holds the phone number in the phone rows queried. The chosen entry
						// is written into the box as the contact's name-and-number text.
						int columnIndex = cursor.getColumnIndexOrThrow("data1");
						String phoneNumber = cursor.getString(columnIndex);
						checkSendButtonEnabled();
						Contact contact = Contact.get(phoneNumber, true);
						return contact.getNameAndNumber();
					}
				});
				mEditContact.setAdapter(mSimpleContactAdapter);
			}

			mEditContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TextView tvNumber = (TextView) view.findViewById(R.id.simpleContactNumber);
					Contact contact = Contact.get(tvNumber.getText().toString(), true);
					if (mNewConversationList == null)
						mNewConversationList = new ContactList();
					mNewConversationList.add(contact);
					if (mWorkingMsg == null)
						mWorkingMsg = TFWorkingMessage.createEmpty(ConversationFragment.this);
					mWorkingMsg.setWorkingRecipients(Arrays.asList(mNewConversationList.getNumbers()));
				}
			});

			// Recipients already picked are written back as comma-separated text; otherwise the
			// box is emptied.
			if (mNewConversationList != null && mNewConversationList.size() > 0)
				mEditContact.setText(mNewConversationList.formatNamesAndNumbers(","));
			else mEditContact.setText("");

			View smsView = mFragmentView.findViewById(R.id.send_sms);
			mHeaderView = mFragmentView.findViewById(R.id.header);
			mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header_textview);
			TextView msgText = (TextView) smsView.findViewById(R.id.msgEditText);
			mHeaderView.setVisibility(View.VISIBLE);
			mHeaderView.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_header));
			mHeaderTextView.setVisibility(View.VISIBLE);
			mEditContact.setVisibility(View.GONE);
			mEditContact.setTextColor(getResources().getColor(R.color.black));

			if (mRecipients == null) {
				mEditContact.setVisibility(View.VISIBLE);
				mEditContact.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
				mHeaderView.setBackgroundDrawable(null);
				mHeaderTextView.setVisibility(View.INVISIBLE);
				if (mWorkingMsg != null) {
					String textToForward = mWorkingMsg.getText().toString();
					msgText.setText(textToForward);
				}
				if (mAdView != null)
					mAdView.setVisibility(View.INVISIBLE);
			}
			else {
				if (mAdView != null)
					mAdView.setVisibility(View.VISIBLE);
				if (mEditContact != null)
					mEditContact.setVisibility(View.INVISIBLE);
			}

			mEditContact.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					checkSendButtonEnabled();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					checkSendButtonEnabled();
				}
			});

			mEditContact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						checkSendButtonEnabled();
				}
			});

			mFragmentView.findViewById(R.id.header).invalidate();
		}
		
		protected class HideAdCallback implements Handler.Callback {		

			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}			
		} 
		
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
				try{	
					if (handler != null)
					    handler.sendEmptyMessage(HANDLER_SMSMSG_CONTENTUPDATE);
					// A new SMS in the inbox also clears the unseen count of the open thread (of that thread only).
					MessagingNotification.clearUnseenCount(getActivity(), mThreadId);
				} catch (Exception error) { 
					TFLogger.logEvent(DEBUG_TAG, error);
				}			
			}		
		}		
		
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
				    if (handler != null)
				        handler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE);
				    markConversationRead(mConversation);
				} catch (Exception error) { 
					TFLogger.logEvent(DEBUG_TAG, error);
				}			
			}		
		}
		
		/**
		 * A contact change only redraws the existing rows, without requerying.
		 */
		private class ContactsObserver extends ContentObserver {
	        public ContactsObserver(Handler handler) {
	            super(handler);
	        }
	        
	        @Override
	        public void onChange(boolean selfChange) {
	            super.onChange(selfChange);
	            try {
	            	if (mListCursorAdapter != null)
	            		mListCursorAdapter.notifyDataSetChanged();
	            } catch (Exception error) { 
	    	        TFLogger.logEvent(DEBUG_TAG, error);
	            }
	        }
	    } 
		
		/**
		 * A change in the external image store reloads the list through an MMS content update.
		 * Inside this class, its own handler field hides the fragment's static mHandler.
		 */
		private class ImageStoreObserver extends ContentObserver {	       
	        Handler mHandler;
	        public ImageStoreObserver(Handler handler) {
	            super(handler);
	            mHandler = handler;
	        }	        
	        
	        @Override
	        public void onChange(boolean selfChange) {
	            super.onChange(selfChange);    
	            try {
	            	if (mHandler != null)
	            	    mHandler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE);
	            } catch (Exception error) { 
	    	        TFLogger.logEvent(DEBUG_TAG, error);
	            }
	        }
	    }
		
	    /**
	     * Handles every code posted to mHandler on the thread of the handler built in onStart.
	     * Each code is tested separately, and returning true marks the message as handled.
	     */
	    protected class SmsMmsHandlerCallback implements Handler.Callback{
			
		@Override
		public boolean handleMessage(Message msg) {
		    try {
		    	if (msg.what == HANDLER_CONFIGURE_UI) {
		    		if (mWorkingMsg.hasAttachment()) 
			  	        configureMms();
		    	    else configureSms();
		    	}
		    	// After showing the sending line, it queues a content update so the outgoing
		    	// message appears in the list.
		    	if (msg.what == HANDLER_SHOW_SENDING) {
		    		showSendingMessage();
		    		mHandler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE);
		    	}
	            // After a send, it empties the composers and forgets picked recipients. It clears
	            // and discards the working message but keeps it tied to the conversation, then
	            // switches to the SMS composer. It pauses the handler's thread for 500 ms, starts
	            // the sent animation, queues a list reload and restores the header.
	            if (msg.what == HANDLER_SHOW_SENT) {
	            	mSmsTv.setText("");		    
	            	mMmsTv.setText("");
	            	
	            	mNewConversationList = null;
	            	mWorkingMsg.setText("");
	            	clearWorkingMessage();
					mWorkingMsg.setConversation(mConversation);	            	
	            	configureSms();
	            	
	            	Thread.sleep(500);
            	
		    		showSentMessage();
		    		mHandler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE);
		    		
					View header = mFragmentView.findViewById(R.id.header);
					header.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_header));
					TextView textView = (TextView) mFragmentView.findViewById(R.id.header_textview);
					textView.setVisibility(View.VISIBLE);					
		    	}		    	
		    	if (msg.what == HANDLER_SMSMSG_CONTENTUPDATE ||
		    	    msg.what == HANDLER_MMSMSG_CONTENTUPDATE || 
		    	    msg.what == HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD) {
		    		// The message cache is emptied before reloading, so rows are parsed again from
		    		// the providers.
		    		SmsListCursorAdapter.mMessageCache.evictAll();
		        	loadMessageAdapter(true, false);
		        }		    	
		    } catch (Exception error) { 
		    	TFLogger.logEvent(DEBUG_TAG, error);
	        }		    
		    return true;			
		}			
	}	
	    
		@Override
		public void onProtocolChanged(boolean mms) {}
		
		/**
		 * These callbacks only post codes, so the UI work runs on mHandler's thread whichever
		 * thread calls them.
		 */
		@Override
		public void onAttachmentChanged() {
			mHandler.sendEmptyMessage(HANDLER_CONFIGURE_UI);
		}
		
		@Override
		public void onPreMessageSent() {
			mHandler.sendEmptyMessage(HANDLER_SHOW_SENDING);
		}
		
		/**
		 * Counts one ad event per sent message, clears the draft flag and posts SHOW_SENT.
		 */
		@Override
		public void onMessageSent() {					    
			long numAdEvents = EditPreferencesActivity.getNumberOfAdEvents(getActivity()) + 1;
			EditPreferencesActivity.setNumberOfAdEvents(getActivity(), numAdEvents);
            mConversation.setDraftState(false);
            mHandler.sendEmptyMessage(HANDLER_SHOW_SENT);
		}
		
		@Override
		public void onMaxPendingMessagesReached() {}
		
		@Override
		public void onAttachmentError(int error) {}
		    
		BroadcastReceiver mUnlockReceiver;
		/**
		 * Number of the first recipient, or an empty string when there is none.
		 */
		public String getContactPhoneNumber(){
			if (mRecipients == null || mRecipients.size() < 1)
			    return "";
			else return mRecipients.get(0).getNumber();	
		}		    
	    
		/**
		 * No recipients gives the single-contact icon and several give the group icon. One
		 * recipient gives the contact's own avatar, with the single-contact icon as fallback.
		 */
		public Drawable getContactAvatar() {
			if (mRecipients == null || (mRecipients != null && mRecipients.size() < 1))
			    return mResources.getDrawable(R.drawable.contact_icon);
			else if (mRecipients != null && mRecipients.size() > 1)
				return getResources().getDrawable(R.drawable.contacts_icon);
			else return mRecipients.get(0).getAvatar(getActivity(), mResources.getDrawable(R.drawable.contact_icon));	
		}		
	
		/**
		 * Joins every recipient's formatted name and number with ", ". With no recipients the
		 * result is the new-message string.
		 */
		public String getDisplayName() {
			String titleString = getResources().getString(R.string.new_message);
			
			if(mRecipients != null && mRecipients.size() > 0){
				titleString = Contact.formatNameAndNumber(
		    	    mRecipients.get(0).getName(), mRecipients.get(0).getNumber());				
				
					for (int index = 1; index < mRecipients.size(); ++index){
						titleString += ", " + Contact.formatNameAndNumber(
							mRecipients.get(index).getName(),
							mRecipients.get(index).getNumber());
					}
					
					return titleString;
			}
				
			return titleString;		
		}
	    
		/**
		 * Returns every text found between firstToken and lastToken, in order. A one-character
		 * lastToken uses a character class, so a match cannot run past the first closing
		 * character; a longer one uses a lazy .*? group. Example: "Home <5551234>, Work <5559876>"
		 * with "<" and ">" uses <([^>]*)> and returns 5551234 and 5559876.
		 */
		public static List<String> tokenize(String content, String firstToken, String lastToken) {	
			return findGroup(content, (lastToken.length() > 1) ?  
				escapeRegexp(firstToken) + "(.*?)" + escapeRegexp(lastToken) :
					escapeRegexp(firstToken) + "([^" + lastToken + "]*)" + escapeRegexp(lastToken), 1);	
		}
	
		/**
		 * Puts a backslash before each regex special character so the text matches literally:
		 * "a.b" becomes "a\.b" and "(1)" becomes "\(1\)". The backslash comes first in the list,
		 * so the backslashes added for later characters are not doubled again.
		 */
		public static String escapeRegexp(String regexp) {	
			String specChars = "\\$.*+?|()[]{}^";
			
			for(int i = 0; i < specChars.length(); i++) {   		
				Character curChar = specChars.charAt(i);
				String p = (i < 2)  ?  "\\" : "";  // backslash and dollar need extra escaping in the replacement string
				regexp = regexp.replaceAll("\\" + curChar, "\\\\" + p + curChar);
			}		
			
			return regexp;
		}
	 			
		/**
		 * Collects the given group from each successive match; with no match the list is empty.
		 */
		public static List<String> findGroup(String content, String pattern, int group) {	
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(content);
		    List<String> result = new ArrayList<String>();		
			
			while(m.find()) {
				result.add(m.group(group));
		    }
		    
		    return result;
		}	    	    
	    
		/**
		 * Copies the composer text into the working message, then saves or discards it. With an
		 * attachment, the MMS text is used and the draft is saved unless the message was discarded
		 * or there is no conversation. Without one, non-empty SMS text with a conversation is
		 * saved. Otherwise, if a thread id exists, the draft flag is cleared and the message
		 * discarded; a new conversation with an empty thread id is left alone. notify adds a
		 * toast.
		 */
		public void saveDraft(boolean notify) {
			if (mWorkingMsg != null) {
				if (mConversation != null)
				    mWorkingMsg.setConversation(mConversation);
			
			    if (mWorkingMsg.hasAttachment()) {			
			        mWorkingMsg.setText(mMmsTv.getText());
			        if (!mWorkingMsg.isDiscarded() && mConversation != null)
				        mWorkingMsg.saveDraft();
			        else {
			        	if (mConversation != null)
			    	        mConversation.setDraftState(false);
			    	    mWorkingMsg.discard();
			        }				
			    }
			    else {
				    String smsText = mSmsTv.getText().toString();				
				    mWorkingMsg.setText(mSmsTv.getText());
				    if (!"".equals(smsText) && mConversation != null) 
					    mWorkingMsg.saveDraft();
				    else if (!"".equals(mThreadId)) {
					    if (mConversation != null)
					        mConversation.setDraftState(false);
				    	mWorkingMsg.discard();
				    }		    
			    }
			
			    if (notify) {
			        FragmentActivity activity = getActivity(); 					
				    if (activity != null) 
					    Toast.makeText(activity, "Draft Saved", Toast.LENGTH_LONG).show();
			    }
			}
		}
		
		/**
		 * Returns true when querying the current APN row for the network operator's name returns
		 * any cursor, even an empty one. If the query throws, any MMSC stored in preferences
		 * counts as set. With none stored, a dialog offers to open the APN settings screen and
		 * false is returned. On a device without telephony the query uses an empty operator name.
		 */
		static boolean checkMmsAPNSettings(final Context context) {
		    String name = "";
		    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
		        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		        name = telephonyManager.getNetworkOperatorName();
		    }
		
			try {
				Cursor cursor;
							
			    String selection = (name != null) ? "apn=?" : null;
			    String[] selectionArgs = (name != null) ? new String[] { name } : null;
				cursor = SqliteWrapper.query(context, context.getContentResolver(), Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"),
		                    TransactionSettings.APN_PROJECTION, selection, selectionArgs, null);				    			    			 		    
			 		    			    
				if (cursor == null) {
					Log.e(DEBUG_TAG, "Apn is not found in Database!");
					return false;
				}
				cursor.close();
				return true;
			} catch (Exception error) {				
				String apnVal = PersistentSharedPreferences.getInstance(context).getString("apn_mmsc");			    

				boolean apnValsSet = true;
                if (apnVal == null)
                	apnValsSet = false;		
				
			    if (apnValsSet)
			    	return true;
			    else {
					AlertDialog.Builder dlg = new AlertDialog.Builder(context);
					String strDialogTitle = context.getResources().getString(R.string.mms_apn_error); 
					dlg.setTitle(strDialogTitle);
					dlg.setCancelable(true);
					dlg.setIcon(R.drawable.ic_launcher);	
					dlg.setPositiveButton("Set Now", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
				            Intent intent = new Intent(context, MmsApnDialogPreferences.class);
			         	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 			    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				            context.startActivity(intent);						
						}	
					});
					dlg.setNegativeButton(context.getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
                                   // Do nothing
								}
					});
					dlg.show();
					return false;
			    }
			}	
		}
	    
	    /**
	     * Clears the working message and confirms with a toast.
	     */
	    OnClickListener mRemoveAttachmentButtonListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
			    clearWorkingMessage();
	  		    Toast.makeText(getActivity(), "MMS Removed",Toast.LENGTH_LONG).show();	  		    
			}		    	
	    };
	    
	    OnClickListener mOnMmsSendButtonListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
			    sendMms();
			}
	    };
	    
	    OnClickListener mOnSmsSendButtonListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
			    sendSms();
			}
	    };
	    
	    /**
	     * Suggestion query for the contact box: phone rows whose display name starts with the
	     * typed text. For example, "Jo" matches "John" through LIKE 'Jo%'.
	     */
	    FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { "_id", "display_name", "data1" }, "display_name LIKE ?",
					new String[] { constraint + "%" }, null);
			}
	    };
	    
	    FilterQueryProvider mFilterQueryProviderFast = new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { "_id", "display_name", "data1" }, "display_name LIKE ?",
					new String[] { constraint + "%" }, " limit 15");
			}
	    };
	    
		/**
		 * Any edit in either composer re-checks the send buttons.
		 */
		TextWatcher mTextWatcher = new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkSendButtonEnabled();			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};	    
		
		// Resolves drawable resource names in HTML image tags
		public Html.ImageGetter imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				try {
					// A name that is not a drawable gives id 0 and a null drawable. A found
					// drawable is bounded to its intrinsic size, which Html needs in order to draw
					// it.
					int resId = getResources().getIdentifier(source, "drawable", getActivity().getPackageName());
					if (resId == 0)
						drawable = null;
					else {
						drawable = getResources().getDrawable(resId);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					}
				} catch (Exception error) {
					TFLogger.logEvent(DEBUG_TAG, error);
				}
				return drawable;
			}
		};
		
	    public void onRowAdditionAnimationStart() {}
	    
	    public void onRowAdditionAnimationEnd() {}    
	    
	    /**
	     * When a MAKE_DEFAULT broadcast finds this app is default, it hides the banner and
	     * unregisters itself. On API 11 and later it also rebuilds the options menu, so
	     * onCreateOptionsMenu inflates the default-app menu.
	     */
	    BroadcastReceiver mMakeDefaultReceiver = new BroadcastReceiver() {
			@SuppressLint("NewApi")
			@Override
			public void onReceive(Context context, Intent intent) {			
                if (MainActivity.isDefaultApp(context)) {
        	        mMakeDefaultLayout.setVisibility(View.GONE);
                    getASActivity().unregisterReceiver(mMakeDefaultReceiver);
                    mFragmentView.invalidate();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    	getActivity().invalidateOptionsMenu();
                }
			}		
	    };
	   
	    /**
	     * Enables both send buttons only when there is something to send (text in either composer,
	     * or an attachment) and somewhere to send it (more than one character in the contact box,
	     * or at least one recipient). Example: "hi" with an empty box and no recipients stays
	     * disabled; typing "55" in the box enables it.
	     */
	    public void checkSendButtonEnabled(){	    
	    	boolean enabled = true;
	    	String displayName = "";
	    	
	    	if (mEditContact != null)
	    		displayName = mEditContact.getText().toString();
	    	
	    	CharSequence text = "";
	    	if (mSmsTv != null)
	    	    text = mSmsTv.getText().toString();
	    	
	    	if (mMmsTv != null)
	    		text = text.toString() + mMmsTv.getText().toString();
	    	
            String sendingText = text.toString();	    	
	    	boolean hasMms = false;
	    	
	    	if (mWorkingMsg != null && mWorkingMsg.hasAttachment())
	    		hasMms = true;
	    	
	    	if (sendingText.length() <= 0 && !hasMms) 
        	    enabled = false;
	    	else if (displayName.length() <= 1 && (mRecipients == null || (mRecipients != null && mRecipients.size() <= 0)))
	    		enabled = false;
	    	
	    	if (mMsSendButton != null)
	    	    mMsSendButton.setEnabled(enabled);
	    	if (mSmsSendButton != null)
	    	    mSmsSendButton.setEnabled(enabled);	    	
	    }
 		
		/**
		 * When the list stops scrolling it broadcasts CONVERSATIONLIST_STOPPED; any other scroll
		 * state sets mScrollingState to 1.
		 */
		private class ScrollListener implements AbsListView.OnScrollListener {	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) 
					getActivity().sendBroadcast(new Intent("CONVERSATIONLIST_STOPPED"));
				else mScrollingState = 1;
			}			
		} 
  		
		ScrollListener mScrollListener = new ScrollListener();		
		
		/**
		 * Receives the selection overlay's results. Selected rows live in
		 * SelectionOverlay.mListItemsToDelete, keyed by the adapter's message key, with the row
		 * date as value.
		 */
		public class SelectionCallbackHandler implements SelectionOverlayCallbackInterface {

			/**
			 * Deletes every selected message with two statements, one per table. It then reports
			 * the count, empties the selection and stops the progress indicator.
			 */
			@Override
			public void affirmativeSelectionResult() {
				try {
					getActivity().setProgressBarIndeterminate(true);
					Iterator<Map.Entry<Long, Object>> it = SelectionOverlay.mListItemsToDelete.entrySet().iterator();
					deleteSemaphore = true;
					
					String idOR = "";
					String mmsIdOR = "";
					while (it.hasNext()) {
						Map.Entry<Long, Object> pairs = it.next();
						Long msgId = pairs.getKey();
						// Example: SMS ids 5 and 9 build " _id=5 OR _id=9 OR"; the " 0" added below
						// closes the list. An MMS is keyed by its negated id (getMessageKey).
						if (msgId < 0)
							mmsIdOR = mmsIdOR + " _id=" + (-msgId) + " OR";
						else idOR = idOR + " _id=" + msgId + " OR";
						MmsDataManager.mBitmapCache.remove(String.valueOf(msgId));						
					}
					
					// An empty selection returns before anything is deleted or reported.
					if ("".equals(idOR + mmsIdOR))
						return;
					
					deleteMessagesFromContentProvider(idOR + " 0", mmsIdOR + " 0");
					deleteSemaphore = false;					
					
					// The count is taken before the map is cleared.
					Integer count = SelectionOverlay.mListItemsToDelete.size();
					Toast.makeText(getActivity(), count + " " + getResources().getString(R.string.messages_deleted), Toast.LENGTH_LONG).show();
					SelectionOverlay.mListItemsToDelete.clear();
					getActivity().setProgressBarIndeterminate(false);	
				} catch (Exception error) { 
   	    	        TFLogger.logEvent(DEBUG_TAG, error);
				}					
			}

			/**
			 * Redraws the rows so the selection marks go away.
			 */
			@Override
			public void cancelSelectionResult() {
				try {
					mListCursorAdapter.notifyDataSetChanged();
				} catch (Exception error) { 
   	    	        TFLogger.logEvent(DEBUG_TAG, error);
				}					
			}

   		   /**
   		    * Marks rows by advancing the adapter's cursor with moveToNext from its current
   		    * position, storing each message key with its date, then redraws.
   		    */
   		   @Override
		   public void selectAll(boolean selectAll) {
   			   try {
				   Cursor  cursor = mListCursorAdapter.getCursor();
				   while (cursor != null && cursor.moveToNext()) {   		
					   long rowId = SmsListCursorAdapter.getMessageKey(cursor);
					   long date = cursor.getLong((cursor.getColumnIndex("date")));
					   SelectionOverlay.mListItemsToDelete.put(rowId,date);
				   }
				   mListCursorAdapter.notifyDataSetChanged();

   			   } catch (Exception error) { 
			        TFLogger.logEvent(DEBUG_TAG, error);
   			   }
		   }
	    }
		        
	    SelectionCallbackHandler callbackHandler = new SelectionCallbackHandler();

		/**
		 * Decides after each text whether to show an ad, using the first-use date, the global
		 * window starts and counters kept in preferences. Days after first use go through a silent
		 * period of noAdPeriodDays, then three windows of rising frequency, then a final phase. In
		 * that phase an ad needs both enough texts since the last ad and a minimum interval. SEND
		 * must be true for any ad, and each call counts one more text today.
		 */
		public synchronized void doAds(final Context context, boolean SEND) {
			try {
				showingAd = true;				
				TFAdProfile.PrivateAdProfile.checkForNewDay(mPrefs);
				TFAdProfile.PrivateAdProfile.setTextsToday( mPrefs,TFAdProfile.PrivateAdProfile.getTextsToday(mPrefs) + 1 );

				long currentTimeMs = System.currentTimeMillis();
				Calendar   dateCal = Calendar.getInstance();
				dateCal.setTimeInMillis(currentTimeMs);	  

				Calendar firstUseCal = Calendar.getInstance();
				firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));

				int noAdPeriodDays = (int)TFAdProfile.PrivateAdProfile.getNoAdPeriodDays();

				int firstWindowStart = TFAdProfile.GlobalAdProfile.getFirstWindowStart(mPrefs);
				int secondWindowStart = TFAdProfile.GlobalAdProfile.getSecondWindowStart(mPrefs);
				int thirdWindowStart = TFAdProfile.GlobalAdProfile.getThirdWindowStart(mPrefs);
				int finalWindowStart = TFAdProfile.GlobalAdProfile.getFinalWindowStart(mPrefs);  

				Calendar prevAdCal = Calendar.getInstance();
				prevAdCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getTimeOfPreviousAdMs(mPrefs));
				
				int textCountPerAd;
				int adIntervalMins;
				int textsPerAd;
				
				int currentHour = dateCal.get(Calendar.HOUR_OF_DAY);
				int previousAdHour = prevAdCal.get(Calendar.HOUR_OF_DAY);
			   	int currentDay = millisecondsToDays(dateCal.getTimeInMillis());
			   	int firstRunDay = millisecondsToDays(firstUseCal.getTimeInMillis());
			   	Boolean adShown = false;
				
				// Between noAdPeriodDays and noAdPeriodDays + firstWindowStart days after first
				// use, an ad can show at most every other day, from 14:00, and a full day after
				// the previous one. Example with firstWindowStart 3: on day 8 dayNumber is 11
				// (odd), so no ad; on day 9 it is 12.
				if (dateCal.after(calendarAddDays(firstUseCal, noAdPeriodDays)) && dateCal.before(calendarAddDays(firstUseCal, noAdPeriodDays + firstWindowStart))) {
					int dayNumber = (millisecondsToDays(dateCal.getTimeInMillis()) - millisecondsToDays(firstUseCal.getTimeInMillis())) + firstWindowStart;
					if (dayNumber % 2 == 0 && SEND && currentHour >= 14 && dateCal.after(calendarAddDays(prevAdCal, 1))){
						showAd(context);
						TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);
						adShown = true;
					}					
				}
				else if (dateCal.after(calendarAddDays(firstUseCal, noAdPeriodDays + firstWindowStart)) && dateCal.before(calendarAddDays(firstUseCal, noAdPeriodDays + secondWindowStart))) {
					// In the second window, at most one ad a day, from 14:00, guarded by the
					// ads-today flag.
					if (SEND && currentHour >= 14 && !TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs)){
						showAd(context); 
						TFAdProfile.PrivateAdProfile.setAdsTodayFlag(mPrefs,true);
						TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);
						adShown = true;
					}					
				}
				else if (dateCal.after(calendarAddDays(firstUseCal, noAdPeriodDays + secondWindowStart)) && dateCal.before(calendarAddDays(firstUseCal, noAdPeriodDays + thirdWindowStart))) {		
					// In the third window, one ad shows whenever the calendar day differs from the
					// previous ad's day. A second can follow if the ads-today flag is still unset,
					// outside the 12:00 hour, and at least two hours after the previous ad's hour.
					if (SEND && (currentHour <= 12 || currentHour >= 13) && dateCal.get(Calendar.DAY_OF_YEAR) != prevAdCal.get(Calendar.DAY_OF_YEAR)) {
						showAd(context); 
						TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);
						adShown = true;
					}
					if (!TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs) && SEND && (currentHour < 12 || currentHour >= 13) && currentHour >= (previousAdHour + 2)) {						
						showAd(context); 
						TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);
						TFAdProfile.PrivateAdProfile.setAdsTodayFlag( mPrefs, true );	
						adShown = true;
					}
				}
				else if (dateCal.after(calendarAddDays(firstUseCal, noAdPeriodDays + thirdWindowStart - 1))){		
					// The final phase starts one day before the third window ends. dayNumber
					// counts days into it, at least 1. textsPerAd and adIntervalMins slide
					// linearly from their begin to their end values over their transition days,
					// then stay at the end value.
					int dayNumber = (millisecondsToDays(dateCal.getTimeInMillis()) - (millisecondsToDays(firstUseCal.getTimeInMillis()) + noAdPeriodDays + thirdWindowStart - 1));
					if(dayNumber < 1) dayNumber = 1;
					
					if (dayNumber < TFAdProfile.GlobalAdProfile.textsPerAdTransitionTime_Days) {
						// Uses integer arithmetic: begin 10, end 4 and 5 transition days give, on
						// day 3, 10 - (6 x 2) / 4 = 7. Since dayNumber is at least 1, this runs
						// only with two or more transition days, so the divisor is never 0.
						textsPerAd = TFAdProfile.GlobalAdProfile.beginTextsPerAd - ((TFAdProfile.GlobalAdProfile.beginTextsPerAd - TFAdProfile.GlobalAdProfile.endTextsPerAd) * (dayNumber - 1) / (TFAdProfile.GlobalAdProfile.textsPerAdTransitionTime_Days - 1)); 
					}
					else textsPerAd = TFAdProfile.GlobalAdProfile.endTextsPerAd;
					
					if (dayNumber < TFAdProfile.GlobalAdProfile.adIntervalTransitionTime_Days) {
						adIntervalMins = TFAdProfile.GlobalAdProfile.beginAdInterval_Mins - ((TFAdProfile.GlobalAdProfile.beginAdInterval_Mins - TFAdProfile.GlobalAdProfile.endAdInterval_Mins) * (dayNumber -1) / (TFAdProfile.GlobalAdProfile.adIntervalTransitionTime_Days - 1));
					}
					else adIntervalMins = TFAdProfile.GlobalAdProfile.endAdInterval_Mins;					

					// On the phase's first full day, once today's texts exceed textsBeforeFirstAd,
					// the first ad shows and resets the per-ad text count. Later sends that day
					// count texts and show another ad when both limits are met.
					if (currentDay == (firstRunDay + noAdPeriodDays + thirdWindowStart) && TFAdProfile.PrivateAdProfile.getTextsToday(mPrefs) > TFAdProfile.GlobalAdProfile.textsBeforeFirstAd
							&& SEND) {
						if (!TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs)) {
							showAd(context); 
							adShown = true;
							TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);
							TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs,0);
							TFAdProfile.PrivateAdProfile.setAdsTodayFlag(mPrefs, true);
						}
						else if (TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs)) {
							textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
							TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs, textCountPerAd + 1);
							textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
							long prevAdTimeMs = prevAdCal.getTimeInMillis();
							// Computed in long. Example: an ad at 10:00 with a 30-minute interval
							// allows the next one after 10:30, and only once textCountPerAd has
							// reached textsPerAd.
							long nextLegalAdTimeMs = prevAdTimeMs + adIntervalMins * 1000L * 60L;
							if (currentTimeMs > nextLegalAdTimeMs && textCountPerAd >= textsPerAd) {
								showAd(context);
								adShown = true;
								TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs,currentTimeMs);
								TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs,0);
							}
						}
					}
					// From the following day on, every send adds one text to the per-ad count, and
					// an ad needs both the interval and the text count in either flag state.
					if(dateCal.after(calendarAddDays(firstUseCal, noAdPeriodDays + thirdWindowStart)) && SEND) {
						if (!TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs)) {
							textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
							TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs,textCountPerAd + 1);
							textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
							long prevAdTimeMs = prevAdCal.getTimeInMillis();
							long nextLegalAdTimeMs = prevAdTimeMs + adIntervalMins * 1000L * 60L;
							if (currentTimeMs > nextLegalAdTimeMs && textCountPerAd >= textsPerAd) {
								showAd(context);
								adShown = true;
								TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs,0);
								TFAdProfile.PrivateAdProfile.setAdsTodayFlag(mPrefs,true);
							}
						} else if (TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs)) {
							textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
							TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs,textCountPerAd + 1);
							textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
							long prevAdTimeMs = prevAdCal.getTimeInMillis();
							long nextLegalAdTimeMs = prevAdTimeMs + adIntervalMins * 1000L * 60L;
							if (currentTimeMs > nextLegalAdTimeMs && textCountPerAd >= textsPerAd) {
								showAd(context);
								adShown = true;							
								TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs,currentTimeMs);
								TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs,0);
							}
						}
					}				
				}				
					
				// Logs the profile values and counters after each decision.
				Log.d(DEBUG_TAG,  "AdProfile----> NoAdPeriod = " + noAdPeriodDays);
				Log.d(DEBUG_TAG,  "AdProfile----> BeginTextsPerAD = " + TFAdProfile.GlobalAdProfile.beginTextsPerAd);
				Log.d(DEBUG_TAG,  "AdProfile----> EndTextPerAd = " + TFAdProfile.GlobalAdProfile.endTextsPerAd);
				Log.d(DEBUG_TAG,  "AdProfile----> TextsPerAdTransitionTime(days) = " + TFAdProfile.GlobalAdProfile.textsPerAdTransitionTime_Days);
				Log.d(DEBUG_TAG,  "AdProfile----> TextsBeforeFirstAd = " + TFAdProfile.GlobalAdProfile.textsBeforeFirstAd);
				Log.d(DEBUG_TAG,  "AdProfile----> BeginAdInterval(mins) = " + TFAdProfile.GlobalAdProfile.beginAdInterval_Mins);
				Log.d(DEBUG_TAG,  "AdProfile----> EndAdInterval(mins) = " + TFAdProfile.GlobalAdProfile.endAdInterval_Mins);
				Log.d(DEBUG_TAG,  "AdProfile----> AdIntervalTransitionTime(days) = " + TFAdProfile.GlobalAdProfile.adIntervalTransitionTime_Days);			

				Log.d(DEBUG_TAG,  "AdProfile----> FirstWindowStart(days) = " + firstWindowStart);
				Log.d(DEBUG_TAG,  "AdProfile----> SecondWindowStart(days) = " + secondWindowStart);
				Log.d(DEBUG_TAG,  "AdProfile----> ThirdWindowStart(days) = " + thirdWindowStart);
				Log.d(DEBUG_TAG,  "AdProfile----> FinalWindowStart(days) = " + finalWindowStart);			
				Log.d(DEBUG_TAG,  "AdProfile----> Todays Date(ms) = " + dateCal.getTimeInMillis());
				Log.d(DEBUG_TAG,  "AdProfile----> Todays Date(date) = " + dateCal.getTime().toLocaleString());
				Log.d(DEBUG_TAG,  "AdProfile----> First Use Date(ms) = " + firstUseCal.getTimeInMillis());
				Log.d(DEBUG_TAG,  "AdProfile----> First Use Date(date) = " + firstUseCal.getTime().toLocaleString());
				Log.d(DEBUG_TAG,  "AdProfile----> Sent Texts = " + TFAdProfile.PrivateAdProfile.getTextsToday(mPrefs));
				Log.d(DEBUG_TAG,  "AdProfile----> Text Count Per Ad = " + TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs));
				Log.d(DEBUG_TAG,  "AdProfile----> AD SHOWN = " + adShown);

			} catch (Exception error) {
  	    		TFLogger.logEvent(DEBUG_TAG, error);
			}
			
			// The flag is cleared after the run, including after a caught error.
			showingAd = false;
		}		
}
