/*
 * Holds one ad's display data: headline, content and image URLs, MIME type, tags, an order value
 * and an identifier.
 */
package com.elberen.ad.module.adservice.model;

public class Ad {

    private String headline;
    private String contentType;
    private String clickThruUrl;
    private String creativeType;
    private String contentUrl;
    private Tag[] tags;
    private Integer order;
    private String landscapeImageUrl;
    private String portraitImageUrl;
    private String mimeType;
    private Identifier uniqueId;

}
