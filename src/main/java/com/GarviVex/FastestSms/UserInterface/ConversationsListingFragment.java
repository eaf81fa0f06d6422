/*
 * Drives the conversation list that already lives in the hosting layout, through a
 * TFConversationListAdapter fed by asynchronous queries over all threads. onStart creates the
 * query handler, watches the SMS and MMS providers and the MMS transaction broadcast, and starts
 * the first query. Every later change funnels into startAsyncQuery, which cancels a pending query
 * under the same token before starting a new one. ThreadListQueryHandler swaps each result into
 * the adapter and updates the footer count. onStop releases the cursor and the listeners. Taps and
 * context-menu actions go to the ConversationFragment through showInConversation, which replaces
 * the activity intent and then asks that fragment to reload.
 */
package com.GarviVex.FastestSms.UserInterface;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.SmsDataManager;
import com.GarviVex.FastestSms.TFConversationListAdapter;
import com.GarviVex.FastestSms.TFLogger;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.Conversation;

/**
 * The conversation list: every thread with its names or numbers, latest message, date and
 * unread state. A tap opens the thread in the ConversationFragment, the new-message button starts
 * a new message there, and a long press offers open, view contact and delete. The list is queried
 * again whenever the providers report a change.
 */
public class ConversationsListingFragment extends Fragment {

    /**
     * Tag passed to TFLogger by every catch block in this class.
     */
    static String DEBUG_TAG = ConversationsListingFragment.class.getSimpleName();

    /**
     * Passed to startQueryForAll, which cancels a pending operation with this token before
     * starting, so a burst of change notifications does not pile up queries.
     */
    private static final int THREAD_LIST_QUERY_TOKEN = 1000;
    // column of the all-threads cursor holding the thread id
    static String THREAD_ID = "_id";

    /**
     * Declared as a BaseAdapter, but the only assignment stores a TFConversationListAdapter, and
     * the code casts back to it whenever it calls changeCursor.
     */
    BaseAdapter mConversationListAdapter;
    ListView mListView;
    /**
     * Holds the footer whose text ThreadListQueryHandler rewrites with the thread count after each
     * query.
     */
    View mFooterView;
    /**
     * Null until onStart runs, which makes startAsyncQuery a no-op before then.
     */
    private ThreadListQueryHandler mQueryHandler;
    /**
     * Registered on the SMS and MMS providers in onStart and unregistered in onStop.
     */
    private ContentObserver mMessagesObserver;

    /**
     * When the adapter reports changed content, the whole thread list is queried again
     * asynchronously.
     */
    private final TFConversationListAdapter.OnTFContentChangedListener mContentChangedListener =
            new TFConversationListAdapter.OnTFContentChangedListener() {
        public void onContentChanged(TFConversationListAdapter adapter) {
            startAsyncQuery();
        }
    };

