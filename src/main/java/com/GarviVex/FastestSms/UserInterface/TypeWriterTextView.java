package com.GarviVex.FastestSms.UserInterface;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that writes its text one character at a time, characterDelay milliseconds apart.
 */
public class TypeWriterTextView extends TextView {

	private CharSequence mText;
	private int mIndex;
	private long mCharacterDelay = 50;
	private Handler mHandler;

	private Runnable mCharacterAdder = new Runnable() {
		@Override
		public void run() {
			setText(mText.subSequence(0, mIndex++));
			if (mIndex <= mText.length()) {
				mHandler.postDelayed(mCharacterAdder, mCharacterDelay);
			}
		}
	};

	public TypeWriterTextView(Context context) {
		super(context);
	}

	public TypeWriterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Stops an animation still running, e.g. when the view is reused for another message.
	public void init() {
		if (mHandler == null)
			mHandler = new Handler();
		mHandler.removeCallbacks(mCharacterAdder);
	}

	public void animateText(CharSequence text) {
		init();
		mText = text;
		mIndex = 0;
		setText("");
		mHandler.postDelayed(mCharacterAdder, mCharacterDelay);
	}

	public void setCharacterDelay(long millis) {
		mCharacterDelay = millis;
	}
}
