/*
 * Names three presentation styles for onboarding commands: two button colours and plain text.
 */
package com.lorvalor.rainbow.onboarding

enum class CommandStyle {
    BLUE_BUTTON,
    WHITE_BUTTON,
    TEXT
}
