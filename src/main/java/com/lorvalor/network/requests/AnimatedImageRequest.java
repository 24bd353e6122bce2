package com.lorvalor.network.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Volley request whose result is either a Movie (animated GIF) or a Bitmap, so the type is Object
 * and listeners must check which of the two arrived.
 */
public class AnimatedImageRequest extends Request<Object> {
  /**
   * Tag for logging
   */
  static final String TAG = "AnimatedImageRequest";

  private final Response.Listener<Object> mListener;

  // Priority
  public Priority priority = Priority.NORMAL;

  // Decoding lock so that we don't decode more than one image at a time (to avoid OOM's)
  private static final Object sDecodeLock = new Object();

  /**
   * Decoding configuration
   */
  private final Bitmap.Config mDecodeConfig;

  /**
   * Max dimensions to shrink the image down
   */
  private final int mMaxWidth;
  private final int mMaxHeight;

  private final int mExtraSampleSize;

  /**
   * The real guts of parseNetworkResponse. Broken out for readability.
   */
  private Response<Object> doParse(NetworkResponse response) {
    try {
      // A LOCAL_FILE header means the image is read from that file path, not from response.data.
      if (response.headers.containsKey("LOCAL_FILE")) {
        return parseFromFile(response, response.headers.get("LOCAL_FILE"));
      }

      Object decodedObject = null;
      byte[] data = response.data;
      if (data == null)
        Response.error(new ParseError());

      // The empty branch is deliberate: the Movie decode runs as an assignment inside the
      // condition, so if it yields null the bytes fall through to the bitmap decode. A GIF is
      // recognised by its Content-Type or by the first three bytes "GIF".
      if (data != null && (
          "image/gif".equalsIgnoreCase(response.headers.get("Content-Type")) ||
              (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F')) &&
          (decodedObject = Movie.decodeByteArray(data, 0, data.length)) != null) {
      } else {
        decodedObject = parseBitmap(data);
      }

      if (decodedObject == null) {
        return Response.error(new ParseError());
      } else {
        return Response.success(decodedObject, HttpHeaderParser.parseCacheHeaders(response));
      }

    } catch (OutOfMemoryError e) {
      // OOM is turned into a ParseError so one oversized image fails only this request instead of
      // propagating out of the parse.
      if (response.headers != null && response.headers.containsKey("LOCAL_FILE")) {
        VolleyLog.e("Caught OOM for image file: %s, url=%s", response.headers.get("LOCAL_FILE"), getUrl());
      } else {
        VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
      }
      return Response.error(new ParseError(e));
    }
  }

  /**
   * Decodes an image stored in a local file, as a GIF movie if possible, otherwise as a bitmap.
   */
  private Response<Object> parseFromFile(NetworkResponse response, String path) {
    InputStream stream = null;
    Object decodedObject = null;
    try {
      try {
        // Any Throwable in the GIF attempt, including a missing file in isGif, is swallowed and
        // the bitmap decode is tried next; a missing file is then reported from there.
        if (isGif(response, path)) {
          stream = new BufferedInputStream(new FileInputStream(path), 16384);
          stream.mark(16384);
          decodedObject = Movie.decodeStream(stream);
        }
      } catch (Throwable ex) {
        Log.e(TAG, "CRAP!", ex);
      } finally {
        IOUtils.closeQuietly(stream);
      }
      if (decodedObject == null) {
        decodedObject = parseBitmap(path);
      }
    } catch (FileNotFoundException e) {
      VolleyLog.e("image file not found in file system: %s, url=%s", path, getUrl());
      return Response.error(new ParseError(e));
    }

    if (decodedObject == null) {
      return Response.error(new ParseError());
    } else {
      return Response.success(decodedObject, HttpHeaderParser.parseCacheHeaders(response));
    }
  }

  /**
   * Returns true if we should treat this image as GIF, as signified by the
   * Content-Type header or the magic bytes inside {@code fileName}.
   */
  private static boolean isGif(NetworkResponse response, String fileName) throws FileNotFoundException {
    if (response.headers != null && "image/gif".equalsIgnoreCase(response.headers.get("Content-Type"))) {
      return true;
    }
    InputStream in = new FileInputStream(fileName);
    try {
      byte[] magic = new byte[3];
      return in.read(magic) >= 3 &&
          (char) magic[0] == 'G' && (char) magic[1] == 'I' && (char) magic[2] == 'F';
    } catch (IOException ex) {
      return false;
    } finally {
      IOUtils.closeQuietly(in); // Ignore closure exception in favor of any decoding exception.
    }
  }

  /**
   * Decodes a bitmap from the given bytes, or returns null if that fails.
   */
  private Object parseBitmap(byte[] data) {
    if (data == null) {
      Log.e(TAG, "Passed in null data bytes to image decoder. Just returning null");
      return null;
    }

    InputStream input = null;

    try {
      // No resizing when both maxima are zero or either is negative; only mExtraSampleSize then
      // shrinks the image.
      if (mMaxWidth == 0 && mMaxHeight == 0 || mMaxHeight < 0 || mMaxWidth < 0) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = mDecodeConfig;
        decodeOptions.inSampleSize = mExtraSampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
      }

      // If we have to resize this image, first get the natural bounds.
      BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
      // The bounds-only pass reads dimensions without allocating pixels, so a sample size can be
      // chosen before the real decode.
      decodeBoundsOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, decodeBoundsOptions);
      int actualWidth = decodeBoundsOptions.outWidth;
      int actualHeight = decodeBoundsOptions.outHeight;

      input = new ByteArrayInputStream(data);
      return decodeImageStream(input, actualWidth, actualHeight);

    } catch (Exception ex) {
      Log.e(TAG, "Got an exception while decoding an image. Just returning null", ex);
      return null;
    } finally {
      IOUtils.closeQuietly(input);
    }
  }

