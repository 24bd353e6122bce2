/*
 * Holds a primary and a secondary section, plus a force version that defaults to zero.
 */
package com.lorvalor.rainbow.sync2;

import com.lorvalor.rainbow.model.Section;

public final class SectionMeta {
    public Section primary;
    public Section secondary;
    public int forceVersion = 0;

}
