/*
 * Loads article images for home-screen widgets and tells the widgets to refresh their stack views
 * once a section's images are finished. The constructor registers the newest instance on the
 * default EventBus and builds a map from section keys to widget IDs. On a refresh action it
 * requests either one image or the image of every stub in the chosen sections. Layout events
 * rebuild the map and reload the updated sections that some widget shows. Requests run in
 * AsyncTasks and share the pending and completed sets under the instance lock, and each finished
 * request may trigger a section check that notifies widgets.
 */
package com.lorvalor.rainbow.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;
import com.lorvalor.network.AnimatedImageLoader;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.event.LayoutUpdateEvent;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.providers.RainbowAppWidgetProvider;
import com.lorvalor.rainbow.util.PrefUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RainbowWidgetDataService {

	private static final String TAG = RainbowWidgetDataService.class.getSimpleName();

	Context _context = null;
	/**
	 * Holds bitmap URLs still in flight, so one URL is not fetched twice at once; the completed
	 * set holds content URLs that finished by loading, failing or having no image, and is what
	 * section progress is counted from.
	 */
	HashSet<String> imageRequests = new HashSet<String>();
	HashSet<String> imageRequestsCompleted = new HashSet<String>();
	
	final AnimatedImageLoader imageLoader = RainbowApplication.getInstance().animatedImageLoader;
	/**
	 * Section key to the IDs of widgets showing it; rebuilt in the constructor and on every layout
	 * event, so it reflects widgets added or changed since.
	 */
	HashMap<String, HashSet<Integer>> sectionToWidgetsMap = null;
	
	/**
	 * Static and shared by all instances; getWidgetSectionsSelectedKeys overwrites it on every
	 * call.
	 */
	private static String defaultWidgetSection = null;
	private static RainbowWidgetDataService listening = null;
	/**
	 *  handler bound to the main looper
	 */
	private Handler handler = null;

	public RainbowWidgetDataService(Context context, String action, int appWidgetId, Uri imageUri, String imageUrl, String sectionId ) {
		_context = context;

		//listen for layout updates; only the newest instance listens, as any one loads the images
		//of every widget, and the one before stops
		synchronized (RainbowWidgetDataService.class) {
			// Unregistering the previous instance leaves one listener, so a single layout event
			// does not start the same loads several times.
			if (listening != null) {
				EventBus.getDefault().unregister(listening);
			}
			listening = this;
			if(!EventBus.getDefault().isRegistered(this)){
				EventBus.getDefault().register(this);
			}
		}
		if( handler == null ) {
			handler = new Handler(_context.getMainLooper());
		}

		if ( defaultWidgetSection == null ) {
			defaultWidgetSection = RainbowApplication.getInstance().getConfig().getWidgetSection();
		}

		sectionToWidgetsMap = getSectionToWidgetMap(RainbowWidgetDataService.getActiveIds(_context));

		if ( "android.appwidget.action.APPWIDGET_ENABLED".equals(action) || "android.appwidget.action.APPWIDGET_UPDATE".equals(action) ) {
			//nothing to load for these actions
		} else if ("action_refresh_content".equals(action)) {
			//initial load
			sectionToWidgetsMap = getSectionToWidgetMap(RainbowWidgetDataService.getActiveIds(context));
			HashSet<String> contentUrls = new HashSet<>();
			// An ID of -1 means no single widget, so the sections of every active widget are
			// loaded; otherwise only that widget's sections are loaded.
			if ( appWidgetId == -1 ) {
				contentUrls.addAll(sectionToWidgetsMap.keySet());
			} else {
				contentUrls.addAll(getWidgetSectionsSelectedKeys(context,appWidgetId));
			}

			// With an image URI only that one image is fetched, with a null content URL, and the
			// given widget is notified directly instead of waiting for a whole section.
			if ( imageUri != null ) {
				requestImageBitmap(null, imageUrl, sectionId, appWidgetId);
			} else {
				loadAllImages(contentUrls);
			}
		}
	}

	/**
	 * 
	 * @param layoutEvent
	 *             receives layout updates posted on the default EventBus
	 */
	public void onEvent(final LayoutUpdateEvent layoutEvent) {
		sectionToWidgetsMap = getSectionToWidgetMap(RainbowWidgetDataService.getActiveIds(_context));
		List<String> layoutsUpdated = layoutEvent.layoutsUpdatedList;
		if( layoutsUpdated != null && !layoutsUpdated.isEmpty() ) {
			for (String layoutUpdate : layoutsUpdated) {
				// Each updated layout that some widget shows gets its own load; layouts no widget
				// shows are ignored.
				if ( sectionToWidgetsMap.containsKey(layoutUpdate) ) {
					HashSet<String> contentUrls = new HashSet<String>();
					contentUrls.add(layoutUpdate);
					loadAllImages(contentUrls);
				}
			}

		}
	}

	/**
	 * Inverts each widget's selection into section to widgets; e.g. widget 5 selecting {A,B} and
	 * widget 7 selecting {A} gives {A:{5,7}, B:{5}}. A null ID array gives an empty map.
	 */
	private HashMap<String,HashSet<Integer>> getSectionToWidgetMap( int[] appWidgetIds ) {
		HashMap<String,HashSet<Integer>> result = new HashMap<String,HashSet<Integer>>();
		if ( appWidgetIds != null ) {
			for (int i = 0; i < appWidgetIds.length; i++) {

				Integer appWidgetId =  new Integer(appWidgetIds[i]);
				HashSet<String>	 selectedWidgetSections = getWidgetSectionsSelectedKeys(_context,appWidgetIds[i]);
				Iterator<String> selectedWidgetSectionsIter = selectedWidgetSections.iterator();

				String sectionUri = null;
				while ( selectedWidgetSectionsIter.hasNext() ) {
					sectionUri = selectedWidgetSectionsIter.next();
					HashSet<Integer> widgetIntegers =  result.get(sectionUri);
					if (widgetIntegers == null) {
						widgetIntegers = new HashSet<Integer>();
					}
					widgetIntegers.add(appWidgetId);
					result.put(sectionUri, widgetIntegers);
				}
			}
		}
		return result;
	}

	private static int[] getActiveIds(Context context) {
		int[] appWidgetsIds = null;
		AppWidgetManager m = AppWidgetManager.getInstance(context);
		// A null array is returned when no manager is available; callers treat null as no widgets.
		if (m != null) {
			appWidgetsIds = m.getAppWidgetIds(new ComponentName(context, RainbowAppWidgetProvider.class));
		}
		return appWidgetsIds;
	}

	public static List<NativeContentStub> getContentStubs(HashSet<String> contenturls )	{
		CacheManager cache = RainbowApplication.getInstance().getCacheManager();
		ArrayList<NativeContentStub> result = new ArrayList<NativeContentStub>();
		List<SectionLayout> list = cache.getLayouts(contenturls);
		// Returns null rather than an empty list when the cache has no layouts or no URLs were
		// asked for; callers rely on that null to skip work.
		if ( !list.isEmpty() && !contenturls.isEmpty() ) {
			for (SectionLayout layout : list) {
				// Ads are stripped from a clone, so only article stubs are collected and the
				// cached layout keeps its ads.
				layout = layout.cloneAndReturnLayoutWithoutAds();
				result.addAll(layout.getArticles());
			}

		} else {
			return null;
		}

		return result;
	}

	private void    requestImageBitmap(
			final String contentUrl,
			final String bitmapUrl,
			final String sectionId,
			final int widgetIdToUpdate ) {
		new AsyncTask() {
			@Override
			protected final Object doInBackground(Object... params) {
				// Same lock as the listener callbacks, so both sets are changed by one thread at a
				// time.
				synchronized (RainbowWidgetDataService.this) {

				if ( imageRequests == null ) {
					imageRequests = new HashSet<String>();
				}

				if ( imageRequestsCompleted == null ) {
					imageRequestsCompleted = new HashSet<String>();
				}

				// Clearing the old entry first makes a re-requested item count as unfinished until
				// this request ends, so a section check cannot count a stale result.
				imageRequestsCompleted.remove(contentUrl);

				// A stub with no image counts as finished at once; no section check runs from this
				// path.
				if (bitmapUrl == null) {
					imageRequestsCompleted.add(contentUrl);
					return null;
				}

				// A bitmap URL already in flight is not requested again.
				if (bitmapUrl != null
						&& !imageRequestsCompleted.contains(contentUrl)
						&& !imageRequests.contains(bitmapUrl)
					) {

					imageRequests.add(bitmapUrl);

					imageLoader.get(bitmapUrl, new AnimatedImageLoader.AnimatedImageListener(){
						@Override
						public final void onResponse( AnimatedImageLoader.AnimatedImageContainer response, boolean isCached ) {
							synchronized (RainbowWidgetDataService.this) {
							// A bitmap marks the item done; a specific widget is notified alone,
							// otherwise the section is checked.
							if ( response.data instanceof Bitmap ) {
								imageRequestsCompleted.add(contentUrl);
								imageRequests.remove(bitmapUrl);
								if ( widgetIdToUpdate != -1 ) {
									AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(_context);
									appWidgetManager.notifyAppWidgetViewDataChanged(widgetIdToUpdate, R.id.stack_view);
									return;
								} else {
									notifyWidgetsIfSectionLoaded(sectionId);
								}
							} else if ( !isCached ) {
								imageRequestsCompleted.add(contentUrl);
								imageRequests.remove(bitmapUrl);
								if ( widgetIdToUpdate == -1 ) {
									notifyWidgetsIfSectionLoaded(sectionId);
								}
							}
							}
						}

						@Override
						public final void onErrorResponse( VolleyError e ) {
							synchronized (RainbowWidgetDataService.this) {
							// Failures still count as finished so the section's loaded count can
							// reach the expected count.
							imageRequestsCompleted.add(contentUrl);
							imageRequests.remove(bitmapUrl);
							if ( widgetIdToUpdate == -1 ) {
								notifyWidgetsIfSectionLoaded(sectionId);
							}
							}
						}

					}, 500, 500, false, 1 );
				}
				return null;
				}
			}
		}.execute();
	}

	/**
	 * Notifies the widgets showing the section once every content URL of the section is finished.
	 */
	private void notifyWidgetsIfSectionLoaded(String sectionId) {
		//length of the IDs that have loaded thus far
		int idCountLoaded = 0;
		//length of the IDs that should to have loaded
		int idCountExpected = 1;

		// Expected is the number of distinct content URLs in the section's stubs, loaded is how
		// many of them are in the completed set. With 3 stubs and 2 done, 2 differs from 3 and
		// nothing happens; when the third ends, 3 equals 3 and the widgets are notified. If the
		// cache has no layout for the section both counts are 0 and the widgets are notified
		// anyway.
		if ( sectionId != null ) {
			HashSet<String> contentUrls = new HashSet<String>();
			contentUrls.add(sectionId);
			List<NativeContentStub> stubs = RainbowWidgetDataService.this.getContentStubs(contentUrls);
			HashSet<String> expectedContentUrls = RainbowWidgetDataService.this.getContentUrls(stubs);
			idCountExpected = expectedContentUrls.size();
			for (Iterator<String> iterator = imageRequestsCompleted.iterator(); iterator.hasNext(); ) {
				String stringInLatestRequests = iterator.next();
				if (expectedContentUrls.contains(stringInLatestRequests)) {
					idCountLoaded++;
				}
			}
		} else {
			// A null section makes the counts equal, but the check below still blocks any
			// notification.
			idCountLoaded = 1;
		}

		if (idCountLoaded == idCountExpected) {
			HashSet<Integer> integers = sectionToWidgetsMap.get(sectionId);
			if (integers != null && !integers.isEmpty() && sectionId != null ) {

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(_context);
				// Collect the ids of the widgets showing this section
				int[] appIds = new int[integers.size()];
				Iterator<Integer> ids = integers.iterator();
				int k = 0;
				for (; ids.hasNext(); ) {
					appIds[k++] = ids.next().intValue();
				}
				// Trigger a data refresh on the widgets' stack views
				appWidgetManager.notifyAppWidgetViewDataChanged(appIds, R.id.stack_view);
			}
		}
	}

	/**
	 * Null lists and null stubs are skipped, and duplicate URLs collapse, so the size is a count
	 * of distinct URLs.
	 */
	static HashSet<String> getContentUrls(List<NativeContentStub> contentStubs) {
		HashSet<String> contentStubsUrls = new HashSet<String>();
		if ( contentStubs != null) {
			for(NativeContentStub stub : contentStubs ) {
				if (stub != null){
					contentStubsUrls.add(stub.getContentUrl());
				}
			}
		}
		return contentStubsUrls;
	}

	private void loadAllImages(HashSet<String> contentUrls ) {
		List<NativeContentStub> contentStubs = RainbowWidgetDataService.this.getContentStubs(contentUrls);
		if ( contentStubs != null ) {
			for( NativeContentStub stub : contentStubs ) {
				// Each stub is requested with widget -1, so its completion goes through the
				// section check instead of one widget.
				requestImageBitmap(stub.getContentUrl(), stub.getSocialImageUrl(), stub.getSectionId(), -1);
			}
		 } else {
			// Nothing is requested when the cache returns null; only a warning is logged.
			Log.w(TAG,"unable to load content stubs getContentStubs returned null");
		 }
	}

	public static HashSet<String> getWidgetSectionsSelectedKeys( Context context, int widgetId ) {
		HashSet<String> widgetSectionDefault = new HashSet<String>();
		// The configured widget section is read fresh on each call and passed to PrefUtils as the
		// fallback set.
		defaultWidgetSection = RainbowApplication.getInstance().getConfig().getWidgetSection();
		widgetSectionDefault.add(defaultWidgetSection);
		return PrefUtils.getWidgetSectionsSelected(context,widgetId,widgetSectionDefault);
	}

	public static boolean userHasWidget(Context context)  {
		boolean hasWidget = false;
		if ( context == null ) return false;

		// A null ID array or an empty one both mean no widget of this provider is placed.
		int[] appWidgetsIds = RainbowWidgetDataService.getActiveIds(context);
		if ( appWidgetsIds != null && appWidgetsIds.length > 0 ) {
			hasWidget = true;
		}

		return hasWidget;
	}
}
