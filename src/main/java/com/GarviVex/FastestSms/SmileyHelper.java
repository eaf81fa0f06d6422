/*
 * Converts between typed emoticon shortcuts and HTML image tags. The five arrays run in parallel,
 * with 20 entries each, and the same index describes one emoticon across all of them. Both replace
 * methods walk the arrays by index, so reordering or adding an entry means changing every array
 * together.
 */
package com.GarviVex.FastestSms;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class SmileyHelper {
	/**
	 * Drawable ids. Happy, sad and winking each appear twice so that two shortcuts can share one
	 * image.
	 */
	public static int _intSmileyEmoticons[] =
		 {		    	
		 		R.drawable.emo_im_happy,
		    	R.drawable.emo_im_happy,
		 		R.drawable.emo_im_sad,
		    	R.drawable.emo_im_sad,
		 		R.drawable.emo_im_winking,
		    	R.drawable.emo_im_winking,
		    	R.drawable.emo_im_tongue_sticking_out,
		    	R.drawable.emo_im_surprised,
		    	R.drawable.emo_im_kissing,
		    	R.drawable.emo_im_yelling,
		    	R.drawable.emo_im_cool,
		    	R.drawable.emo_im_money_mouth,
		    	R.drawable.emo_im_foot_in_mouth,
		    	R.drawable.emo_im_embarrassed,
		    	R.drawable.emo_im_angel,
		    	R.drawable.emo_im_undecided,
		    	R.drawable.emo_im_crying,
		    	R.drawable.emo_im_lips_are_sealed,
		    	R.drawable.emo_im_laughing,
		    	R.drawable.emo_im_wtf
		 };
	
	public static String _strEmoticonLabels[] =
		 {		    	
		    	"Happy",
		    	"Happy(Fast)",
		    	"Sad",
		    	"Sad(Fast)",
		    	"Winking",
		    	"Winking(Fast)",
		    	"Tongue sticking out",
		    	"Surprised",
		    	"Kissing",
		    	"Yelling",
		    	"Cool",
		    	"Money Mouth",
		    	"Foot in mouth",
		    	"Embarrased",
		    	"Angel",
		    	"Undecided",
		    	"Crying",
		    	"Lips are sealed",
		    	"Laughing",
		    	"Confused"
		 };
	
	/**
	 * Literal shortcut text, written back into messages by replaceEmoticonImageTagsWithStrings.
	 */
	public static String _strShortcuts[] =
		 {		    	
		    	":-)",
		    	":)",
		    	":-(",
		    	":(",
		    	";-)",
		    	";)",
		    	":-P",
		    	"=-O",
		    	":-*",
		    	":O",
		    	"B-)",
		    	":-$",
		    	":-!",
		    	":-[",
		    	"O:-)",
		    	":-\\",
		    	":'(",
		    	":-X",
		    	":-D",
		    	"o_O"
		 };
	
	/**
	 * The same shortcuts as _strShortcuts, escaped for regular expressions. Each entry must stay
	 * equal in meaning to the entry at the same index.
	 */
	public static String _strShortcutsRegEx[] =
		 {		    	
		    	":-\\)",
		    	":\\)",
		    	":-\\(",
		    	":\\(",
		    	";-\\)",
		    	";\\)",
		    	":-P",
		    	"=-O",
		    	"\\:\\-\\*",
		    	":O",
		    	"B-\\)",
		    	"\\:\\-\\$",
		    	":-!",
		    	":-\\[",
		    	"O\\:\\-\\)",
		    	":-\\\\",
		    	":'\\(",
		    	":-X",
		    	":-D",
		    	"o_O"
		 };
	
	/**
	 * Names placed in the img src attribute. The duplicated names mirror the duplicated drawables.
	 */
	public static String _strSmileyEmoticons[] =
		 {		    	
		    	"emo_im_happy",
		    	"emo_im_happy",
		    	"emo_im_sad",
		    	"emo_im_sad",
		    	"emo_im_winking",
		    	"emo_im_winking",
		    	"emo_im_tongue_sticking_out",
		    	"emo_im_surprised",
		    	"emo_im_kissing",
		    	"emo_im_yelling",
		    	"emo_im_cool",
		    	"emo_im_money_mouth",
		    	"emo_im_foot_in_mouth",
		    	"emo_im_embarrassed",
		    	"emo_im_angel",
		    	"emo_im_undecided",
		    	"emo_im_crying",
		    	"emo_im_lips_are_sealed",
		    	"emo_im_laughing",
		    	"emo_im_wtf",
		 };
	
	/**
	 * Builds one row keyed "icon", "label" and "shortcut", for example for a list adapter.
	 */
	public static Map<String, Object> createIconDetailListItemMap(
			int intIcon, CharSequence strLabel, CharSequence strShortcut) {
		Map<String, Object> objRow = new HashMap<String, Object>();
		objRow.put("icon", intIcon);
		objRow.put("label", strLabel);
		objRow.put("shortcut", strShortcut);
		return objRow;
	}
    
    /**
     * Tags are replaced in index order. "<img src=\"emo_im_happy\">" therefore matches index 0
     * first and becomes ":-)", so a message typed with ":)" comes back as ":-)".
     */
    public static String replaceEmoticonImageTagsWithStrings( String in)
    {
    	String retVal = in;
    	for (int index = 0;index < _strSmileyEmoticons.length; index++)
	    {
	      String findString = "<img src=\"" + _strSmileyEmoticons[index] + "\">";
	      // shortcuts such as ":-$" and ":-\" must be inserted literally
	      retVal = retVal.replaceAll( findString,Matcher.quoteReplacement(_strShortcuts[index]));
	    }       
	    return retVal;
    }
    
    /**
     * A null input yields "". As an example, "hi :)\n" becomes "hi <img src=\"emo_im_happy\"> ".
     */
    public static String replaceEmoticonStringsWithImageTags( String in)
    {
    	String retVal="";
    	if (in != null)
    	{
	    	// The pattern is a backslash followed by a newline, which the regex engine reads as a
	    	// literal newline, so every line break turns into a space.
	    	String replaceString = in.replaceAll("\\\n"," ");
	    	retVal = replaceString;
		    // Patterns are applied from the last index to the first, so "O:-)" is matched before the
		    // ":-)" it holds. Characters an earlier pattern replaces can no longer match a later one.
		    for (int index = _strSmileyEmoticons.length - 1;index >= 0; index--)
		    {
		      String imageTag = "<img src=\"" + _strSmileyEmoticons[index] + "\">";
		      String shortCut = _strShortcutsRegEx[index];
		      // The image tags hold no "$" or "\", so unlike the reverse method they need no
		      // quoteReplacement.
		      retVal = retVal.replaceAll( shortCut, imageTag);
		    }       
		    return retVal;
    	}
	    else
	    {
	    	return retVal;
	    }
  }
}
