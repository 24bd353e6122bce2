/*
 * Item contract: switch bright or full mode, apply a bright-to-full scale, scroll to top, report
 * section color.
 */
package com.lorvalor.rainbow.views.phlick;

import com.lorvalor.rainbow.views.QualityAdjustableView;

public interface PhlickHolder extends QualityAdjustableView {
    void turnFullModeOn();

    void setBrightToFullTransition(float scaleY, int position);

    void scrollToTop();

    void turnBrightModeOn(int position);

    int getSectionColor();
}
