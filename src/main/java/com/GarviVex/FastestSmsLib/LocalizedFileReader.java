/*
 * Loads a text asset as UTF-16, trying the full-locale folder first, then the language-only
 * folder, then the bare asset path. LoadLocalizedFile builds each candidate path and hands it to
 * LoadExactFile, treating a zero-length result as "not found" and moving to the next candidate. An
 * asset that exists but is empty therefore looks the same as a missing one. Nothing is cached, so
 * every call reopens the assets.
 */
package com.GarviVex.FastestSmsLib;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

class LocalizedFileReader {

	// ==========================================================================
	// Constants

	private static final String TAG = "LocalizedFileReader";

	// ==========================================================================
	// Methods

	//This will return a zero length CharSequence when read fails
	public static CharSequence LoadLocalizedFile(String strFileName, Activity activityMain) {

		Locale locale = Locale.getDefault();
		String strLanguageCode = locale.getLanguage();
		String strFullLocale = locale.toString();
		String strFilePath;
		CharSequence charSingleFileText;

		//Try with file from full locale (en_US)
		strFilePath = strFullLocale + "/" + strFileName;
		// With locale en_US and "help.txt", this first attempt is "en_US/help.txt", and the next
		// is "en/help.txt".
		charSingleFileText = LoadExactFile(strFilePath, activityMain);

		if (charSingleFileText.length() == 0) {
			//Try with file prefixed with language-only (en)
			strFilePath = strLanguageCode + "/" + strFileName;
			charSingleFileText = LoadExactFile(strFilePath, activityMain);
		}

		// The last attempt uses the name as given, which is relative to the asset root.
		if (charSingleFileText.length() == 0) {
			//Try with file unprefixed (implicitly from En-base).
			charSingleFileText = LoadExactFile(strFileName, activityMain);
		}

		if (charSingleFileText.length() == 0) {
			Log.e(TAG, "Text read  of " + strFileName + " FAILED.  ");
		}

		return charSingleFileText;
	}

	//This will return a zero length CharSequence when read fails
	public static CharSequence LoadExactFile(String  strFilePathName, Activity activityMain) {

		InputStream inFile;
		BufferedReader bufReader;
		CharSequence charSingleFileText = "";
		String line = null;

		try {
			AssetManager assetManager = activityMain.getAssets();
			// A missing asset throws here, so the first catch returns "" without creating a
			// reader.
			inFile = assetManager.open(strFilePathName);
			// Java's UTF-16 decoder follows a byte-order mark when one is present and otherwise
			// reads big-endian.
			bufReader = new BufferedReader(new InputStreamReader(inFile, "UTF-16"));
		} catch (IOException e) {
			Log.d(TAG, "Text read  of " + strFilePathName + " failed.  Exception data: " + e.getMessage());
			charSingleFileText = "";
			return charSingleFileText;
		}

		try {
			StringBuilder sbSingleFile = new StringBuilder();

			while ((line = bufReader.readLine()) != null) {
				sbSingleFile.append(line);
				// readLine strips the line terminators, so CRLF files come back with plain '\n'
				// endings, and any non-empty result ends with '\n'.
				sbSingleFile.append('\n');
			}

			bufReader.close();
			charSingleFileText = sbSingleFile;
			Log.d(TAG, "Text read  of " + strFilePathName + " succeeded.  ");
		}
		catch (IOException e) {
			Log.d(TAG, "Text read  of " + strFilePathName + " failed.  Exception data: " + e.getMessage());
			try {
				// On a read error the partial text is dropped and the reader is closed, with any
				// close error ignored.
				bufReader.close();
			} catch (IOException closeError) {
			}
			charSingleFileText = "";
			return charSingleFileText;
		}

		return charSingleFileText;
	}
}
