package com.elberen.ad.module.utils;

/** An immutable pair of values. */
public class AdPair<F, S> {
    public final F f;
    public final S s;

    public AdPair(F f, S s) {
        this.f = f;
        this.s = s;
    }
}
