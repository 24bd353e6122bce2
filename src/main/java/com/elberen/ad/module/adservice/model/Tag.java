/*
 * A tag attached to an ad, with id, name and catagory.
 */
package com.elberen.ad.module.adservice.model;

public class Tag
{
    private Integer tagId;
    private String tagName;
    private String catagory;

}
