/*
 * Acts as a Volley listener that frees each Bitmap response with recycle as soon as it arrives and
 * ignores errors. The log tag and messages are kept as constructor properties.
 */
package com.lorvalor.rainbow.support

import android.graphics.Bitmap
import com.android.volley.Response
import com.android.volley.VolleyError

class BitmapRecyclingAndLoggingImageResponseListener(private var logTAG: String = "Syncer2",
                                                     private val logSuccessMessage: String,
                                                     private val logErrorMessage: String)
    : Response.ErrorListener, Response.Listener<Any> {

    override fun onErrorResponse(error: VolleyError?) {
    }

    /**
     * If the response is not a Bitmap, the as? cast yields null and nothing happens.
     */
    override fun onResponse(response: Any?) {
        (response as? Bitmap).let {
            // After recycle, the bitmap cannot be drawn, so no other code may keep using this
            // response.
            it?.recycle()
        }
    }

}
