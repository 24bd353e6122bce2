/*
 * Shows an image fetched from a URL and keeps refreshing it while a progress bar counts down to
 * the next fetch. inflateView must run before process, which first reads the image from the
 * LiveImageCacheManager on a background task, shows that bitmap or a default image, and then
 * starts a network download. A successful download shows the new bitmap, saves it to the cache on
 * another thread, and starts an endlessly repeating progress animation. Each repeat of that
 * animation starts a fresh download. Detaching the view cancels both tasks and the animation, and
 * the background work holds only weak references to the view.
 */
package com.lorvalor.rainbow.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.network.InputStreamParser;
import com.lorvalor.rainbow.network.SimpleHTTP;
import com.lorvalor.rainbow.util.ThemeHelper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;

public final class LiveImageView extends RelativeLayout
{
	/**
	 * 1 * 60 * 1000 = 60000 ms, so one full sweep of the progress bar, and with it one refresh
	 * cycle, lasts one minute.
	 */
	private final int IMAGE_DOWNLOAD_FREQUENCY = 1 * 60 * 1000;

	private String imageURL;
	private TextView tvCaption;
	private ProgressBar imageLifeProgressBar;
	ObjectAnimator animation;
	/**
	 * -1 means there is no resume point, so the animation starts at 0; handleOrientationChange
	 * stores a saved progress here instead.
	 */
	int startProgress = -1;
	private ImageView imageView;
	private String captionText;

	private LiveImageCacheManager imageCacheManager;
	private int currentScreenOrientation = -1;
	private AnimationListener animationListener;
	/**
	 * Package-visible so AnimationListener can null it. A non-null task blocks downloadImage from
	 * starting a second, overlapping download.
	 */
	DownloadImageAsyncTask downloadImageAsyncTask;
	private RetrieveCachedImageAsyncTask retrieveCachedImageAsyncTask;

	public LiveImageView(Context context, String imageURL, int currentScreenOrientation, LiveImageCacheManager imageCacheManagerRef)
	{
		super(context);
		this.imageURL = imageURL;
		this.currentScreenOrientation = currentScreenOrientation;
		this.imageCacheManager = imageCacheManagerRef;
	}

	/**
	 * If the context or the inflated view is null, this returns early and leaves imageView and
	 * tvCaption null; process would then fail on tvCaption, while processInputStream simply
	 * returns.
	 */
	public void inflateView(ViewGroup viewGroup, boolean setProgressbarVisibility)
	{
		final Context context = getContext();
		if(context == null)
		{
			return;
		}
		LayoutInflater inflator = LayoutInflater.from(context);

		// Layout of the live image view
		View view = inflator.inflate(2131493081, viewGroup, false);
		if(view == null)
		{
			return;
		}
		imageLifeProgressBar = (ProgressBar) view.findViewById(R.id.lifeProgressBar);
		imageLifeProgressBar.setVisibility(setProgressbarVisibility ? View.VISIBLE : View.INVISIBLE);
		imageView = (ImageView) view.findViewById(R.id.liveImage);
		tvCaption = (TextView) view.findViewById(R.id.liveImageCaption);
		ThemeHelper themeHelper = new ThemeHelper(context);
		// Caption text appearance resolved from the theme
		tvCaption.setTextAppearance(context, themeHelper.resolveResource(2131886740));

		if(context.getResources() != null)
		{
			final TypedValue descriptionLineSpacing = new TypedValue();
			// Line spacing multiplier of the caption
			context.getResources().getValue(2131165337, descriptionLineSpacing, true);
			tvCaption.setLineSpacing(0f, descriptionLineSpacing.getFloat());
		}

		addView(view);
	}

	/**
	 * The restart is posted to run later on the UI thread rather than now. For example, a
	 * lastProgress of 400 makes the bar animate from 400 to 1000.
	 */
	public void handleOrientationChange(final int lastProgress)
	{
		if(imageView != null)
		{
			imageView.post(new Runnable()
					       {
						       @Override
						       public void run()
						       {
							       // Resume the progress bar from the last progress.
							       setStartProgress(lastProgress);

								   startAnimationOnProgressBar();
						       }
					       }
			              );
		}
	}

	/**
	 * A null or empty caption leaves the current caption text and the stored captionText
	 * unchanged.
	 */
	public void process(boolean isViewRectycled, String captionText)
	{
		// Show the cached image first; a fresh download follows.
		retrieveCachedImage(isViewRectycled);

		if(!TextUtils.isEmpty(captionText))
		{
			this.captionText = captionText;
			tvCaption.setText(captionText);
		}
	}

	private void retrieveCachedImage(boolean isViewRecycled)
	{
		Log.d("LiveImageView", "retrieveCachedImage ");
		// While a lookup task is held, no second one starts. With an empty URL nothing runs at
		// all, and since the download is chained from this task, no download or animation follows
		// either.
		if(retrieveCachedImageAsyncTask == null && !TextUtils.isEmpty(imageURL))
		{
			retrieveCachedImageAsyncTask = new RetrieveCachedImageAsyncTask(imageURL, this, imageCacheManager, isViewRecycled);
			retrieveCachedImageAsyncTask.execute();
		}
	}

