// Stand-in for the legacy Google ads SDK's DoubleClick ad view, written from its call sites: a
// layout usable from XML that shows a plain "Ad" placeholder when loadAd is called. No network.
package com.google.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;

public class DfpAdView extends RelativeLayout {

	private TextView mPlaceholder;

	public DfpAdView(Context context) {
		super(context);
	}

	public DfpAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		if (mPlaceholder == null) {
			mPlaceholder = new TextView(getContext());
			mPlaceholder.setText("Ad");
			mPlaceholder.setGravity(Gravity.CENTER);
			mPlaceholder.setTextColor(Color.BLACK);
			mPlaceholder.setBackgroundColor(Color.LTGRAY);
			addView(mPlaceholder, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