  /**
   * Decodes a bitmap from the file at the given path.
   */
  private Bitmap parseBitmap(String path) throws FileNotFoundException {
    InputStream input = new FileInputStream(path);
    try {

      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      // If we have to resize this image, first get the natural bounds.
      if ((mMaxWidth != 0 || mMaxHeight != 0) && mMaxHeight >= 0 && mMaxWidth >= 0) {
        decodeOptions.inJustDecodeBounds = true;
        // The bounds pass consumes the file stream, so it is closed and a fresh stream is opened
        // for the real decode; the finally block closes the second one.
        BitmapFactory.decodeStream(input, null, decodeOptions);
        IOUtils.closeQuietly(input);
        input = new FileInputStream(path);
        // Then compute the dimensions we would ideally like to decode to.
        return decodeImageStream(input, decodeOptions.outWidth, decodeOptions.outHeight);
      } else {
        decodeOptions.inPreferredConfig = mDecodeConfig;
        decodeOptions.inSampleSize = mExtraSampleSize;
        return BitmapFactory.decodeStream(input, null, decodeOptions);
      }
    } finally {
      IOUtils.closeQuietly(input);
    }
  }

  private Bitmap decodeImageStream(InputStream input, int actualWidth, int actualHeight) {
    // Example: max 200x0 on an 800x600 image gives width 200, and height 600 * (200 / 800) = 150.
    int desiredWidth = getResizedDimension(mMaxWidth, mMaxHeight, actualWidth, actualHeight);
    int desiredHeight = getResizedDimension(mMaxHeight, mMaxWidth, actualHeight, actualWidth);

    // Decode to the nearest power of two scaling factor.
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    decodeOptions.inJustDecodeBounds = false;
    // The extra sample size multiplies the computed one: 800x600 to 200x150 gives 4, and an extra
    // 2 makes 8, decoding 100x75, below the desired size; nothing scales it back up.
    decodeOptions.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight) * mExtraSampleSize;

    Bitmap tempBitmap = BitmapFactory.decodeStream(input, null, decodeOptions);