    // A finished MMS transaction changes the threads too.
    private final BroadcastReceiver mUpdateViewReceiver = new BroadcastReceiver() {
        // Registered in onStart and unregistered in onStop, so broadcasts only trigger a query
        // while the fragment is started.
        @Override
        public void onReceive(Context context, Intent intent) {
            startAsyncQuery();
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ConversationsListingFragment() {
        super();
    }

    /**
     * The container is conversations_list, the sliding menu's behind view, which already holds
     * the list, the header with the new-message button and the footer: the fragment fills those
     * and adds no view of its own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The list must already exist in container; otherwise the exception is logged and the
            // rest of the setup is skipped.
            mListView = (ListView) container.findViewById(android.R.id.list);
            mListView.setFooterDividersEnabled(true);
            // added before the adapter is set; the footer row has no cursor behind it
            mFooterView = inflater.inflate(R.layout.conversation_list_footer, mListView, false);
            // Passing false for selectable keeps taps on the footer from reaching the item click
            // listener below.
            mListView.addFooterView(mFooterView, null, false);

            // The adapter starts without a cursor, so the list stays empty until the first query
            // completes.
            TFConversationListAdapter adapter = new TFConversationListAdapter(getActivity(), null, false);
            adapter.setOnContentChangedListener(mContentChangedListener);
            mConversationListAdapter = adapter;
            mListView.setAdapter(adapter);
            // The adapter is notified whenever a row view moves to the ListView's recycler.
            mListView.setRecyclerListener(adapter);
            int background = getResources().getColor(R.color.main_list_color);
            mListView.setBackgroundColor(background);
            // The cache colour hint matches the background, so the edge fade drawn while scrolling
            // uses the same colour.
            mListView.setCacheColorHint(background);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // For a thread row, the item is the adapter's cursor moved to that row.
                    Cursor c = (Cursor) parent.getItemAtPosition(position);
                    if (c != null)
                        openThread(c.getLong(c.getColumnIndexOrThrow(THREAD_ID)));
                }
            });
            registerForContextMenu(mListView);

            ImageButton newMsgButton = (ImageButton) container.findViewById(R.id.newMessage);
            newMsgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // This intent carries no thread id; its action is what sets it apart from the
                    // intent built in openThread.
                    intent.setAction("START_NEW_CONVERSATION");
                    showInConversation(intent);
                }
            });
        } catch (Exception ee) {
            TFLogger.logEvent(DEBUG_TAG, ee);
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Contact.get reads the context saved here, and recipients are looked up through
            // Contact.get when rows or context menus build a Conversation.
            Contact.init(getActivity().getApplicationContext());
            mQueryHandler = new ThreadListQueryHandler(getActivity().getContentResolver());
            // Created in onStart on the main thread, so observer callbacks and the queries they
            // start are posted to that thread.
            Handler handler = new Handler();
            mMessagesObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    startAsyncQuery();
                }
            };
            ContentResolver cr = getActivity().getContentResolver();
            cr.registerContentObserver(Uri.parse("content://sms/"), true, mMessagesObserver);
            cr.registerContentObserver(Uri.parse("content://mms/"), true, mMessagesObserver);
            getActivity().registerReceiver(mUpdateViewReceiver,
                    new IntentFilter("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
            // The first query; its result arrives in ThreadListQueryHandler.onQueryComplete.
            startAsyncQuery();
        } catch (Exception ee) {
            TFLogger.logEvent(DEBUG_TAG, ee);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            ((TFConversationListAdapter) mConversationListAdapter).changeCursor(null);
            // The observer is null when onStart failed before creating it.
            if (mMessagesObserver != null)
                getActivity().getContentResolver().unregisterContentObserver(mMessagesObserver);
            // unregisterReceiver throws when the receiver was never registered, and the catch
            // below logs that.
            getActivity().unregisterReceiver(mUpdateViewReceiver);
        } catch (Exception ee) {
            TFLogger.logEvent(DEBUG_TAG, ee);
        }
    }

    private void startAsyncQuery() {
        // Token 1000 is reused for every query, so each new request replaces a pending one.
        if (mQueryHandler != null)
            Conversation.startQueryForAll(mQueryHandler, THREAD_LIST_QUERY_TOKEN);
    }

    /**
     * Hands the intent to the ConversationFragment the way it opens threads itself: the intent
     * becomes the activity's and the fragment reloads from it, then slides the list away.
     */
    private void showInConversation(Intent intent) {
        // The fragment is looked up by its class name used as the tag; if none is attached, the
        // intent is dropped without notice.
        ConversationFragment conversation = (ConversationFragment) getActivity()
                .getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName());
        if (conversation == null)
            return;
        // The intent is set first because reloadConversation reads the activity's intent.
        getActivity().setIntent(intent);
        conversation.reloadConversation();
    }

    void openThread(long threadId) {
        // No action: readIntent then opens the thread named by the thread_id extra.
        Intent intent = new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id travels as a string; thread 42, for example, becomes the extra "42".
        intent.putExtra(SmsDataManager.THREAD_ID, String.valueOf(threadId));
        showInConversation(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Only the conversation list gets these items; other views registered for context
            // menus get just the default menu.
            if (v == mListView) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Cursor c = (Cursor) mListView.getItemAtPosition(info.position);
                if (c == null)
                    return;
                Conversation conv = Conversation.from(getActivity(), c);
                // Uses the recipients' names joined by ", "; a number with no contact shows as the
                // number, so two unsaved numbers give "5550001, 5550002".
                menu.setHeaderTitle(conv.getRecipients().formatNames(", "));

                String[] menuItems = getResources().getStringArray(R.array.conversation_long_press_context_menu_items);
                // Item id is the index in the array: 0 open, 1 view contact, 2 delete. The order
                // carries the list position of the long-pressed row.
                for (int i = 0; i < menuItems.length; i++)
                    menu.add(Menu.NONE, i, info.position, menuItems[i]);
            }
        } catch (Exception ee) {
            TFLogger.logEvent(DEBUG_TAG, ee);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items go to every fragment of the activity; only those of this list's rows
        // are handled here.
        AdapterView.AdapterContextMenuInfo info = null;
        if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Items from rows of other lists, and menus without adapter info, are left to the default
        // handling.
        if (info == null || mListView == null || info.targetView.getParent() != mListView)
            return super.onContextItemSelected(item);
        try {
            int menuItemIndex = item.getItemId();
            // The order set in onCreateContextMenu gives back the list position of the
            // long-pressed row.
            Cursor c = (Cursor) mListView.getItemAtPosition(item.getOrder());
            if (c == null)
                return false;
            Conversation conv = Conversation.from(getActivity(), c);
            // Declared final so the deletion runnable can capture it.
            final long threadId = conv.getThreadId();

            if (menuItemIndex == 0) { // open
                openThread(threadId);
            } else if (menuItemIndex == 1) { // view contact
                // Opens the contact of the first recipient only.
                Intent intent = new Intent(Intent.ACTION_VIEW, conv.getRecipients().get(0).getUri());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (menuItemIndex == 2) { // delete
                // Only the default SMS app may delete; otherwise the user is asked to make it so.
                if (!MainActivity.isDefaultApp(getActivity())) {
                    // No dialog is shown in this case; once the app is the default, the user has
                    // to long-press again to delete.
                    MainActivity.makeDefault((MainActivity) getActivity());
                    return true;
                }
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                dlg.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                dlg.setTitle(getResources().getString(R.string.are_you_sure));
                dlg.setMessage(R.string.delete_thread);
                dlg.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // posted, so the deletion runs after the dialog callback returns
                        mListView.post(new Runnable() {
                            public void run() {
                                // The fragment may have been detached before the posted runnable
                                // runs, and then nothing is deleted.
                                if (getActivity() == null)
                                    return;
                                SmsDataManager.deleteSmsMmsMessengesFromThreadId(getActivity().getContentResolver(),
                                        String.valueOf(threadId));
                                // Queries again so the deleted thread drops off the list.
                                startAsyncQuery();
                            }
                        });
                    }
                });
                // The negative button only closes the dialog.
                dlg.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dlg.show();
            }
        } catch (Exception ee) {
            TFLogger.logEvent(DEBUG_TAG, ee);
        }
        // Reports the item as handled even when an exception was logged.
        return true;
    }

    /**
     * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the thread
     * that created the handler, here the main thread.
     */
    private final class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            try {
                // When the fragment is detached, no adapter will take the cursor, so it is closed
                // here.
                if (getActivity() == null) {
                    if (cursor != null)
                        cursor.close();
                    return;
                }
                ((TFConversationListAdapter) mConversationListAdapter).changeCursor(cursor);
                TextView footerText = (TextView) mFooterView.findViewById(R.id.conversation_list_footer_text);
                // The count comes from the adapter, not from the list view, so the footer row is
                // not counted; 12 threads show as "12 " followed by the conversations string.
                footerText.setText(mConversationListAdapter.getCount() + " "
                        + getResources().getString(R.string.conversations));
            } catch (Exception ee) {
                TFLogger.logEvent(DEBUG_TAG, ee);
            }
        }
    }
}
