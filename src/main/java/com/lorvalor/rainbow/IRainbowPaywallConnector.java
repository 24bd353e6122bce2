/*
 * Queries the current user's login, access level, subscription history and free-trial expiry.
 */
package com.lorvalor.rainbow;

public interface IRainbowPaywallConnector {
	boolean isWpUserLoggedIn();
	boolean loggedInUserHasValidAccessLevel();
	boolean hasUserEverSubscribed();
	boolean isPremiumUser();
	long getFreeTrialExpDate();
}