	public void downloadImage(boolean isViewRecycled)
	{
		String additionalInfo = "downloadImage isViewRecycled " + isViewRecycled;
		// A recycled view never downloads, so it also never reaches handleImageDownload and never
		// starts the refresh animation.
		if(isViewRecycled)
		{
			return;
		}
		if(downloadImageAsyncTask == null && !TextUtils.isEmpty(imageURL))
		{
			downloadImageAsyncTask = new DownloadImageAsyncTask(imageURL, this, isViewRecycled);
			downloadImageAsyncTask.execute();
		}
	}

	public void setStartProgress(int startProgressDefaultValue)
	{
		this.startProgress = startProgressDefaultValue;
	}

	public void startAnimationOnProgressBar()
	{

		// With startProgress 250 the bar animates 250 to 1000 over the one-minute duration,
		// slowing toward the end; with -1 it animates 0 to 1000.
		animation = ObjectAnimator.ofInt(imageLifeProgressBar, "progress", startProgress == -1 ? 0 : startProgress, 1000);;
		animation.setDuration(IMAGE_DOWNLOAD_FREQUENCY);
		animation.setInterpolator(new DecelerateInterpolator());
		animationListener = new AnimationListener(this);
		animation.addListener(animationListener);
		animation.start();
		// With infinite repeats, onAnimationRepeat fires once per cycle, and each call triggers
		// the next download.
		animation.setRepeatCount(ObjectAnimator.INFINITE);
	}


	@Override
	protected void onDetachedFromWindow()
	{
		cleanUpAndReturnProgress();
		super.onDetachedFromWindow();
	}

	/**
	 * The progress is read before anything is cleared, so the returned value suits
	 * handleOrientationChange. Nulling both tasks lets retrieveCachedImage and downloadImage start
	 * new ones later.
	 */
	public int cleanUpAndReturnProgress() {
		int returnProgress = 0;
		if (imageLifeProgressBar != null) {
			returnProgress = imageLifeProgressBar.getProgress();
			imageLifeProgressBar.clearAnimation();
		}

		freeAnimationVariable();

		if (downloadImageAsyncTask != null) {
			downloadImageAsyncTask.cancel(true);
			downloadImageAsyncTask = null;
		}

		if (retrieveCachedImageAsyncTask != null) {
			retrieveCachedImageAsyncTask.cancel(true);
			retrieveCachedImageAsyncTask = null;
		}

		return  returnProgress;
	}

	public void freeAnimationVariable()
	{
		if(imageLifeProgressBar != null)
		{
			imageLifeProgressBar.clearAnimation();
		}
		// Stop the listeners from reacting, then drop and cancel the animation.
		if(animation != null)
		{
			Collection<Animator.AnimatorListener> collection = animation.getListeners();
			if(collection != null)
			{
				for(Animator.AnimatorListener listener : collection)
				{
					if(listener instanceof AnimationListener)
					{
						((AnimationListener)listener).setForceCancel(true);
					}
				}
			}
			// After the listeners are removed, the callbacks raised by cancel reach none of them.
			animation.removeAllListeners();
			animation.cancel();
			animation = null;
		}
		animationListener = null;
	}

	/**
	 * Runs on the UI thread from both tasks' onPostExecute. A null bitmap clears the image and
	 * shows the default only when a cache manager is set. The caption is made visible only
	 * alongside a real bitmap.
	 */
	public void processInputStream(final Bitmap bitmap)
	{
		if(imageView == null)
		{
			return;
		}
		imageView.setImageBitmap(null);

		if(bitmap == null)
		{
			if(imageCacheManager != null)
			{
				Log.d("LiveImageView", "processInputStream null bitmap use default image");
				// Default image drawable
				imageView.setImageResource(2131230904);
			}
		}
		else
		{
			imageView.setImageBitmap(bitmap);
			if(captionText != null)
			{
				tvCaption.setVisibility(VISIBLE);
			}

			// saveBitmap runs on its own thread, off the UI thread. Bitmaps that came from the
			// cache pass through here too.
			new Thread(new Runnable()
					   {
						   @Override
						   public void run()
						   {
							   if(imageCacheManager != null)
							   {
								   imageCacheManager.saveBitmap(imageURL, bitmap);
							   }
						   }
					   }).start();
		}
	}

	/**
	 * Both methods are called off the UI thread: retrieveBitmap from an AsyncTask background
	 * thread, saveBitmap from a new thread.
	 */
	public interface LiveImageCacheManager
	{
		Bitmap retrieveBitmap(String imageURL);

		void saveBitmap(String imageURL, Bitmap bitmap);
	}

	/**
	 * Weak references keep a pending lookup from holding the view or cache manager alive. If the
	 * view is gone when the task finishes, the result is only logged.
	 */
	static final class RetrieveCachedImageAsyncTask extends AsyncTask
	{
		private WeakReference<LiveImageView> liveImageHolder;
		private String imageURL;
		private boolean isViewRecycled;

