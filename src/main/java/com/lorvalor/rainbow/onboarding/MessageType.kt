/*
 * Defines three message categories as plain enum constants with no extra data.
 */
package com.lorvalor.rainbow.onboarding

enum class MessageType {
    UNSUPPORTED,
    MIGRATION,
    MIGRATION_SIGN_IN
}
