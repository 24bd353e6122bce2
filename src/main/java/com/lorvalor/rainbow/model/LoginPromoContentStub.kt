package com.lorvalor.rainbow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A model class for login promo items.
 */
class LoginPromoContentStub: NativeContentStub, Parcelable {
    constructor() {
        // 4 is the type value the list deserializer maps to this class.
        type = 4
    }

    constructor(parcel: Parcel): super(4, parcel) {
        type = 4
    }
}
