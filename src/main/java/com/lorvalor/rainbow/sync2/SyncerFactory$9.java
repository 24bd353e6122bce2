/*
 * Condition satisfied exactly when the application's canRunSync flag is false; the stored factory
 * is not read by isSatisfy.
 */
package com.lorvalor.rainbow.sync2;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.sync2.strategy.ConditionalStrategy;

final class SyncerFactory$9 implements ConditionalStrategy.Condition {
	@Override
	public final boolean isSatisfy() {

		boolean flag;
		if (!RainbowApplication.getInstance().canRunSync)
			flag = true;
		else
			flag = false;
		return flag;
	}

	final SyncerFactory syncerFactory;

	SyncerFactory$9(SyncerFactory syncerfactory) {
		syncerFactory = syncerfactory;
	}
}
