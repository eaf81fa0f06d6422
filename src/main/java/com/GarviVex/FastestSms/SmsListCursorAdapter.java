/*
 * Turns a conversation cursor holding both SMS and MMS rows into chat bubbles, choosing a bubble
 * by direction and message kind. getItemViewType classifies each row, parsing an MMS to learn
 * whether it was sent. newView inflates the matching layout and builds a ViewHolder that fixes
 * bubble tint, text contrast and avatar once per inflated view. bindView fetches a
 * TFConversationMessage from the static LRU cache, hands it to bindSmsView or bindMmsView, then
 * wires the selection checkbox to SelectionOverlay's shared map. Bubble colors, the fragment and
 * the local user's contact data live in static fields that ViewHolder.create reads, so the
 * fragment constructor has to run before any row view is created.
 */
package com.GarviVex.FastestSms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.GarviVex.FastestSms.UserInterface.ConversationFragment;
import com.GarviVex.FastestSms.UserInterface.EditPreferencesActivity;
import com.GarviVex.FastestSms.UserInterface.TypeWriterTextView;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.LogObject;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.RateController;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;
import com.GarviVex.FastestSms.sbTelephony.TransactionService;
import com.crashlytics.android.Crashlytics;

import static com.GarviVex.FastestSmsLib.SmsListCursorAdapter.escapeText;

import java.io.InputStream;
import java.util.HashMap;

/**
 * This is a cursor adapter that is used to show the 2 bubble layouts. The first one is for messages sent by
 * you to the recipient of the conversation. The second is for messages sent by the other party to you.
 */
public class SmsListCursorAdapter extends CursorAdapter {
    /**
     * Tag passed to the Log, TFLogger and LogObject calls made while binding MMS rows.
     */
    String DEBUG_TAG = SmsListCursorAdapter.class.getSimpleName();

    /**
     * Static, so every adapter instance shares the fragment last passed to the public constructor;
     * ViewHolder.create, both binders and getItemViewType read it, and the private constructor
     * leaves it as it was.
     */
    static ConversationFragment mConvFragment;
    LayoutInflater mInflater = null;
    protected Context mContext;
    Resources mResources;
    CheckBox mSelectedCheck;
    ContentResolver mContentResolver;
    /**
     * Process-wide cache of parsed messages holding at most 50 entries, keyed by getMessageKey so
     * SMS and MMS rows with equal _id values stay apart; once the limit is passed the least
     * recently used entry is evicted, and an evicted row is rebuilt from the cursor on its next
     * bind.
     */
    public static LruCache<Long,TFConversationMessage> mMessageCache = new LruCache<Long,TFConversationMessage>(50);

    /**
     * Static ARGB tints for sent and received bubbles; each constructor reloads them, but
     * ViewHolder.create applies them only when a view is inflated, so views already created keep
     * the tint they were built with.
     */
    static int mMeBubbleColor;
    static int mThemBubbleColor;
    /**
     * Set only by the fragment constructor; bindMmsView asks it for a received message's download
     * state and the download button records a new state in it.
     */
    DownloadManager mDownloadManager;

    /**
     * Kept current by the preference listener below; it starts as false and nothing else in this
     * class assigns it.
     */
    boolean mDecryptAutomatically;


    // Keep track of the local user, remember it, so we don't have to do DB lookups every time we come to display
    // information based on it
    static Bitmap  mLocalAvatarBitmap;
    static Contact mLocalContact;
    static Uri mLocalContactUri;
    static InputStream mLocalContactAvatarContactStream;
    /**
     * Fallback avatar shared by the sent-side badge when the local contact has no photo and by the
     * received-side badge when the fragment has no phone number.
     */
    static Drawable mDefaultContactDrawable;

    /**
     * Refreshes mDecryptAutomatically only for the "encryption_automatically_encrypt" key, reading
     * it through PersistentSharedPreferences with false as the default; changes to any other key
     * are ignored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mOnDecryptAutomaticallyPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("encryption_automatically_encrypt".equals(key)) {
                mDecryptAutomatically = PersistentSharedPreferences.getInstance(mContext).getBooleanComplex("encryption_automatically_encrypt",false);
            }
        }
    };
    
    /**
     * Lighter constructor that loads only the bubble colors and registers for scroll-stopped
     * broadcasts; it does not set the fragment, resources, content resolver or local contact
     * statics that ViewHolder.create and the binders rely on.
     */
    private SmsListCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        mContext = context;
        mInflater = LayoutInflater.from(context);

        // A stored value of -1 is treated as no saved color and replaced by the default from
        // resources; the received-bubble color below follows the same rule.
        int color = SharedPreferencesManager.getInstance(context).getInt(EditPreferencesActivity.ME_BUBBLE_COLOR);
        if (color == -1) {
            color = context.getResources().getColor(R.color.default_me_bubble_color);            
        }
        mMeBubbleColor = Integer.valueOf(color);

        
        color = SharedPreferencesManager.getInstance(context).getInt(EditPreferencesActivity.THEM_BUBBLE_COLOR);
        if (color == -1) {
            color = context.getResources().getColor(R.color.default_them_bubble_color);

        }
        mThemBubbleColor = color;             

