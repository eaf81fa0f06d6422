/*
 * Builds the MMSC entry screen in code: a message, a single-line field prefilled with the stored
 * apn_mmsc, and Cancel and OK buttons. Cancel closes the screen without writing anything. OK trims
 * the text, stores it only when something remains, and then closes the screen as well.
 */
package com.GarviVex.FastestSms.UserInterface;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.TransactionSettings;

/**
 * Offered when no MMS access point can be read: asks for the carrier's MMSC (its URL) and stores
 * it as apn_mmsc, which the MMS transactions and the attach button then use. An empty field
 * stores nothing.
 */
public class MmsApnDialogPreferences extends Activity {

    /**
     * The OK listener reads this field when the user confirms.
     */
    EditText mMmscEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so the OK listener can write through it.
        final PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(R.string.mms_apn_error);
        layout.addView(message);

        mMmscEdit = new EditText(this);
        mMmscEdit.setHint("MMSC (http://...)");
        mMmscEdit.setSingleLine(true);
        String mmsc = prefs.getString(TransactionSettings.PREF_MMSC);
        // Any value already stored is shown for editing; when none is stored, the field stays
        // empty and only the hint shows.
        if (mmsc != null)
            mMmscEdit.setText(mmsc);
        layout.addView(mMmscEdit);

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = mMmscEdit.getText().toString().trim();
                if (value.length() > 0)
                    prefs.putString(TransactionSettings.PREF_MMSC, value);
                // The screen closes whether or not anything was stored, and the text is not
                // checked for URL form.
                finish();
            }
        });
        buttons.addView(ok);
        layout.addView(buttons);

        setTitle("MMS");
        setContentView(layout);
    }
}
