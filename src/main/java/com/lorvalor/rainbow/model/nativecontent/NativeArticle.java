package com.lorvalor.rainbow.model.nativecontent;

/**
 * Concrete NativeContent used for article and wordpress story content.
 */
public class NativeArticle extends NativeContent {

}
