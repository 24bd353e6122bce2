package com.lorvalor.rainbow.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lorvalor.flowout.FlowableListAdapter;
import com.lorvalor.util.ListReverser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This ListView implementation adds in custom item animations that make use of new data between the old and the new 
 * adapter.
 */
public class ExpandingFlowableListView extends QualityFlowableListViewLayout {
	
	/**
	 *  Evaluates a change in bounds to rectangle evaluation.
	 */
	static final TypeEvaluator<Rect> sBoundsEvaluator = new TypeEvaluator() {
		// Each edge is interpolated linearly and a new Rect is returned every frame, so the start
		// and end Rects are never changed. For example, left going from 0 to 100 at fraction 0.25
		// gives 25.
		public Object evaluate(float fraction, Object startValue, Object endValue) {
			Rect start = (Rect) startValue;
			Rect end = (Rect) endValue;
			
			return new Rect(interpolate(start.left, end.left, fraction),
							interpolate(start.top, end.top, fraction),
							interpolate(start.right, end.right, fraction),
							interpolate(start.bottom, end.bottom, fraction));
		}
		
		private int interpolate(int start, int end, float fraction) {
			// The cast truncates toward zero. For example, start 10, end 0 and fraction 0.55 give
			// 4.5, which becomes 4.
			return (int) (start + fraction * (end - start));
		}
	};
	
	/**
	 * Snapshots of cells that have left the list, drawn over the children while the animation
	 * runs. The list is cleared when the animator set ends.
	 */
	private final List<Drawable> mCellBitmapDrawables = new ArrayList<Drawable>();
	
	public ExpandingFlowableListView(final Context context) {
		super(context);
	}
	
	public ExpandingFlowableListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ExpandingFlowableListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void dispatchDraw(final Canvas canvas) {
		// Snapshots are drawn after the children, so outgoing cells appear above the live ones.
		super.dispatchDraw(canvas);
		
		if (mCellBitmapDrawables.size() > 0) {
			for (Drawable mCellBitmapDrawable : mCellBitmapDrawables) {
				mCellBitmapDrawable.draw(canvas);
			}
		}
	}
	
	/**
	 * Performs the general animation of what has happened to the contents of this ListView.
	 * @param addContentIds The adapter item IDs that were added to this ListView prior to calling this function.
	 * @param removeContentIds The adapter item IDs that were removed from this ListView prior to calling this function.
	 */
	public final void animateChangedAdapterContents(final Set<Long> addContentIds, final Set<Long> removeContentIds) {
		final FlowableListAdapter adapter = getAdapter();
		final HashMap<Long, Rect> listViewItemBounds = new HashMap<Long, Rect>();
		final HashMap<Long, Drawable> listViewItemDrawables = new HashMap<Long, Drawable>();
		final List<Long> listViewItemOrdered = new LinkedList<Long>();
		
		// Save off all bounds and create new BitmapDrawables of the current state of all visible ListView cells
		int firstPosition = getFirstVisiblePosition();
		// Entries are keyed by adapter item id so a cell can be matched after relayout even if its
		// position changed. A duplicate id overwrites the earlier entry.
		for (int i=0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			long itemId = adapter.getItemId(firstPosition + i);
			Rect childBound = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			listViewItemBounds.put(itemId, childBound);
			// This stores null for a child with zero width or height, and such ids get no outgoing
			// slide below.
			listViewItemDrawables.put(itemId, getBitmapDrawableFromView(child));
			listViewItemOrdered.add(itemId);
		}
		
		// This runs after the next layout and before that frame is drawn, so child positions
		// already reflect the new data but nothing has been shown yet.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// The listener is removed first so it fires only once.
				getViewTreeObserver().removeOnPreDrawListener(this);
				
				int firstPosition = getFirstVisiblePosition();
				List<Animator> animationList = new ArrayList<Animator>();
				
				// Start all animations for visible list cells based changes between bounds before and after new data
				for (int i=0; i < getChildCount(); ++i) {
					View child = getChildAt(i);
					long itemId = adapter.getItemId(firstPosition + i);
					Rect initialBound = listViewItemBounds.get(itemId);
					int currentTop = child.getTop();
					
					if (initialBound != null) { // Animate items which changed Y position already
						int initialTop = initialBound.top;
						// A cell that was at top 200 and is now at 50 starts translated by +150
						// and moves to 0, so it appears to travel from its old spot.
						int startTranslationY = initialTop - currentTop;
						
						ObjectAnimator itemAnimator = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, 
								startTranslationY, 0);
						itemAnimator.setDuration(500);
						
						animationList.add(itemAnimator);
					}
					else if (addContentIds == null || !addContentIds.contains(itemId)) {
						// Animate all other items not already included in newly added set
						int startTranslationY = child.getHeight();
						
						// Cells that were not on screen and are not newly added slide in from one
						// cell height below. The first visible cell comes from one height above
						// instead.
						if (i <= 0) { // First visualized item should be animated from off-screen at the top
							startTranslationY = -startTranslationY;
						}
						
						startTranslationY += currentTop - currentTop;
						
						ObjectAnimator itemAnimator = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, 
								startTranslationY, 0);
						itemAnimator.setDuration(500);
						
						animationList.add(itemAnimator);
					}
					
