/*
 * Supplies the per-section hooks of a section-list sync. It builds each section's download chain
 * from its primary version and its optional secondary version. When the factory is in preview
 * mode, it wraps bundle processing so the bundle file is deleted afterwards. It starts a timing
 * event when a section begins and sends remote debug and metric logs when the section ends. The
 * download chains combine DrabebexBundleDownloadStrategy and HttpBundleDownloadStrategy:
 * FallbackStrategy moves to its second option when BundleFailDetector reports a failure, and
 * SelectorStrategy picks an option through OnWifiSelector. The owning SyncerFactory supplies the
 * preview flag, and the Context is used for the WiFi check and for logging.
 */
package com.lorvalor.rainbow.sync2;

import android.content.Context;

import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.android.commons.logger.EventTimerLog;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.ResourceManifest;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SyncerTimingBean;
import com.lorvalor.rainbow.sync2.strategy.AdInjectorStrategy;
import com.lorvalor.rainbow.sync2.strategy.BundleDownloadStrategy;
import com.lorvalor.rainbow.sync2.strategy.BundleProcessStrategy;
import com.lorvalor.rainbow.sync2.strategy.DeleteOnCompleteStrategy;
import com.lorvalor.rainbow.sync2.strategy.FallbackStrategy;
import com.lorvalor.rainbow.sync2.strategy.HttpBundleDownloadStrategy;
import com.lorvalor.rainbow.sync2.strategy.OldSuperJsonGetter;
import com.lorvalor.rainbow.sync2.strategy.SelectorStrategy;
import com.lorvalor.rainbow.sync2.strategy.SuperJsonMergerStrategy;
import com.lorvalor.rainbow.sync2.strategy.SyncSectionListStrategy;
import com.lorvalor.rainbow.sync2.strategy.DrabebexBundleDownloadStrategy;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class SyncerFactory$19 extends SyncSectionListStrategy {
	@Override
	public final void onSectionSyncStart(Section section) {
		// Sections without a name get no timer. The event key uses the lower-cased name, so a
		// section named "Sports" starts "front_refresh_sports" with the detail "preview=true" or
		// "preview=false".
		if(section.getName()!=null) {
			String s = (new StringBuilder()).append("front_refresh_").append(section.getName().toLowerCase()).toString();
			EventTimerLog.startTimingEvent(s, s, (new StringBuilder()).append("preview=").append(syncerFactory.isPreview()).toString());
		}
	}

	/**
	 * isPreview() is called on this factory each time a hook runs, so the preview flag reflects
	 * the state at that moment, not at construction.
	 */
	final SyncerFactory syncerFactory;

	SyncerFactory$19(SyncerFactory factory,
			OldSuperJsonGetter oldSuperJsonGetter,
			SuperJsonMergerStrategy superJsonMergerStrategy,
			Syncer2.SyncerStrategy sectionFilterer, Context context) {
		// The three collaborators go to SyncSectionListStrategy unchanged; this class only adds
		// the factory and the context.
		super(oldSuperJsonGetter, superJsonMergerStrategy, sectionFilterer);
		syncerFactory = factory;
		this.context = context;
	}

	@Override
	public final Syncer2.SyncerStrategy getAdInjectorStrategy() {
		return new AdInjectorStrategy();
	}

/**
 * Used by OnWifiSelector for the WiFi check and by onSectionSynced as the logging context.
 */
final Context context;
	@Override
	public final Syncer2.SyncerStrategy<BundleDownloadStrategy.BundleDownloadResult> createDownloadStrategy(
			SectionMeta sectionMeta, Map<String, Date> oldETags) {
		// Every branch ends in a FallbackStrategy whose first option is a Drabebex download, so
		// Drabebex is always tried before HTTP. A section with no secondary version always takes
		// the first branch, whatever forceVersion says.
		FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult> fallbackStrategy;
		// forceVersion 1 keeps the primary version, 2 switches to the secondary one
		if (sectionMeta.forceVersion == 1
				|| sectionMeta.secondary == null) {
			// Drabebex first, plain HTTP when drabebex fails.
			Section primary = sectionMeta.primary;
			DrabebexBundleDownloadStrategy drabebexStrategy = new DrabebexBundleDownloadStrategy(
					primary, oldETags);
			HttpBundleDownloadStrategy httpStrategy = new HttpBundleDownloadStrategy(
					primary, oldETags);
			BundleFailDetector failDetector = new BundleFailDetector();
			fallbackStrategy = new FallbackStrategy<>(drabebexStrategy,
					httpStrategy, failDetector);
		} else if (sectionMeta.forceVersion == 2) {
			// Reached only when a secondary version exists and forceVersion is 2; the primary
			// version is not tried at all.
			Section secondary = sectionMeta.secondary;
			DrabebexBundleDownloadStrategy drabebexStrategy = new DrabebexBundleDownloadStrategy(
					secondary, oldETags);
			HttpBundleDownloadStrategy httpStrategy = new HttpBundleDownloadStrategy(
					secondary, oldETags);
			BundleFailDetector failDetector = new BundleFailDetector();
			fallbackStrategy = new FallbackStrategy<>(drabebexStrategy,
					httpStrategy, failDetector);
		} else {
			// Any other forceVersion with a secondary version present: both versions are in play
			// and the WiFi state picks between them.
			DrabebexBundleDownloadStrategy primaryDrabebexStrategy = new DrabebexBundleDownloadStrategy(
					sectionMeta.primary, oldETags);
			HttpBundleDownloadStrategy primaryHttpStrategy = new HttpBundleDownloadStrategy(
					sectionMeta.primary, oldETags);
			DrabebexBundleDownloadStrategy secondaryDrabebexStrategy = new DrabebexBundleDownloadStrategy(
					sectionMeta.secondary, oldETags);
			HttpBundleDownloadStrategy secondaryHttpStrategy = new HttpBundleDownloadStrategy(
					sectionMeta.secondary, oldETags);
			BundleFailDetector httpFailDetector = new BundleFailDetector();
			// On WiFi, httpSelectorStrategy uses this chain, which tries the primary over HTTP and
			// falls back to the secondary; off WiFi it uses the secondary HTTP download alone.
			// Example: on WiFi with Drabebex failing, the order is primary Drabebex, primary HTTP,
			// then secondary HTTP.
			FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult> httpFallbackStrategy = new FallbackStrategy<>(
					primaryHttpStrategy, secondaryHttpStrategy,
					httpFailDetector);
			OnWifiSelector<BundleDownloadStrategy.BundleDownloadResult> httpSelector = new OnWifiSelector<>();
			SelectorStrategy<BundleDownloadStrategy.BundleDownloadResult> httpSelectorStrategy = new SelectorStrategy<>(
					httpFallbackStrategy, secondaryHttpStrategy, httpSelector);
			OnWifiSelector<BundleDownloadStrategy.BundleDownloadResult> drabebexSelector = new OnWifiSelector<>();
			// Drabebex uses the primary version on WiFi and the secondary otherwise.
			SelectorStrategy<BundleDownloadStrategy.BundleDownloadResult> drabebexSelectorStrategy = new SelectorStrategy<>(
					primaryDrabebexStrategy, secondaryDrabebexStrategy,
					drabebexSelector);
			BundleFailDetector failDetector = new BundleFailDetector();
			// Drabebex is tried first; a failure falls back to the HTTP selector.
			fallbackStrategy = new FallbackStrategy<>(drabebexSelectorStrategy, httpSelectorStrategy,
					failDetector);
		}
		return fallbackStrategy;
	}

	@Override
	public final Syncer2.SyncerStrategy<List<String>> createBundleProcessStrategy(
			File bundleFile, Section section) {
		Syncer2.SyncerStrategy<List<String>> bundleProcessStrategy = new BundleProcessStrategy(
				bundleFile, section);
		// In preview mode the processing step is wrapped so the bundle file is deleted once
		// processing completes.
		if (syncerFactory.isPreview()) {
			bundleProcessStrategy = new DeleteOnCompleteStrategy<>(
					bundleFile, bundleProcessStrategy);
		}
		return bundleProcessStrategy;
	}

	final class OnWifiSelector<T> implements SelectorStrategy.Selector<T> {

		@Override
		public final Syncer2.SyncerStrategy<T> select(Syncer2.SyncerStrategy<T> onWifiStrategy,
				Syncer2.SyncerStrategy<T> otherStrategy) {
			// Checked each time select is called, using the enclosing instance's context.
			if (ReachabilityUtil.isOnWiFi(context))
				return onWifiStrategy;
			return otherStrategy;
		}
	}

	final class BundleFailDetector implements FallbackStrategy.FailDetector {

		@Override
		public final boolean isFailed(Object obj) {
			boolean flag;
			// The cast expects a BundleDownloadResult; any other type throws ClassCastException. A
			// null result counts as a failure, as does status FAIL, so in either case the fallback
			// moves to its second option.
			BundleDownloadStrategy.BundleDownloadResult result = (BundleDownloadStrategy.BundleDownloadResult) obj;
			if (result == null
					|| result.status == BundleDownloadStrategy.BundleDownloadResult.Status.FAIL)
				flag = true;
			else
				flag = false;
			return flag;
		}
	}

	@Override
	public final void onSectionPreSync(Section section, Map<String, Date> oldETags) {
		ResourceManifest bundle = section.getBundle();
		if (oldETags != null) {
			Date date = oldETags.get(bundle.getUrl());
			if (date != null)
				date.getTime();
		}
	}

	@Override
	public final void onSectionSynced(SyncerTimingBean syncerTimingBean) {
		// A null bean is ignored. The preview and foreground flags are filled in before logging so
		// both logs carry them; a bean without a section name gets the flags but is not logged.
		if (syncerTimingBean != null) {
			syncerTimingBean.preview = syncerFactory.isPreview();
			syncerTimingBean.foreground = RainbowApplication.getInstance().mIsAppForeground;
			if (syncerTimingBean.sectionName != null) {
				RemoteLog.d(syncerTimingBean.debugToString() + ";", context, "syncer");
				RemoteLog.m(syncerTimingBean.metricsToString() + ";", context, "syncer");
			}
		}
	}
}
