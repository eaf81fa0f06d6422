package com.GarviVex.FastestSms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Loads the image on this worker thread and posts the result back through a Handler.
 */
public class LoadImageFromMmsStoreThread extends Thread
{
	ImageView					imageView;
	Handler						mViewHandler;
	Context						mContext;
	String						mMessageId;
	ProgressBar					mProgressBar;
	static String				DEBUG_TAG	=	LoadImageFromMmsStoreThread.class.getSimpleName();
	
	public LoadImageFromMmsStoreThread(Context context, ImageView imageView, String messageId, ProgressBar progressBar )
	{
		this.imageView = imageView;
		// new Handler() binds to the constructing thread's Looper. Construct this on the UI thread
		// so results land there.
		mViewHandler = new Handler();
		mContext = context;
		mMessageId = messageId;
		mProgressBar = progressBar;
		
		if( mProgressBar != null )
			mProgressBar.setVisibility( View.VISIBLE );
		
		// Clears the current image immediately while the load runs.
		imageView.setImageBitmap(null);
	}

	@Override
	public void run()
	{
		Bitmap mmsImage = MmsDataManager.getMmsImage( mContext, mMessageId, MmsDataManager.MODE_THUMBNAIL );
		mViewHandler.post( new UpdateResults(imageView, mmsImage ));
	}

	protected void loadImage(ImageView imageView, Bitmap bitmap )
	{	
		imageView.setImageBitmap( bitmap );
		Animation an = new AlphaAnimation(0.0f, 1.0f);
		// Fades the image in over 500 ms.
		an.setDuration(500);

		imageView.setAnimation(an);
       	imageView.getAnimation().start();
	}
	
	class	UpdateResults implements Runnable
	{
		ImageView	imageView;
		Bitmap		bitmap;
		
		public UpdateResults( ImageView view, Bitmap bitmap )
		{
			super();
			imageView = view;
			this.bitmap = bitmap;
		}
		
		@Override
		public void run()
		{	
			// The bar is shown and then hidden in the same run, so it ends hidden once the image
			// is set.
			if( mProgressBar != null )
				mProgressBar.setVisibility( View.VISIBLE );
			
			loadImage( imageView, bitmap );
			
			if( mProgressBar != null )
				mProgressBar.setVisibility( View.INVISIBLE );

		}
	}
}
