package com.lorvalor.rainbow.model.nativecontent;

/**
 * Quote block with content text, an attribution and a placement; only the placement can be changed
 * after construction.
 */
public class PullQuote extends BaseItem {
    public static final String JSON_NAME = "pull_quote";

    private String content;
    private String attribution;
    private String placement = "center";

    /**
     * Stores all three arguments as given, so a null placement replaces the center default.
     */
    public PullQuote(String placement, String content, String attribution) {
        this.placement = placement;
        this.content = content;
        this.attribution = attribution;
    }

    public String getContent() {
        return content;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
