/*
 * Loads a single image URL passed as an extra and shows it full screen in a TouchImageView, using
 * the application's animated image loader. A still result is set as a bitmap, while an animated
 * result is wrapped in MovieDrawable, which redraws itself frame by frame from elapsed time.
 * getActivityIntent builds the launching intent with the private extra key, so callers should use
 * it rather than set the extra themselves. An empty or missing URL finishes the activity at once;
 * otherwise a touch on the close button ends it, and pausing plays a fade transition.
 */
package com.lorvalor.rainbow.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lorvalor.network.AnimatedImageLoader;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.views.TouchImageView;

public class FullScreenImageActivity extends BaseActivity {

	private static final String IMAGE_URL = FullScreenImageActivity.class.getSimpleName() + ".image_url";
	
    /**
     * Packs the URL under the private IMAGE_URL key, which onCreate reads back with
     * getStringExtra.
     */
    public static Intent getActivityIntent(String url, Context context){
        Intent intent = new Intent(context, FullScreenImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_URL, url);
        intent.putExtras(bundle);
        return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492900);

		final TouchImageView imageView = findViewById(R.id.full_screen_image);

		String imageUrl = getIntent().getStringExtra(IMAGE_URL);

		if (!TextUtils.isEmpty(imageUrl)) {
			((RainbowApplication) getApplication()).animatedImageLoader.get(imageUrl,
					new AnimatedImageLoader.AnimatedImageListener() {

						@Override
						public void onResponse(AnimatedImageLoader.AnimatedImageContainer response,
                                               boolean isImmediate) {
							if (response != null && imageView != null) {
								Object imageObj = response.data;
								// A response that carries no data yet is ignored.
								if (imageObj == null) {
									return;
								}

								// Responses for any other URL are dropped, so only the requested
								// image is shown.
								if (!imageUrl.equals(response.mRequestUrl)) {
									return;
								}

								if (imageObj instanceof Bitmap) {
									imageView.setImageBitmap((Bitmap) response.data);
								} else if (imageObj instanceof Movie) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										// The software layer is needed because MovieDrawable only
										// draws on a canvas that is not hardware accelerated;
										// without it the animation would stay blank.
										imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
									}
									imageView.setImageDrawable(new MovieDrawable((Movie) imageObj));
								}
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							// A load failure only shows a toast; the activity stays open with an
							// empty image view.
							Toast.makeText(FullScreenImageActivity.this, 2131820768,
									Toast.LENGTH_LONG).show();
						}
					}, 0, 0, true, 1);

			ImageButton closeButton = findViewById(R.id.btn_close);
			// Any touch event, including the first down, finishes the activity and is consumed, so
			// no full click is needed.
			closeButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					FullScreenImageActivity.this.finish();
					return true;
				}
			});
		} else {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		//transition animation
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Adapts a Movie to a Drawable; start is captured at construction, so playback time counts
	 * from when the drawable is built, not from its first draw.
	 */
	static final class MovieDrawable extends Drawable {
		
		private final Movie movie;
		private final Paint paint = new Paint();
		private final long start = SystemClock.uptimeMillis();

		MovieDrawable(Movie movie){
			this.movie = movie;
			// Rewinds to the first frame before anything is drawn.
			this.movie.setTime(0);
		}

		public final void draw(Canvas canvas) {
			// Each draw shows the frame for the time since creation, then asks for the next one.
			final int duration = this.movie.duration();
			// Elapsed time wraps at the movie length so playback loops: with a 1000 ms movie and
			// 2350 ms elapsed, setTime gets 350. A zero duration pins the frame at 0.
			this.movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - start) % duration) : 0);
			if(!canvas.isHardwareAccelerated()) this.movie.draw(canvas, 0f, 0f, this.paint);
			// Only movies with a positive duration ask for another draw; a zero-length movie draws
			// once and stops invalidating.
			if (duration > 0) invalidateSelf();
		}

		public final void setAlpha(int alpha) { this.paint.setAlpha(alpha); }

		public final void setColorFilter(ColorFilter cf) { this.paint.setColorFilter(cf); }

		public final int getOpacity() { return this.movie.isOpaque() ? -1 : 3; }

		/**
		 * Intrinsic size is reported as the movie's own width and height.
		 */
		public final int getIntrinsicWidth() { return this.movie.width(); }

		public final int getIntrinsicHeight() { return this.movie.height(); }
	}
}
