package com.lorvalor.rainbow.migration

import com.google.gson.annotations.SerializedName

/*
Data class to migrate saved stories link to see our APIs
 */
data class SavedPreferences(
        @SerializedName("preferences")
        private var savedStories: List<Any>? = null
)
