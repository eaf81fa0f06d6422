package com.GarviVex.FastestSms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.GarviVex.FastestSms.UserInterface.MainActivity;

import java.util.HashMap;

/**
 * Adds a select-all header and a delete/cancel footer to a list. The selection state is static, so
 * all instances share it.
 */
public class SelectionOverlay 
{
	Activity					mParentActivity			=null;
	RelativeLayout				mRootLayout				=null;
	RelativeLayout				mHeaderLayout			=null;
	RelativeLayout				mFooterLayout			=null;
	static View					mSelectAllView			= null;
	public static View			mActionView				= null;	// the bar in the footer, so screens can remove it
	public static boolean 		mSelectAll 				= false;
	public static boolean 		mShowSelection 			= false;
	/**
	 * Keyed by Long. Unchecking select-all and Cancel clear it; Confirm leaves it to the callback.
	 */
	public static HashMap<Long,Object> mListItemsToDelete 	= new HashMap<Long,Object>();
	
	Animation mAnimation =null;
	public void inflate(final Activity context, RelativeLayout rootLayout, final SelectionOverlayCallbackInterface completeAction )
	{	
		mRootLayout = rootLayout;
		mParentActivity = context;
		final View actionView =LayoutInflater.from(context).inflate(R.layout.list_action_buttons, null);	
		RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams
														  (RelativeLayout.LayoutParams.MATCH_PARENT,
														   RelativeLayout.LayoutParams.WRAP_CONTENT);
		infoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		mFooterLayout = (RelativeLayout)rootLayout.findViewById(R.id.footer);
		mFooterLayout.addView(actionView);
		
		final View selectAllView =LayoutInflater.from(context).inflate(R.layout.list_action_select_all, null);	
		mHeaderLayout = (RelativeLayout)rootLayout.findViewById(R.id.header);
		// Stretch the select-all view across the top of the header
		RelativeLayout.LayoutParams selectParams = (RelativeLayout.LayoutParams)mHeaderLayout.getLayoutParams(); 
		selectParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		selectParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		selectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The header is shown before the select-all view is added to it.
		showHeader();
		mHeaderLayout.addView(selectAllView, selectParams);
		
		mAnimation	= AnimationUtils.loadAnimation(context, R.anim.translate_right_quick_message_curtain);
		mAnimation.reset();
		// Both views share one Animation instance so they slide in together.
		selectAllView.setAnimation(mAnimation);
		actionView.setAnimation(mAnimation);
		mAnimation.start();
		// Kept static so setSelectAll can reach the checkbox. setSelectAll must not be called
		// before inflate.
		mSelectAllView = selectAllView;
		mActionView = actionView;
		CheckBox checkSelectAll = (CheckBox) selectAllView.findViewById(R.id.list_action_select_all_check);
		checkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSelectAll = isChecked;
				// Unchecking select-all clears every pending deletion, including items that were
				// picked one by one.
				if (mSelectAll == false)
				{
					mListItemsToDelete.clear();
				}
				// Refresh the view so the items get selected to this state.
				completeAction.selectAll(isChecked);
			}
		});
		
		
		// Set the listner for the "Cancel" button
		Button cancel 		= (Button) actionView.findViewById(R.id.list_action_button_two);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mAnimation = AnimationUtils.loadAnimation(mParentActivity, R.anim.translate_left_quick_message_curtain);
				mAnimation.reset();
				selectAllView.setAnimation(mAnimation);
				actionView.setAnimation(mAnimation);
				mAnimation.start();
				mFooterLayout.removeView(actionView);
				mHeaderLayout.removeView(selectAllView);
				// Cancel drops the picks and select-all, so a later delete (in any thread) takes
				// only what is picked then; it hides the overlay and notifies the callback.
				mListItemsToDelete.clear();
				mSelectAll = false;
				mShowSelection = false;
				hideHeader();
				completeAction.cancelSelectionResult();
			}
		});
		
		// Set the listner for the "Delete" button
		Button delete 		= (Button) actionView.findViewById(R.id.list_action_button_one);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);
				dlg.setIcon(mParentActivity.getResources().getDrawable(R.drawable.ic_launcher));
		        dlg.setTitle(	mParentActivity.getResources().getString( R.string.are_you_sure));
		  
		        dlg.setMessage(R.string.delete_all_selected_items);
		
		        dlg.setPositiveButton(mParentActivity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
		        {
					public void onClick(DialogInterface dialog, int which) 
					{	
						// The overlay is removed before the callback runs. mListItemsToDelete is
						// not cleared here; select-all ends with the overlay.
						mFooterLayout.removeView(actionView);
						mHeaderLayout.removeView(selectAllView);
						mSelectAll = false;
						mShowSelection = false;
						hideHeader();
						completeAction.affirmativeSelectionResult();
					}
		        });
		        
		        dlg.setNegativeButton(mParentActivity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                // Declining closes only the dialog, and the overlay stays up.
		                dialog.cancel();
		            }
		        });
		        
		        dlg.create().show();
			}
		});
	}
	
	void hideHeader()
	{
		// the header is only toggled when the parent is not a MainActivity
		boolean isNotMainActivity = true;
		try{	   
			// The cast throws when the parent is not a MainActivity, which leaves isNotMainActivity
			// true. The header changes below therefore apply only to other activities.
			mParentActivity	= (MainActivity) mParentActivity;
			isNotMainActivity = false;
		}
		catch(Exception objException)
		{
		}
		
		// Visibility is changed only on Ice Cream Sandwich and later. The newMessage button is
		// toggled on every version.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				isNotMainActivity)
		{
			mHeaderLayout.setVisibility(View.GONE);
		}
		if (isNotMainActivity)
		{
			ImageButton newMessage = (ImageButton) mHeaderLayout.findViewById(R.id.newMessage);
			newMessage.setEnabled(true);
		}
	}
	
	void showHeader()
	{
		// the header is only toggled when the parent is not a MainActivity
		boolean isNotMainActivity = true;
		try{	   
			mParentActivity	= (MainActivity) mParentActivity;
			isNotMainActivity = false;
		}
		catch(Exception objException)
		{
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				isNotMainActivity)
		{
			mHeaderLayout.setVisibility(View.VISIBLE);
		}
		if (isNotMainActivity)
		{
			ImageButton newMessage = (ImageButton) mHeaderLayout.findViewById(R.id.newMessage);
			newMessage.setEnabled(false);
		}
		
	}

	public static void setSelectAll(boolean state)
	{
		CheckBox checkSelectAll = (CheckBox) mSelectAllView.findViewById(R.id.list_action_select_all_check);
		checkSelectAll.setChecked(state);
		mSelectAll = state; 
	}
}
