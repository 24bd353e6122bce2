package com.lorvalor.rainbow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ToggleButton;

import com.lorvalor.rainbow.fragments.RotateAnimation;

/**
 * Toggle button that plays a two-turn spin on each click and changes its checked state only after
 * the spin ends.
 */
public class AnimatedToggleButton extends ToggleButton {
	private EventListener eventListener;

	public AnimatedToggleButton(final Context context) {
		super(context);
	}
	public AnimatedToggleButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	public AnimatedToggleButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This override facilitates a button whose clicked state toggles actions that can
	 * be controlled at this level.  Therefore the only way to actually send a performClick
	 * is to call {@link #performRealClick()}
	 */
	@Override
	public boolean performClick() {
		// control side-effects
		if( eventListener != null)
			eventListener.onButtonClicked(this);
	    // Pivot at the view's center so the button spins in place. The size is read at click time,
	    // so it tracks the current layout.
	    final float centerX = this.getWidth() / 2.0f;
	    final float centerY = this.getHeight() / 2.0f;
	    final float z = 310f;
	    // 0 to 720 degrees is two full turns in 500 ms. The end pose matches the start, so keeping
	    // the final transform leaves the button looking unrotated.
	    final RotateAnimation rotation = new RotateAnimation(0, 720, centerX, centerY, z, false);
	    rotation.setDuration(500);
	    rotation.setFillAfter(true);
	    rotation.setInterpolator(new AccelerateDecelerateInterpolator());
	    // The checked state flips only when this animation ends. A click during a running spin
	    // starts a new animation in its place.
	    rotation.setAnimationListener(new DisplayNextView(this));
		this.startAnimation(rotation );
		// control click behavior
		return false;
	}

	/**
	 * This method must be the point of entry for the actual click, as the
	 * regular {@link #performClick()} is hidden.
	 */
	public final void performRealClick(){
		// Runs the stock ToggleButton click, which toggles the checked state and notifies any
		// click listener.
		super.performClick();
	}

	public void setEventListener(final EventListener eventListener) {
		this.eventListener = eventListener;
	}
	/**
	 * This is a listener that will be applied to this view; through
	 * this listener on the different actions that take place will be known. 
	 */
	public static interface EventListener
	{
		public boolean onButtonClicked(View view);
	}

	/**
	 * Performs the real click once the rotation animation has ended.
	 */
	final class DisplayNextView implements Animation.AnimationListener
	{
		AnimatedToggleButton btn;
		public DisplayNextView(AnimatedToggleButton btn){
			this.btn = btn;
		}

		@Override
		public void onAnimationEnd(final Animation animation)
		{
			btn.performRealClick();
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
			// Nothing
		}

		@Override
		public void onAnimationStart(final Animation animation) {
			// Nothing
		}
	}
}
