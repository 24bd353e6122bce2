/*
 * Declares an empty model class with no fields or behaviour.
 */
package com.lorvalor.rainbow.adapters.models

class AmazonFTLoginPromoModel
