package com.GarviVex.FastestSms;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GarviVex.FastestSms.sbTelephony.ConversationListItemData;

/**
 * One row of the conversation list, the root of R.layout.conversation_item: who the thread is
 * with, the latest message, its date and an unread marker (the name is bold while unread). In
 * selection mode a check box adds the thread id to SelectionOverlay.mListItemsToDelete.
 */
public class TFConversationListItem extends RelativeLayout {

   public boolean mSelectAll;
   public boolean mShowSelection;

   private TextView mFromView;
   private TextView mSubjectView;
   private TextView mDateView;
   private View mUnreadView;
   private CheckBox mSelectCheck;

   public TFConversationListItem(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      mFromView = (TextView) findViewById(R.id.conversation_item_from);
      mSubjectView = (TextView) findViewById(R.id.conversation_item_snippet);
      mDateView = (TextView) findViewById(R.id.conversation_item_date);
      mUnreadView = findViewById(R.id.conversation_item_unread);
      mSelectCheck = (CheckBox) findViewById(R.id.conversation_item_check);
   }

   public void bind(Context context, ConversationListItemData ch, int backgroundColor) {
      setBackgroundColor(backgroundColor);

      mFromView.setText(ch.getFrom());
      mFromView.setTypeface(null, ch.isRead() ? Typeface.NORMAL : Typeface.BOLD);
      mSubjectView.setText(ch.getSubject());
      mDateView.setText(ch.getDate());
      mUnreadView.setVisibility(ch.isRead() ? View.INVISIBLE : View.VISIBLE);

      final Long threadId = ch.getThreadId();
      // the old listener is removed first, so setting the state here does not store it again
      mSelectCheck.setOnCheckedChangeListener(null);
      mSelectCheck.setVisibility(mShowSelection ? View.VISIBLE : View.GONE);
      mSelectCheck.setChecked(mSelectAll || SelectionOverlay.mListItemsToDelete.containsKey(threadId));
      mSelectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked)
               SelectionOverlay.mListItemsToDelete.put(threadId, null);
            else
               SelectionOverlay.mListItemsToDelete.remove(threadId);
         }
      });
   }

   public void unbind() {
      mSelectCheck.setOnCheckedChangeListener(null);
   }
}
