package com.GarviVex.FastestSms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class GmailHelpers
{
	private static String DEBUG_TAG = GmailHelpers.class.getName();

	/**
	 * Logs the subjects of unread Gmail conversations.
	 */
	public static void getGmailSubjects(Context context)
	{
		ContentResolver	cr = context.getContentResolver();
		Uri	baseUri = Uri.parse("content://gmail-ls/conversations/user@mail.example");
		String query = "label:^u";
		// A null projection returns every column, and the label query goes in as the selection
		// string.
		Cursor	cursor= cr.query(baseUri, null, query, null, null);
		// Nothing to log when the provider is missing or there are no unread conversations
		if (cursor == null || !cursor.moveToFirst())
		{
			if (cursor != null)
				cursor.close();
			return;
		}
		int ix = cursor.getColumnIndex("subject");
		// moveToFirst already placed the cursor on row one, so a do-while is needed to log it and
		// not skip it.
		do {
		    String subject = cursor.getString(ix);
		    Log.d(DEBUG_TAG, subject) ;
		} while (cursor.moveToNext());
		cursor.close();

	}
}
