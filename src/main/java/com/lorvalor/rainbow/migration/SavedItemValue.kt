package com.lorvalor.rainbow.migration

import com.google.gson.annotations.SerializedName

/*
Data class to migrate saved stories link to see our APIs
 */
data class SavedItemValue(@SerializedName("canonicalURL")
                          private val contentURL: String,
                          @SerializedName("lastUpdated")
                          private val lastUpdated: String,
                          @SerializedName("isDeleted")
                          private val isDeleted: Boolean
)
