/*
 * Fetches an MMS message's image by id on a worker thread through MmsDataManager and posts it to
 * the ImageView through a Handler made in the constructor, so construction has to happen on the
 * view's thread. Once the image is set, the optional progress bar is hidden.
 */
package com.GarviVex.FastestSmsLib; import com.GarviVex.FastestSms.MmsDataManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class LoadImageFromMmsStoreThread extends Thread
{

  String mMessageId;
  Context mContext;
  
  Handler mViewHandler;
  ImageView imageView;
  ProgressBar mProgressBar;
  
  static String DEBUG_TAG = LoadImageFromMmsStoreThread.class.getSimpleName();

  public LoadImageFromMmsStoreThread( Context context, ImageView iv, String messageId, ProgressBar pBar )
  {
    imageView = iv;
    // Bound to the Looper of the constructing thread, which is where UpdateResults runs.
    mViewHandler = new Handler();
    mContext = context;
    mMessageId = messageId;
    mProgressBar = pBar;
  }

  public void run()
  {
    Bitmap thumb = MmsDataManager.getMmsImage(mContext, mMessageId, 1 );
    mViewHandler.post(new UpdateResults(imageView, thumb ));
  }

  protected static void loadImage(ImageView iv, Bitmap b) 
  {
    iv.setImageBitmap(b);
  }

  class UpdateResults implements Runnable 
  {
    ImageView imageView;
    Bitmap bitmap;
    public UpdateResults( ImageView iv, Bitmap b) 
    {
      imageView = iv;
      bitmap = b;
    }

    public void run() 
    {
      loadImage(imageView, bitmap);
      
      // The progress bar is optional, and it is hidden whether or not a bitmap was found.
      if( mProgressBar != null )
      {
        mProgressBar.setVisibility( View.INVISIBLE );
      }
    }
  }
}
