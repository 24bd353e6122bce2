package com.lorvalor.rainbow.views;

import android.view.View;

import com.lorvalor.rainbow.util.PaywallUIHelper;

/**
 * When the crossplatform message is closed this will handle updating the state of user's preferences
 */
public final class CrossPlatformMessageCloseListener implements View.OnClickListener {

	final LeftMenuNewGenPhone owner;

	public CrossPlatformMessageCloseListener(LeftMenuNewGenPhone owner) {
		// The owner is read at click time, so listeners and message views set after construction
		// are seen.
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		PaywallUIHelper paywallUIHelper = new PaywallUIHelper(v.getContext());
		paywallUIHelper.setUserLearnedCrossPlatformAccess(true);
		// The message view is null until its stub has been inflated.
		if (null != owner.crossplatformMessage) {
			owner.crossplatformMessage.setVisibility(View.GONE);
		}
		if (null != owner.crossPlatformAccessClickListener) {
			owner.crossPlatformAccessClickListener.onMessageClosed();
		}
	}
}
