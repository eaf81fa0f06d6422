/*
 * Adapts a conversation Cursor to list rows. newView inflates a conversation_item layout; bindView
 * turns the current row into Conversation and ConversationListItemData, copies SelectionOverlay's
 * shared selection flags onto the row and binds it; onMovedToScrapHeap unbinds rows the list
 * recycles. Cursor content changes go to one optional listener, and the base class's own handling
 * is not called.
 */
package com.GarviVex.FastestSms;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.UserInterface.EditPreferencesActivity;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.ConversationListItemData;

public class TFConversationListAdapter extends CursorAdapter implements
      AbsListView.RecyclerListener {

   static String DEBUG_TAG = TFConversationListAdapter.class.getSimpleName();
         
   /**
    * Reassigned on every bind, so it only ever holds the animation most recently loaded.
    */
   Animation animation;
   
   protected final LayoutInflater mFactory;
   
   /**
    * Read once from resources in each constructor and applied to every bound row.
    */
   int mBackgroundColor;
   
   public interface OnTFContentChangedListener {
      void onContentChanged (TFConversationListAdapter adapter);

   }

   protected OnTFContentChangedListener mOnContentChangedListener;
   
   public TFConversationListAdapter (Context context, Cursor cursor) {
      super(context, cursor);
      mBackgroundColor = context.getResources().getColor(R.color.main_list_color);
      mFactory = LayoutInflater.from(context);
   }
   
   public TFConversationListAdapter (Context context, Cursor cursor, boolean autoRequery) {
      super(context, cursor, autoRequery);
      mBackgroundColor = context.getResources().getColor(R.color.main_list_color);
      mFactory = LayoutInflater.from(context);
   }
   
   public void bindView(View view, Context context, Cursor cursor) {
      
      // A row not created by newView is logged and left unbound.
      if (! (view instanceof TFConversationListItem) ) {
         Log.e(DEBUG_TAG, "Unexpected bound view: " + view);
         return;
      }
      
      TFConversationListItem headerView = (TFConversationListItem) view;

      Conversation conv = Conversation.from(context, cursor);
      ConversationListItemData ch = new ConversationListItemData(
            context, conv);

      // The static selection flags are copied before bind so the row draws with the current
      // select-all and show-selection state.
      headerView.mSelectAll = SelectionOverlay.mSelectAll;
      headerView.mShowSelection = SelectionOverlay.mShowSelection;

      headerView.bind(context, ch, mBackgroundColor);
      view.setBackgroundColor(mBackgroundColor);
      
      animation = AnimationUtils.loadAnimation(context, R.anim.translate_right_quick_message_curtain);
      boolean useAnimations = EditPreferencesActivity.showMainConversationTranslateAnimations(context);
      
      if (useAnimations) {
         animation.reset();
         view.setAnimation(animation);
         animation.start();
      }

   }
   
   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      
      return mFactory.inflate(R.layout.conversation_item, parent, false);
   }
   
   /**
    * The cast assumes every recycled view came from newView.
    */
   public void onMovedToScrapHeap(View view) {
      TFConversationListItem headerView = (TFConversationListItem) view;
      headerView.unbind();
   }
   
   public void setOnContentChangedListener (OnTFContentChangedListener l) {
       mOnContentChangedListener = l;
   }
   
   
   @Override
   protected void onContentChanged() {
      if (mOnContentChangedListener != null) {
         mOnContentChangedListener.onContentChanged(this);
      }
   }

}
