package com.lorvalor.rainbow.network;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Use this to annotate your final request child class to indicate no URL rewrite through IS
 * should happen for this request.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NoUrlRewriteRequest {}
