/*
 * Turns a horizontal drag on an unlock or a dismiss button into callbacks on
 * JogButtonActionsInterface. The touch listener and the callbacks are installed together by
 * setButtonCallbacks. On touch-down the state is set by the button under the finger, move widens
 * that button to follow the finger, and up either plays slide-out animations that end in
 * onJogSwipeDismiss or onJogSwipeUnlock, or puts the button back at its starting width. onLayout
 * records the first button rectangles and width that move and up depend on, and setImageState
 * shows each button's normal or confirm image to match the state.
 */
package com.GarviVex.FastestSmsLib;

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

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.JogButtonActionsInterface;

public class JogDismissUnlockButtons extends RelativeLayout
{
  LayoutInflater mInflater;
  
  RelativeLayout mJogDismiss;
  RelativeLayout mJogUnlock;
  RelativeLayout mJogTarget;
  RelativeLayout mJogDismissAnimationLayout;
  RelativeLayout mJogUnlockAnimationLayout;
  /**
   * Both are filled once in onLayout and serve as minimum widths while dragging.
   */
  Rect mUnlockInitialHitRect = new Rect();
  Rect mDismissInitialHitRect = new Rect();
  
  JogButtonActionsInterface mJogActions;
  
  /**
   * The dismiss button's first laid-out width; a release that falls short restores it to either
   * button.
   */
  int mStartingRectWidth;
  
  /**
   * Compared with equals against the STATE_ strings; it decides both the images and which button a
   * drag moves.
   */
  private String mCurrentState;
  private String STATE_DISMISSING = "state_dismissing";
  private String STATE_UNLOCKING = "state_unlocking";
  private String STATE_DISMISSED = "state_dismissed";
  private String STATE_UNLOCKED = "state_unlocked";
  private String STATE_STARTING = "state_starting";
  
  TextView mDebugTestView;
  
  ImageView mUnlockNormalImage;
  ImageView mUnlockConfirmImage;
  ImageView mDismissNormalImage;
  ImageView mDismissConfirmImage;
  
  
  public JogDismissUnlockButtons(Context context) 
  {
    super(context);
    initView(context);
  }
 
  public JogDismissUnlockButtons(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
    initView(context);
  }
  
  public JogDismissUnlockButtons(Context context, AttributeSet attrs, int defStyle) 
  {
    super(context, attrs, defStyle);
    initView(context);
  }
  
  /**
   * Adds the inflated children to this view, so the lookups in onFinishInflate can find them.
   */
  private void initView(Context context) 
  {
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    mInflater.inflate(R.layout.tf_jog_unlock_and_dismiss, this);
  }
  
  public void onFinishInflate()
  {
    super.onFinishInflate();
    // In the layout editor no child fields are set, which is why onLayout has the same guard.
    if( !this.isInEditMode() )
    {
      mJogUnlock = (RelativeLayout) findViewById(R.id.unlockScreenUnlockLayout);
      mJogDismiss = (RelativeLayout) findViewById(R.id.unlockScreenDismissLayout);
      mJogTarget = (RelativeLayout) findViewById(R.id.unlockScreenTarget);
      mJogDismissAnimationLayout = (RelativeLayout) findViewById(R.id.unlockScreenDismissAnimationLayout);
      mJogUnlockAnimationLayout = (RelativeLayout) findViewById(R.id.unlockScreenUnlockAnimationLayout);
      mDebugTestView = (TextView) findViewById(R.id.textView1);
      mCurrentState = STATE_STARTING ;
    
      mUnlockNormalImage = (ImageView) mJogUnlock.findViewById(R.id.unlockNormalImage);
      mUnlockConfirmImage = (ImageView) mJogUnlock.findViewById(R.id.unlockConfirmImage);
      mDismissNormalImage = (ImageView) mJogDismiss.findViewById(R.id.dismissNormalImage);
      mDismissConfirmImage = (ImageView) mJogDismiss.findViewById(R.id.dismissConfirmImage);
      
      // The animation copies stay hidden until a release completes a swipe.
      mJogDismissAnimationLayout.setVisibility( View.INVISIBLE );
      mJogUnlockAnimationLayout.setVisibility( View.INVISIBLE );
      mDebugTestView.setVisibility( View.INVISIBLE );
      
      setImageState();
    }
    
    
  }
  
