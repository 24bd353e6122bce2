/*
 * Holds sync timing settings. These are two stale-content timeouts with defaults of 7 days
 * (604,800,000 ms) and 2 days (172,800,000 ms), two default refresh rates, and
 * foreground/background refresh rate pairs for each device and network. getRefreshRateConfig
 * rebuilds keys from two flags as device type plus -wifi or -cell, so the map given to
 * setRefreshRateConfigs must use that naming, as RefreshRateConfig.parseJson produces.
 */
package com.lorvalor.rainbow.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncConfig implements Serializable {

    /*** Syncing timeout (in milliseconds) after which a section's article content is considered 'stale' **/
    public static final long REDUCED_SYNC_TIMEOUT_DEFAULT = TimeUnit.DAYS.toMillis(7);

    /** Sync timeout for text (and audio if any) only content downloads **/
    public static final long TEXT_ONLY_SYNC_TIMEOUT_DEFAULT = TimeUnit.DAYS.toMillis(2);

    /**
     * Suffixes and device types together form the refresh map keys; e.g. phone plus -wifi gives
     * phone-wifi.
     */
    public static final String WIFI_KEY_APPEND = "-wifi";
    public static final String CELL_KEY_APPEND = "-cell";
    public static final String PHONE_TYPE = "phone";
    public static final String TABLET_TYPE = "tablet";

    /** Timeout in milliseconds to sync full content **/
    private long reducedSyncTimeout = REDUCED_SYNC_TIMEOUT_DEFAULT;
    /** Timeout in milliseconds to sync text (+audio) only **/
    private long textOnlySyncTimeout = TEXT_ONLY_SYNC_TIMEOUT_DEFAULT;

    /**
     * These fields have no initializer, so both default rates read 0 until set.
     */
    private long defaultRefreshRate;
    private long defaultPassiveRefreshRate;
    private Map<String, RefreshRateConfig> refreshRateConfigs;

    public long getReducedSyncTimeout() {
        return reducedSyncTimeout;
    }

    public void setReducedSyncTimeout(final long reducedSyncTimeout) {
        this.reducedSyncTimeout = reducedSyncTimeout;
    }

    public long getTextOnlySyncTimeout() {
        return textOnlySyncTimeout;
    }

    public void setTextOnlySyncTimeout(final long textOnlySyncTimeout) {
        this.textOnlySyncTimeout = textOnlySyncTimeout;
    }

    public void setDefaultRefreshRate( long defaultRefreshRate ) {
        this.defaultRefreshRate = defaultRefreshRate;
    }
    
    /**
     * Takes a boxed Long that is unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public void setDefaultPassiveRefreshRate( Long defaultPassiveRefreshRate ) {
        this.defaultPassiveRefreshRate = defaultPassiveRefreshRate;
    }

    public void setRefreshRateConfigs( Map<String, RefreshRateConfig> refreshRateConfigs ) {
        this.refreshRateConfigs = refreshRateConfigs;
    }

    public long getDefaultRefreshRate() {
        return defaultRefreshRate;
    }

    public long getDefaultPassiveRefreshRate() {
        return defaultPassiveRefreshRate;
    }

    /**
     * Returns null when no map is set or it is empty, and also when the built key is absent; e.g.
     * isWifi false and isPhone false look up tablet-cell.
     */
    public RefreshRateConfig getRefreshRateConfig( boolean isWifi, boolean isPhone ) {
        if( refreshRateConfigs == null || refreshRateConfigs.isEmpty() ) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append( isPhone ? PHONE_TYPE: TABLET_TYPE );
        sb.append( isWifi ? WIFI_KEY_APPEND : CELL_KEY_APPEND );
        return refreshRateConfigs.get( sb.toString() );
    }

    public static class RefreshRateConfig {

        private final long foregroundRate;
        private final long backgroundRate;

        public RefreshRateConfig( long foregroundRate, long backgroundRate ) {
            this.backgroundRate = backgroundRate;
            this.foregroundRate = foregroundRate;
        }
        
        /**
         * Each array element needs a type string and both wifi and cell objects, since
         * getJSONObject and getString throw JSONException when a key is missing. A network block
         * lacking either rate is skipped instead. A repeated type replaces the earlier entries for
         * that key.
         */
        public static Map<String, RefreshRateConfig>parseJson(JSONArray refreshRateConfigJson) throws JSONException {
            int size = refreshRateConfigJson.length();
            Map<String, RefreshRateConfig> refreshConfigs = new HashMap<>(size);
            for (int i=0; i<size; i++) {
                JSONObject deviceConfig = refreshRateConfigJson.getJSONObject( i );
                RefreshRateConfig wifiConfig = parseConfigType( deviceConfig.getJSONObject( "wifi" ) );
                if (wifiConfig != null) {
                    refreshConfigs.put( deviceConfig.getString( "type" ) + WIFI_KEY_APPEND, wifiConfig );
                }
                RefreshRateConfig cellConfig = parseConfigType( deviceConfig.getJSONObject( "cell" ) );
                if (cellConfig != null) {
                    refreshConfigs.put( deviceConfig.getString( "type" ) + CELL_KEY_APPEND, cellConfig );
                }
            }
            return refreshConfigs;
        }

        /**
         * Returns a config only when both foregroundRefreshRate and backgroundRefreshRate are
         * present. Otherwise it returns null, which parseJson treats as no entry.
         */
        private static RefreshRateConfig parseConfigType( JSONObject configJson ) throws JSONException {
            if(configJson.has( "foregroundRefreshRate" ) && configJson.has( "backgroundRefreshRate" ) ) {
                return new RefreshRateConfig( configJson.getLong( "foregroundRefreshRate" ), configJson.getLong( "backgroundRefreshRate" ) );
            }
            return null;
        }

        public long getForegroundRate() {
            return foregroundRate;
        }

        public long getBackgroundRate() {
            return backgroundRate;
        }
    }
}
