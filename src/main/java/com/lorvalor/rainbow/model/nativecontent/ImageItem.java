/*
 * Image block that parses its size as Floats and exposes it through GenericImage as truncated
 * Integers. It reads the caption from fullcaption and forces centre placement for header items.
 * The bright, upscale, zoom and live flags can only be read.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.lorvalor.rainbow.util.gson.Required;

public class ImageItem extends BaseItem implements GenericImage {
    public static final String JSON_NAME = "image";

    @Required public String imageURL;
    public Float imageWidth;
    public Float imageHeight;
    public String title;
    public String blurb;
    public String fullcaption;
    private String hyperlink;
    private String widthFactor;
    private String placement;
    private boolean suppressZoom = false;
    private boolean liveImage;
    private boolean isBright = false;
    private boolean upscale = true;

    /**
     * Leaves every field at its declared default, for example upscale true and suppressZoom false.
     */
    public ImageItem() {}

    /**
     * Sets only the URL and size; title, captions, placement and flags keep their defaults.
     */
    public ImageItem(String imageURL, Float imageWidth, Float imageHeight) {
        this.imageURL = imageURL;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    @Override
    public String getBlurb() {
        return blurb;
    }

    @Override
    public String getWidthFactor() {
        return widthFactor;
    }

    @Override
    public String getPlacement()
    {
        // Header items ignore the stored placement and always report center. Other items return
        // the stored value as is, which may be null.
        if( isHeader() ){
            return "center";
        }
        return placement;
    }

    @Override
    public Integer getImageWidth() {
        // Truncates toward zero, so 1199.6 gives 1199, while null stays null.
        return imageWidth == null ? null : imageWidth.intValue();
    }

    @Override
    public Integer getImageHeight() {
        return imageHeight == null ? null : imageHeight.intValue();
    }

    @Override
    public boolean getSuppressZoom() {
        return suppressZoom;
    }

    @Override
    public String getImageCaption() {
        return fullcaption;
    }

    @Override
    public String getHyperLink() {
        return hyperlink;
    }

    @Override
    public boolean isLiveImage() {
        return liveImage;
    }

    public boolean isBright() {
        return isBright;
    }

    public boolean isUpscale() {
        return upscale;
    }

}
