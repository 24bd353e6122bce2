/*
 * Wraps another LayoutInflater and forwards most calls to it, but for layouts listed in the static
 * layouts map it first tries to take a ready view from a per-layout ring buffer in the static
 * pool. A pooled view that uses a hardware layer anywhere in its tree is not reused, and a fresh
 * one is inflated instead. Views of listed layouts are tagged with their layout id and attached by
 * this class, not by the wrapped inflater. cleanUpView strips animations, images, caches and
 * hardware layers from a view tree, and clearCache empties both static maps.
 */
package com.lorvalor.rainbow;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

public final class ViewCacheInflater extends LayoutInflater {
  /**
   * Keyed by layout resource id; it is static, so every inflater instance and clone shares the
   * same queues.
   */
  public static final SparseArray<SimpleLimitedQueue> pool;
  /**
   * Only whether a layout's value is positive is checked here; an unlisted layout reads as -1 and
   * is never pooled.
   */
  public static final SparseIntArray layouts = new SparseIntArray(19);

  public static final class SimpleLimitedQueue {
    public final View[] pool;
    /**
     * head indexes the oldest stored view and count is how many are stored; taking one moves head
     * forward modulo the array length, so with length 5 head 4 wraps to 0.
     */
    public int head = 0, count = 0;

    public SimpleLimitedQueue(int size) {
      if (size <= 0) {
        // A size of at least 1 keeps the modulo in inflate from dividing by zero.
        throw new IllegalArgumentException("size < 1");
      }
      this.pool = new View[size];
    }
  }

  static {
    layouts.put(R.layout.continuation_brief_item, 2);
    layouts.put(R.layout.article_card_small_image, 1);
    layouts.put(R.layout.comic_card_item, 5);
    layouts.put(R.layout.rmg_graphic_card_item, 5);
    layouts.put(R.layout.date_card_item, 5);
    layouts.put(R.layout.gallery_card_item, 5);
    layouts.put(R.layout.game_card_item_content, 5);
    layouts.put(R.layout.card_item_brief, 5);
    layouts.put(R.layout.scedule_card_item, 5);
    layouts.put(R.layout.blog_chat_card_item, 5);
    layouts.put(R.layout.comic_card_continuation, 5);
    layouts.put(R.layout.recipe_card_item, 5);
    layouts.put(R.layout.featured_event_item, 5);
    layouts.put(R.layout.blog_card_item, 5);

    pool = new SparseArray<SimpleLimitedQueue>();
  }

  private final LayoutInflater _original;
  protected ViewCacheInflater(LayoutInflater original, Context newContext) {
    super(newContext);
    this._original = original;
  }

  @Override
  public final void setFactory(Factory factory) {
    // Factories and filters are set on the wrapped inflater because it does the real inflation.
    this._original.setFactory(factory);
  }

  @Override
  public final void setFactory2(Factory2 factory) {
    this._original.setFactory2(factory);
  }

  @Override
  public final Filter getFilter() {
    return this._original.getFilter();
  }

  @Override
  public final void setFilter(Filter filter) {
    this._original.setFilter(filter);
  }

  @Override
  public final View inflate(int resource, ViewGroup root) {
    // Attaches whenever a root is given, matching the standard two-argument LayoutInflater
    // behaviour.
    return this.inflate(resource, root, root != null);
  }

  @Override
  public final View inflate(XmlPullParser parser, ViewGroup root) {
    return this._original.inflate(parser, root);
  }



  @Override
  public final View inflate(int resource, ViewGroup root, boolean attachToRoot) {
    boolean isPooled = ViewCacheInflater.layouts.get(resource, -1) > 0;
    View v = null;

    // Fetch an element from the pool if available
    if (isPooled) {
        final SimpleLimitedQueue pull = pool.get(resource, null);

        if (pull != null && pull.count > 0) {
            v = pull.pool[pull.head];
            // Example: length 5, head 2, count 3 takes pool[2], then head becomes 3 and count
            // becomes 2.
            pull.head = (pull.head + 1) % pull.pool.length;
            pull.count--;
        }
    }

    // On Lollipop and later, a pooled view with a hardware layer on itself or any descendant is
    // discarded and inflated fresh.
    if (v == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.isHardwareAccelerated(v))) {
      try {
        // The wrapped inflater never attaches pooled layouts, so attaching is done below for
        // cached and fresh views alike; if inflation throws, v keeps its earlier value, which is
        // null or the discarded pooled view.
        v = this._original.inflate(resource, root, attachToRoot && !isPooled);
      } catch (Exception ex) {
        Log.e("ViewCacheinflater", ex.getMessage());
      }
    }

    if (isPooled && v != null) {
        // Records the source layout on the view under view_cache_tag.
        v.setTag(R.id.view_cache_tag, resource);
        if (root != null && attachToRoot) {
            root.addView(v);
            // Returns the root when attaching, as LayoutInflater does; unpooled layouts return
            // whatever the wrapped inflater returned.
            return root;
        }
    }

    return v;
  }

  private boolean isHardwareAccelerated(View v) {
    if (v.getLayerType() == View.LAYER_TYPE_HARDWARE) {
      return true;
    }
    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0, len = vg.getChildCount(); i < len; i++) {
        if (this.isHardwareAccelerated(vg.getChildAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public final View inflate(XmlPullParser parser, ViewGroup root, boolean attachToRoot) {
    return this._original.inflate(parser, root, attachToRoot);
  }

  @Override
  public final LayoutInflater cloneInContext(Context newContext) {
    // The clone wraps a clone of the wrapped inflater, so the caching stays in place across
    // contexts while sharing the static pool.
    return new ViewCacheInflater(this._original.cloneInContext(newContext), newContext);
  }

  public final void cleanUpView(View view) {
    // Walks the whole tree depth first, resetting animation, image drawables, drawing cache and
    // hardware layers on each view.
    view.clearAnimation();
    if (view instanceof ImageView) {
      ((ImageView) view).setImageDrawable(null);
    }

    view.destroyDrawingCache();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.getLayerType() == View.LAYER_TYPE_HARDWARE) {
      // Drop the hardware layer so the view can be recycled
      view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    if (view instanceof ViewGroup) {
      final ViewGroup vg = (ViewGroup) view;
      for (int i = 0, len = vg.getChildCount(); i < len; i++) {
        this.cleanUpView(vg.getChildAt(i));
      }
    }
  }

  public static void clearCache() {
    if (layouts != null) {
      // Once layouts is empty, no resource counts as pooled until entries are added again.
      layouts.clear();
    }
    pool.clear();
  }
}
