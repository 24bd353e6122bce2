package com.elberen.ad.module.utils;

/** Body and status code of one HTTP call to the ad collector. */
public class AdHttpResponse {
    public String content;
    public int responseCode;
}
