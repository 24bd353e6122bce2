/*
 * Gives free-trial ad entries their own NativeContentStub subclass, with no added fields and no
 * type change.
 */
package com.lorvalor.rainbow.model;

public class FreeTrialAdContentStub extends NativeContentStub {

    public FreeTrialAdContentStub() {
        super();
    }

}
