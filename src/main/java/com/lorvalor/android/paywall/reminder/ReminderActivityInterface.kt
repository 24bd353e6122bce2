package com.lorvalor.android.paywall.reminder

/** Implemented by activities that host the reminder screens and can open the paywall or purchase. */
interface ReminderActivityInterface