  /**
   * Dismissing shows dismiss-confirm with unlock-normal, unlocking shows unlock-confirm with
   * dismiss-normal, and starting shows both normal images; any other state leaves visibility as it
   * is.
   */
  private void setImageState()
  {
    if(STATE_DISMISSING.equals(mCurrentState))
    {
      mUnlockNormalImage.setVisibility( View.VISIBLE );
      mUnlockConfirmImage.setVisibility( View.INVISIBLE );
      mDismissConfirmImage.setVisibility( View.VISIBLE );
      mDismissNormalImage.setVisibility( View.INVISIBLE );
    }
    if(STATE_UNLOCKING.equals(mCurrentState))
    {
      mUnlockNormalImage.setVisibility( View.INVISIBLE );
      mUnlockConfirmImage.setVisibility( View.VISIBLE );
      mDismissConfirmImage.setVisibility( View.INVISIBLE );
      mDismissNormalImage.setVisibility( View.VISIBLE );
    }
    if( STATE_STARTING.equals(mCurrentState ))
    {
      mUnlockNormalImage.setVisibility( View.VISIBLE );
      mUnlockConfirmImage.setVisibility( View.INVISIBLE );
      mDismissConfirmImage.setVisibility( View.INVISIBLE );
      mDismissNormalImage.setVisibility( View.VISIBLE );
    }
  }
  
  public void setButtonCallbacks(Context context, JogButtonActionsInterface jogActions)
  {
    mJogActions = jogActions;
    // The listener goes on the whole layout, so event coordinates are in this view's space; the
    // detector ignores its Context argument.
    ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector(context);
    this.setOnTouchListener( activitySwipeDetector);
  }
  
  public class ActivitySwipeDetector implements View.OnTouchListener 
  {
     
      static final String logTag = "ActivitySwipeDetector";
      static final int MIN_DISTANCE = 100;
      private boolean moveStart = true;
      private float downX, downY, upX, upY;
   
     public ActivitySwipeDetector(Context activity)
     {
     }

     public void onRightToLeftSwipe()
     {
        Log.i("ActivitySwipeDetector", "RightToLeftSwipe!");
     }

     public void onLeftToRightSwipe()
     {
        Log.i("ActivitySwipeDetector", "LeftToRightSwipe!");
     }

     public void onTopToBottomSwipe()
     {
        Log.i("ActivitySwipeDetector", "onTopToBottomSwipe!");
     }

     public void onBottomToTopSwipe()
     {
        Log.i("ActivitySwipeDetector", "onBottomToTopSwipe!");
     }
        
