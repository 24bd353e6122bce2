/*
 * Wraps a list of sections in a serializable response value.
 */
package com.lorvalor.rainbow.model

import java.io.Serializable

data class RainbowToolResponse(val sections: List<Section>) : Serializable
