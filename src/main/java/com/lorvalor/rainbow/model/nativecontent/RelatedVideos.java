/*
 * VideoContent subtype that adds no fields or methods of its own.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class RelatedVideos extends VideoContent {
}
