/*
 * Binds message rows of a conversation screen. Each cursor row's _id is looked up in the owning
 * ConversationActivity's loaded messages, and the row shows either an SMS bubble or an MMS bubble
 * with an optional image, download button and expiry text. Every row layout holds eight bubble
 * containers; both bind paths hide all eight and show only the one for the message's direction and
 * type, which matters because CursorAdapter reuses row views. Selection checkboxes write into
 * SelectionOverlay's shared static map of ids to delete, and each bind rebuilds the checked state
 * from that map or the select-all flag.
 */
package com.GarviVex.FastestSmsLib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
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
import android.widget.TextView;

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.SmileyHelper; import com.GarviVex.FastestSms.SelectionOverlay; import com.GarviVex.FastestSms.SmsDataManager;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.RateController;
import com.GarviVex.FastestSms.sbTelephony.TransactionService;

import java.util.Iterator;

public class SmsListCursorAdapter extends CursorAdapter {

    String DEBUG_TAG = SmsListCursorAdapter.class.getSimpleName();
    
    LayoutInflater mInflater = null;
    protected Context mContext;
    Resources mResources;
    ContentResolver mContentResolver;

    /**
     * Set only by the public constructor; bindView and both bind helpers reach the loaded
     * messages, contact details, image getter and animation setting through it.
     */
    ConversationActivity mConvActivity;

    CheckBox mSelectedCheck;
    
    private SmsListCursorAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;

