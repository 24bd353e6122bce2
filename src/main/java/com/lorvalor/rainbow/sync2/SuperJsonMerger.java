/*
 * Pairs a main and an alternative super-manifest description as final references; the class holds
 * both and does no merging itself.
 */
package com.lorvalor.rainbow.sync2;

public final class SuperJsonMerger {

    public final SuperJsonMeta mainSJ;
    public final SuperJsonMeta alternativeSJ;

    public SuperJsonMerger(SuperJsonMeta mainSJ, SuperJsonMeta alternativeSJ) {
        this.mainSJ = mainSJ;
        this.alternativeSJ = alternativeSJ;
    }
}
