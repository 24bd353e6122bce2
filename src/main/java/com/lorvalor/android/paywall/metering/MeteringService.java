package com.lorvalor.android.paywall.metering;

import android.content.SharedPreferences;

import com.lorvalor.android.paywall.newdata.model.ArticleStub;
import com.lorvalor.android.paywall.newdata.model.ServiceConfigStub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Set;

/**
 * The article meter: counts the distinct articles read (within the rolling window when the config
 * has one) against the config's limit. An article already counted may be read again.
 */
public class MeteringService {
    static final String KEY_ARTICLES = "pw_meter_articles";
    static final String KEY_PAYWALLED = "pw_meter_paywalled";
    private static MeteringService instance;

    private final SharedPreferences preferences;
    private ServiceConfigStub config;

    public MeteringService(SharedPreferences preferences, ServiceConfigStub config) {
        this.preferences = preferences;
        this.config = config;
        instance = this;
    }

    public void setConfig(ServiceConfigStub config) {
        this.config = config;
    }

    public static boolean hasBeenPaywalled() {
        return instance != null && instance.preferences.getBoolean(KEY_PAYWALLED, false);
    }

    public static int getCurrentArticleCount() {
        return instance == null ? 0 : instance.readArticles().length();
    }

    public int getLimit() {
        if (config == null) return 0;
        return config.isRollingMeterEnabled() ? config.getMaxRollingArticleLimit() : config.getLimit();
    }

    /** True when the section is not metered (listed in the config's omitted sections). */
    public boolean isOmitted(String sectionId) {
        Set<String> omit = config == null ? null : config.getPwOmitSections();
        return sectionId != null && omit != null && omit.contains(sectionId);
    }

    /** Whether opening this article would go past the limit, without counting it. */
    public boolean isOverLimit(String sectionId, ArticleStub stub) {
        if (isOmitted(sectionId)) return false;
        JSONObject articles = readArticles();
        if (stub != null && stub.getLink() != null && articles.has(stub.getLink())) return false;
        return articles.length() >= getLimit();
    }

    /** Counts the article if the limit allows; returns true (and records it) when the limit is reached. */
    public boolean countArticle(String sectionId, ArticleStub stub) {
        if (isOverLimit(sectionId, stub)) {
            preferences.edit().putBoolean(KEY_PAYWALLED, true).apply();
            return true;
        }
        if (!isOmitted(sectionId) && stub != null && stub.getLink() != null) {
            JSONObject articles = readArticles();
            if (!articles.has(stub.getLink())) {
                try {
                    articles.put(stub.getLink(), System.currentTimeMillis());
                } catch (JSONException ignored) {
                }
                preferences.edit().putString(KEY_ARTICLES, articles.toString()).apply();
            }
        }
        return false;
    }

    private JSONObject readArticles() {
        JSONObject articles;
        try {
            articles = new JSONObject(preferences.getString(KEY_ARTICLES, "{}"));
        } catch (JSONException e) {
            articles = new JSONObject();
        }
        if (config != null && config.isRollingMeterEnabled()) {
            long oldest = System.currentTimeMillis() - config.getMaxRollingDays() * 86400000L;
            for (Iterator<String> it = articles.keys(); it.hasNext(); ) {
                if (articles.optLong(it.next()) < oldest) it.remove();
            }
        }
        return articles;
    }
}