					// Matched ids are removed, so the maps end up holding only cells that were
					// visible before and are gone now.
					listViewItemBounds.remove(itemId);
					listViewItemDrawables.remove(itemId);
					listViewItemOrdered.remove(itemId);
				}
				
				// The old visible order is walked in reverse, so lower cells are added first and
				// upper cells are drawn over them in dispatchDraw.
				for (long itemId : new ListReverser<Long>(listViewItemOrdered)) {
					Drawable bitmapDrawable = listViewItemDrawables.get(itemId);
					
					if (bitmapDrawable != null) {
						Rect startBound = listViewItemBounds.get(itemId);
						bitmapDrawable.setBounds(startBound);
						Rect endBound = new Rect(startBound);
						
						// Removed ids get no animator and are never drawn, so they vanish at once.
						if (removeContentIds == null || !removeContentIds.contains(itemId)) {
							// Slide items that are no longer visible down off the bottom, except the removed ones
							int bottom = getBottom();
							int top = startBound.top;
							// With a view bottom of 1000 and a cell top of 300, the snapshot moves
							// down 700 so that its top lands at the view's bottom.
							int startOffsetY = bottom - top;
							endBound.offset(0, startOffsetY);
							
							ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder
									.ofObject("bounds", sBoundsEvaluator, startBound, endBound));
							animator.setDuration(500);
							animationList.add(animator);
							mCellBitmapDrawables.add(bitmapDrawable);
							
							animator.addUpdateListener(new BitmapUpdateListener(bitmapDrawable));
						}
						
						listViewItemBounds.remove(itemId);
						listViewItemDrawables.remove(itemId);
					}
				}
				
				// Disable ListView touch handling during animation
				setEnabled(false);
				
				// Start all animations with a listener to clean up afterwards
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(animationList);
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Snapshots are dropped and touch is restored. The invalidate redraws the
						// list without them.
						mCellBitmapDrawables.clear();
						setEnabled(true); // Re-enabled ListView touch handling
						invalidate();
					}
				});
				animatorSet.start();
				
				// Final cleanup
				listViewItemBounds.clear();
				listViewItemDrawables.clear();
				return true;
			}
		});
	}
	
	/**
	 * Convenience function to perform drawing a view onto a new bitmap.
	 * @param view The view to draw into a bitmap
	 * @return The BitmapDrawable which was created with a draw of the view or null
	 */
	private BitmapDrawable getBitmapDrawableFromView(final View view) {
		int mWidth = view.getWidth();
		int mHeight = view.getHeight();
		
		// An unmeasured or zero-size view yields null instead of a bitmap.
		if((mHeight > 0) && (mWidth > 0)) { // View has been laid out so draw the view
			// ARGB_8888 keeps transparency at 4 bytes per pixel, so a 1080x300 cell takes about
			// 1.3 MB.
			final Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			
			return new BitmapDrawable(getResources(), bitmap);
		}
		
		return null;
	}
	
	/**
	 * Customized update listener to update a BitmapDrawable with changes from an animator to its bounds and invalidate
	 * the drawable on update.
	 */
	final class BitmapUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		private final Drawable drawable;
		private Rect mLastBound = null;
		private Rect mCurrentBound = new Rect();
		
		public BitmapUpdateListener(final Drawable drawable) {
			this.drawable = drawable;
		}
		
		public void onAnimationUpdate(final ValueAnimator valueAnimator) {
			Object levelValue = valueAnimator.getAnimatedValue("level");
			
			// getAnimatedValue returns null for a property name the animator lacks, so each value
			// is type-checked before use.
			if (levelValue instanceof Integer) {
				drawable.setLevel((Integer) levelValue);
				drawable.invalidateSelf();
			}
			
			Object bounds = valueAnimator.getAnimatedValue("bounds");
			
			if (bounds instanceof Rect) {
				drawable.setBounds((Rect) bounds);
				mCurrentBound.set((Rect) bounds);
				
				if (mLastBound != null) {
					// The union covers the pixels vacated since the last frame. For example, a
					// move from top 100..200 to 120..220 invalidates 100..220.
					mCurrentBound.union(mLastBound);
				}
				
				// The evaluator allocates a new Rect each frame, so keeping this reference does
				// not see later changes.
				mLastBound = (Rect) bounds;
			}
			else {
				mCurrentBound = drawable.getBounds();
			}
			
			invalidate(mCurrentBound);
		}
	}
}
