/*
 * Loads a thumbnail for an ImageView on a worker thread and posts it back through a Handler made
 * in the constructor, so the object must be built on the thread that owns the view. run takes one
 * of four paths: a given bitmap is posted as is, a null URI posts nothing, a URI whose path
 * contains "video" gets a video frame, and any other URI is decoded as an image at half size and
 * then cropped. Each result travels in an UpdateResults, which swaps a null bitmap for the
 * missing-thumbnail drawable before loadImage sets it. The static decodeStream and finishDecode
 * decode a stream through native methods and rescale by density, and FlushedInputStream makes skip
 * keep going until it reaches n bytes or the end of the stream.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.GarviVex.FastestSms.R; import com.GarviVex.FastestSms.TFLogger;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadImageThread extends Thread 
{
  Handler mViewHandler;
  ImageView imageView;
  
  static String DEBUG_TAG = LoadImageThread.class.getSimpleName();
  
  Uri mDataUri;
  Bitmap mBitmap;
  ContentResolver mContentResolver = null;
  
  
  public LoadImageThread( ImageView iv, Uri dataUri) 
  {
    imageView = iv;
    mDataUri = dataUri;
    // new Handler() binds to the Looper of the calling thread, so every post from run lands on the
    // thread that built this object.
    mViewHandler = new Handler();
    
    // The resolver comes from the view's context; the Context arguments of the other constructors
    // are not used.
    mContentResolver = iv.getContext().getContentResolver();
   }

  public LoadImageThread( Context context, ImageView iv, Uri dataUri) 
  {
    this(iv, dataUri);
  }

  // Shows a bitmap that is already made: the worker only posts it.
  public LoadImageThread( Context context, ImageView iv, Bitmap bitmap) 
  {
    // mBitmap is set after the delegated constructor, and run checks mBitmap first, so the null
    // URI is never reached.
    this(iv, null);
    mBitmap = bitmap;
  }

  public void run()
  { 
    if (mBitmap != null )
    {
      mViewHandler.post( new UpdateResults(imageView, mBitmap ));
    }
    else if (mDataUri == null )
    {
      // A null bitmap makes UpdateResults fall back to the placeholder drawable.
      mViewHandler.post( new UpdateResults(imageView, null ));
    }
    else
    {
      // The type is chosen by a substring of the path; a path such as /external/video/media/7 sets
      // type 2, and anything else stays 1.
      String data = mDataUri.getPath();
      int imageType = 1;
      
      if( data.contains("video")  )
      {
        imageType = 2;
      }
      
      if( imageType == 2)
      {
        // The URI's path is no file path, so the frame is read through the content URI.
        Bitmap thumb = VideoAttachmentView.createVideoThumbnail(imageView.getContext(), mDataUri);
        mViewHandler.post(new UpdateResults(imageView, thumb ));
      }
      //Otherwise assume image
      else if(imageType == 1)
      {
        try 
        {
          // If the stream cannot be opened, FileNotFoundException is caught below, nothing is
          // posted and the view keeps its current image.
          InputStream in = mContentResolver.openInputStream( mDataUri );
          BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
           
          // A sample size of 2 halves each side, so a 2000x1500 image decodes to 1000x750.
          factoryOptions.inSampleSize = 2;
          factoryOptions.inTempStorage = new byte[32 * 1024];
          
          // The wrapper makes any skip the decoder asks for either finish or stop at the end of
          // the stream.
          Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(in), null, factoryOptions );
          if( bitmap == null )
          {
            mViewHandler.post(new UpdateResults(imageView, null ));
            in.close();
          }
          else
          {

            // extractThumbnail scales and center-crops to the exact size; 1000x750 is landscape
            // and becomes 320x240, and a square image also takes the 320x240 branch.
            if( bitmap.getHeight() > bitmap.getWidth() )
            {
              bitmap = ThumbnailUtils.extractThumbnail( bitmap, 240, 320);
            }
            else
            {
              bitmap = ThumbnailUtils.extractThumbnail( bitmap, 320, 240);
            }
            
            mViewHandler.post(new UpdateResults(imageView, bitmap ));

            in.close();
          }
        } 
        
        catch (FileNotFoundException e1) 
        {
          // Only this case is logged; in both catch cases no result is posted.
          TFLogger.logEvent(DEBUG_TAG, e1 );
        
          e1.printStackTrace();
        } 
        catch (IOException e) 
        {
          e.printStackTrace();
        }  
      }
    }
  }

  /**
   * Runs on the Handler's thread, so a subclass can override it to show the bitmap in another way.
   */
  protected void loadImage(ImageView iv, Bitmap b) 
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

      // The placeholder is decoded here, on the worker thread, before the post, so run only has to
      // set the bitmap.
      if (b == null )
      {
        bitmap = BitmapFactory.decodeResource(iv.getResources(),
                                              R.drawable.ic_missing_thumbnail_picture);
      }
    }

    public void run() 
    {
      loadImage(imageView, bitmap);
    }
  }
  
  /**
   * Returns null for a null stream. Streams without mark support are wrapped in a 16 KB buffer so
   * the mark works. Asset streams go to the asset decoder, and all others go to the stream
   * decoder; both results pass through finishDecode.
   */
  public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts)
  {
    Bitmap bm = null;

    if (is != null)
    {
      if (!is.markSupported())
      {
        is = new BufferedInputStream(is, 16 * 1024);
      }

      // Marks the start so that up to 1024 bytes can be re-read after a reset.
      is.mark(1024);

      if (is instanceof AssetManager.AssetInputStream)
      {
        bm = nativeDecodeAsset(((AssetManager.AssetInputStream) is).getAssetInt(), outPadding, opts);
      }
      else
      {
        // pass some temp storage down to the native code
        byte[] tempStorage = null;
        // The caller's inTempStorage is used when present; otherwise a fresh 16 KB buffer is made.
        if (opts != null)
          tempStorage = opts.inTempStorage;
        if (tempStorage == null)
          tempStorage = new byte[16 * 1024];

        bm = nativeDecodeStream(is, tempStorage, outPadding, opts);
      }

      bm = finishDecode(bm, outPadding, opts);
    }

    return bm;
  }

  /**
   * Leaves the bitmap unchanged when there is no bitmap, no options or a zero density. Otherwise
   * it sets the density, and it rescales only when the target density is nonzero, differs from
   * both the source and screen densities, and inScaled is set or the bitmap has a nine-patch
   * chunk.
   */
  private static Bitmap finishDecode(Bitmap bm, Rect outPadding, BitmapFactory.Options opts)
  {
    if (bm == null || opts == null)
    {
      return bm;
    }

    int density = opts.inDensity;
    if (density == 0)
    {
      return bm;
    }

    // The density is set even when the next check returns early.
    bm.setDensity(density);
    int targetDensity = opts.inTargetDensity;
    if (targetDensity == 0 || density == targetDensity || density == opts.inScreenDensity)
    {
      return bm;
    }

    boolean isNinePatch;
    byte[] np = bm.getNinePatchChunk();

    if (np != null && NinePatch.isNinePatchChunk(np))
    {
      isNinePatch = true;
    }
    else
    {
      isNinePatch = false;
    }

    if (opts.inScaled || isNinePatch)
    {
      // With density 160 and target 240 the scale is 1.5, so a 100x50 bitmap becomes (int)150.5 x
      // (int)75.5, which is 150x75; adding 0.5f rounds to the nearest pixel.
      float scale = (float) targetDensity / density;
      final Bitmap oldBitmap = bm;
      bm = Bitmap.createScaledBitmap(oldBitmap, (int) (bm.getWidth() * scale + 0.5f),
          (int) (bm.getHeight() * scale + 0.5f), true);

      // The decoded bitmap is recycled, so only the returned scaled one may be used.
      oldBitmap.recycle();

      bm.setDensity(targetDensity);
    }

    return bm;
  }

  private static native byte[] nativeScaleNinePatch(byte[] chunk, float scale, Rect pad);

  private static native Bitmap nativeDecodeStream(InputStream is, byte[] storage, Rect padding,
      BitmapFactory.Options opts);

  private static native Bitmap nativeDecodeAsset(int asset, Rect padding, BitmapFactory.Options opts);

  static class FlushedInputStream extends FilterInputStream 
  {
    public FlushedInputStream(InputStream inputStream) 
    {
      super(inputStream);
    }

    /**
     * The wrapped stream's skip may return 0 before the end. A single read then tells the end (-1,
     * stop) from a stall (one byte consumed). For n=10, skips of 4, then 0 plus a read byte, then
     * 5 total 10. Fewer than n come back only at the end of the stream.
     */
    public long skip(long n) throws IOException 
    {
      long totalBytesSkipped = 0L;
      while (totalBytesSkipped < n) 
      {
        long bytesSkipped = in.skip(n - totalBytesSkipped);
        if (bytesSkipped == 0L)
        {
          int b = read();
          if (b < 0)
          {
            break; // we reached EOF
          }
          else
          {
            bytesSkipped = 1; // we read one byte
          }
        }
        totalBytesSkipped += bytesSkipped;
      }
      return totalBytesSkipped;
    }
  }
            
}
