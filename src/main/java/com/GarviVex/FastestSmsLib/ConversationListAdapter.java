package com.GarviVex.FastestSmsLib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.SmileyHelper; import com.GarviVex.FastestSms.SelectionOverlay; import com.GarviVex.FastestSms.SmsDataManager; import com.GarviVex.FastestSms.MmsDataManager;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.LogObject;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.RateController;
import com.GarviVex.FastestSms.sbTelephony.TransactionService;

import java.util.ArrayList;

public class ConversationListAdapter extends ArrayAdapter<ConversationMessages.ConversationMessage> {
	/**
	 * This is the same list object passed to the super constructor, so the base adapter's count
	 * and item lookups see every change made here.
	 */
	ArrayList<ConversationMessages.ConversationMessage> mMessages;
	static String DEBUG_TAG = "ConversationListAdapter";
	LayoutInflater mInflator;
	Resources mResources;
	ConversationActivity mConvActivity;
	PersistentSharedPreferences mPrefs;
	/**
	 * Read once in the constructor. A later change to the auto-download preference only shows up
	 * in a newly built adapter.
	 */
	boolean mAutoDownloadState;
	/**
	 * Overwritten on every getView call, so it only refers to the checkbox of the most recently
	 * bound row.
	 */
	CheckBox mSelectedCheck;
	long mBackgroundColor;

	/**
	 * Gets the inflater, resources and the shared preferences singleton from the context, then
	 * reads the auto-download state from those preferences.
	 */
	public ConversationListAdapter(Context context, int textViewResourceId,
			ArrayList<ConversationMessages.ConversationMessage> messages, ConversationActivity act) {
		super(context, textViewResourceId, messages);
		mInflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mMessages = messages;
		mResources = context.getResources();
		mConvActivity = act;
		mPrefs = PersistentSharedPreferences.getInstance(context);
		mAutoDownloadState = DownloadManager.getAutoDownloadState(mPrefs,
				context);

	}

