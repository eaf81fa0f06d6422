package com.GarviVex.FastestSms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Two slide widgets: unlock is dragged right and dismiss is dragged left. Releasing past the
 * middle of the target plays an animation, then fires the matching callback.
 */
public class JogDismissUnlockButtons extends RelativeLayout
{
	LayoutInflater	mInflater;
    RelativeLayout	mJogUnlock;
	RelativeLayout	mJogDismiss;
	RelativeLayout	mJogTarget;
	TextView		mDebugTestView;
	RelativeLayout	mJogDismissAnimationLayout;
	RelativeLayout	mJogUnlockAnimationLayout;
	ImageView		mUnlockNormalImage;
	ImageView		mDismissNormalImage;
	ImageView		mUnlockConfirmImage;
	ImageView		mDismissConfirmImage;
	
	
	JogButtonActionsInterface	mJogActions;
	
	Rect			mUnlockInitialHitRect		= new Rect();
	Rect			mDismissInitialHitRect		= new Rect();
	int				mStartingRectWidth;
	
	private String	STATE_DISMISSING			= "state_dismissing";
	private String	STATE_UNLOCKING				= "state_unlocking";
	private String	STATE_DISMISSED				= "state_dismissed";
	private String	STATE_UNLOCKED				= "state_unlocked";
	private String	STATE_STARTING				= "state_starting";

	private String	mCurrentState;
	@SuppressLint("Instantiatable")
	public JogDismissUnlockButtons(Context context) 
	{
		super(context);
		initView(context);
		// Made in code, the view is not inflated, so nothing else calls onFinishInflate.
		onFinishInflate();
	}
	
	/**
	 * Constructor
	 */
	public JogDismissUnlockButtons( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		initView(context);
	}
	
	
    public JogDismissUnlockButtons(Context context, AttributeSet attrs, int defStyle) 
    { 
    	super(context,attrs,defStyle); 
    	initView(context);
    	onFinishInflate();
    }
    
	/**
	 *  Inflate the jog unlock/dismiss layout into this view
	 */
	private void initView(Context context) 
	{
		mInflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// With this view as root, the inflated layout's children are attached directly to it.
		mInflater.inflate(R.layout.tf_jog_unlock_and_dismiss, this );
		setFocusable(false);
	}
	
	@Override
	public void	onFinishInflate()
	{
		super.onFinishInflate();
		
		//	Wire up the interface components once the layout is inflated.
		if( !this.isInEditMode() )
		{
			mJogUnlock 						= (RelativeLayout)this.findViewById( R.id.unlockScreenUnlockLayout ); 
			mJogDismiss 					= (RelativeLayout)this.findViewById( R.id.unlockScreenDismissLayout ); 
			mJogTarget 						= (RelativeLayout)this.findViewById( R.id.unlockScreenTarget ); 
			mJogDismissAnimationLayout 		= (RelativeLayout)this.findViewById( R.id.unlockScreenDismissAnimationLayout ); 
			mJogUnlockAnimationLayout 		= (RelativeLayout)this.findViewById( R.id.unlockScreenUnlockAnimationLayout );
			mDebugTestView					= (TextView)this.findViewById( R.id.backup_instructions );
			// The state must be set before setImageState, which reads it.
			mCurrentState 					= STATE_STARTING;
			
			mUnlockNormalImage  			= (ImageView)mJogUnlock.findViewById( R.id.unlockNormalImage );
			mUnlockConfirmImage  			= (ImageView)mJogUnlock.findViewById( R.id.unlockConfirmImage );
			mDismissNormalImage  			= (ImageView)mJogDismiss.findViewById( R.id.dismissNormalImage );
			mDismissConfirmImage    		= (ImageView)mJogDismiss.findViewById( R.id.dismissConfirmImage );

			// The animation copies stay hidden until a completed swipe shows one in place of its
			// widget.
			mJogDismissAnimationLayout.setVisibility(INVISIBLE);
			mJogUnlockAnimationLayout.setVisibility(INVISIBLE);
			mDebugTestView.setVisibility(INVISIBLE);
			
			setImageState(); 
		}
	}
	
