/*
 * Shows the list of SMS/MMS conversation threads, keeps it current, and lets the user open,
 * inspect or delete threads one at a time or in bulk. onStart builds the query handler, database
 * helper and adapter, then calls startAsyncQuery, and ThreadListQueryHandler.onQueryComplete swaps
 * the resulting cursor into the adapter and updates the footer count. Later refreshes come from
 * the adapter's content-changed listener, the SMS content observer through a throttled Handler,
 * the transaction broadcast receiver, onNewIntent and the delete paths. onResume registers the
 * observers and receiver and onStop unregisters them, so refreshes from those sources only happen
 * between the two. Bulk deletion shares state with SelectionOverlay through its static
 * mShowSelection flag, its mActionView and its mListItemsToDelete map of thread ids.
 */
package com.GarviVex.FastestSmsLib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.TFAdProfile; import com.GarviVex.FastestSms.UserInterface.EditPreferencesActivity; import com.GarviVex.FastestSms.SelectionOverlay; import com.GarviVex.FastestSms.SmsDataManager; import com.GarviVex.FastestSms.SelectionOverlayCallbackInterface; import com.GarviVex.FastestSms.UserInterface.EulaUI; import com.GarviVex.FastestSms.TFConversationListAdapter;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.ContactsHelper;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.MmsSmsDatabaseHelper;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.Recycler;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;
import com.GarviVex.FastestSms.sbTelephony.SqliteWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public class ConversationsMainActivity  extends ListActivity {
	/**
	 * Tag for Log calls and the first argument of every TFLogger.logEvent in this class, including
	 * from the inner classes.
	 */
	static String DEBUG_TAG = ConversationsMainActivity.class.getSimpleName();
	/**
	 * Set in onStart and used by onQueryComplete and the delete dialog to run updateAllThreads on
	 * the writable database, so it must exist before the first query completes.
	 */
	MmsSmsDatabaseHelper mOpenHelper;
	/**
	 * Rebuilt on every onStart; startAsyncQuery hands it to Conversation.startQueryForAll, so a
	 * query started before the first onStart would get null.
	 */
	private ThreadListQueryHandler mQueryHandler ;
	MmsContentObserver mMmsObserver;
	SmsContentObserver mSmsObserver;
	/**
	 * Created in onResume together with the observers; its SmsMmsHandlerCallback turns update
	 * messages into requeries.
	 */
	Handler handler;
	 /**
	  * Used as Message.what, not as a query token, so sharing the value 1000 with
	  * THREAD_LIST_QUERY_TOKEN does not mix the two channels.
	  */
	 static int HANDLER_MSG_CONTENTUPDATE = 1000;
	public int mBackgroundColor;
	View mFooterView;
	Long mListBackgroundColor;
	TFConversationListAdapter mConversationListAdapter = null;

	static String THREAD_ID = "_id";

	/**
	 * Tokens tell ThreadListQueryHandler which async operation finished; the query callback
	 * handles THREAD_LIST_QUERY_TOKEN and HAVE_LOCKED_MESSAGES_TOKEN, and the delete callback
	 * handles DELETE_CONVERSATION_TOKEN.
	 */
	private static final int THREAD_LIST_QUERY_TOKEN = 1000;
	private static final int DELETE_OBSOLETE_THREADS_TOKEN = 1003;

	public static final int DELETE_CONVERSATION_TOKEN = 1001;
	public static final int HAVE_LOCKED_MESSAGES_TOKEN = 1002;
	
	/**
	 * Registered on each new adapter in initListAdapter, so any change the adapter reports
	 * triggers a full requery of the thread list.
	 */
	private final TFConversationListAdapter.OnTFContentChangedListener contentChangedListener = new TFConversationListAdapter.OnTFContentChangedListener() {
		public void onContentChanged(TFConversationListAdapter adapter) {
			startAsyncQuery();
		}
	};

	/**
	 * Registered in onResume for the transaction-completed action and unregistered in onStop.
	 */
	UpdateViewReceiver mUpdateViewReceiver = new UpdateViewReceiver();
	String NEW_NOTIFICATION_BROADCAST = "android.intent.action.NEW_NOTIFICATION";
	 static boolean debugFlurryLogger = false;
	
	/* SELECTION CALLBACK */
	SelectionCallbackHandler callbackHandler = new SelectionCallbackHandler();
	
	/**
	 * Passed to SelectionOverlay.inflate so the overlay can report confirm, cancel and select-all
	 * back to this activity.
	 */
	public class SelectionCallbackHandler implements SelectionOverlayCallbackInterface {

		public SelectionCallbackHandler() {
			
		}
		
		@Override
		public void affirmativeSelectionResult() {
			
			try {
				ConversationsMainActivity.this.getListView().post(new Runnable() {
					public void run() {
						
						// Delete all items in the array
						Iterator <Map.Entry<Long, Object>> it = SelectionOverlay.mListItemsToDelete.entrySet().iterator();
					    while (it.hasNext()) {
					        Map.Entry<Long, Object> pairs = it.next();
					        long threadVal = pairs.getKey();
					        SmsDataManager.deleteSmsMmsMessengesFromThreadId(getContentResolver(), String.valueOf(threadVal));
					    }
						// The size is read before the map is cleared, so three selected threads
						// give a toast starting with "3 ".
						Integer count = SelectionOverlay.mListItemsToDelete.size();
						Toast.makeText(ConversationsMainActivity.this, count + " " + getResources().getString(R.string.conversations_deleted), 750).show();
						// Clearing the shared map keeps the next selection from inheriting these
						// ids, and the requery then removes the deleted rows from the list.
						SelectionOverlay.mListItemsToDelete.clear();
						startAsyncQuery();
					}
				});
			} catch (Exception ee) {
				TFLogger.logEvent(ConversationsMainActivity.DEBUG_TAG, ee);
			}
		}

		@Override
		public void cancelSelectionResult() {
			try {
				// Only a redraw is done here, so rows stop showing selection marks once the
				// overlay is dismissed.
				mConversationListAdapter.notifyDataSetChanged();
			}catch (Exception ee) {
				TFLogger.logEvent(ConversationsMainActivity.DEBUG_TAG, ee);
			}
		}

		@Override
		public void selectAll(boolean isChecked) {
			try {
				// The selection state itself is kept outside this class; the redraw makes every
				// row reflect the new select-all value.
				mConversationListAdapter.notifyDataSetChanged();
			}catch (Exception ee) {
				TFLogger.logEvent(ConversationsMainActivity.DEBUG_TAG, ee);
			}
		}
	}
	/* END SELECTION CALLBACK */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView, which is why this comes
			// first.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.conversations_list);
			EulaUI.DisplayEulaDialog(this, 6);

			PreferenceManager.setDefaultValues(this.getApplicationContext(),
					R.xml.preferences, true);
			// Resets the stored active conversation to empty when the list is created.
			PersistentSharedPreferences
					.getInstance(this.getApplicationContext()).putString(
							"ACTIVE_CONVERSATION", "");
			ListView list = getListView();
			list.setFooterDividersEnabled(true);
			// The footer is added here, before the adapter is set in onStart, and its text view
			// later shows the thread count.
			mFooterView = View.inflate(this, R.layout.conversation_list_footer,
					null);

			list.addFooterView(mFooterView);

			// Long-presses on the list then reach onCreateContextMenu.
			registerForContextMenu(list);

			 // Old-message cleanup runs off the main thread once per onCreate, and only when the
			 // preference is on and Recycler reports threads over the limit; SMS are cleaned
			 // before MMS.
			 Thread deleteOldMessagesThread = new Thread() {
					 @Override
					 public void run() {
						 // Delete old messages
					boolean deleteOldMessages = SharedPreferencesManager.getInstance(ConversationsMainActivity.this).getBooleanComplex(EditPreferencesActivity.DELETE_OLD_MESSAGES, false);
					if (deleteOldMessages == true) {
						if (Recycler.checkForThreadsOverLimit(ConversationsMainActivity.this)) {		        	
							Recycler.SmsRecycler smsRecycler =  Recycler.getSmsRecycler();
							smsRecycler.deleteOldMessages(ConversationsMainActivity.this);		        	
							Recycler.MmsRecycler mmsRecycler = Recycler.getMmsRecycler();
							mmsRecycler.deleteOldMessages(ConversationsMainActivity.this);
						}
					}
					 }
				 };
				 
				deleteOldMessagesThread.setPriority(Thread.MIN_PRIORITY);
				deleteOldMessagesThread.start();

		    
			// The new-message button opens ConversationActivity with the START_NEW_CONVERSATION
			// action and no thread id.
			ImageButton newMsgButton = (ImageButton) findViewById(R.id.newMessage);
			newMsgButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getApplicationContext(),
							ConversationActivity.class);
					intent.setAction("START_NEW_CONVERSATION");
					startActivity(intent);
				}

			});
			
			
			
		} catch (Exception ee) {
			// Any failure in setup is logged and the activity carries on with whatever was set up
			// before it.
			TFLogger.logEvent(DEBUG_TAG, ee);
		}

	}

	@Override
	protected void onListItemClick(ListView l, final View v, int pos, long id) {
	    // The thread id is read from the cursor here on the main thread; the Conversation lookup,
	    // which may hit the database, then runs on a low-priority worker thread.
	    setProgressBarIndeterminateVisibility(true);
	    Cursor c = (Cursor) l.getItemAtPosition(pos);
	    if (c != null) {
	        // The row is the adapter's own cursor, so it stays open for the list.
	        final long threadId = c.getLong(c
	                .getColumnIndexOrThrow(THREAD_ID));
	        Thread t = new Thread(new Runnable() {
	            public void run() {
	                Conversation conv = Conversation.get(ConversationsMainActivity.this, threadId, true);
	                
		             Intent msgView = new Intent(v.getContext(), ConversationActivity.class);
		             msgView.putExtra(SmsDataManager.THREAD_ID, String.valueOf(threadId));
	                // With no recipients the extras are still put, as empty strings, so
	                // ConversationActivity always receives both keys; otherwise the first
	                // recipient's name and number are used.
	                if (conv.getRecipients().isEmpty()) {
	                
	                msgView.putExtra("displayname", "");
	                msgView.putExtra("address", "");
	                
	                }
	                else {
	                String name = conv.getRecipients().get(0).getName();
	                String number = conv.getRecipients().get(0).getNumber();
	                msgView.putExtra("displayname", name);
	                msgView.putExtra("address", number);
	                }
	                
	                startActivity(msgView);
	               
	            }
	        });
	        t.setPriority(Thread.MIN_PRIORITY);
	        t.start();
	    }
		
	    
	}
	
	

	@Override
	protected void onNewIntent(Intent intent) {
		
		try {
			startAsyncQuery();
		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
	}
	
	/**
	 * The adapter starts with a null cursor and gets one in onQueryComplete; because onStart calls
	 * this on every start, each start builds a fresh adapter and listener.
	 */
	private void initListAdapter() {
		try {
			mConversationListAdapter = new TFConversationListAdapter(this, null,
				false);
			mConversationListAdapter.setOnContentChangedListener(contentChangedListener);
			setListAdapter(mConversationListAdapter);
			getListView().setRecyclerListener(mConversationListAdapter);
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
	}

	/**
	 * The title and spinner show a refresh in progress until onQueryComplete restores the app
	 * name; SQLiteException goes to SqliteWrapper.checkSQLiteException, and other exceptions pass
	 * to the caller.
	 */
	private void startAsyncQuery() {
		try {
			setTitle(getString(R.string.refreshing));
			setProgressBarIndeterminateVisibility(true);
			Conversation.startQueryForAll(mQueryHandler, THREAD_LIST_QUERY_TOKEN);
		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(this, e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Paired with TFLogger.stop in onStop; the Flurry flag comes from the user's
			// preferences.
			TFLogger.start(this, EditPreferencesActivity.useFlurry(ConversationsMainActivity.this));
			
			// Marks the list as in the foreground until onStop writes false to the same key.
			SharedPreferencesManager.getInstance(ConversationsMainActivity.this).putBooleanComplex(SharedPreferencesManager.CONVERSATION_MAIN_ACTIVITY_ACTIVE, true);
			
			mQueryHandler = new ThreadListQueryHandler(getContentResolver());
			Contact.init(this.getApplicationContext());
			// The contact cache is kept while Conversation is still loading threads and
			// invalidated otherwise.
			if (!Conversation.loadingThreads()) {
			
				Contact.invalidateCache();
				
			}
			// The helper and adapter are set up before startAsyncQuery because onQueryComplete
			// uses both.
			mOpenHelper = MmsSmsDatabaseHelper.getInstance(this.getApplicationContext());
			initListAdapter();
			
			startAsyncQuery();
			
			PersistentSharedPreferences prefManager = PersistentSharedPreferences
					.getInstance(this);
	
			TFAdProfile.PrivateAdProfile.getFirstUseDateMs(prefManager);
			
		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Restores the first visible row saved by onPause under the class name plus
			// "ListViewPosition".
			int pos = SharedPreferencesManager.getInstance(getApplicationContext()).getInt(getClass().getName() + "ListViewPosition");

			ListView listV = getListView();
			listV.setSelection(pos);

			// Both observers and the receiver are unregistered in onStop, so a resume after a
			// pause alone keeps the ones registered.
			if (mSmsObserver == null) {
				// The handler is built here on the main thread, so observer callbacks and update
				// messages are handled on it.
				handler = new Handler(new SmsMmsHandlerCallback());
				mMmsObserver = new MmsContentObserver(handler);
				mSmsObserver = new SmsContentObserver(handler);
				// MMS changes are watched under the inbox and SMS changes under the whole SMS
				// provider, both including descendant URIs.
				getContentResolver().registerContentObserver(
						Uri.parse("content://mms/inbox"), true, mMmsObserver);
				getContentResolver().registerContentObserver(
						Uri.parse("content://sms/"), true, mSmsObserver);
				registerReceiver(mUpdateViewReceiver, new IntentFilter("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
			}

			// Using the same colour for the cache hint keeps scrolling from drawing the default
			// background behind rows.
			mBackgroundColor = getResources().getColor(R.color.main_list_color);
			listV.setBackgroundColor(mBackgroundColor);
			listV.setCacheColorHint(mBackgroundColor);
			mConversationListAdapter.notifyDataSetChanged();
		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Saved so onResume can scroll back to the same first visible row.
			int pos = getListView().getFirstVisiblePosition();

			SharedPreferencesManager.getInstance(getApplicationContext()).putInt(getClass().getName() + "ListViewPosition", pos);

		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// CursorAdapter.changeCursor closes the previous cursor, so the list holds no open
			// cursor while stopped and is refilled by the query in onStart.
			mConversationListAdapter.changeCursor(null);
			if (mMmsObserver != null)
				getContentResolver().unregisterContentObserver(mMmsObserver);
			if (mSmsObserver != null)
				getContentResolver().unregisterContentObserver(mSmsObserver);
			// Nulling the fields lets the next onResume see mSmsObserver as null and register
			// everything again.
			mMmsObserver = mSmsObserver = null;
			if (mUpdateViewReceiver != null) unregisterReceiver(mUpdateViewReceiver);
			
			SharedPreferencesManager.getInstance(this).putBooleanComplex(SharedPreferencesManager.CONVERSATION_MAIN_ACTIVITY_ACTIVE, false);
			TFLogger.stop(this);
		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// Only the conversation list gets this menu.
			if (v.getId() == android.R.id.list) {
				Cursor c;
				ListView lv = (ListView) v;
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				c = (Cursor) lv.getItemAtPosition(info.position);

				long threadId = c.getLong(c.getColumnIndexOrThrow(THREAD_ID));
				// The header is the value under the "thread_id" key of the map built for this
				// thread.
				menu.setHeaderTitle(ContactsHelper
						.getContactNameAndNumberAndAddressThreadId(
								getContentResolver(), threadId)
						.get("thread_id"));

				String[] menuItems = getResources()
						.getStringArray(
								R.array.conversation_long_press_context_menu_items);
				for (int i = 0; i < menuItems.length; i++) {
					// Each item's id is its index in the string array and its order is the list
					// position, which onContextItemSelected reads back; a long-press on row 4
					// choosing the third entry gives id 2 and order 4.
					menu.add(0, i, info.position, menuItems[i]);
				}
			}
		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			int menuItemIndex = item.getItemId();
			int selectedRow = item.getOrder();
	
			// The row is found again from the order field, since the menu item carries no cursor
			// of its own.
			Cursor c = (Cursor) getListView().getItemAtPosition(selectedRow);
			if (c == null)
				return false;
			
			Conversation conv = Conversation.from(this, c);
			final long threadId = conv.getThreadId();
			
			// Indexes 0, 1 and 2 follow the order of conversation_long_press_context_menu_items:
			// open, view contact, delete.
			if (menuItemIndex == 0) { // Open
				Intent msgView = new Intent(getApplicationContext(),
						ConversationActivity.class);

				// Open and view contact both use the first recipient of the conversation.
				Contact contact = conv.getRecipients().get(0);
				String myaddress = contact.getNumber();
				String mydisplayname = contact.getName();
				
				msgView.putExtra(SmsDataManager.THREAD_ID, String.valueOf(threadId));
				msgView.putExtra("displayname", mydisplayname);
				msgView.putExtra("address", myaddress);

				
				startActivity(msgView);
				return true;
			} else if (menuItemIndex == 1) { // view contact
				Contact contact = conv.getRecipients().get(0);
				Intent intent = new Intent(Intent.ACTION_VIEW, contact
						.getUri());
				// The contact viewer is started in a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			} else if (menuItemIndex == 2) { // delete
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);

				dlg.setIcon(this.getResources().getDrawable(R.drawable.ic_launcher));
				dlg.setTitle(this.getResources().getString(R.string.are_you_sure));
				dlg.setMessage(R.string.delete_thread);
				dlg.setPositiveButton(getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
					            // After the user confirms, the delete runs on the main thread:
					            // messages of the thread are removed, all thread rows are
					            // recomputed, then the list is requeried.
					            Runnable deleteThread = new Runnable() {
					                public void run() {        			   
					     			   SmsDataManager.deleteSmsMmsMessengesFromThreadId(getContentResolver(), String.valueOf(threadId));
					     			   MmsSmsDatabaseHelper.updateAllThreads(mOpenHelper.getWritableDatabase(), null, null);
					     			   
					     			   startAsyncQuery();
					                }
					            };

					            ConversationsMainActivity.this.getListView().post(deleteThread);
								
							}

						
						});

				// Cancelling only dismisses the dialog.
				dlg.setNegativeButton(getResources().getString(android.R.string.no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}

						
						});
				 

				dlg.show();
			}
		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
		// True is returned for every handled path and for unmatched indexes alike.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	

		// After onStop the adapter's cursor is already null, so this closes a cursor only if the
		// activity is destroyed without stopping.
		if (mConversationListAdapter.getCursor() !=null)
			mConversationListAdapter.getCursor().close();
	}

	/**
	 * AsyncQueryHandler runs the query on a worker thread and calls back on the thread that
	 * created it, here the main thread from onStart, so the callbacks may touch views.
	 */
	private final class ThreadListQueryHandler extends AsyncQueryHandler {
		public ThreadListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			try {
				switch (token) {
				case THREAD_LIST_QUERY_TOKEN:
					// Thread summaries are recomputed on the writable database before the new
					// cursor is shown.
					MmsSmsDatabaseHelper.updateAllThreads(mOpenHelper.getWritableDatabase(), null, null);
					// The old cursor is closed by changeCursor when the new one replaces it.
					mConversationListAdapter.changeCursor(cursor);
					setTitle(getResources().getString(R.string.app_name));
					setProgressBarIndeterminateVisibility(false);

					if (mFooterView != null) {
						TextView txtview = (TextView) mFooterView
								.findViewById(R.id.conversation_list_footer_text);
						// The count is the adapter's row count, so 12 threads give "12 " followed
						// by the conversations string.
						txtview.setText(mConversationListAdapter.getCount()
								+ " "
								+ getResources().getString(
										R.string.conversations));
					}
					break;

				case HAVE_LOCKED_MESSAGES_TOKEN:
					long threadId = (Long) cookie;
					break;

				default:
					// Unknown tokens are only logged.
					Log.e(DEBUG_TAG, "onQueryComplete called with unknown tag "
							+ token);
				}
			} catch (Exception ee) {
				TFLogger.logEvent(DEBUG_TAG, ee);
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			// Only a conversation delete triggers a requery; other delete tokens are ignored.
			switch (token) {
			case DELETE_CONVERSATION_TOKEN:
				try {
					startAsyncQuery();
					break;
				} catch (Exception ee) {
					TFLogger.logEvent(DEBUG_TAG, ee);
					break;
				}
			default:
				break;
			}
		}
	}

	/*
	 * Get the options menu from an XML file
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conversation_activity_base_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Handle item selection
			if (item.getItemId() == R.id.settings) {
				
				Intent intent = new Intent(this, EditPreferencesActivity.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
				
				
				return true;

			} else if (item.getItemId() == R.id.delete_multiple_conversations) {
				// Toggles the static flag shared with SelectionOverlay; true shows the overlay,
				// false removes it.
				SelectionOverlay.mShowSelection = SelectionOverlay.mShowSelection == true ? false : true;
				
				if (SelectionOverlay.mShowSelection == true) {
	
					// inflate the selection overlay
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.conversationListRoot);
					// The overlay is built inside the list's root layout and reports back through
					// callbackHandler.
					SelectionOverlay overlay = new SelectionOverlay();
		
					overlay.inflate(this, layout, callbackHandler);
				}
				else {
					// remove the selection dialog views
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.footer);
					// The overlay's static action view is taken out of the footer layout to hide
					// it.
					View v = SelectionOverlay.mActionView;
					layout.removeView(v);
				}
				// Redraws the rows so they match the new selection mode.
				mConversationListAdapter.notifyDataSetChanged();
				
			} else {
				// Items this class does not handle go to the default handling; the toggle path
				// also ends at the final super call.
				return super.onOptionsItemSelected(item);
			}
		} catch (Exception ee) {
			TFLogger.logEvent(DEBUG_TAG, ee);
		}
		
		return super.onOptionsItemSelected(item);
	
	}


	/**
	 * On a change this waits 300 ms on the thread running onChange, then posts the update message
	 * if a handler was given.
	 */
	private class ConversationContentObserver extends ContentObserver {
		Handler handler;

		public ConversationContentObserver(Handler h) {
			super(h);
			handler = h;
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning false asks not to be notified of changes made by this observer itself.
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			try {
				Thread.sleep(300);
				if (handler != null) {
					handler.sendEmptyMessage(HANDLER_MSG_CONTENTUPDATE);
				}
			} catch (Exception ee) {
				TFLogger.logEvent(DEBUG_TAG, ee);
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
		}
	}

	/**
	 * Only this subclass posts the update message; a plain MmsContentObserver sends nothing.
	 */
	private class SmsContentObserver extends MmsContentObserver {
		/**
		 * This field shadows the parent's handler field; both are set to the same Handler.
		 */
		Handler handler;

		public SmsContentObserver(Handler h) {
			super(h);
			handler = h;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// onChange runs on the looper of the Handler passed in, here the one created in
			// onResume on the main thread, so the 300 ms wait is a delayed message, not a sleep.
			if (handler != null)
				handler.sendEmptyMessageDelayed(HANDLER_MSG_CONTENTUPDATE, 300);
		}
	}

	private class SmsMmsHandlerCallback implements Handler.Callback {

		/**
		 * Uptime of the last update that led to a requery; it starts at 0, so the first update
		 * passes as soon as uptime is past 3 s.
		 */
		long previousWhen;

		@Override
		public boolean handleMessage(Message msg) {
			// With updates at uptimes 10000, 11000 and 13500 ms, the first runs a query (10000 >
			// 3000), the second is dropped (11000 ≤ 13000) and the third runs (13500 > 13000);
			// dropped updates are not retried.
			try {
				Log.d(DEBUG_TAG, "WhenBefore: " + String.valueOf(previousWhen));
				// Refresh at most once every 3 seconds
				if (msg.what == HANDLER_MSG_CONTENTUPDATE
						&& msg.getWhen() > previousWhen + 3000) {

					startAsyncQuery();
					previousWhen = msg.getWhen();
					Log.d(DEBUG_TAG, "When: " + String.valueOf(previousWhen));
				}
			} catch (Exception ee) {
				TFLogger.logEvent(DEBUG_TAG, ee);
			}
			// Returning true marks the message handled so the Handler's own handleMessage is not
			// called.
			return true;
		}

	}
	
    /**
     * Copies the source into the destination 1 KB at a time; FileOutputStream truncates an
     * existing destination, and errors are only printed to standard output.
     */
    public static void copyfile(String srFile, String dtFile){

    	try{
		  File f1 = new File(srFile);
		  File f2 = new File(dtFile);
		  InputStream in = new FileInputStream(f1);

		  //For Overwrite the file.
		  OutputStream out = new FileOutputStream(f2);

		  byte[] buf = new byte[1024];
		  int len;
		  // read returns -1 at end of file, which ends the loop.
		  while ((len = in.read(buf)) > 0){
		    out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
		  System.out.println("File copied.");
		}
    	catch(FileNotFoundException ex){
		  System.out.println(ex.getMessage() + " in the specified directory.");
		}
		catch(IOException e){
		  System.out.println(e.getMessage());      
		}
	}

    
    /**
     * Registered in onResume; each matching broadcast starts a requery on the main thread.
     */
    public class UpdateViewReceiver extends BroadcastReceiver {

    	
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				
				startAsyncQuery();
			} catch (Exception ee) {
				TFLogger.logEvent(DEBUG_TAG, ee);
			}

		}
	}
   
    /**
     * Resolves an Html image source name to a drawable resource in this package; getIdentifier
     * returns 0 when no such drawable exists, and null is then returned.
     */
    public Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
        	
        	Drawable d = null;
        	try {
        	int i = getResources().getIdentifier(source, "drawable", getPackageName());
	        if(i == 0) {
	            d = null;
	        }
	        else {
		        d = getResources().getDrawable(i);
		        // Html needs bounds on the drawable to size it; here the bounds are the drawable's
		        // intrinsic width and height.
		        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	        }
        	} catch (Exception ee) {
        	TFLogger.logEvent(DEBUG_TAG, ee);
        	}
		return d;
       }
    };
  
    private int SEND_LOG_REQUEST_CODE = 100;   

}
