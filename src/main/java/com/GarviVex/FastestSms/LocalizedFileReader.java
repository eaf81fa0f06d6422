package com.GarviVex.FastestSms;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class LocalizedFileReader 
{
	private static final String TAG = "LocalizedFileReader";


	/**
	 * Lookup order is full locale, then language, then the bare name, for example "fr_CA/x",
	 * "fr/x", "x". The first non-empty result wins.
	 */
	public static CharSequence LoadLocalizedFile( String strFileName, Activity currentActivity  )
	{
	    Locale locale		= null;  
	    String strLanguageCode	= null;
	    String strFullLocale	= null;
	    String strFilePath 	= null;
	    CharSequence text	= null;

	    locale  	= Locale.getDefault();
	    strLanguageCode 	= locale.getLanguage();
	    strFullLocale 	= locale.toString();
		strFilePath = strFullLocale + "/" + strFileName;
	    text		= LoadExactFile(strFilePath, currentActivity );
	    // An empty file counts as missing and falls through to the next candidate.
	    if( text.length() == 0)
	    {
			strFilePath = strLanguageCode + "/" + strFileName;
			text		= LoadExactFile(strFilePath, currentActivity );
		    if( text.length() == 0)
		    	text		= LoadExactFile( strFileName, currentActivity );
	    }
	    
	    // When every candidate fails, the result is an empty string, never null.
	    if( text.length() == 0 )
		  Log.e( TAG, "Text read  of " + strFileName + " FAILED.  ");
		return( text );
	}
	
	
	public static CharSequence LoadExactFile( String strFilePathName, Activity currentActivity )
	{
		CharSequence mText = "";
		BufferedReader in = null;

        try
        {
            AssetManager assetManager = currentActivity.getAssets();
            in = new BufferedReader( new InputStreamReader( assetManager.open( strFilePathName ), "UTF-16" ) );
            String str;
            StringBuilder buf = new StringBuilder();
 
            // Every line, including the last, gets a '\n', whether or not the file ended with one.
            while ( ( str = in.readLine() ) != null )
            {
               buf.append( str );
               buf.append( '\n' );
            }
            mText = buf;
            Log.d( TAG, "Text read  of " + strFilePathName + " succeeded.  " );
        }   // end try...
        catch (IOException e)
        {
        	Log.d( TAG, "Text read  of " + strFilePathName + " failed.  Exception data: " + e.getMessage() );
        	mText = "";
        }  // end catch
        finally
        {
            try
            {
            	if( in != null )
            		in.close();
            } // end try
            catch (IOException e)
            {
            	Log.d( TAG, "Text read  of " + strFilePathName + " failed.  Exception data: " + e.getMessage() );
            	// A failed close discards text already read, returning empty.
            	mText = "";
            } // end catch
        } // end finally
        
        return( mText );
	} // END LoadExactFile

}
