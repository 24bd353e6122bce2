/*
 * Marks a dismissed notification as no longer active in preferences, doing the work on a
 * background thread. onReceive reads the notification id extra and, when it is present, passes it
 * to PrefUtils with false.
 */
package com.lorvalor.rainbow.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.util.PrefUtils

class DeleteNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // The lock covers only creating and starting the thread, not the preference update it
        // runs.
        synchronized(this) {
            Thread(object : Runnable {
                override fun run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    val bundle = intent?.extras
                    // If the extras or the key are missing, the id is -1 and the update is
                    // skipped.
                    val id: Int = bundle?.getInt("com.lorvalor.rainbow.notification_id", -1) ?: -1

                    if (id != -1) {
                        PrefUtils.updateActiveNotification(RainbowApplication.getInstance(), id, false)
                    }
                }
            }).start()
        }
    }

    companion object
}
