/*
 * Runs one collect request on the IntentService worker thread. It looks up a CollectConfig by the
 * string extra through AdConstants and reads an optional CollectItem extra. It then hands both to
 * GenericCollectRequestProcessor. Without a config it logs and stops; a failure reading the item
 * leaves it null, and processing still runs.
 */
package com.elberen.ad.module.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.elberen.ad.module.AdConstants;
import com.elberen.ad.module.collect.CollectConfig;
import com.elberen.ad.module.collect.CollectItem;
import com.elberen.ad.module.collect.GenericCollectRequestProcessor;

public class CollectAsyncIntentService extends IntentService {
    private static final String Tag = "CollectAsyncIntentService";

    public CollectAsyncIntentService() {
        super("CollectAsyncIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        CollectConfig collectConfig = null;
        CollectItem collectItem = null;
        try {
            collectConfig = AdConstants.getCollectConfig((String) intent.getSerializableExtra("com.elberen.ad.module.CollectConfig"));
            // A null config is turned into an exception so the catch below logs it and returns,
            // just as it does for a lookup or cast failure.
            if (collectConfig == null) {
                throw new Exception("CollectConfig is null");
            }
        } catch (Exception e) {
            Log.e(Tag, "Unable to get CollectConfig from Intent extras", e);
            return;
        }
        try {
            collectItem = (CollectItem) intent.getSerializableExtra("com.elberen.ad.module.CollectItem");
        } catch (Exception e) {
            Log.e(Tag, "Unable to get get CollectItem from Intent extras", e);
        }

        try {
            GenericCollectRequestProcessor genericCollectRequestProcessor = new GenericCollectRequestProcessor(collectItem, collectConfig);
            genericCollectRequestProcessor.processCollectRequest();
        } catch (Exception e) {
            Log.e(Tag, "GenericCollectRequestProcessor.processCollectRequest", e);

        }

    }

}