	/**
	 * Shows the confirm image on the widget being dragged and the normal image on the other. Any
	 * state besides these three leaves visibility unchanged.
	 */
	private void setImageState()
	{
		if( STATE_DISMISSING.equals(mCurrentState) )
		{
			mUnlockNormalImage.setVisibility(  VISIBLE );
			mUnlockConfirmImage.setVisibility( INVISIBLE );
			mDismissConfirmImage.setVisibility( VISIBLE );
			mDismissNormalImage.setVisibility( INVISIBLE );
		}
		if( STATE_UNLOCKING.equals(mCurrentState) )
		{
			mUnlockNormalImage.setVisibility(  INVISIBLE );
			mUnlockConfirmImage.setVisibility( VISIBLE );
			mDismissConfirmImage.setVisibility( INVISIBLE );
			mDismissNormalImage.setVisibility( VISIBLE );
		}
		if( STATE_STARTING.equals(mCurrentState) )
		{
			mUnlockNormalImage.setVisibility(  VISIBLE );
			mUnlockConfirmImage.setVisibility( INVISIBLE );
			mDismissConfirmImage.setVisibility( INVISIBLE );
			mDismissNormalImage.setVisibility( VISIBLE );
		}
	}
	
	/**
	 * Call this before the first touch, because onTouch invokes mJogActions without a null check.
	 */
	public void	setButtonCallbacks( Context context, JogButtonActionsInterface callbacks )
	{
		mJogActions = callbacks;
	    ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector( context ); 
		this.setOnTouchListener(activitySwipeDetector);}

	
	/**
	 * Gesture detection
	 *
	 */
	public class ActivitySwipeDetector implements View.OnTouchListener 
	{ 

	   static final String logTag = "ActivitySwipeDetector"; 
	   static final int MIN_DISTANCE = 100;
	   private float downX, downY, upX, upY;
	   private boolean moveStart = true;
	   
	   public ActivitySwipeDetector(Context context)
	   { 
	   }

	   public void onRightToLeftSwipe()
	   { 
	      Log.i(logTag, "RightToLeftSwipe!"); 
	   } 


	   public void onLeftToRightSwipe()
	   { 
	      Log.i(logTag, "LeftToRightSwipe!"); 
	   } 


	   public void onTopToBottomSwipe()
	   { 
	      Log.i(logTag, "onTopToBottomSwipe!"); 
	   } 


	   public void onBottomToTopSwipe()
	   { 
	      Log.i(logTag, "onBottomToTopSwipe!"); 
	   } 
	   