     /**
      * Returns true for down, up and move so the view keeps getting the gesture; any other action
      * returns false and changes nothing.
      */
     public boolean onTouch(View v, MotionEvent event) 
     {
        boolean keepGoing = false;
        switch (event.getAction()) 
        {
          case MotionEvent.ACTION_DOWN:
            {
              downX = event.getX();
              downY = event.getY();
                     
                Rect unlockRect = new Rect();
                // getLocalVisibleRect gives the button's area in its own coordinates, while
                // getHitRect below replaces the dismiss rectangle with the button's bounds in its
                // parent.
                mJogUnlock.getLocalVisibleRect( unlockRect );
              
                if( unlockRect.contains( (int)downX, (int)downY ))
                {
                  mCurrentState = STATE_UNLOCKING;
                }
                
                Rect dismissRect = new Rect();
                mJogDismiss.getLocalVisibleRect( dismissRect );
                mJogDismiss.getHitRect( dismissRect );
              
                // Dismiss is tested second, so it wins when both contain the point; if neither
                // does, the state stays as it was.
                if( dismissRect.contains( (int)downX, (int)downY ))
                {
                  mCurrentState = STATE_DISMISSING;
                }
              
                setImageState();
            
              mJogActions.onTouchDown(downX, downY);
            keepGoing = true;
            break;
            }
          case MotionEvent.ACTION_UP:
            {
              upX = event.getX();
              upY = event.getY();
            
          
              // A dismiss completes when the finger is lifted left of the target's midpoint: with
              // left 40 and width 400 the line is 240, so upX 200 completes it.
              if( STATE_DISMISSING.equals(mCurrentState) )
              {
                Rect jogTargetRect = new Rect();
                mJogTarget.getHitRect( jogTargetRect );

                if( upX < jogTargetRect.left + (.50 ) * jogTargetRect.width() )
                {
                  //This is a fix so the animation picks up the drawable buttons actual state
                  RelativeLayout.LayoutParams animationParams = (RelativeLayout.LayoutParams) mJogDismissAnimationLayout.getLayoutParams();
                  RelativeLayout.LayoutParams dismissParams = (RelativeLayout.LayoutParams) mJogDismiss.getLayoutParams();
                  animationParams.leftMargin = dismissParams.leftMargin;
                  mJogDismissAnimationLayout.setLayoutParams(animationParams);
                  mJogDismissAnimationLayout.requestLayout();
            
                  // The real button is hidden and its copy at the same margin is animated in its
                  // place.
                  mJogDismissAnimationLayout.setVisibility( View.VISIBLE );
                  mJogDismiss.setVisibility( View.INVISIBLE );

                  Animation.AnimationListener al = new Animation.AnimationListener()
                  {
                    public void onAnimationStart(Animation animation) {}
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationEnd(Animation animation)
                    {
                      // The callback fires only when the slide-out animation ends, not at release.
                      mJogActions.onJogSwipeDismiss();
                    }
                  };
            
              Animation dismissLeft = AnimationUtils.loadAnimation(v.getContext(), R.anim.translate_dismiss_left);
              Animation unlockLeft = AnimationUtils.loadAnimation(v.getContext(), R.anim.translate_unlock_left);
         
              // Only the dismiss animation has the listener, so the callback fires once even
              // though both buttons move.
              dismissLeft.setAnimationListener(al);
            
              mJogDismissAnimationLayout.setAnimation(dismissLeft);
              mJogUnlock.setAnimation(unlockLeft);
              dismissLeft.start();
              unlockLeft.start();
                }
              
                else
                {
                  RelativeLayout.LayoutParams dismissParams = (RelativeLayout.LayoutParams) mJogDismiss.getLayoutParams();
                  // A short drag snaps back: the margin goes to 0 and the width back to the
                  // recorded starting width.
                  dismissParams.leftMargin = 0;
                  dismissParams.width = mStartingRectWidth;
                  mJogDismiss.setLayoutParams(dismissParams);
                  
                  mJogDismiss.requestLayout();
                }
                
              }
              
              if( STATE_UNLOCKING.equals(mCurrentState) )
              {
                Rect jogTargetRect = new Rect();
                mJogTarget.getHitRect( jogTargetRect );
              
                // An unlock completes right of the target's midpoint: with right 440 and width 400
                // the line is 240, so upX 300 completes it.
                if( upX > jogTargetRect.right - (.50 ) * jogTargetRect.width() )
                {
                  //This is a fix so the animation picks up the drawable buttons actual state
                  RelativeLayout.LayoutParams animationParams = (RelativeLayout.LayoutParams) mJogUnlockAnimationLayout.getLayoutParams();
                  RelativeLayout.LayoutParams unlockParams = (RelativeLayout.LayoutParams) mJogUnlock.getLayoutParams();
                  animationParams.rightMargin = unlockParams.rightMargin;
                  mJogUnlockAnimationLayout.setLayoutParams(animationParams);
                  mJogUnlockAnimationLayout.requestLayout();
                  
                  mJogUnlockAnimationLayout.setVisibility( View.VISIBLE );
                  mJogUnlock.setVisibility( View.INVISIBLE );

                  Animation.AnimationListener al = new Animation.AnimationListener()
                  {
                    public void onAnimationStart(Animation animation) {}
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationEnd(Animation animation)
                    {
                      mJogActions.onJogSwipeUnlock();
                    }
                  };
            
                  Animation unlockRight = AnimationUtils.loadAnimation(v.getContext(), R.anim.translate_unlock_right);
                  Animation dismissRight = AnimationUtils.loadAnimation(v.getContext(), R.anim.translate_dismiss_right);
         
                  unlockRight.setAnimationListener(al);
                  mJogUnlockAnimationLayout.setAnimation(unlockRight);
                  mJogDismiss.setAnimation(dismissRight);
                  unlockRight.start();
                  dismissRight.start();
                }
                else
                {
                  
                  RelativeLayout.LayoutParams unlockParams = (RelativeLayout.LayoutParams) mJogUnlock.getLayoutParams();
                  // The reset width is the one recorded from the dismiss button.
                  unlockParams.rightMargin = 0;
                  unlockParams.width = mStartingRectWidth;
                  mJogUnlock.setLayoutParams(unlockParams);
                  
                  mJogUnlock.requestLayout();
                  
                }
              }
              
              // The state and images reset right away, while any slide-out animation is still
              // playing.
              mCurrentState = STATE_STARTING;
              setImageState();
              
              // Called on every release, before any completion callback, which waits for its
              // animation.
              mJogActions.onTouchUp(upX, upY);
              
             keepGoing = true;
            break;
            }
          
          case MotionEvent.ACTION_MOVE:
            {
            // Redrawing on every move keeps the images in line with the state set on touch-down.
            setImageState();
              
            if( STATE_UNLOCKING.equals(mCurrentState) )
            {
              RelativeLayout.LayoutParams moveParams = (RelativeLayout.LayoutParams) mJogUnlock.getLayoutParams();
                
              Rect dismissMovingRect = new Rect();
              mJogDismiss.getHitRect( dismissMovingRect );
                
              // The width follows the finger but never drops below the first width: with margin 0
              // and first width 120, x 300 gives 300 and x 80 gives 120.
              int newWidth = Math.max( mUnlockInitialHitRect.width(), moveParams.leftMargin + (int) event.getX() );

              moveParams.width = newWidth;
              mJogUnlock.setLayoutParams(moveParams);
              mJogUnlock.requestLayout();
            }
              if( STATE_DISMISSING.equals(mCurrentState) )
              {
                RelativeLayout.LayoutParams moveParams = (RelativeLayout.LayoutParams) mJogDismiss.getLayoutParams();
                
                Rect dismissMovingRect = new Rect();
                mJogDismiss.getHitRect( dismissMovingRect );
                
                // The width is the button's current right edge minus the finger's x: right 480 and
                // x 200 give 280, floored at the first dismiss width.
                int newWidth = Math.max( mDismissInitialHitRect.width(),dismissMovingRect.right - (int) event.getX() );

                moveParams.width = newWidth;
                
                mJogDismiss.setLayoutParams(moveParams);
                mJogDismiss.requestLayout();
              }
              

            }
     }
     return keepGoing;
   }
  }
    
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout( changed, l, t, r, b);
    
    final int count = getChildCount();
    for (int i = 0; i < count; i++) 
    {
        final View child = getChildAt(i);
        // Overrides the positions RelativeLayout just assigned: every child gets this view's whole
        // area, in this view's own coordinates.
        child.layout(0, 0, r - l, b - t);
    }
    
    // The button fields are null in the layout editor, so the size capture is skipped there.
    if( !this.isInEditMode() )
    {

      // Remember the initial button sizes once they are first laid out
      if( mUnlockInitialHitRect.width() == 0 )
      {
        // A zero width means nothing was captured yet; once a nonzero size is stored, later drags
        // that change the widths do not overwrite it.
        mJogUnlock.getHitRect( mUnlockInitialHitRect );
      }
      
      if( mDismissInitialHitRect.width() == 0 )
      {
        mJogDismiss.getHitRect( mDismissInitialHitRect );
      }
    
      if( mStartingRectWidth == 0 )
      {
        // Stays 0 until the dismiss button has a nonzero width, and it is kept from then on.
        mStartingRectWidth = mJogDismiss.getWidth();
      }
      
    }
  }
}
