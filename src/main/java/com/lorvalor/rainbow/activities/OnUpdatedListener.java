/*
 * Callback that receives an updated list of content stubs.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.model.NativeContentStub;

import java.util.List;

public interface OnUpdatedListener {
    void onUpdated(List<NativeContentStub> data);
}
