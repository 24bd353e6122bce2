/*
 * Identifies an ad creative by campaign id and creative id.
 */
package com.elberen.ad.module.adservice.model;

public class Identifier
{

    private String campaignId;
    private String creativeId;

}
