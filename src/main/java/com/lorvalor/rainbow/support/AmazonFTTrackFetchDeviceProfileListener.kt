/*
 * Declares a TrackFetchDeviceProfileListener bound at construction to an optional Context and to
 * one AMAZON_FT_LOGIN_PROMO_TYPE value.
 */
package com.lorvalor.rainbow.support

import android.content.Context
import com.lorvalor.rainbow.TrackFetchDeviceProfileListener
import com.lorvalor.rainbow.util.tracking.Measurement

class AmazonFTTrackFetchDeviceProfileListener(private val context: Context?, private val type: Measurement.AMAZON_FT_LOGIN_PROMO_TYPE) :
        TrackFetchDeviceProfileListener
