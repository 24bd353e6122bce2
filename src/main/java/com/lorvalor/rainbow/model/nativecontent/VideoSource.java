/*
 * Video providers; TweetItem stores TWITTER.name() as its content's provider name.
 */
package com.lorvalor.rainbow.model.nativecontent;

public enum VideoSource {
    YOUTUBE,
    POSTTV,
    VIMEO,
    INSTAGRAM,
    METHODE,
    TWITTER
}
