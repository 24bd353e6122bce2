/*
 * Assigns each concrete content item class an integer type id through a static map shared by all
 * instances. The first constructor call fills the map, and later instances reuse it, so every
 * instance answers from the same table. getTypeForItem looks the item up by the fully qualified
 * name of its runtime class.
 */
package com.lorvalor.rainbow.model.nativecontent;

import java.util.HashMap;
import java.util.Map;

/**
  Maps Item classes to item type ids by class name, so all Item classes need unique names.
 */
public class ItemEnumirator {
    /**
     * Static, so all instances share it; it is null until the first constructor call fills it.
     */
    private static Map<String, Integer> itemMap;

    /**
     * Distinct ids returned by getTypeForItem, each paired with one item class in the constructor.
     */
    public static final int ITEM_TYPE_UNKNOWN = 1;
    public static final int ITEM_TYPE_IMAGE = 2;
    public static final int ITEM_TYPE_SANATIZED_HTML = 3;
    public static final int ITEM_TYPE_VIDEO = 5;
    public static final int ITEM_TYPE_INSTAGRAM = 6;
    public static final int ITEM_TYPE_TWEET = 7;
    public static final int ITEM_TYPE_GALLERY = 8;
    public static final int ITEM_TYPE_TITLE = 9;
    public static final int ITEM_TYPE_DECK = 10;
    public static final int ITEM_TYPE_BYLINE = 11;
    public static final int ITEM_TYPE_PULLQUOTE = 12;
    public static final int ITEM_TYPE_BACKSTORY = 13;
    public static final int ITEM_TYPE_EMBEDDED_CONTENT = 14;
    public static final int ITEM_TYPE_TOP_DECK = 15;
    public static final int ITEM_TYPE_AUTHOR_INFO = 16;
    public static final int ITEM_TYPE_ANIMATED_VIDEO = 17;
    public static final int ITEM_TYPE_AUTO_BRIGHT = 18;
    public static final int ITEM_TYPE_LIST = 19;
    public static final int ITEM_TYPE_LIVE_BLOG = 20;
    public static final int ITEM_TYPE_FACEBOOK = 21;
    public static final int ITEM_TYPE_PODCAST = 22;
    public static final int ITEM_TYPE_INTERSTITIAL_LINK = 23;

    /**
     * The null check makes the filling happen only once. Each listed class gets a distinct
     * constant, and a class left off this list has no id.
     */
    public ItemEnumirator() {
        if (itemMap == null) {
            itemMap = new HashMap<>();
            itemMap.put(UnknownItem.class.getName(), ITEM_TYPE_UNKNOWN);
            itemMap.put(ImageItem.class.getName(), ITEM_TYPE_IMAGE);
            itemMap.put(SanatizedHtmlItem.class.getName(), ITEM_TYPE_SANATIZED_HTML);
            itemMap.put(AutoBrightItem.class.getName(), ITEM_TYPE_AUTO_BRIGHT);
            itemMap.put(VideoItem.class.getName(), ITEM_TYPE_VIDEO);
            itemMap.put(InstagramItem.class.getName(), ITEM_TYPE_INSTAGRAM);
            itemMap.put(TweetItem.class.getName(), ITEM_TYPE_TWEET);
            itemMap.put(GalleryItem.class.getName(), ITEM_TYPE_GALLERY);
            itemMap.put(TitleItem.class.getName(), ITEM_TYPE_TITLE);
            itemMap.put(DeckItem.class.getName(), ITEM_TYPE_DECK);
            itemMap.put(BylineItem.class.getName(), ITEM_TYPE_BYLINE);
            itemMap.put(PullQuote.class.getName(), ITEM_TYPE_PULLQUOTE);
            itemMap.put(BackstoryItem.class.getName(), ITEM_TYPE_BACKSTORY);
            itemMap.put(EmbeddedItem.class.getName(), ITEM_TYPE_EMBEDDED_CONTENT);
            itemMap.put(TopDeckItem.class.getName(), ITEM_TYPE_TOP_DECK);
            itemMap.put(AuthorInfoItem.class.getName(), ITEM_TYPE_AUTHOR_INFO);
            itemMap.put(AnimatedVideoItem.class.getName(), ITEM_TYPE_ANIMATED_VIDEO);
            itemMap.put(ListItem.class.getName(), ITEM_TYPE_LIST);
            itemMap.put(LiveBlogItem.class.getName(), ITEM_TYPE_LIVE_BLOG);
            itemMap.put(FacebookItem.class.getName(), ITEM_TYPE_FACEBOOK);
            itemMap.put(PodcastItem.class.getName(), ITEM_TYPE_PODCAST);
            itemMap.put(InterstitialLinkItem.class.getName(), ITEM_TYPE_INTERSTITIAL_LINK);
        }
    }

    /**
     * Keys on the exact runtime class, so a subclass of a listed class is not found. For an
     * unlisted class, get returns null and unboxing it to int throws NullPointerException. A null
     * argument throws on getClass.
     */
    public int getTypeForItem(Item itemToCheck) {
        return itemMap.get(itemToCheck.getClass().getName());
    }

}