		@Override
		protected void onPostExecute(Object bitmap)
		{
			super.onPostExecute(bitmap);
			if(liveImageHolder != null && liveImageHolder.get() != null)
			{
				Log.d("LiveImageView", "RetrieveCachedImageAsyncTask onPostExecute setting cached image");
				liveImageHolder.get().processInputStream((Bitmap)bitmap);
				// The download starts whether or not the cache held a bitmap.
				liveImageHolder.get().downloadImage(isViewRecycled);
			}
			else
			{
				Log.d("LiveImageView", "corrupt image view ref");
			}
		}

		private WeakReference<LiveImageCacheManager> liveImageCacheManagerRef;

		public RetrieveCachedImageAsyncTask(String imageURL, LiveImageView liveImageViewRef, LiveImageCacheManager liveImageCacheManager, boolean isViewRecycled)
		{
			this.imageURL = imageURL;
			this.liveImageHolder = new WeakReference<>(liveImageViewRef);
			this.liveImageCacheManagerRef = new WeakReference<>(liveImageCacheManager);
			this.isViewRecycled = isViewRecycled;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// A cleared or null cache manager gives null, which shows as the default image.
			if(liveImageCacheManagerRef != null && liveImageCacheManagerRef.get() != null)
			{
				return liveImageCacheManagerRef.get().retrieveBitmap(imageURL);
			}
			return null;
		}
	}

	public int getCurrentScreenOrientation()
	{
		return currentScreenOrientation;
	}

	public void setCurrentScreenOrientation(int screenOrientation)
	{
		currentScreenOrientation = screenOrientation;
	}

	public String getImageURL()
	{
		return imageURL;
	}

	static final class DownloadImageAsyncTask extends AsyncTask
	{
		private WeakReference<LiveImageView> liveImageHolder;
		private String imageURL;
		private boolean isViewRecycled;

		public DownloadImageAsyncTask(String imageURL, LiveImageView liveImageViewRef, boolean isViewRecycled)
		{
			this.liveImageHolder = new WeakReference<>(liveImageViewRef);
			this.imageURL = imageURL;
			this.isViewRecycled = isViewRecycled;
		}

		/**
		 * Any exception during the request ends in null, as does a stream that BitmapFactory
		 * cannot decode.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				SimpleHTTP<Bitmap> simpleHTTPRequest = new SimpleHTTP<>();
				Bitmap bitmap = simpleHTTPRequest.getContentFromURL(imageURL , new InputStreamParser<Bitmap>()
				{
					@Override
					public Bitmap parseInputStream(InputStream inputStream)
					{
						return BitmapFactory.decodeStream(inputStream);
					}
				});
				return bitmap;
			}
			catch(Exception e)
			{
				// A failed download yields no bitmap
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object bitmap)
		{

			// Send the result to main thread only if the bitmap is not null
			if(bitmap != null && liveImageHolder != null && liveImageHolder.get() != null)
			{
				liveImageHolder.get().processInputStream((Bitmap) bitmap);
				// A failed download never reaches this call, so no first animation is started on
				// failure.
				liveImageHolder.get().handleImageDownload(isViewRecycled);
			}

		}
	}

	/**
	 * Synchronized on the view so that the check on animation and the restart happen together. If
	 * a resumed animation is running, a new image throws it away: startProgress 400 becomes -1,
	 * the old animation is cancelled, and a new one runs 0 to 1000. If a fresh animation is
	 * already running, nothing changes.
	 */
	private void handleImageDownload(boolean isViewRecycled)
	{



		synchronized(this)
		{
			// Don't restart the animation for a recycled view
			if(isViewRecycled)
			{
				return;
			}

			if(startProgress != -1)
			{
				startProgress = -1;
				freeAnimationVariable();
			}

			if(animation == null)
			{
				startAnimationOnProgressBar();
			}
		}
	}

	/**
	 * Holds the view weakly so the animator does not keep a detached view alive.
	 */
	static final class AnimationListener implements Animator.AnimatorListener
	{

		private WeakReference<LiveImageView> liveImageHolder;
		/**
		 * Set by freeAnimationVariable; once true, repeats no longer trigger downloads.
		 */
		boolean forceCancel;


		public AnimationListener(LiveImageView liveImageViewRef)
		{
			this.liveImageHolder = new WeakReference<>(liveImageViewRef);
		}

		public void setForceCancel(boolean forceCancel)
		{
			this.forceCancel = forceCancel;
		}

		@Override
		public void onAnimationStart(Animator animation)
		{

		}

		@Override
		public void onAnimationEnd(Animator animation)
		{

		}

		@Override
		public void onAnimationCancel(Animator animation)
		{

		}

		@Override
		public void onAnimationRepeat(final Animator animation)
		{
			if(!forceCancel)
			{
				// Each repeat of the progress animation triggers a new download
				if(liveImageHolder != null && liveImageHolder.get() != null)
				{
					LiveImageView liveImageView = liveImageHolder.get();
					// The previous task is dropped so that the null-check in downloadImage passes.
					// Passing false treats the view as not recycled.
					liveImageView.downloadImageAsyncTask = null;
					liveImageView.downloadImage(false);
				}
			}
		}
	}
}
