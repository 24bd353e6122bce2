/*
 * Declares an empty interface with no methods for holders to implement.
 */
package com.lorvalor.rainbow.views.animators;

public interface AnimateViewHolder {
}
