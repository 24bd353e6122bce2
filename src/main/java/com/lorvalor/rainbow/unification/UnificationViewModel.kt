/*
 * Supplies a fixed store deep-link URI for the app listing and holds no state.
 */
package com.lorvalor.rainbow.unification

import android.net.Uri
import androidx.lifecycle.ViewModel

class UnificationViewModel : ViewModel() {
    companion object {
        @JvmStatic
        fun getAppStoreUrl(): Uri =
            Uri.parse("market://details?id=com.lorvalor.android")
    }
}
