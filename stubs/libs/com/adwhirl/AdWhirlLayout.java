// Stand-in for the AdWhirl SDK's ad container, written from its call sites: an empty layout
// (no ads are fetched).
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
	}
}