	   @Override
	   public boolean onTouch(View v, MotionEvent event) 
	   { 
	      // Any action not matched below falls to the final return false.
	      switch( event.getAction() )
	      {
	         case MotionEvent.ACTION_DOWN :
	         {
	            // Determine if this is a touch to the Unlock button
		        downX = event.getX(); 
		        downY = event.getY(); 
		        // A touch outside both widgets leaves the state unchanged, so MOVE resizes
		        // neither.
		        Rect unlockHitRect = new Rect();
		        mJogUnlock.getLocalVisibleRect(unlockHitRect);
		        if( unlockHitRect.contains((int)downX, (int)downY  ))
		        {
		        	mCurrentState = STATE_UNLOCKING;
		        }
		        
		        Rect dismissHitRect = new Rect();
		        mJogDismiss.getLocalVisibleRect( dismissHitRect );
		        // getHitRect overwrites the rect just filled, so the dismiss test uses its bounds
		        // in parent coordinates. Dismiss is tested second, so it wins when both contain
		        // the point.
		        mJogDismiss.getHitRect(dismissHitRect);
		        if( dismissHitRect.contains((int)downX, (int)downY  ))
		        {
		        	mCurrentState = STATE_DISMISSING;
		        }
		        
		        setImageState();
		        mJogActions.onTouchDown(downX, downY);
	            // Consuming DOWN is what routes the rest of the gesture to this listener.
	            return( true );
	         }
	         case MotionEvent.ACTION_MOVE :
	         {
		        setImageState();
		        if( STATE_UNLOCKING.equals(mCurrentState))
		        {
			        RelativeLayout.LayoutParams	unlockLayout = (RelativeLayout.LayoutParams)mJogUnlock.getLayoutParams();
			        Rect dismissHitRect = new Rect();
			        mJogDismiss.getHitRect(dismissHitRect);
			        // Width follows the finger but never drops below the initial width. Jitter of
			        // 15 px or less is ignored. Example with initial width 120 and leftMargin 0:
			        // x=130 gives 130, which is not over 135, so nothing changes; x=200 sets width
			        // 200.
			        int newWidth = Math.max( mUnlockInitialHitRect.width(), unlockLayout.leftMargin + (int)event.getX());
			        if( newWidth > ( mUnlockInitialHitRect.width() + 15) )
			        {
			        	unlockLayout.width = newWidth;
			        	mJogUnlock.setLayoutParams( unlockLayout );
			        	mJogUnlock.requestLayout();
			        }
		        }
		        
            	if( STATE_DISMISSING.equals( mCurrentState))
		        {
			        RelativeLayout.LayoutParams	dismissLayout = (RelativeLayout.LayoutParams)mJogDismiss.getLayoutParams();
			        Rect dismissHitRect = new Rect();
			        mJogDismiss.getHitRect(dismissHitRect);
			        // Width is the right edge minus the finger x, so the widget grows leftwards.
			        // Example: right=480 and x=300 give 180, which is over 120+15, so it is
			        // applied.
			        int newWidth = Math.max( mDismissInitialHitRect.width(), dismissHitRect.right - (int)event.getX());
			        if( newWidth > ( mDismissInitialHitRect.width() + 15) )
			        {
			        	dismissLayout.width = newWidth;
			        	mJogDismiss.setLayoutParams( dismissLayout );
			        	mJogDismiss.requestLayout();
			        }
		        }
            	return( false );
	         } // end case
	         // CANCEL and OUTSIDE count as a release, so a cancelled gesture can still complete a
	         // swipe past the threshold.
	         case MotionEvent.ACTION_UP:
	         case MotionEvent.ACTION_CANCEL:
	         case MotionEvent.ACTION_OUTSIDE: 
	         { 
	        	 upX = event.getX(); 
	        	 upY = event.getY(); 
	        	 
		         if( STATE_DISMISSING.equals(mCurrentState))
		         {
		        	 Rect	jogRect = new Rect();
		        	 mJogTarget.getHitRect(jogRect);
		        	 // Passes when the finger is left of the target's horizontal midpoint.
		        	 // Example: left=0 and width=400 require upX < 200.
		        	 if( upX < ( jogRect.left + (.5*jogRect.width())) ) // sufficient swipe
		        	 {
		        
		        		RelativeLayout.LayoutParams	dismissAnimLayout = (RelativeLayout.LayoutParams)mJogDismissAnimationLayout.getLayoutParams();
		        		RelativeLayout.LayoutParams	dismissLayout = (RelativeLayout.LayoutParams)mJogDismiss.getLayoutParams();
		        		// The animation copy starts at the dragged widget's margin, then replaces
		        		// it on screen.
		        		dismissAnimLayout.leftMargin = dismissLayout.leftMargin;

		        		mJogDismissAnimationLayout.setLayoutParams( dismissAnimLayout );
		        		mJogDismissAnimationLayout.requestLayout();
		        		mJogDismissAnimationLayout.setVisibility(VISIBLE);
		        		mJogDismiss.setVisibility(INVISIBLE);
		        		// onJogSwipeDismiss fires only when the dismiss animation ends. The unlock
		        		// animation has no listener.
		        		Animation.AnimationListener al = new Animation.AnimationListener() 
		        		{ 
		        		   public void onAnimationEnd(Animation anim)
		        		   { 
		        			  mJogActions.onJogSwipeDismiss();
		        		   } 

		        		   public void onAnimationRepeat(Animation animation)
		        		   { 
		        		   } 

		        		  public void onAnimationStart(Animation animation)
		        		  { 
		        		  } 
		        		}; 

		        	
		        		Animation dismiss_trans = AnimationUtils.loadAnimation( v.getContext(), R.anim.translate_dismiss_left);
		        		Animation unlock_trans = AnimationUtils.loadAnimation( v.getContext(), R.anim.translate_unlock_left);
		        		dismiss_trans.setAnimationListener(al);
		        		mJogDismissAnimationLayout.setAnimation(dismiss_trans);
		        		mJogUnlock.setAnimation(unlock_trans);
		        		dismiss_trans.start();
		        		unlock_trans.start();
		       
		        	 }
	      		     else // too short a swipe
		        	 {
	      		    	 RelativeLayout.LayoutParams	dismissLayout = (RelativeLayout.LayoutParams)mJogDismiss.getLayoutParams();
	      		    	 // Restores the margin and the width captured at first layout.
	      		    	 dismissLayout.leftMargin = 0;
			        	 dismissLayout.width = mStartingRectWidth;
			        	 mJogDismiss.setLayoutParams( dismissLayout );
			        	 mJogDismiss.requestLayout();
		        	 }
		     }
		    
		     if( STATE_UNLOCKING.equals(mCurrentState))
		     {
		    	 Rect	jogRect = new Rect();
		    	 mJogTarget.getHitRect(jogRect);
		    	 // Same midpoint as the dismiss test, but the finger must be right of it. Example:
		    	 // right=400 and width=400 require upX > 200.
		    	 if( upX > ( jogRect.right - (.5*jogRect.width())) ) // sufficient swipe
		    	 {
		    		RelativeLayout.LayoutParams	unlockAnimLayout = (RelativeLayout.LayoutParams)mJogUnlockAnimationLayout.getLayoutParams();
		    		RelativeLayout.LayoutParams	unlockLayout = (RelativeLayout.LayoutParams)mJogUnlock.getLayoutParams();
		    		unlockAnimLayout.rightMargin = unlockLayout.rightMargin;

		    		mJogUnlockAnimationLayout.setLayoutParams( unlockAnimLayout );
		    		mJogUnlockAnimationLayout.requestLayout();
		    		mJogUnlockAnimationLayout.setVisibility(VISIBLE);
		    		mJogUnlock.setVisibility(INVISIBLE);
		    			        		
		    		Animation.AnimationListener al = new Animation.AnimationListener() 
		    		{ 
		    		   public void onAnimationEnd(Animation anim)
		    		   { 
		    			  mJogActions.onJogSwipeUnlock();
		    		   } 

		    		   public void onAnimationRepeat(Animation animation)
		    		   { 
		    		   } 
		    		
		    		  public void onAnimationStart(Animation animation)
		    		  { 
		    		  } 
		    	    }; 
		    	
		    		Animation unlock_trans = AnimationUtils.loadAnimation( v.getContext(), R.anim.translate_unlock_right);
		    		Animation dismiss_trans = AnimationUtils.loadAnimation( v.getContext(), R.anim.translate_dismiss_right);
		    		unlock_trans.setAnimationListener(al);
		    		mJogUnlockAnimationLayout.setAnimation(unlock_trans);
		    		mJogDismiss.setAnimation(dismiss_trans);
		    		unlock_trans.start();
		    		dismiss_trans.start();
		    	}           
	     	    else // too short a swipe
		    	{
	      		    // unlockLayout is reset with the width captured from the dismiss widget.
	      		    RelativeLayout.LayoutParams	unlockLayout = (RelativeLayout.LayoutParams)mJogUnlock.getLayoutParams();
	      		    unlockLayout.rightMargin = 0;
	      		    unlockLayout.width = mStartingRectWidth;
		        	mJogUnlock.setLayoutParams( unlockLayout );
		        	mJogUnlock.requestLayout();
		    	}
		     }
		     // The reset runs after either branch, so the next touch starts fresh. onTouchUp fires
		     // before any swipe callback, which waits for its animation to end.
		     mCurrentState = STATE_STARTING;
		     setImageState();
		     mJogActions.onTouchUp( upX, upY );
		     return( true );
	      }	// end case
	      }
	   	  return( false );
	   }  //	END	onTouch
	}  //  END ActivitySwipeDetector


	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		super.onLayout( changed, left, top, right, bottom );
		final int childCount = getChildCount(); 

		for (int i = 0; i < childCount; i++) 
		{
			View child = getChildAt( i );
			// Every child fills this view (in this view's own coordinates), overriding where
			// super.onLayout placed it.
			child.layout( 0, 0, right - left, bottom - top );
		}
		
		//	After the first re-layout (at inflating), get
		//  the re-laid out rects for the unlock and dismiss widgets.  This
		// reflects their state at the beginning
		if( !this.isInEditMode() )
		{
			// Width 0 means not yet captured. Later layouts during a drag don't replace the
			// starting rects, and a zero-width first layout retries on the next one.
			if( mUnlockInitialHitRect.width() == 0 )
					mJogUnlock.getHitRect( mUnlockInitialHitRect );

			if( mDismissInitialHitRect.width() == 0 )
					mJogDismiss.getHitRect( mDismissInitialHitRect  );
			
			if( mStartingRectWidth == 0 )
				mStartingRectWidth = mJogDismiss.getWidth();
		}
	}


}