	/**
	 * Removes the first element equal to entry. Passing refreshUI false lets a caller batch
	 * several changes and notify once at the end.
	 */
	public void deleteMessage(ConversationMessages.ConversationMessage entry, boolean refreshUI) {
		mMessages.remove(entry);
		if (refreshUI) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends at the end of the list, which makes it the last row shown.
	 */
	public void addMessage(ConversationMessages.ConversationMessage entry, boolean refreshUI) {
		mMessages.add(entry);
		if (refreshUI) {
			notifyDataSetChanged();
		}
	}

	public void updateData(ArrayList<ConversationMessages.ConversationMessage> newMessages) {
		// The base adapter counts and returns rows from the list it was made with, so that list
		// takes the new rows instead of being replaced.
		if (newMessages != this.mMessages) {
			this.mMessages.clear();
			this.mMessages.addAll(newMessages);
		}
		// Notifies even when the caller passes the adapter's own list, so changes already made to
		// it in place are redrawn.
		notifyDataSetChanged();
	}

	int mCount = 50;

	/**
	 * Does not call notifyDataSetChanged, so the caller must do that before the new rows appear.
	 */
	public void addAll(ArrayList<ConversationMessages.ConversationMessage> newItems) {
		if (this.mMessages != null)
			this.mMessages.addAll(newItems);
	}

	/**
	 * Reuses convertView when the list offers one and otherwise inflates conversation_parent with
	 * no parent. A position at or beyond the list size returns the row without binding it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		if (rowView == null) {
			rowView = mInflator.inflate(R.layout.conversation_parent, null);
		}

		if (mMessages != null && position < mMessages.size()) {
			final ConversationMessages.ConversationMessage msg = mMessages.get(position);
			if ("mms".equals(msg.messageType)) {
				bindMmsView(rowView, mConvActivity, msg, position);
			} else {
				bindSmsView(rowView, mConvActivity, msg, position);
			}
			final Long date = msg.date;
			// The listener is attached before setChecked runs below, so setChecked fires it.
			// Checking stores this message again. Unchecking a recycled row removes this row's
			// date, which may not be in the map, and clears select-all.
			mSelectedCheck = (CheckBox) rowView
					.findViewById(R.id.select_message_check);

			mSelectedCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								SelectionOverlay.mListItemsToDelete.put(date,
										msg);
							else {
								SelectionOverlay.mListItemsToDelete
										.remove(date);
								SelectionOverlay.setSelectAll(false);
							}
						}
					});
			mSelectedCheck
					.setVisibility((SelectionOverlay.mShowSelection) ? View.VISIBLE
							: View.GONE);
			// With select-all on, binding a row checks it, and that adds the message to the map
			// through the listener. Two messages with the same date share one map entry.
			if (SelectionOverlay.mListItemsToDelete.containsKey(date)
					|| SelectionOverlay.mSelectAll)
				mSelectedCheck.setChecked(true);
			else
				mSelectedCheck.setChecked(false);

		}
		return rowView;
	}

	/**
	 * The row can hold a bubble for either direction. The MMS bubble for the current direction is
	 * shown and filled with text, a thumbnail, a date and, for received messages, download
	 * controls.
	 */
	private void bindMmsView(final View rowView, Context cntxt,
			ConversationMessages.ConversationMessage msg, int position) {

		rowView.findViewById(R.id.me).setVisibility(View.GONE);
		rowView.findViewById(R.id.them).setVisibility(View.GONE);
		rowView.findViewById(R.id.them_mms).setVisibility(View.GONE);
		rowView.findViewById(R.id.me_mms).setVisibility(View.GONE);
		rowView.findViewById(R.id.them_bubble).setVisibility(View.GONE);
		rowView.findViewById(R.id.me_bubble).setVisibility(View.GONE);
		rowView.findViewById(R.id.them_bubble_mms).setVisibility(View.GONE);
		rowView.findViewById(R.id.me_bubble_mms).setVisibility(View.GONE);
		// The containers are already hidden at this point, so an empty list or a null message
		// leaves a blank row.
		if ((mMessages.size() == 0) || (msg == null))
			return;
		View v = null;
		ConversationMessages.ConversationMessage convMessage = msg;
		String cl = convMessage.httpAddressForDownload_mms;
		String exp = convMessage.downloadExpiry_mms;
		String m_size = convMessage.dowloadSize_mms;
		String subject_mms = convMessage.subject_mms;
		Long dt = convMessage.date;
		int type = convMessage.type;
		String bdy = convMessage.body;
		String bitmapImageId = "";
		String mimetype;
		// The last text/plain part replaces the body, and the last part of any other type supplies
		// the thumbnail id. With no parts, the body stays msg.body and the image id stays empty.
		for (ConversationMessages.ConversationMediaPart part : convMessage.mediaParts) {

			mimetype = part.mimeType;
			if ("text/plain".equals(mimetype)) {
				bdy = part.body;

			} else {
				bitmapImageId = part.imageId;
			}
		}
		final String tempaddr = msg.address;
		String myAddress = mResources.getString(R.string.me);
		TFLogger.logEvent(DEBUG_TAG, "Mms Address = " + tempaddr);
		TextView t;
		TextView sentStatusText;
		ImageView t_mmsImage;
		Animation animation1 = null;
		// Only SR_SENT is drawn as the user's own message. Every other type takes the received
		// branch.
		if (type == ConversationMessages.ConversationMessage.SR_SENT) // from me
		{
			v = rowView.findViewById(R.id.me_bubble_mms);
			v.setVisibility(View.VISIBLE);

			t = (TextView) v.findViewById(R.id.meText);

			sentStatusText = (TextView) v.findViewById(R.id.meSentStatusText);
			t_mmsImage = (ImageView) v.findViewById(R.id.meQuickContactMmsImage);
			animation1 = AnimationUtils.loadAnimation(cntxt,
					R.anim.translate_left_quick_message_curtain);
		} else // from them
		{
			v = rowView.findViewById(R.id.them_bubble_mms);
			v.setVisibility(View.VISIBLE);
			t = (TextView) v.findViewById(R.id.themText);

			sentStatusText = (TextView) v
					.findViewById(R.id.themSentStatusText);
			t_mmsImage = (ImageView) v.findViewById(R.id.themQuickContactMmsImage);
			// Check Before If the message is a Text only Mms, Hide or Show
			// download Button Accordingly.
			final Button downloadButton = (Button) v
					.findViewById(R.id.themDownload);
			final ProgressBar pbar = (ProgressBar) v
					.findViewById(R.id.mmsProgressBar);
			pbar.setVisibility(View.INVISIBLE);
			String phoneNumber = mConvActivity.getContactPhoneNumber();
			QuickContactBadge contactBadge = (QuickContactBadge) v
					.findViewById(R.id.themQuickContactBadge);

			// The contact icon in large style.
			if (!"".equals(phoneNumber)) {
				contactBadge.assignContactFromPhone(
						mConvActivity.getContactPhoneNumber(), false);
				contactBadge.setImageDrawable(mConvActivity.getContactAvatar());
			} else
				contactBadge.setImageDrawable(mResources
						.getDrawable(R.drawable.contact_icon));
			animation1 = AnimationUtils.loadAnimation(cntxt,
					R.anim.translate_right_quick_message_curtain);
			String addr = mConvActivity.getDisplayName();

			final long messageId = Long.valueOf(msg.id);
			// DownloadManager and RateController are initialised before the service starts.
			// Setting msg.downloading makes later bindings of this message keep the disabled
			// "downloading" state.
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					final Context context = mConvActivity
							.getApplicationContext();
					DownloadManager.init(context);
					RateController.init(context);
					downloadButton.setText(mResources
							.getString(R.string.downloading));
					downloadButton.setEnabled(false);
					msg.downloading = true;
					pbar.setVisibility(View.VISIBLE);
					Uri uri = Uri.parse("content://mms/" + String.valueOf(messageId));
					LogObject logObj = new LogObject(DEBUG_TAG,
							"bindMmsView:Downloadbutton:OnClick",
							uri.toString());
					Intent intent = new Intent(context,
							TransactionService.class);
					intent.putExtra("uri", uri.toString());
					// The service reads back the "uri" and "type" extras to know which message to
					// retrieve and which transaction to run.
					intent.putExtra("type", TransactionService.RETRIEVE_TRANSACTION);

					context.startService(intent);
				}

			});
			// With auto-download on, or once this message's download was clicked, the label reads
			// "downloading". The comparison at the next check then skips the size and expiry
			// label. A recycled row gets its label and state from this message, not the last one.
			downloadButton.setEnabled(!msg.downloading);
			if (mAutoDownloadState || msg.downloading)
				downloadButton.setText(mResources
						.getString(R.string.downloading));
			else
				downloadButton.setText("");
			TextView downloadInfo = (TextView) v
					.findViewById(R.id.themMmsDownloadInfo);
			// A download label is built only when a content location is present and the expiry is
			// non-null. Otherwise the button is hidden.
			if (!"".equals(cl) && (cl != null) && (exp != null)) {
				if (!downloadButton.getText().equals(
						mResources.getString(R.string.downloading))) {
					if ((m_size == null) || "".equals(m_size)) {
						m_size = "0";
					}
					// Integer division by 1000 gives the displayed size. For example, "153600"
					// becomes 153. A non-numeric size string makes Long.valueOf throw.
					long img_size = Long.valueOf(m_size) / 1000;

					String expiresText;
					if ((exp == null) || "".equals(exp)) {

						expiresText = mResources.getString(R.string.expired);
					} else {

						// The expiry is treated as seconds and multiplied by 1000 to get the
						// milliseconds that millisToDate takes.
						expiresText = SmsDataManager.millisToDate(Long.valueOf(exp)
								* 1000);
					}
					downloadButton.setText("Download "
							+ mResources.getString(R.string.size) + "  "
							+ String.valueOf(img_size) + "k \n"
							+ mResources.getString(R.string.expires) + expiresText);
					downloadInfo.setVisibility(View.GONE);
					downloadButton.setVisibility(View.VISIBLE);
					pbar.setVisibility(View.INVISIBLE);
				}
			} else {
				downloadButton.setVisibility(View.INVISIBLE);
				downloadInfo.setVisibility(View.GONE);
				pbar.setVisibility(View.INVISIBLE);
			}
		}

		Bitmap bitmap = MmsDataManager.getMmsImage(cntxt, bitmapImageId, MmsDataManager.MODE_THUMBNAIL);

		// relativeLayout2 and textDownloading are null-checked because the chosen bubble may not
		// contain them.
		RelativeLayout rl = (RelativeLayout) v
				.findViewById(R.id.relativeLayout2);

		TextView mmsDownloadingTextview = (TextView) v
				.findViewById(R.id.textDownloading);
		// Without a thumbnail the image is hidden. If the downloading text view exists, it gets
		// the expiry and raw byte size but stays GONE. Otherwise a missing-picture bitmap is set
		// on the hidden image.
		if (bitmap == null) {
			t_mmsImage.setVisibility(View.INVISIBLE);
			if (rl != null)
				rl.setVisibility(View.GONE);
			String exp_date = mResources.getString(R.string.expires);
			String expiresText;
			if ((exp == null) || "".equals(exp))
				expiresText = mResources.getString(R.string.expired);
			else
				expiresText = SmsDataManager.millisToDate(Long.valueOf(exp) * 1000);

			if (mmsDownloadingTextview != null) {
				mmsDownloadingTextview.setText(exp_date + " " + expiresText + "\n"
						+ "Size: " + m_size + (" bytes"));
				mmsDownloadingTextview.setVisibility(View.GONE);
			} else {
				bitmap = BitmapFactory.decodeResource(mResources,
						R.drawable.ic_missing_thumbnail_picture);
				t_mmsImage.setImageBitmap(bitmap);
			}
		} else {
			// With a thumbnail, the progress bar is hidden and both the image and its layout are
			// shown.
			ProgressBar pBar = (ProgressBar) v
					.findViewById(R.id.mmsProgressBar);
			pBar.setVisibility(View.INVISIBLE);
			t_mmsImage.setVisibility(View.VISIBLE);
			t_mmsImage.setImageBitmap(bitmap);
			if (rl != null)
				rl.setVisibility(View.VISIBLE);
			if (mmsDownloadingTextview != null) {
				mmsDownloadingTextview.setVisibility(View.INVISIBLE);
			}
		}

		String date = SmsDataManager.millisToDate(dt);
		sentStatusText.setText(date);

		// The body is HTML-encoded before emoticons are replaced, so markup typed in the message
		// shows as literal text. Only the tags the helper inserts become images through the
		// activity's image getter.
		if (bdy != null) {
			bdy = SmileyHelper.replaceEmoticonStringsWithImageTags(encodeBody(bdy));
			Spanned htmlSpan = Html
					.fromHtml(bdy, mConvActivity.imageGetter, null);

			t.setText(htmlSpan);
			t.setVisibility(View.VISIBLE);
		} else {
			t.setVisibility(View.GONE);

		}

		// Both branches assign animation1, so it is never null here.
		if (mConvActivity.useAnimations) {

			v.setAnimation(animation1);
			animation1.reset();
			animation1.start();
		}
	}

	/**
	 * Shows the sent or received SMS bubble with the encoded body, the date and, for received
	 * messages, the contact badge.
	 */
	private void bindSmsView(View rowView, Context cntxt,
			ConversationMessages.ConversationMessage msg, int position) {

		// This returns before the containers are hidden, so on an empty list a recycled row keeps
		// its previous content.
		if (mMessages.size() == 0)
			return;

		final ConversationMessages.ConversationMessage message = msg;
		int sendType = message.type;
		String bdy = message.body;
		long milliseconds = message.date;
		String date = SmsDataManager.millisToDate(milliseconds);
		rowView.findViewById(R.id.me).setVisibility(View.GONE);
		rowView.findViewById(R.id.them).setVisibility(View.GONE);
		rowView.findViewById(R.id.them_mms).setVisibility(View.GONE);
		rowView.findViewById(R.id.me_mms).setVisibility(View.GONE);
		rowView.findViewById(R.id.them_bubble).setVisibility(View.GONE);
		rowView.findViewById(R.id.me_bubble).setVisibility(View.GONE);
		rowView.findViewById(R.id.them_bubble_mms).setVisibility(View.GONE);
		rowView.findViewById(R.id.me_bubble_mms).setVisibility(View.GONE);
		View v = null;
		// The slide-up animation applies to sent messages. The received branch replaces it.
		Animation animation1 = AnimationUtils.loadAnimation(cntxt,
				R.anim.translate_up_new_message);

		// These three type values use the user's bubble. Any other value is drawn as received.
		if (sendType == 2 || sendType == 6 || sendType == 4) { // Sent
			v = rowView.findViewById(R.id.me_bubble);
			v.setVisibility(View.VISIBLE);
			TextView t = (TextView) v.findViewById(R.id.meText);
			TextView sentStatusText = (TextView) v
					.findViewById(R.id.meSentStatusText);

			bdy = SmileyHelper.replaceEmoticonStringsWithImageTags(encodeBody(bdy));
			Spanned htmlSpan = Html
					.fromHtml(bdy, mConvActivity.imageGetter, null);
			t.setText(htmlSpan);
			sentStatusText.setText(date);
			QuickContactBadge badge = (QuickContactBadge) v.findViewById(R.id.meQuickContactBadge);

		} else {
			animation1 = AnimationUtils.loadAnimation(cntxt,
					R.anim.translate_right_quick_message_curtain);

			v = rowView.findViewById(R.id.them_bubble);
			v.setVisibility(View.VISIBLE);

			TextView t = (TextView) v.findViewById(R.id.themText);
			TextView sentStatusText = (TextView) v
					.findViewById(R.id.themSentStatusText);
			bdy = SmileyHelper.replaceEmoticonStringsWithImageTags(encodeBody(bdy));
			Spanned htmlSpan = Html
					.fromHtml(bdy, mConvActivity.imageGetter, null);

			t.setText(htmlSpan);
			sentStatusText.setText(date);
			String phoneNumber = mConvActivity.getContactPhoneNumber();

			QuickContactBadge contactBadge = (QuickContactBadge) v
					.findViewById(R.id.themQuickContactBadge);

			// The contact icon in large style.
			if (!"".equals(phoneNumber)) {
				contactBadge.assignContactFromPhone(
						mConvActivity.getContactPhoneNumber(), false);
				contactBadge.setImageDrawable(mConvActivity.getContactAvatar());
			} else
				contactBadge.setImageDrawable(mResources
						.getDrawable(R.drawable.contact_icon));

		}

		// The animation is reset before start, so a recycled view replays it from the beginning.
		if (mConvActivity.useAnimations) {
			v.setAnimation(animation1);
			animation1.reset();
			animation1.start();
		}
	}

	// Intentionally does nothing.
	public void insert(ConversationMessages.ConversationMessage conversationMessage) {
	}

	/**
	 * Null passes through unchanged, so callers can still test for a missing body. For example,
	 * "a<b" becomes "a&lt;b".
	 */
	private static String encodeBody(String body) {
		return body == null ? null : TextUtils.htmlEncode(body);
	}

}
