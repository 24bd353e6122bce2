/*
 * Uploads locally cached saved stories to a preferences sync endpoint and clears the local table
 * once the server answers 200. Construction makes sure the shared SavedRetrofit service exists and
 * sets up a UTC timestamp formatter. migrate then reads the saved entries, builds the
 * authorization and device headers and a transactions body, and runs the call blocking on the IO
 * dispatcher. Nothing is sent when the cache returns no saved list.
 */
package com.lorvalor.rainbow.migration

import android.os.Build
import android.util.Log

import com.google.gson.GsonBuilder
import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.android.paywall.auth.AuthHelper
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.cache.CacheManager
import com.lorvalor.rainbow.migration.SavedRetrofit.PreferenceNetwork
import com.lorvalor.rainbow.model.NativeContentStub

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class SavedStoryMigration(private val cacheManager: CacheManager) {
    private val preferenceNetwork: PreferenceNetwork
    private val dateFormat: SimpleDateFormat

    /**
     * Get preference headers
     */
    private fun getPreferencesRequestHeaders(archive: Boolean): HashMap<String, String> {
        // The headers are built fresh on every call, so each request gets a new Request-ID and the
        // current access token, and the connector values are read from PaywallService each time.
        val context = RainbowApplication.getInstance().applicationContext
        val authHelper = AuthHelper.getInstance(context)
        val token = authHelper.accessToken
        val headers = HashMap<String, String>()
        headers.put("authorization", "Bearer $token")
        headers.put("clientId", PaywallService.getConnector().clientId)
        headers.put("Client-IP", PaywallService.getConnector().ipAddress)
        headers.put("Client-App", PaywallService.getConnector().appName)
        headers.put("Request-ID", UUID.randomUUID().toString())
        headers.put("deviceId", PaywallService.getConnector().deviceId)
        headers.put("Client-UserAgent", PaywallService.getConnector().userAgent)
        headers.put("Client-App-Version", PaywallService.getConnector().appVersion)
        headers.put("OS-Version", Build.VERSION.SDK_INT.toString())
        headers.put("Device-Name", Build.MANUFACTURER + "-" + Build.MODEL)
        // archive is sent as "true" or "false", and migrate always passes false.
        headers.put("archive", archive.toString())
        return headers
    }

    private fun constructSyncRequestBody(savedStoriesList: List<NativeContentStub>): SavedTransactionsRequest {

        val itemValueList = ArrayList<SavedItemValue>()
        for (savedStory in savedStoriesList) {
            // Each item is stamped with the time the request is built, not the time the story was
            // saved, formatted in UTC with the pattern set in init.
            val formattedDate = dateFormat.format(System.currentTimeMillis())
            val sourceUrl = savedStory.sourceUrl
            // stories without a source url are skipped; isDeleted = false
            if (sourceUrl != null) {
                val savedItemValue = SavedItemValue(sourceUrl, formattedDate, false)
                itemValueList.add(savedItemValue)
            }
        }
        // The logged count is taken after skipping, so three stories with one null sourceUrl log
        // 2.
        Log.d(TAG, "Syncing " + itemValueList.size + " saved stories")
        return SavedTransactionsRequest(itemValueList)
    }

    /**
     * Sync local saved stories with the preferences endpoint
     *
     * @return always true
     */
    suspend fun migrate(): Boolean = withContext(Dispatchers.IO) {
        // A null result or a null articles list skips the network call entirely, and migrate still
        // returns true.
        val savedStories = cacheManager.getSavedEntries(0)?.articles

        if (savedStories != null) {
            // execute() blocks, which is why the body runs on Dispatchers.IO, and an IOException
            // thrown by it propagates to the caller instead of reaching the return.
            val response = preferenceNetwork.syncSavedArticlesList(
                    getPreferencesRequestHeaders(false),
                    constructSyncRequestBody(savedStories)).execute()
            Log.d(TAG, "Sync response: " + response.body()?.toString())
            // Only exactly 200 clears the table; any other code, even another 2xx, keeps the local
            // stories so that a later migrate sends them again.
            if (response.code() == 200) {
                // clear out saved stories
                cacheManager.clearSavedTable()
            } else {
                Log.d(TAG, "Invalid response code=" + response.code())
            }
        }
        true
    }

    /**
     * Runs after the property initializers; the first instance creates the Retrofit service and
     * stores it on the singleton, and later instances reuse it.
     */
    init {


        if (SavedRetrofit.instance.preferenceNetwork == null) {
            val gsonBuilder = GsonBuilder()
            val gson = gsonBuilder.create()
            val converterFactory = GsonConverterFactory.create(gson)

            SavedRetrofit.instance.preferenceNetwork = Retrofit.Builder()
                    .baseUrl("https://login.publisher.example/")
                    .client(SavedRetrofit.instance.client)
                    .addConverterFactory(converterFactory)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(PreferenceNetwork::class.java)
        }

        preferenceNetwork = SavedRetrofit.instance.preferenceNetwork!!


        // The trailing Z is a literal, so setting the UTC zone on the next line is what makes the
        // stamped time match it.
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        private val TAG = SavedStoryMigration::class.java.simpleName
    }
}
