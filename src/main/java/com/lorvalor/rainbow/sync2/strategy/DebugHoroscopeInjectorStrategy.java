/*
 * Builds a fixed horoscopes section layout whose lead story and single article both point at the
 * given URL. It stores the layout in the syncer's cache and database, then posts a layout update
 * event naming that section, all synchronously, and returns null.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.cache.ICacheManager;
import com.lorvalor.rainbow.event.LayoutUpdateEvent;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.TopStoryNativeContentStub;
import com.lorvalor.rainbow.sync2.Syncer2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * A Debug only strategy which injects a default fake horoscope layout into cache manager
 *
 */
public final class DebugHoroscopeInjectorStrategy extends Syncer2.SyncerStrategy {

    private final String url;

    public DebugHoroscopeInjectorStrategy(final String url) {
        this.url = url;
    }

    @Override
    public Object run(final Syncer2 syncer) {
        final ICacheManager cacheManager = syncer.syncContext.getCacheManager();
        SectionLayout layout = new SectionLayout();
        layout.setName("horoscopes");
        layout.setId("horoscopes");
        TopStoryNativeContentStub lead = new TopStoryNativeContentStub();
        lead.setSectionImageUrl("asset://horoscope/horoscopes_cover_phone.jpg");
        lead.setContentUrl(url);
        layout.setLeadStory(lead);

        // The article uses the same asset image as the lead, with the title Horoscopes.
        HoroscopeContentStub hStub = new HoroscopeContentStub("asset://horoscope/horoscopes_cover_phone.jpg");
        hStub.setSectionId(layout.getName());
        hStub.setContentUrl(url);
        hStub.setTitle("Horoscopes");
        ArrayList<NativeContentStub> hArticles = new ArrayList<>();
        hArticles.add(hStub);
        layout.setArticles(hArticles);
        layout.setBgcolor("#DFC463");
        // The layout goes into the cache map before the database write, and the event is posted
        // only after both, so listeners are told once the layout has been stored.
        cacheManager.putLayoutIntoMap("horoscopes", layout);
        cacheManager.writeLayoutToDb();
        LayoutUpdateEvent layoutEvent = new LayoutUpdateEvent();
        // Listeners receive only the section id horoscopes, the same key used for the cache entry.
        layoutEvent.layoutsUpdatedList.add("horoscopes");
        EventBus.getDefault().post(layoutEvent);
        return null;
    }
}
