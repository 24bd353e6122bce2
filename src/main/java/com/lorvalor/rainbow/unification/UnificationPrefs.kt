/*
 * Keeps the unification dialog and migration flags in the private "UnificationPrefs" shared
 * preferences file. The dialog's last-shown time and the frequency from the app config together
 * decide whether it is due. Every write uses apply, which commits in the background without
 * returning a result.
 */
package com.lorvalor.rainbow.unification

import android.content.Context
import com.lorvalor.rainbow.RainbowApplication

class UnificationPrefs {
    companion object {
        // The dialog is due again once the configured interval has passed since it was last shown
        @JvmStatic
        fun shouldShowUnificationDialog(context: Context): Boolean {
            // The interval comes from the app-wide config, not from the context passed in.
            val frequencyInMinutes = RainbowApplication.getInstance().config.unificationOnboardingConfig.frequencyInMinutes
            val shownTime = context.getSharedPreferences("UnificationPrefs", Context.MODE_PRIVATE)
                .getLong("PREF_DIALOG_SHOWN", 0L)
            // Example: with a frequency of 60, the interval is 60 × 60 × 1000 = 3,600,000 ms. If
            // nothing has been stored, shownTime is 0, so any current clock time counts as due.
            return System.currentTimeMillis() >= shownTime + frequencyInMinutes * 60 * 1000L
        }

        /**
         * True only once a positive time has been stored. The default of 0 reads as never shown.
         */
        @JvmStatic
        fun isUnificationDialogShown(context: Context): Boolean =
            context.getSharedPreferences("UnificationPrefs", Context.MODE_PRIVATE)
                .getLong("PREF_DIALOG_SHOWN", 0L) > 0L

        /**
         * timeInMs is compared with System.currentTimeMillis in shouldShowUnificationDialog, so it
         * must be epoch milliseconds. Storing 0 resets the dialog to "never shown".
         */
        @JvmStatic
        fun setUnificationDialogShown(context: Context, timeInMs: Long) =
            context.getSharedPreferences("UnificationPrefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("PREF_DIALOG_SHOWN", timeInMs)
                .apply()

        /**
         * This only writes the flag. No reader of this key appears here.
         */
        @JvmStatic
        fun setClickedMigrationCTA(context: Context, ctaClicked: Boolean) =
            context.getSharedPreferences("UnificationPrefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("PREF_MIGRATE_CTA_CLICKED", ctaClicked)
                .apply()

        /**
         * Defaults to false when the key was never written.
         */
        @JvmStatic
        fun shouldTransferUserInfo(context: Context) =
            context.getSharedPreferences("UnificationPrefs", Context.MODE_PRIVATE)
                .getBoolean("PREF_TRANSFER_USER_INFO", false)

        @JvmStatic
        fun setTransferUserInfo(context: Context, transfer: Boolean) =
            context.getSharedPreferences("UnificationPrefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("PREF_TRANSFER_USER_INFO", transfer)
                .apply()

        /**
         * Defaults to false until setHasMigratedToClassic stores true.
         */
        @JvmStatic
        fun hasMigratedToClassic(context: Context) =
            context.getSharedPreferences("UnificationPrefs", Context.MODE_PRIVATE)
                .getBoolean("PREF_MIGRATED", false)

        @JvmStatic
        fun setHasMigratedToClassic(context: Context, hasMigrated: Boolean) =
            context.getSharedPreferences("UnificationPrefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("PREF_MIGRATED", hasMigrated)
                .apply()

    }
}
