/*
 * Turns an incoming view intent into an article URL and hands it to the main activity. A non-null
 * referrer marks the launch as a deep link. The URI is then normalised: the known news host is
 * rewritten to http, a host-less URI reopens the main activity with no article, and other input
 * shows the error view. When the URL analyser allows native opening, a cache lookup runs on an io
 * thread and its result is handled on the main thread before launching. Otherwise the activity
 * launches directly.
 */
package com.lorvalor.rainbow.activities;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.WPUrlAnalyser;
import com.lorvalor.rainbow.database.NativeContentEntry;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.internal.util.ActionSubscriber;
import rx.schedulers.Schedulers;

public class SearchableActivity extends BaseActivity {
	private View errorCurtain;
	ProgressBar progressBar;
	/**
	 * Set only for deep links whose wpmk query parameter is exactly "1". It is forwarded as an
	 * intent extra.
	 */
	private boolean isWpmmArticle = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchable);
		errorCurtain = findViewById(R.id.single_article_error_curtain);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		boolean isDeepLinkOrginated;

		// Get the intent data and the referrer
		Intent intent = getIntent();
		Uri intentData = intent.getData();
		Uri referrer =getReferrer();
		// Any referrer counts as a deep link. The getReferrer override below supplies one on API
		// levels below 22.
		isDeepLinkOrginated = referrer == null ? false: true;
		if (isDeepLinkOrginated) {
			if(intentData != null) {
				String wpmkValue = intentData.getQueryParameter("wpmk");
				this.isWpmmArticle = (!TextUtils.isEmpty(wpmkValue) && wpmkValue.equals("1"))?true:false;
			}
			Measurement.trackDeepLink(intentData);
		}

		String sourceURI=null;
		if (intentData != null && ("wp-android-rainbow".equals(intentData.getScheme()) ||
				"elberen-national".equals(intentData.getScheme()) ||
				"https".equals(intentData.getScheme()) ||
				"http".equals(intentData.getScheme()))){
			String scheme = intentData.getScheme();
			String trimmedUri = intentData.toString().trim();
			if(intentData.getHost() != null && intentData.getHost().equals("www.news-site.example")) {
				sourceURI="http"+trimmedUri.substring(scheme.length(), trimmedUri.length());
			} else if(TextUtils.isEmpty(intentData.getHost())){
				// The empty string is kept distinct from null. Empty reopens the main activity,
				// while null (an unmatched scheme or any other host) leads to showError.
				sourceURI="";
			}
		}
		if ("".equals(sourceURI)) {
			Intent baseActivityIntent = new Intent(this, Utils.getMainActivityClass(this));
			startActivity(baseActivityIntent);
			finish();
		} else if (sourceURI != null) {
			if (WPUrlAnalyser.getWPUrlAnalyser().canTryToOpenArticleNatively(sourceURI, this)) {
				final String finalSourceUrl =sourceURI;
				Observable<NativeContentEntry> observable = Observable.fromCallable(new Callable<NativeContentEntry>() {
					@Override
					public NativeContentEntry call() throws Exception {
						// Runs on the io scheduler. An exception thrown here reaches onError
						// rather than onNext.
						return RainbowApplication.getInstance().getCacheManager().getNativeContentEntry(finalSourceUrl);
					};
				}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
				final boolean isDeepLinkOrginated_final = isDeepLinkOrginated;
				Action1<NativeContentEntry> onNext = new Action1<NativeContentEntry>() {
					@Override
					public void call(final NativeContentEntry nce) {
						String urlToLoad =finalSourceUrl;
						// A cached content URL replaces the source URL. A null entry or a null URL
						// falls back to the normalised source.
						if (nce!=null && nce.getContentUrl()!=null) {
							urlToLoad = nce.getContentUrl();
						}
						launchBaseMainActivityWithURL(urlToLoad, isDeepLinkOrginated_final,isWpmmArticle);
						// Finishes only after a successful lookup. On error the activity stays
						// open so the error view remains visible.
						finish();
					}
				};

				Action1<Throwable> onError = new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						showError();
					}
				};
				final Action0 onCompleted = Actions.empty();

				Subscription subscription = observable.subscribe(new ActionSubscriber<>(onNext, onError, onCompleted));
				// Kept in the composite inherited from BaseActivity, alongside the activity's
				// other subscriptions.
				compSubscription.add(subscription);
			} else {
				launchBaseMainActivityWithURL(sourceURI, isDeepLinkOrginated,isWpmmArticle);
				finish();
			}
		} else {
			showError();
		}
	}

	/**
	 * The main activity recognises the request by the action string and reads the article URL from
	 * the intent data, with both flags passed as extras.
	 */
	private void launchBaseMainActivityWithURL(String resultURL, boolean isDeepLinkOrginated,boolean isWpmmArticle) {
		Intent baseActivityIntent = new Intent(this, Utils.getMainActivityClass(this));
		baseActivityIntent.setAction("co.lorvalor.rainbow.action_open_article_from_search");
		baseActivityIntent.setData(Uri.parse(resultURL));
		baseActivityIntent.putExtra("co.lorvalor.rainbow.deep_linking_flag", isDeepLinkOrginated);
		baseActivityIntent.putExtra("com.lorvalor.rainbow.wpmm_article_flag", isWpmmArticle);
		startActivity(baseActivityIntent);
	}


	private void showError()
	{
		if(progressBar != null)
		{
			progressBar.setVisibility(View.GONE);

		}
		// Falls back to a toast and finishes when the layout has no error view, since nothing else
		// would show the failure.
		if(errorCurtain != null)
		{
			errorCurtain.setVisibility(View.VISIBLE);

		}
		else
		{
			Toast.makeText(this, "Unable to open article, please try later!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public Uri getReferrer () {
		// From API 22 the platform computes the referrer. Earlier versions read the REFERRER extra
		// first, then REFERRER_NAME parsed as a URI, and return null if neither is present.
		if(Build.VERSION.SDK_INT >= 22) {
			return super.getReferrer();
		} else {
			Intent intent = getIntent();
			Uri referrer = intent.getParcelableExtra("android.intent.extra.REFERRER");
			if (referrer != null) {
				return referrer;
			}
			String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
			if (referrerName != null) {
				try {
					return Uri.parse(referrerName);
				} catch (ParseException e) {
					return null;
				}
			}
			return null;
		}
	}
}