        mInflater = LayoutInflater.from(context);
    }

    /**
     * The application context backs the inflater, the content resolver and the superclass, while
     * strings and drawables come from the activity's resources.
     */
    public SmsListCursorAdapter(ConversationActivity c, Cursor cursor) {

        super(c.getApplicationContext(), cursor);

        mContext = c.getApplicationContext();
        mConvActivity = c;

        mInflater = LayoutInflater.from(mContext);

        mResources = mConvActivity.getResources();

        mContentResolver = mContext.getContentResolver();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        return mInflater.inflate(R.layout.conversation_parent, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The row's _id is the key into the activity's message map and, for MMS, the selection for
        // the MMS query.
        final Long recordId = cursor.getLong(cursor.getColumnIndex("_id"));

        ConversationMessages.ConversationMessage message;
        message = mConvActivity.mMessages.mConversationListItems.get(recordId);

        // An id missing from the loaded messages ends the bind before any view is changed.
        if (message == null) return;

        // Only a messageType of exactly "mms" takes this path; every other type, including null,
        // is bound as SMS.
        if ("mms".equals(message.messageType)) {

            // All columns of the one MMS row with this id are fetched from the activity's MMS uri.
            final Cursor mmsCursor = mContentResolver.query(mConvActivity.mMmsUri, new String[]{"*"}, "_id=" + recordId, null, null);

            // If there is an error, abort
            if (mmsCursor == null) {
                return;
            }

            // bindMmsView reads _id from the current row, so the cursor must be positioned before
            // it is passed on. A row deleted since the maps were loaded is left untouched.
            if (!mmsCursor.moveToFirst()) {
                mmsCursor.close();
                return;
            }

            // The row is hidden while its children are rebuilt and shown again once bindMmsView
            // returns.
            view.setVisibility(View.INVISIBLE);
            bindMmsView(view, context, mmsCursor);

            if (!mmsCursor.isClosed()) {
                mmsCursor.close();
            }

            view.setVisibility(View.VISIBLE);

        } else { // SMS

            bindSmsView(view, context, recordId);
        }

        mSelectedCheck = (CheckBox) view.findViewById(R.id.select_message_check);
        // The listener is attached before setChecked runs below, so that call fires it whenever
        // the state changes; with select-all on, binding a previously unchecked row adds its id to
        // the delete map.
        mSelectedCheck.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The map works as a set of ids: only the keys are used, each mapped to null.
                    SelectionOverlay.mListItemsToDelete.put(recordId, null);
                } else {
                    SelectionOverlay.mListItemsToDelete.remove(recordId);
                }
            }
        });

        // The checkbox is GONE rather than INVISIBLE outside selection mode, so it takes no space
        // in the row.
        mSelectedCheck.setVisibility(SelectionOverlay.mShowSelection ? View.VISIBLE : View.GONE );
        if (SelectionOverlay.mListItemsToDelete.containsKey(recordId) || SelectionOverlay.mSelectAll) {
            mSelectedCheck.setChecked(true);
        } else {
            mSelectedCheck.setChecked(false);
        }
    }

    private void bindMmsView(View view, Context context, Cursor cursor) {

        view.findViewById(R.id.me).setVisibility(View.GONE);
        view.findViewById(R.id.them).setVisibility(View.GONE);
        view.findViewById(R.id.them_mms).setVisibility(View.GONE);
        view.findViewById(R.id.me_mms).setVisibility(View.GONE);
        view.findViewById(R.id.them_bubble).setVisibility(View.GONE);
        view.findViewById(R.id.me_bubble).setVisibility(View.GONE);
        view.findViewById(R.id.them_bubble_mms).setVisibility(View.GONE);
        view.findViewById(R.id.me_bubble_mms).setVisibility(View.GONE);

        int sendType;
        // The id comes from the MMS query row positioned in bindView.
        Long id = cursor.getLong(cursor.getColumnIndex("_id"));

        ConversationMessages.ConversationMessage message;

        if (mConvActivity.mMessages.mConversationListItems.size() == 0) return;

        // The message is looked up in mConversationListIds with the MMS row's id; a miss ends the
        // bind with all eight bubbles hidden.
        message = mConvActivity.mMessages.mConversationListIds.get(id);

        if (message == null) return;

        String ct_l = message.httpAddressForDownload_mms;
        String exp = message.downloadExpiry_mms;
        String m_size = message.dowloadSize_mms;
        String subject_mms = message.subject_mms; // So far, this doesn't appear to be used.
        Long dt = message.date;
        sendType = message.type;
        String bitmapPart = "";
        String bodyText;
        String text = message.body;

        // The last text/plain part's body replaces the message body, and any other part's imageId
        // becomes the image; for parts [image A, text "hi", image B], text is "hi" and the image
        // is B.
        Iterator<ConversationMessages.ConversationMediaPart> i = message.mediaParts.iterator();
        while (i.hasNext()) {

            ConversationMessages.ConversationMediaPart part = i.next();
            if ("text/plain".equals(part.mimeType)) {
                text = part.body;
            } else {
                bitmapPart = part.imageId;
            }
        }

        // The sent bubble labels the text with this string; the received branch replaces it with
        // the contact's display name.
        String senderName = mResources.getString(R.string.me);

        TFLogger.logEvent(DEBUG_TAG, "Mms Address = " + message.address);


        View v;
        TextView messageView;
        TextView dateView;
        ImageView mmsImageView;

        Animation anim;
        // Sent messages use the "me" bubble sliding from one side; every other type uses the
        // "them" bubble, which alone has the badge and download controls.
        if (sendType == ConversationMessages.ConversationMessage.SR_SENT) {
            anim = AnimationUtils.loadAnimation(context, R.anim.translate_left_quick_message_curtain);

            v = view.findViewById(R.id.me_bubble_mms);
            v.setVisibility(View.VISIBLE);

            messageView = (TextView) v.findViewById(R.id.meText);
            dateView = (TextView) v.findViewById(R.id.meSentStatusText);
            mmsImageView = (ImageView) v.findViewById(R.id.meQuickContactMmsImage);

        } else {
            v = view.findViewById(R.id.them_bubble_mms);
            v.setVisibility(View.VISIBLE);

            anim = AnimationUtils.loadAnimation(context, R.anim.translate_right_quick_message_curtain);

            messageView = (TextView) v.findViewById(R.id.themText);
            dateView = (TextView) v.findViewById(R.id.themSentStatusText);
            mmsImageView = (ImageView) v.findViewById(R.id.themQuickContactMmsImage);
            Button downloadButton = (Button) v.findViewById(R.id.themDownload);
            senderName = mConvActivity.getDisplayName();

            QuickContactBadge quickContactBadge = (QuickContactBadge) v.findViewById(R.id.themQuickContactBadge);
            String address = mConvActivity.getContactPhoneNumber();

            // A null address is not equal to "", so it also takes the contact branch; only an
            // empty string gets the generic icon.
            if (!"".equals(address)) {

                quickContactBadge.assignContactFromPhone(mConvActivity.getContactPhoneNumber(), false);
                Drawable avatar = mConvActivity.getContactAvatar();
                quickContactBadge.setImageDrawable(avatar);

            } else {
                Drawable avatar;
                // Use the generic "Me" or question mark icon if possible.
                avatar = mResources.getDrawable(R.drawable.contact_icon);
                quickContactBadge.setImageDrawable(avatar);
            }

            downloadButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Context cntx = v.getContext().getApplicationContext();
                    DownloadManager.init(cntx);
                    RateController.init(cntx);

                    // The button is disabled so a repeat tap doesn't start a second request; it is
                    // re-enabled only when a later bind shows download info again.
                    downloadButton.setText(mResources.getString(R.string.downloading));
                    downloadButton.setEnabled(false);
                    Intent intent = new Intent(cntx, TransactionService.class);

                    Uri uri = Uri.parse("content://mms/" + String.valueOf(id));

                    Intent downloader = new Intent(cntx, TransactionService.class);

                    downloader.putExtra("uri", uri.toString());
                    downloader.putExtra("type", TransactionService.RETRIEVE_TRANSACTION);
                    cntx.startService(downloader);
                }
            });

            TextView downloadInfo = (TextView) v.findViewById(R.id.themMmsDownloadInfo);

            // Download details appear only when the content location is non-empty and the expiry
            // is non-null.
            if (!"".equals(ct_l) && ct_l != null && exp != null) {

                if (m_size == null || "".equals(m_size)) {
                    m_size = "0";
                }

                // The size string is divided by 1000 with integer division, so "153600" shows as
                // 153k; an empty or null size shows 0k, and a non-numeric one makes Long.valueOf
                // throw NumberFormatException.
                Long mms_size = (Long.valueOf(m_size)) / 1000;

                // exp is already non-null here, so only an empty string shows the expired label;
                // otherwise it is read as seconds and multiplied by 1000, so "60" becomes 60000 ms
                // before formatting.
                if (exp == null || "".equals(exp)) {
                    exp = mResources.getString(R.string.expired);
                } else {
                    exp = SmsDataManager.millisToDate(Long.valueOf(exp) * 1000);
                }

                downloadInfo.setText(mResources.getString(R.string.size) + String.valueOf(mms_size) + "k \n" + mResources.getString(R.string.expires) + exp);
                downloadButton.setText("Download " + mResources.getString(R.string.size) + String.valueOf(mms_size) + "k \n" + mResources.getString(R.string.expires) + exp);

                downloadInfo.setVisibility(View.VISIBLE);
                // A recycled row may have hidden or disabled the button for another message.
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setEnabled(true);


            } else {
                // INVISIBLE keeps the controls' space in the layout while hiding them.
                downloadButton.setVisibility(View.INVISIBLE);
                downloadInfo.setVisibility(View.INVISIBLE);
            }
        }

        String date = SmsDataManager.millisToDate(dt);
        dateView.setText(date);

        ProgressBar pBar = (ProgressBar) v.findViewById(R.id.mmsProgressBar);
        // A loader thread is built on every bind but started only when there is an image id.
        LoadImageFromMmsStoreThread t = new LoadImageFromMmsStoreThread(context, mmsImageView, bitmapPart, pBar);
        // Clearing the image stops a recycled row from still showing another message's picture.
        if (bitmapPart == null || "".equals(bitmapPart)) {
            mmsImageView.setImageBitmap(null);
        } else {
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
        }
        mmsImageView.setVisibility(View.VISIBLE);


        // Message text is escaped before emoticon tags are added, so user-typed markup shows as
        // text while the inserted tags stay live; the sender name is escaped as well.
        if (text != null) {
            bodyText = SmileyHelper.replaceEmoticonStringsWithImageTags(escapeText(text));
            bodyText = "<b>" + escapeText(senderName) + ": </b>" + bodyText;
            Spanned sp = Html.fromHtml(bodyText, mConvActivity.imageGetter, null);
            messageView.setText(sp);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (mConvActivity.useAnimations) {
            v.setAnimation(anim);
            anim.reset();
            anim.start();
        }
    }

    /**
     * bindView has already returned for an id missing from mConversationListItems, so the lookup
     * below finds a message whenever this map is non-empty.
     */
    private void bindSmsView(View view, Context context, Long id) {

        // Check if problem with out of bounds index.
        if (mConvActivity.mMessages.mConversationListItems.size() == 0) return;

        ConversationMessages.ConversationMessage message;
        message = mConvActivity.mMessages.mConversationListItems.get(id);

        int sendType = message.type;
        String bdy = message.body;
        long milliseconds = message.date;
        String date = SmsDataManager.millisToDate(milliseconds);

        // Every bubble container is hidden first so a recycled row shows only the one chosen
        // below.
        view.findViewById(R.id.me).setVisibility(View.GONE);
        view.findViewById(R.id.them).setVisibility(View.GONE);
        view.findViewById(R.id.them_mms).setVisibility(View.GONE);
        view.findViewById(R.id.me_mms).setVisibility(View.GONE);
        view.findViewById(R.id.them_bubble).setVisibility(View.GONE);
        view.findViewById(R.id.me_bubble).setVisibility(View.GONE);
        view.findViewById(R.id.them_bubble_mms).setVisibility(View.GONE);
        view.findViewById(R.id.me_bubble_mms).setVisibility(View.GONE);

        View v;
        TextView messageView;
        final TextView dateView;

        Animation anim;
        if (sendType == ConversationMessages.ConversationMessage.SR_SENT) {
            anim = AnimationUtils.loadAnimation(context, R.anim.translate_left_quick_message_curtain);

            v = view.findViewById(R.id.me_bubble);
            v.setVisibility(View.VISIBLE);

            messageView = (TextView) v.findViewById(R.id.meText);
            dateView = (TextView) v.findViewById(R.id.meSentStatusText);

            // Escaping runs before emoticon replacement, so characters such as < in the body
            // become entities while the inserted image tags stay markup.
            bdy = SmileyHelper.replaceEmoticonStringsWithImageTags(escapeText(bdy));

            // The sent-SMS label is the literal "Me: ", not the R.string.me text used for MMS.
            Spanned sp = Html.fromHtml("<b>Me: </b>" + bdy, mConvActivity.imageGetter, null);

            messageView.setText(sp);
            dateView.setText(date);

            QuickContactBadge quickContactBadge = (QuickContactBadge) v.findViewById(R.id.meQuickContactBadge);

        } else {
            anim = AnimationUtils.loadAnimation(context, R.anim.translate_right_quick_message_curtain);
            v = view.findViewById(R.id.them_bubble);
            v.setVisibility(View.VISIBLE);

            messageView = (TextView) v.findViewById(R.id.themText);
            dateView = (TextView) v.findViewById(R.id.themSentStatusText);
            bdy = SmileyHelper.replaceEmoticonStringsWithImageTags(escapeText(bdy));

            // The display name is escaped so characters such as < in a contact name are not read
            // as HTML.
            Spanned sp = Html.fromHtml("<b>" + escapeText(mConvActivity.getDisplayName()) + ": </b>" + bdy, mConvActivity.imageGetter, null);

            messageView.setText(sp);
            dateView.setText(date);

            // quick contact badge image
            String address = mConvActivity.getContactPhoneNumber();
            // Same avatar choice as the MMS path: the contact's avatar for any address other than
            // "", else the generic contact icon.
            QuickContactBadge quickContactBadge = (QuickContactBadge) v.findViewById(R.id.themQuickContactBadge);

            if (!"".equals(address)) {

                quickContactBadge.assignContactFromPhone(mConvActivity.getContactPhoneNumber(), false);
                Drawable avatar = mConvActivity.getContactAvatar();
                quickContactBadge.setImageDrawable(avatar);

            } else { // Use the generic "Me" or question mark icon if possible.
                Drawable avatar = mResources.getDrawable(R.drawable.contact_icon);
                quickContactBadge.setImageDrawable(avatar);
            }
        }

        // The slide direction was chosen with the bubble above; it runs only when the activity has
        // animations turned on.
        if (mConvActivity.useAnimations) {
            v.setAnimation(anim);
            anim.reset();
            anim.start();
        }
    }

    /**
     * & is replaced first so the entities added afterwards aren't escaped twice. For example,
     * "a<b&c" becomes "a&lt;b&amp;c". A null string returns null.
     */
    public static String escapeText(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