        // Instance field initializers run right after the superclass constructor and before this
        // body, so mScrollStoppedReceiver is already non-null here even though it is declared at
        // the end of the class; the filter matches only the "CONVERSATIONLIST_STOPPED" action.
        context.registerReceiver(mScrollStoppedReceiver, new IntentFilter("CONVERSATIONLIST_STOPPED"));
    }

    /**
     * Main constructor: it stores the fragment statically, caches resources and the content
     * resolver, loads the local user's contact and avatar once, and loads both bubble colors, all
     * before any newView call can reach ViewHolder.create.
     */
    public SmsListCursorAdapter(ConversationFragment fragment, Cursor c) {
        super(fragment.getActivity(), c, true);
        
        mConvFragment = fragment;
        mContext = fragment.getActivity();
        mInflater = LayoutInflater.from(mContext);

        mResources = mConvFragment.getResources();
        mContentResolver = fragment.getActivity().getContentResolver();

        // Retrieve some information about the local user which will need to be displayed every time a cursor
        // binding occurs. So we save it here. We use the QuickContactBadge info for this.
        TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();
        // The device's own line number is looked up as a contact; only a contact that exists in
        // the database gets a URI and a photo lookup, otherwise ViewHolder.create later assigns
        // the badge from the number alone.
        mLocalContact = Contact.get(phoneNumber, true);
        if (mLocalContact.existsInDatabase()) {
            mLocalContactUri = mLocalContact.getUri();
            mLocalContactAvatarContactStream = ContactsContract.Contacts.openContactPhotoInputStream(mContentResolver,
                    mLocalContact.getUri());
            mLocalAvatarBitmap = BitmapFactory.decodeStream(mLocalContactAvatarContactStream);
            // Once decoded the stream is closed; the field still tells whether there was a photo.
            try {
                if (mLocalContactAvatarContactStream != null) mLocalContactAvatarContactStream.close();
            } catch (java.io.IOException e) {
            }
        }
        // Default badge image for rows without a contact photo, loaded once and shared through the
        // static field.
        mDefaultContactDrawable = mContext.getResources().getDrawable(R.drawable.contact_icon);

        // Shared download-state tracker consulted when binding received MMS rows.
        mDownloadManager = DownloadManager.getInstance();


        // Same -1 fallback as the private constructor, resolved through the fragment's activity.
        int color = SharedPreferencesManager.getInstance(fragment.getActivity()).getInt(EditPreferencesActivity.ME_BUBBLE_COLOR);
        if (color == -1) {
            color = mContext.getResources().getColor(R.color.default_me_bubble_color);            
        }
        mMeBubbleColor = Integer.valueOf(color);

        color = SharedPreferencesManager.getInstance(fragment.getActivity()).getInt(EditPreferencesActivity.THEM_BUBBLE_COLOR);
        if (color == -1) {
            color = mContext.getResources().getColor(R.color.default_them_bubble_color);

        }
        mThemBubbleColor = color;             

    }

    // The SMS and the MMS store number their rows separately, so an MMS is keyed by its negated
    // _id: an SMS and an MMS never share a cache entry or a selection.
    public static Long getMessageKey(Cursor c) {
        long id = c.getLong(c.getColumnIndex("_id"));
        // Example: an SMS and an MMS that both have _id 42 map to keys 42 and -42.
        return ConversationFragment.isMmsMessage(c) ? -id : id;
    }

    // Look for the message in a cache first
    private TFConversationMessage getFromCache(Long recordId, Cursor c) {

        // The cache key comes from the cursor while recordId, the raw _id, is only what parseMms
        // receives, so the cursor must be positioned on the row being bound.
        TFConversationMessage retMessage = mMessageCache.get(getMessageKey(c));
        // This is a first time retrieval. We need to load up the object which has all the sms/mms
        // message information. The one below handles SMS transactions.
        if (retMessage == null) {
            // to determine which kind of SMS/MMS message is stored for displaying

            retMessage = new TFConversationMessage(mContext);

            // SMS fields are copied straight from the type, body and date columns; unlike the MMS
            // branch this one is not wrapped in a try, so a date string Long.parseLong cannot read
            // throws out of bindView.
            if (!ConversationFragment.isMmsMessage(c)) {
                int    sendType  =  c.getInt(c.getColumnIndex("type"));
                String rawBody   =  c.getString(c.getColumnIndexOrThrow("body"));
                long   milliseconds =  Long.parseLong(c.getString(c.getColumnIndexOrThrow("date")));

                retMessage.body = rawBody;
                retMessage.date = milliseconds;
                retMessage.type = sendType;
                // bindView compares against this same literal to route the row to bindSmsView; any
                // other value sends the message to bindMmsView.
                retMessage.messageType = "sms";

                mMessageCache.put(getMessageKey(c), retMessage);
            } else {
                try  {

                    // parseMms reads the MMS for this raw _id through the content resolver;
                    // because a failure skips the cache, a failing row is parsed again on every
                    // bind.
                    retMessage.parseMms(mContentResolver, recordId);

                    mMessageCache.put(getMessageKey(c), retMessage);
                } catch (Exception e) {
                    // an MMS that cannot be parsed is returned as is and not cached
                }
            }
        }
        
        
        return retMessage;
        
    }

    /**********************************************************************************
     * newView
     * 
     * Makes a new view to hold the data of an SMS or MMS message.  All views have 
     * multiple elements: contact image and sms message containing the text, date info.
     * 
     * The view elements are stored in a ViewHolder set as the view's tag for
     * lookup later on.
     *********************************************************************************/
    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        // create layout view depending on if the SMS comes from yourself 
        // or from a recipient for the conversation

        View view = null;
        // getItemViewType(Cursor) yields only VH_SMS_ME, VH_SMS_THEM, VH_MMS_ME or VH_MMS_THEM,
        // each with a layout here; the list recycles a view only into rows of the same type, so a
        // holder is reused only with the layout it was built from.
        int viewItemType = getItemViewType(c);
        if (viewItemType == ViewHolder.VH_SMS_ME) {
            view = mInflater.inflate(R.layout.conversation_bubble_me, parent, false);
        } else if (viewItemType == ViewHolder.VH_SMS_THEM) {
            view = mInflater.inflate(R.layout.conversation_bubble_them, parent, false);
        } else if (viewItemType == ViewHolder.VH_MMS_ME) {
            view = mInflater.inflate(R.layout.conversation_bubble_me_mms, parent, false);            
        } else if (viewItemType == ViewHolder.VH_MMS_THEM) {
            view = mInflater.inflate(R.layout.conversation_bubble_them_mms, parent, false);
    	}


        // The layout root is cast to RelativeLayout because ViewHolder.create searches it for
        // children and keeps it as the whole bubble; tint, contrast and avatar are fixed here
        // once, not on each bind.
        view.setTag(ViewHolder.create(context, (RelativeLayout) view, viewItemType));


        return view;
    }




    /******************************************************************************
     * bindView
     *
     * If the cursor data does not contain a MMS message, then it is an SMS message.
     * Depending on where the message came from, you have sent it or the other party has,
     * there is a different type of bubble that is presented back to the user.
     *
     *****************************************************************************/
    @Override
    public void bindView(View rowView, Context context, Cursor c) {


        // recordId is the raw _id that getFromCache passes to parseMms; date travels with the
        // selection so the delete map holds each message's timestamp.
        Long recordId =  c.getLong(c.getColumnIndex("_id"));
        Long date = c.getLong(c.getColumnIndex("date"));

        ViewHolder vh = (ViewHolder)rowView.getTag();
    	// The cache lookup uses the signed key, so a cached SMS is not returned for an MMS row
    	// with the same _id.
    	TFConversationMessage convMessage = getFromCache(recordId, c);
    	// getFromCache sets messageType to the literal "sms" for SMS rows and this compares
    	// against that literal; every other message goes to bindMmsView.
    	if (convMessage.messageType == "sms") {
    		bindSmsView(vh, context, convMessage);    		
    	} else {
    		bindMmsView(vh, context, convMessage);
    	}


    	// The signed key, not the raw _id, identifies the row in the selection map, so checking an
    	// MMS stores -_id.
    	setCheckedOverlay(vh, getMessageKey(c), date);

    }   

    /**
     * Rebinds a recycled checkbox to the current row: the listener is replaced before the checked
     * state is set, so the setChecked calls below report to this row's key rather than the row the
     * view showed before. CompoundButton fires the listener only when the state actually changes.
     */
    private void setCheckedOverlay(ViewHolder vh, final Long recordId, final Long date) {
        if (vh != null) {
        	mSelectedCheck = vh.mSelectMessageCheck;
	        // Checking stores key to date in SelectionOverlay.mListItemsToDelete and unchecking
	        // removes it; the map is static and shared beyond this adapter.
	        mSelectedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
	
	                if (isChecked) {
	                    SelectionOverlay.mListItemsToDelete.put(recordId, date);
	                } else {
	                    SelectionOverlay.mListItemsToDelete.remove(recordId);
	                }
	            }
	        });          
	
	        // The box is shown only while SelectionOverlay.mShowSelection is set.
	        mSelectedCheck.setVisibility(SelectionOverlay.mShowSelection ? View.VISIBLE : View.GONE);
	
	        // With mSelectAll set every bound row is checked; a box that turns from unchecked to
	        // checked here goes through the listener above and adds its row to the delete map.
	        if (SelectionOverlay.mListItemsToDelete.containsKey(recordId) || SelectionOverlay.mSelectAll) {
	            mSelectedCheck.setChecked(true);
	        } else {
	            mSelectedCheck.setChecked(false);
	        }
        }    	
    }

    // Returns white text for dark bubble colors and black text for light ones. Callers pass the
    // color int as a decimal string (String.valueOf).
    private static int getContrast50(String decimalColor )
	{
		// The string is parsed back to a long and cast to int, so negative color ints from
		// String.valueOf, such as opaque colors with alpha 0xFF, round-trip unchanged.
		long color = Long.parseLong(decimalColor);

		
		int red = Color.red((int)color);
		int green = Color.green((int)color);
		int blue = Color.blue((int)color);
		
		// Luminance weights 0.299, 0.587 and 0.114 on 0..255 channels give a darkness from 0 to 1.
		// Example: 0xFF3366CC has red 51, green 102, blue 204; 15.249 + 59.874 + 23.256 = 98.379,
		// divided by 255 is about 0.386, so darkness is about 0.614.
		double darkness = 1.0 - (0.299*red + 0.587*green + 0.114*blue)/255;

		// Darkness above 0.3, meaning weighted brightness below 178.5, gets opaque white text; the
		// 0.614 example is white, while pure white at darkness 0 gets opaque black.
		if(darkness>.3)
		{
			return 0xffffffff;
		}
		else
		return 0xff000000;
	}    


	/**
	 * Holds the child views of one inflated bubble so binding avoids repeated findViewById; the
	 * type constants double as the adapter's item view types and must stay below getViewTypeCount.
	 */
	private static class ViewHolder {
        /**
         * Values 0 to 5; the _TS types make create use a TextSwitcher instead of a TextView for
         * the message text.
         */
        public static int VH_SMS_ME = 0;
        public static int VH_SMS_ME_TS = 1;
        public static int VH_MMS_ME = 2;
        public static int VH_SMS_THEM = 3;
        public static int VH_SMS_THEM_TS = 4;
        public static int VH_MMS_THEM = 5;

        public CheckBox mSelectMessageCheck;
        public TextView mTextView;
        public TextSwitcher mTextSwitcher;
        public TextView mDateView;
        public ImageView mImageView;
        public RelativeLayout mEntireView;
        public int mImageId;
        public ProgressBar mProgressBar;
        public RelativeLayout mImageLayoutGroup;
        public RelativeLayout mButtonDownloadLayout;
        public TextView mDownloadDataText;
        public Button mDownloadButton;
        public QuickContactBadge mContactImageView;

        /**
         * SMS holder; create passes a TextView for plain types and a TextSwitcher for _TS types,
         * leaving the other null, and bindSmsView checks which one is set to pick a renderer.
         */
        private ViewHolder (
                CheckBox selectMessageCheck,
                TextView textView,
                TextSwitcher textSwitcher,
                TextView dateView,
                QuickContactBadge contactBadge,
                RelativeLayout entireView) {
            mSelectMessageCheck = selectMessageCheck;
            mTextView = textView;
            mTextSwitcher = textSwitcher;
            mDateView = dateView;
            mEntireView = entireView;
        }

        /**
         * Sent-MMS holder; it has no download views, and bindMmsView reads those only on the
         * received path.
         */
        private ViewHolder (
                CheckBox selectMessageCheck,
                TextView textView,
                TextView dateView,
                ImageView mmsImage,
                ProgressBar progressBar,
                RelativeLayout imageGroup,
                RelativeLayout entireView                ) {
            mSelectMessageCheck = selectMessageCheck;
            mTextView = textView;
            mDateView = dateView;
            mImageView = mmsImage;
            mProgressBar = progressBar;
            mEntireView = entireView;
            mImageLayoutGroup = imageGroup;
        }

        /**
         * Received-MMS holder, adding the download prompt views and the badge that shows the
         * sender's avatar.
         */
        private ViewHolder (
                CheckBox selectMessageCheck,
                TextView textView,
                TextView dateView,
                ImageView mmsImage,
                RelativeLayout buttonLayout,
                TextView downloadDataText,
                Button downloadButton,
                ProgressBar progressBar,
                RelativeLayout imageGroup,
                RelativeLayout bubble,
                QuickContactBadge contactImageView
                ) {
            mSelectMessageCheck = selectMessageCheck;
            mTextView = textView;
            mDateView = dateView;
            mImageView = mmsImage;
            mProgressBar = progressBar;
            mImageLayoutGroup = imageGroup;

            mButtonDownloadLayout = buttonLayout;
            mDownloadDataText = downloadDataText;
            mDownloadButton = downloadButton;
            mContactImageView = contactImageView;


        }


        /**
         * Generates the entire view hierarchy and sets the initial data elements
         * that do not change colors means they will not be dynamic between any messages
         * that are sent or received.
         *
         */
        public static ViewHolder create(Context context, RelativeLayout rootView, int type) {


            // Every bubble layout is expected to contain these two ids; the badge found here is
            // configured below for every type.
            CheckBox selectMessageCheck      =  (CheckBox)      rootView.findViewById(R.id.select_message_check);
            QuickContactBadge contactBadge   =  (QuickContactBadge)         rootView.findViewById(R.id.quickContactBadge);
            TextView        textView    = null;
            TextSwitcher    textSwitcher    = null;
            TextView        dateView    = null;

            // Choose the appropriate avatar and also set up the assignment of the user for the QuickContactBadge
            // There are two possibible avatars. Either the user-specified or a default one if the user does not have
            // an avatar
            if (type ==  ViewHolder.VH_SMS_ME || type ==  ViewHolder.VH_SMS_ME_TS || type == VH_MMS_ME) {
                // Sent bubbles show the local user: a contact in the database gets its URI and
                // either the decoded photo or the default icon, depending on whether the
                // constructor opened a photo stream; otherwise the badge is tied to the bare
                // number.
                if (mLocalContact.existsInDatabase()) {
                    contactBadge.assignContactUri(mLocalContactUri);
                    if (mLocalContactAvatarContactStream == null) {
                        contactBadge.setImageDrawable(mDefaultContactDrawable);
                    } else {
                        contactBadge.setImageBitmap(mLocalAvatarBitmap);                    
                    }

                } else {
                    contactBadge.assignContactFromPhone(mLocalContact.getNumber(), false);
                    contactBadge.setImageDrawable(mDefaultContactDrawable);

                }
            } else {
                // Received bubbles use the fragment's contact number and avatar; an empty number
                // leaves the badge unassigned with the default icon.
                String contactPhoneNumber = mConvFragment.getContactPhoneNumber();
                if (!"".equals(contactPhoneNumber)) {
                    contactBadge.assignContactFromPhone(contactPhoneNumber, false);
                    contactBadge.setImageDrawable(mConvFragment.getContactAvatar());
                } else {
                    contactBadge.setImageDrawable(mDefaultContactDrawable);
                }

            }

            if (type ==  ViewHolder.VH_SMS_ME) {   // SMS message sent by you
                textView        = (TextView)       rootView.findViewById(R.id.meText); 
                // MULTIPLY tints the bubble's background drawable with the chosen color; text and
                // status colors come from getContrast50 so they stay readable on that tint.
                textView.getBackground().setColorFilter(mMeBubbleColor, PorterDuff.Mode.MULTIPLY);

                dateView =  (TextView)      rootView.findViewById(R.id.meSentStatusText);
                dateView.setTextColor(getContrast50(String.valueOf(mMeBubbleColor)));
                textView.setTextColor(getContrast50(String.valueOf(mMeBubbleColor)));

            } else if (type ==  ViewHolder.VH_SMS_ME_TS) {
                textSwitcher        = (TextSwitcher)       rootView.findViewById(R.id.meText);
                // initTextSwitcher creates the two child TextViews with contrasting text and tints
                // the switcher background.
                initTextSwitcher(textSwitcher, context, mMeBubbleColor);

                dateView =  (TextView)      rootView.findViewById(R.id.meSentStatusText);
                dateView.setTextColor(getContrast50(String.valueOf(mMeBubbleColor)));

            } else if (type ==  ViewHolder.VH_SMS_THEM) {   // SMS message from another person
                textView        = (TextView)       rootView.findViewById(R.id.themText);
                textView.getBackground().setColorFilter(mThemBubbleColor, PorterDuff.Mode.MULTIPLY);

                dateView =  (TextView)      rootView.findViewById(R.id.themSentStatusText);
                dateView.setTextColor(getContrast50(String.valueOf(mThemBubbleColor)));
                textView.setTextColor(getContrast50(String.valueOf(mThemBubbleColor)));

            } else if (type ==  ViewHolder.VH_SMS_THEM_TS) {
                textSwitcher        = (TextSwitcher)       rootView.findViewById(R.id.themText);
                initTextSwitcher(textSwitcher, context, mThemBubbleColor);

                dateView =  (TextView)      rootView.findViewById(R.id.themSentStatusText);
                dateView.setTextColor(getContrast50(String.valueOf(mThemBubbleColor)));

            } else if (type == VH_MMS_ME) { // MMS message sent by you
                TextView        meTextView;
                TextView        meDateView;
                ImageView       meMmsImage;
                ProgressBar     mmsProgressBar;
                RelativeLayout  meBubbleLayout;
                RelativeLayout  meImageLayout;

                meTextView        = (TextView)       rootView.findViewById(R.id.meText);                
                meDateView        = (TextView)      rootView.findViewById(R.id.meSentStatusText);
                meMmsImage      =  (ImageView)       rootView.findViewById(R.id.meQuickContactMmsImage);
                mmsProgressBar =  (ProgressBar)     rootView.findViewById(R.id.mmsProgressBar);
                

                meBubbleLayout =  (RelativeLayout)       rootView.findViewById(R.id.relativeLayout1);
                // MMS bubbles tint the enclosing layout rather than the text view, since that
                // layout also holds the image.
                meBubbleLayout.getBackground().setColorFilter(mMeBubbleColor, PorterDuff.Mode.MULTIPLY);

                meImageLayout =  (RelativeLayout)       rootView.findViewById(R.id.relativeLayoutMeImage);                

                meDateView.setTextColor(getContrast50(String.valueOf(mMeBubbleColor)));
                meTextView.setTextColor(getContrast50(String.valueOf(mMeBubbleColor)));
                // Returned here because sent MMS rows need the image views; the badge configured
                // above stays in the layout but is not kept in this holder.
                return new ViewHolder(selectMessageCheck,
                                meTextView,
                                meDateView,
                                meMmsImage,
                                mmsProgressBar,
                                meImageLayout,
                                rootView);
            } else if (type == VH_MMS_THEM) {
                TextView          themTextView;
                TextView          themDateView;
                ImageView         themMmsImage;
                RelativeLayout    buttonDownloadLayout; 
                TextView          themDataText;
                Button            themDownloadButton;
                ProgressBar       mmsProgressBar;
                RelativeLayout    themImageLayout;
                RelativeLayout    themBubbleLayout;
                QuickContactBadge themQuickContactBadge;
                RelativeLayout    themContactLayout;

                themTextView =      (TextView)       rootView.findViewById(R.id.themText);
                themDateView =      (TextView)      rootView.findViewById(R.id.themSentStatusText);
                themMmsImage =      (ImageView)       rootView.findViewById(R.id.themQuickContactMmsImage);
                // Download prompt group: a text with size and expiry plus the button that
                // bindMmsView wires up.
                buttonDownloadLayout = (RelativeLayout)       rootView.findViewById(R.id.downloadButtonInfo);
                themDataText =      (TextView)       rootView.findViewById(R.id.themDownloadData);
                themDownloadButton = (Button)        rootView.findViewById(R.id.themDownload);
                mmsProgressBar =      (ProgressBar)       rootView.findViewById(R.id.mmsProgressBar);
                themImageLayout =    (RelativeLayout)       rootView.findViewById(R.id.relativeLayout2);
                themBubbleLayout =    (RelativeLayout)       rootView.findViewById(R.id.relativeLayout1);
                themBubbleLayout.getBackground().setColorFilter(mThemBubbleColor, PorterDuff.Mode.MULTIPLY);
                themDateView.setTextColor(getContrast50(String.valueOf(mThemBubbleColor)));
                themTextView.setTextColor(getContrast50(String.valueOf(mThemBubbleColor)));                

                themContactLayout  = (RelativeLayout)       rootView.findViewById(R.id.contactInfoLayoutThem);
                // This badge is looked up inside contactInfoLayoutThem and is the one bindMmsView
                // sets to the sender's avatar.
                themQuickContactBadge =  (QuickContactBadge)         themContactLayout.findViewById(R.id.quickContactBadge);
                

                return new ViewHolder(selectMessageCheck,
                        themTextView,
                        themDateView,
                        themMmsImage,
                        buttonDownloadLayout,
                        themDataText,
                        themDownloadButton,
                        mmsProgressBar,
                        themImageLayout,
                        themBubbleLayout,
                        themQuickContactBadge);
            }

            // Plain and _TS SMS types end up here with whichever text view was found.
            return new ViewHolder(selectMessageCheck, textView, textSwitcher, dateView, contactBadge, rootView);

        }
    }


    /******************************************************************************
     * getViewTypeCount
     * 
     * The type of view as defined by the maximum number of view type maintained by cursor adapter.
     * Two bubbles: one for you, and for the other party. Each bubble has a MMS and an SMS.
     * 
     * this is needed for proper cursor operations.
     */
    @Override
    public int getViewTypeCount(){
        // Must exceed every type getItemViewType can return; the six ViewHolder constants cover 0
        // to 5.
        return 6;
    }    



    /******************************************************************************
     * getItemViewType
     * 
     * Get an integer identifier for this type of view for recycler.
     * 
     * this is needed for proper cursor operations.
     *  
     */
    @Override
    public int getItemViewType(int _position)
    {
        // CursorAdapter.getItem moves the shared cursor to the position and returns it, so the
        // classification reads that row.
        Cursor cursor = (Cursor)this.getItem(_position);
        return  getItemViewType(cursor);
    }

    /**
     * Classifies a row; for an MMS it parses the message on each call without the cache, so each
     * call costs a content-resolver query.
     */
    private int getItemViewType(Cursor cursor) {
        boolean sentByMe = false;

        Long recordId =  cursor.getLong(cursor.getColumnIndex("_id"));
        int retValue = 0;

        // get the SMS information
        if (!ConversationFragment.isMmsMessage(cursor)) {
            int    sendType  =  cursor.getInt(cursor.getColumnIndex("type"));
            cursor.getString(cursor.getColumnIndexOrThrow("body"));

            // 1 is an inbox message, anything else was sent by the local user
            sentByMe = sendType != Telephony.Sms.MESSAGE_TYPE_INBOX;

            PersistentSharedPreferences.getInstance(mContext).getBooleanComplex("encrypt_automatically_decrypt_displayed_messages", true);
            retValue = sentByMe ? ViewHolder.VH_SMS_ME : ViewHolder.VH_SMS_THEM;

        } else {
        	
        	// A fresh message is parsed here rather than through getFromCache, so classifying a
        	// row does not fill the cache.
        	TFConversationMessage convMessage = new TFConversationMessage(mContext);

            try  {
            	convMessage.parseMms(mContentResolver, recordId);
                // Side effect: each successfully parsed MMS overwrites the conversation's
                // mLastSentContact with that message's sender number, so it reflects the last MMS
                // classified.
                mConvFragment.mConversation.mLastSentContact = convMessage.mThisMessageFrom.getNumber();
            } catch (Exception e) {
                // an unreadable MMS is shown as received
            }


            // 2 marks a sent MMS
        	sentByMe = TFConversationMessage.SR_SENT == convMessage.type;            	
        	retValue =  sentByMe ? ViewHolder.VH_MMS_ME: ViewHolder.VH_MMS_THEM;
        }

        return retValue;
    }

    /**
     * Binds an MMS bubble; the whole body sits in one try, so an exception is logged and sent to
     * Crashlytics and the row keeps whatever was bound up to that point.
     */
    private void bindMmsView(ViewHolder rowView, Context context, TFConversationMessage convMessage) {
        if (convMessage != null) {
            try  {

                // Download address, expiry in seconds and size in bytes from the MMS notification;
                // together with the image part id they decide which state a received bubble shows.
                String  ct_l    = convMessage.httpAddressForDownload_mms;
                String  exp     = convMessage.downloadExpiry_mms;
                String  m_size     = convMessage.dowloadSize_mms;
                Long    dt    = convMessage.date;
                int    type   = convMessage.type;
                String  body1   = convMessage.body;
                String  bitmapPart   = convMessage.getImageId();
                String  bodyText    = convMessage.getTextString();

                
                if (bitmapPart != null && !"".equals(bitmapPart)) {
                	Integer.valueOf(bitmapPart).intValue();
                } 
                
                mResources.getString(R.string.me);

                TFLogger.logEvent(DEBUG_TAG,"Mms Address = " + convMessage.address);
                
                ProgressBar progressBar =   rowView.mProgressBar;
                ImageView mmsImage = rowView.mImageView;

                // SR_SENT selects the sent branch, which only shows an image; all download
                // handling is on the received branch.
                boolean sentByMe = TFConversationMessage.SR_SENT == type;
                
                
                if (sentByMe) {
                    // Bitmaps are cached by image part id in MmsDataManager; a hit shows the image
                    // at once.
                    Bitmap bitmap = MmsDataManager.mBitmapCache.get(bitmapPart);
                    if (bitmap != null) {
                        mmsImage.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                        rowView.mImageLayoutGroup.setVisibility(View.VISIBLE);

                    } else {
                        // Fire this off and depending on its status, set the state of the UI
                        LoadImageFromMmsStoreThread picLoader = new LoadImageFromMmsStoreThread(context, mmsImage, bitmapPart, progressBar);

                        // With no image part the image group is hidden; otherwise a
                        // minimum-priority thread loads the part and is given the image view and
                        // progress bar to update.
                        if (bitmapPart == null || "".equals(bitmapPart)) {
                            mmsImage.setImageBitmap(null);
                            rowView.mImageLayoutGroup.setVisibility(View.GONE);                            
                        } else {
                            picLoader.setPriority(Thread.MIN_PRIORITY);
                            picLoader.start();
                            mmsImage.setVisibility(View.VISIBLE);
                            rowView.mImageLayoutGroup.setVisibility(View.VISIBLE);
                        }                      
                    }

                } else {
                	// Hidden at first; each state below sets its own visibility.
                	progressBar.setVisibility(View.INVISIBLE);
                	

                	// State for this message URI from the shared DownloadManager; the two checks
                	// after it can override it.
                	int mmsState = mDownloadManager.getState(convMessage.messageUri);
                	
                	// A message with a download address and an empty image part id is shown as
                	// needing download, state 128, whatever the manager reported.
                	if ((ct_l != null || "".equals(ct_l))  && bitmapPart.equals("")) {
                		mmsState = 128;
                	}
                	
                	// A size of "0" or no size at all means nothing is left to fetch, so state 0
                	// wins over the override above.
                	if ("0".equals(m_size) || m_size == null) {
                		mmsState = 0;
                	}
                	// 128, 130 and 135 show the prompt, 129 shows progress, 0 shows content; any
                	// other state changes no visibility, so a recycled view keeps what it showed
                	// before.
                	switch (mmsState) {
                	// states in which the message still has to be downloaded
                	case 128:
                	case 130:
                	case 135:
                		if (m_size == null || "".equals(m_size)) {
                			m_size = "0";
                		}
                		// Size in bytes divided by 1000 with integer division: "54321" gives 54,
                		// shown as "54k".
                		long size =  Long.valueOf(m_size) / 1000;
                                                

                		String download = mResources.getString(R.string.download);
                		String sExpires;
                		
                		if (exp != null && !"".equals(exp)) {
                        	// Expiry is stored in seconds and multiplied by 1000 for millisToDate;
                        	// an empty expiry shows the "expired" string instead.
                        	sExpires = SmsDataManager.millisToDate(Long.valueOf(exp) * 1000);
                		} else {
                			sExpires = mResources.getString(R.string.expired);
                		}
                		
                		rowView.mDownloadDataText.setVisibility(View.VISIBLE);
                        rowView.mDownloadDataText.setText(download 
										            	 + mResources.getString(R.string.size) + "  "
										            	 + String.valueOf(size) + "k \n"
										            	 + mResources.getString(R.string.expires) + sExpires);
                        rowView.mDownloadButton.setVisibility(View.VISIBLE);
                        
                        progressBar.setVisibility(View.GONE);
                        rowView.mImageLayoutGroup.setVisibility(View.GONE);
                        rowView.mButtonDownloadLayout.setVisibility(View.VISIBLE);
                        break;

	                // download in progress
	                case 129:
	                {
	                	// Once text has arrived the prompt is hidden even while the state is still
	                	// 129; with no text yet the "downloading" label and progress bar are
	                	// shown.
	                	if (!"".equals(bodyText)) {
                			rowView.mImageView.setVisibility(View.GONE);
		                    rowView.mDownloadDataText.setVisibility(View.GONE);
		                    progressBar.setVisibility(View.GONE);
		                    rowView.mDownloadButton.setVisibility(View.INVISIBLE);
		                    rowView.mButtonDownloadLayout.setVisibility(View.GONE);	                		
	                	} else {
                            rowView.mImageLayoutGroup.setVisibility(View.GONE);
		                    rowView.mDownloadDataText.setText(mResources.getString(R.string.downloading));
		                    progressBar.setVisibility(View.VISIBLE);
		                    rowView.mDownloadButton.setVisibility(View.INVISIBLE);
		                    rowView.mDownloadDataText.setVisibility(View.VISIBLE);
		                    rowView.mButtonDownloadLayout.setVisibility(View.VISIBLE);	                		
	                	}
	                    break;
	                }
	                // already downloaded
	                case 0:
	                    // Same cache-or-thread logic as the sent branch, except the image view
	                    // itself is also hidden when there is no image part.
	                    Bitmap bitmap = MmsDataManager.mBitmapCache.get(bitmapPart);
	                    if (bitmap != null) {
	                        mmsImage.setImageBitmap(bitmap);
	                        mmsImage.setVisibility(View.VISIBLE);
	                        rowView.mImageLayoutGroup.setVisibility(View.VISIBLE);
	                    } else {
	                                
	                        // Fire this off and depending on its status, set the state of the UI
	                        LoadImageFromMmsStoreThread picLoader = new LoadImageFromMmsStoreThread(context, mmsImage, bitmapPart, progressBar);

	                        if (bitmapPart == null || "".equals(bitmapPart)) {
	                            mmsImage.setImageBitmap(null);
	                            mmsImage.setVisibility(View.GONE);
	                            rowView.mImageLayoutGroup.setVisibility(View.GONE);
	                        } else {
	                            picLoader.setPriority(Thread.MIN_PRIORITY);
	                            picLoader.start();
	                            mmsImage.setVisibility(View.VISIBLE);
	                            rowView.mImageLayoutGroup.setVisibility(View.VISIBLE);
	                        }

	                    }
	                	// Downloaded content needs no prompt, so all its views are removed from
	                	// layout.
	                	rowView.mDownloadButton.setVisibility(View.GONE);
	                    rowView.mDownloadDataText.setVisibility(View.GONE);
	                    rowView.mButtonDownloadLayout.setVisibility(View.GONE);
	                	break;
	
	                default:
	                	break;
	                }

                    // Attached on every received bind so the captured message and views match the
                    // row this recycled view currently shows.
                    rowView.mDownloadButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        	// The download and rate controllers are initialized before the service
                        	// starts, and the button is disabled so repeat taps do not reach this
                        	// listener.
                        	DownloadManager.init(mContext);
                        	RateController.init(mContext);
                        	
                            rowView.mDownloadDataText.setText(mResources.getString(R.string.downloading));  
                            rowView.mDownloadButton.setEnabled(false);
                            progressBar.setVisibility(View.VISIBLE);
                            Uri uri = convMessage.messageUri;
                            new LogObject(DEBUG_TAG, "bindMmsView:Downloadbutton:OnClick", uri.toString());
                            Intent svc = new Intent(mContext, TransactionService.class);
                            // ask the transaction service to retrieve the content of this message
                            svc.putExtra("uri", uri.toString());
                            svc.putExtra("type", TransactionService.RETRIEVE_TRANSACTION);  
                        	mContext.startService(svc);
                            // The message is then recorded as state 128 in the shared manager,
                            // which the switch above renders as the download prompt on its next
                            // bind.
                            mDownloadManager.markState(convMessage.messageUri, 128);
                        }            			
                    });

                    
                }
                
                // The date and text below are set for sent and received MMS alike.
                String date = SmsDataManager.millisToDate(dt);

                rowView.mDateView.setText(date);

                // The avatar is replaced only when the message carries one; otherwise the badge
                // keeps what it last showed.
                Bitmap contactImage = convMessage.mMessageAvatar;
                if (contactImage != null) {
                	rowView.mContactImageView.setImageBitmap(contactImage);
                }

                if (bodyText != null) {
                    // prepare body text to show emoticons/smileys
                    String emoticonString = SmileyHelper.replaceEmoticonStringsWithImageTags(escapeText(bodyText));
                    // The body goes through escapeText before SmileyHelper inserts image tags, and
                    // Html.fromHtml resolves those tags through the fragment's imageGetter.
                    Spanned spanned = Html.fromHtml(emoticonString, mConvFragment.imageGetter, null);
                    rowView.mTextView.setText(spanned);
                    rowView.mTextView.setVisibility(View.VISIBLE);
                } else {
                    rowView.mTextView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                if (e != null) {
                    Log.d(DEBUG_TAG, String.valueOf(e));
                    Crashlytics.logException(e);                     
                }
            }

        }

    }
    
    /**
     * Binds an SMS bubble; the whole bubble is hidden first so a new message can appear through
     * its animation rather than showing before it starts.
     */
    private void bindSmsView(ViewHolder rowView, Context context, TFConversationMessage convMessage) {
        
        if (rowView.mEntireView != null) {
            rowView.mEntireView.setVisibility(View.INVISIBLE);
        }

        long   milliseconds    =  convMessage.date;
        String date                =  SmsDataManager.millisToDate(milliseconds);
        String  rawBody                =  convMessage.body;
        int    sendType           =  convMessage.type;

        // With both placeholder strings empty the TextSwitcher path shows no masked text, and the
        // formatted body comes from rawBody.
        String decryptedString = rawBody;
        String fakeEncryptedString = "";
        String trimmedDecryptedString = "";

        // add SMS send error notification to the view if needed (5 is a failed message)
        if (sendType == Telephony.Sms.MESSAGE_TYPE_FAILED) {
            // MESSAGE_TYPE_FAILED rows show "Send Error" in place of the date.
            date = "Send Error";
        }

        rowView.mDateView.setText(date);

        // The holder carries a TextSwitcher only for _TS types; otherwise the text is set directly
        // on the TextView.
        if (rowView.mTextSwitcher != null) {

            // textSwitcherRenderer shows the empty placeholder and stores the formatted body in
            // mDecryptList under this switcher.
            textSwitcherRenderer(rowView.mTextSwitcher, decryptedString, rawBody, trimmedDecryptedString, fakeEncryptedString);

        } else if (rowView.mTextView != null) {                 	

            // prepare body text to show emoticons/smileys
            String emoticonString = SmileyHelper.replaceEmoticonStringsWithImageTags(escapeText(rawBody));
            // Same escape, smiley and Html steps as the MMS body.
            Spanned spanned = Html.fromHtml(emoticonString, mConvFragment.imageGetter, null);
            rowView.mTextView.setText(spanned);

        }

        // A new message is animated with a "slide" animation, when the animations setting is on,
        // to get the user's attention.
        boolean newMessage = (milliseconds + 1500) > System.currentTimeMillis();
        // A message dated 1000 ms before now gives date + 1500 = now + 500, above the current
        // time, so it animates; one dated 2000 ms ago does not, and nothing animates unless the
        // fragment's useAnimations is set.
        if (newMessage && mConvFragment.useAnimations) {
            final Animation animation = AnimationUtils.loadAnimation(context, R.anim.expand_control);
            if (rowView.mEntireView != null) {
                // The bubble stays invisible for 400 ms, then the expand animation is attached and
                // started and the view shown.
                rowView.mEntireView.postDelayed(new Runnable() {
                    public void run() {
                        rowView.mEntireView.setAnimation(animation);
                        animation.start();
                        rowView.mEntireView.setVisibility(View.VISIBLE);			
                    }                            
                },400);
            }
        } else {
            if (rowView.mEntireView != null) {
                rowView.mEntireView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * A ViewSwitcher holds at most two children and throws when a third is added, so the views are
     * created only while fewer than two exist; later calls just reset the switcher.
     */
    public static TextSwitcher initTextSwitcher (TextSwitcher ts, Context context, int color) {

        // Add the two TextViews to switch between.
        if (ts.getChildCount() < 2) {
            TextView tv1 = new TextView(context);            
            tv1.setTextColor(getContrast50(String.valueOf(color)));
            tv1.setTextSize(18.0f);
            ts.addView(tv1);

            TextView tv2 = new TextView(context);            
            tv2.setTextColor(getContrast50(String.valueOf(color)));
            tv2.setTextSize(18.0f);
            ts.addView(tv2);
                    
        }

        // Tints the switcher background the same way the TextView bubbles are tinted.
        ts.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Cancel any running in and out animations
        Animation in = ts.getInAnimation();
        // Pending in and out animations are cancelled so a recycled switcher does not finish an
        // animation left from its previous row.
        if (in != null) {
            in.cancel();
        }
        Animation out = ts.getOutAnimation();
        if (out != null) {
            out.cancel();
        }
        // TextSwitcher.setText writes into the next child and shows it, so a single space replaces
        // stale text from a recycled row.
        ts.setText(" ");
        
        return ts;
    }



    /**
     * Shows a placeholder in the switcher and keeps the formatted body aside in mDecryptList;
     * animations are switched off first so both setText calls swap children at once.
     */
    public  void textSwitcherRenderer(
            TextSwitcher tsText, String decryptedString, String rawBody,
            String trimmedDecryptedString, String fakeEncryptedString) {

        tsText.setInAnimation(null);
        tsText.setOutAnimation(null);

        tsText.setText("");

        // put a space into the placeholder text at each word break of the decrypted string
        int  spaceIndex = trimmedDecryptedString.indexOf(" ");
        // Copies every space position of trimmedDecryptedString except the last into
        // fakeEncryptedString: for "ab cd ef" the spaces are at 2 and 5, so only index 2 is
        // replaced and "xxxxxxxx" becomes "xx xxxxx". The placeholder must not be shorter than a
        // replaced index or StringBuilder.replace throws; with no space or one space the loop does
        // not run.
        while (spaceIndex < trimmedDecryptedString.lastIndexOf(" ")) {
            StringBuilder blder = new StringBuilder(fakeEncryptedString);
            blder.replace(spaceIndex, spaceIndex+1, " ");
            fakeEncryptedString = blder.toString();
            spaceIndex = 
                    trimmedDecryptedString.indexOf(" ",Math.min(spaceIndex+1,trimmedDecryptedString.length()));
        }
        tsText.setText(fakeEncryptedString);
        // prepare body text to show emoticons/smileys
        String emoticonString = SmileyHelper.replaceEmoticonStringsWithImageTags(escapeText(decryptedString));
        Spanned spanned = Html.fromHtml(emoticonString, mConvFragment.imageGetter, null);

        // Each switcher keeps one entry, so rebinding a recycled switcher replaces its previous
        // body.
        mDecryptList.put(tsText, spanned);    	
    }

    /**
     * Reveals a sent bubble's text with a typewriter effect: it styles meText with the sent-bubble
     * color, returns when decrypted and raw text match, and otherwise shows the spaced placeholder
     * and, 500 ms later, types out the formatted trimmed text at 10 ms per character.
     */
    public void textTypeWriterRender(
            View v, String decryptedString, String rawBody,
            String trimmedDecryptedString, String fakeEncryptedString,
            boolean decryptTowardsFinish) {


        // The view must contain a TypeWriterTextView with id meText; it is styled with the
        // sent-bubble color whatever the rest of the method does.
        TypeWriterTextView decText = (TypeWriterTextView) v.findViewById(R.id.meText);
        decText.init();
        decText.setTextColor(getContrast50(String.valueOf(mMeBubbleColor)));
        decText.getBackground().setColorFilter(mMeBubbleColor, PorterDuff.Mode.MULTIPLY);

        // Equal strings mean there is nothing to reveal, so the view is left styled without new
        // text.
        if (decryptedString.equals(rawBody)) {
            return;
        }

        // With decryptTowardsFinish false the method only styles the view; the placeholder is
        // trimmed before display below.
        if (decryptTowardsFinish) {
            // put a space into the placeholder text at each word break of the decrypted string
            int  spaceIndex = trimmedDecryptedString.indexOf(" ");
            while (spaceIndex < trimmedDecryptedString.lastIndexOf(" ")) {
                StringBuilder blder = new StringBuilder(fakeEncryptedString);
                blder.replace(spaceIndex, spaceIndex+1, " ");
                fakeEncryptedString = blder.toString();
                spaceIndex = 
                        trimmedDecryptedString.indexOf(" ",Math.min(spaceIndex+1,trimmedDecryptedString.length()));
            }



            Spanned text = SpannableStringBuilder.valueOf(fakeEncryptedString.trim());
            decText.setText(text);
            final TypeWriterTextView writer = decText;
            if (!decryptedString.equals(rawBody)) {
                // trimmedDecryptedString is captured by the Runnable, so that parameter must stay
                // effectively final.
                decText.postDelayed(new Runnable() {
                    public void run() {
                        writer.setCharacterDelay(10);
                        // prepare body text to show emoticons/smileys
                        String emoticonString = SmileyHelper.replaceEmoticonStringsWithImageTags(escapeText(trimmedDecryptedString));
                        Spanned spanned = Html.fromHtml(emoticonString, mConvFragment.imageGetter, null);
                        writer.animateText(spanned);
                    }
                },500);                		
            }

        }
    }




    /**
     * Formatted bodies waiting behind placeholders, keyed by the TextSwitcher that shows the
     * placeholder and filled by textSwitcherRenderer.
     */
    HashMap<TextSwitcher, Spanned> mDecryptList = new HashMap<TextSwitcher, Spanned>();


    /**
     * Registered only by the private constructor, so adapters built from a fragment do not receive
     * the scroll-stopped broadcast.
     */
    BroadcastReceiver mScrollStoppedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    };


}
