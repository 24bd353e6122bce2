/*
 * Predicate that filterList uses to decide which items to keep.
 */
package com.lorvalor.rainbow.util

interface Condition<in T> {
    fun isSatisfy(item: T): Boolean
}
