/*
 * Holds one process-wide SavedRetrofit with a cache-less OkHttpClient and a lazily assigned
 * Retrofit service for the saved-stories sync POST.
 */
package com.lorvalor.rainbow.migration

import java.util.HashMap

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

class SavedRetrofit private constructor() {
    /**
     * Starts null and is assigned by the first SavedStoryMigration that finds it unset.
     */
    var preferenceNetwork: PreferenceNetwork? = null
        get() = field
    val client: OkHttpClient = OkHttpClient.Builder().cache(null).build()

    interface PreferenceNetwork {
        @POST("/identity/pref/saved_stories/sync")
        fun syncSavedArticlesList(
                @HeaderMap preferenceHeaders: HashMap<String, String>,
                @Body preferenceBody: SavedTransactionsRequest): Call<SavedPreferences>
    }

    companion object {
        private val TAG = SavedRetrofit::class.java.simpleName
        @Volatile
        private var cached: SavedRetrofit? = null

        /**
         * The volatile read skips the lock once the instance exists, and the second check under
         * the lock stops two threads from each building one.
         */
        val instance: SavedRetrofit
            get() = cached ?: synchronized(this) {
                cached ?: SavedRetrofit().also { cached = it }
            }

    }
}
