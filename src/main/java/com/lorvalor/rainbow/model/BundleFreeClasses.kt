/*
 * Declares a class with no members, state or behavior of its own.
 */
package com.lorvalor.rainbow.model

class BundleFreeClasses
