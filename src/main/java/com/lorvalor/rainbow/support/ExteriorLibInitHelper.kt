/*
 * Base type whose companion returns the flavour's library-init helper by asking
 * ExteriorLibInitHelperCreator.
 */
package com.lorvalor.rainbow.support

abstract class ExteriorLibInitHelper {

    companion object {
        fun getAppFlavourHelper(): PlaystoreExteriorLibInitHelper {
            return ExteriorLibInitHelperCreator.getAppFlavourHelper()
        }
    }

}
