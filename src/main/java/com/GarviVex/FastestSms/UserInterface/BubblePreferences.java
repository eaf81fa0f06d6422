/*
 * Builds a colour picker in code for the two message-bubble preferences. Each preference gets a
 * sample TextView and, under it, a row of swatch buttons from BUBBLE_COLORS. A tap on a swatch
 * writes that int under the preference key through SharedPreferencesManager and then repaints the
 * sample through showColor. showColor is also what paints both samples when the screen opens, so
 * the sample always shows what is stored, with the resource default as the fallback.
 */
package com.GarviVex.FastestSms.UserInterface;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;

/**
 * Chooses the colours of the "me" and "them" bubbles. They are stored under
 * EditPreferencesActivity.ME_BUBBLE_COLOR and THEM_BUBBLE_COLOR, where SmsListCursorAdapter reads
 * them (-1, i.e. opaque white, means unset there, so white is not offered).
 */
public class BubblePreferences extends Activity {

	/**
	 * colorRow makes one swatch per entry, and the tapped entry is stored exactly as written here,
	 * so editing this array changes the values that get saved.
	 */
	static int[] BUBBLE_COLORS = {
		0xFFC8E6C9, 0xFFBBDEFB, 0xFFFFF59D, 0xFFFFCCBC, 0xFFE1BEE7,
		0xFF43A047, 0xFF1E88E5, 0xFFE53935, 0xFF8E24AA, 0xFF424242 };

	TextView mMeSample;
	TextView mThemSample;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Bubble colours");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(16, 16, 16, 16);

		mMeSample = new TextView(this);
		mMeSample.setText("My bubbles");
		mMeSample.setPadding(16, 16, 16, 16);
		root.addView(mMeSample);
		// The key, sample and default passed here must match the showColor call below, because the
		// tap handler re-reads this same key to repaint this sample.
		root.addView(colorRow(EditPreferencesActivity.ME_BUBBLE_COLOR, mMeSample, R.color.default_me_bubble_color));

		mThemSample = new TextView(this);
		mThemSample.setText("Their bubbles");
		mThemSample.setPadding(16, 16, 16, 16);
		root.addView(mThemSample);
		root.addView(colorRow(EditPreferencesActivity.THEM_BUBBLE_COLOR, mThemSample, R.color.default_them_bubble_color));

		setContentView(root);
		// These calls run after the rows are built and paint the samples from the stored values,
		// so a colour chosen in an earlier visit shows at once.
		showColor(EditPreferencesActivity.ME_BUBBLE_COLOR, mMeSample, R.color.default_me_bubble_color);
		showColor(EditPreferencesActivity.THEM_BUBBLE_COLOR, mThemSample, R.color.default_them_bubble_color);
	}

	// One button per colour; a tap stores the colour under the key and shows it in the sample.
	LinearLayout colorRow(final String key, final TextView sample, final int defaultColorId) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (final int color : BUBBLE_COLORS) {
			Button swatch = new Button(this);
			swatch.setBackgroundColor(color);
			swatch.setTag(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferencesManager.getInstance(BubblePreferences.this).putInt(key, color);
					// The sample is repainted by reading the value back from preferences rather
					// than by using color directly.
					showColor(key, sample, defaultColorId);
				}
			});
			// With width 0 and weight 1, the ten swatches share the row width equally; the height
			// and margins are raw pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 96, 1);
			params.setMargins(4, 4, 4, 4);
			row.addView(swatch, params);
		}
		return row;
	}

	void showColor(String key, TextView sample, int defaultColorId) {
		// Until a swatch has been tapped for this key, the stored value is -1, and the colour
		// comes from the defaultColorId resource instead.
		int color = SharedPreferencesManager.getInstance(this).getInt(key);
		if (color == -1)
			color = getResources().getColor(defaultColorId);
		sample.setBackgroundColor(color);
	}
}