    // If necessary, scale down to the maximal acceptable size.
    if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
      Bitmap styskaBitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);

      tempBitmap.recycle();
      tempBitmap = styskaBitmap;
    }

    return tempBitmap;
  }

  /**
   * Creates a new request with the given parameters.
   *
   * @param url          URL of the image
   * @param listener     Listener to receive the decoded bitmap
   * @param maxWidth     Maximum width to decode this bitmap to, or zero for none
   * @param maxHeight    Maximum height to decode this bitmap to, or zero for none
   * @param decodeConfig Format to decode the bitmap to
   */
  public AnimatedImageRequest(String url, Response.Listener<Object> listener, int maxWidth, int maxHeight,
                              Bitmap.Config decodeConfig, int extraSampleSize, Response.ErrorListener errorListener) {
    super(Method.GET, url, errorListener);
    // 10 s initial timeout, 2 retries, timeout doubling on each retry.
    setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2f));

    mListener = listener;
    mDecodeConfig = decodeConfig;
    mMaxWidth = maxWidth;
    mMaxHeight = maxHeight;

    // Only keep the extra sample size if it is a power of 2; otherwise fall back to 1.
    int intermediateSampleSize = extraSampleSize;
    // Example: 8 halves down to 1 and is kept; 6 stops at 3 and becomes 1; zero or negative never
    // enters the loop and also becomes 1.
    while (intermediateSampleSize > 0 && (intermediateSampleSize % 2) == 0) {
      intermediateSampleSize /= 2;
    }
    mExtraSampleSize = intermediateSampleSize == 1 ? extraSampleSize : 1;
  }

  public final void setPriority(Priority priority) {
    this.priority = priority;
  }

  @Override
  public final Priority getPriority() {
    return this.priority;
  }

  /**
   * Scales one side of a rectangle to fit the given maximums while keeping the aspect ratio.
   *
   * @param maxPrimary   Maximum size of the primary dimension (i.e. max-width)
   * @param maxSecondary Maximum size of the secondary dimension (i.e. max-height)
   * @param actualPrimary Actual size of the primary dimension
   * @param actualSecondary Actual size of the secondary dimension
   */
  private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
    // If no dominant value at all, just return the actual.
    if ((maxPrimary == 0) && (maxSecondary == 0)) {
      return actualPrimary;
    }

    // If primary is unspecified, scale primary to match secondary's scaling ratio.
    if (maxPrimary == 0) {
      double ratio = (double) maxSecondary / (double) actualSecondary;
      return (int) (actualPrimary * ratio);
    }

    if (maxSecondary == 0) {
      return maxPrimary;
    }

    // Fit inside both maxima: max 200x100 on 800x600 gives ratio 0.75; 200 * 0.75 = 150 exceeds
    // 100, so the result is 100 / 0.75 = 133.
    double ratio = (double) actualSecondary / (double) actualPrimary;

    int resized = maxPrimary;
    if (resized * ratio > maxSecondary) {
      resized = (int) (maxSecondary / ratio);
    }

    return resized;
  }

  @Override
  public final Response<Object> parseNetworkResponse(NetworkResponse response) {
    if (isCanceled()) {
      return Response.error(new CanceledError());
    }
    // Serialize all decode on a global lock to reduce concurrent heap usage.
    synchronized (sDecodeLock) {
      // Need to check again, in case we got canceled while blocking above.
      //noinspection PointlessBooleanExpression,ConstantConditions
      if (isCanceled()) {
        return Response.error(new CanceledError());
      }
      return doParse(response);
    }
  }

  @Override
  public final void deliverResponse(Object response) {
    // With no listener the decoded result is dropped.
    if (mListener != null) {
      mListener.onResponse(response);
    }
  }

  /**
   * Returns the largest power-of-two divisor for use in downscaling a bitmap
   * that will not result in the scaling past the desired dimensions.
   *
   * @param actualWidth   Actual width of the bitmap
   * @param actualHeight  Actual height of the bitmap
   * @param desiredWidth  Desired width of the bitmap
   * @param desiredHeight Desired height of the bitmap
   */
  private static int findBestSampleSize(
      int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
    // The smaller ratio is used so neither side drops below its desired size: 1000x500 to 300x100
    // gives ratios 3.33 and 5, so the sample is 2.
    double wr = (double) actualWidth / desiredWidth;
    double hr = (double) actualHeight / desiredHeight;
    double ratio = Math.min(wr, hr);
    float n = 1.0f;
    while ((n * 2) <= ratio) {
      n *= 2;
    }

    return (int) n;
  }

  /**
   * Cancelled error
   */
  public static final class CanceledError extends VolleyError {
    public CanceledError() {
      super("Request has been canceled");
    }
  }
}
