package com.lorvalor.android.paywall.reminder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvalor.android.paywall.BaseSubViewModel

/** Activity-scoped state of the reminder screen: the fragment shown and the user's choices. */
class ReminderScreenViewModel : BaseSubViewModel() {
    @JvmField
    val reminderFragment = MutableLiveData<ReminderScreenFragment?>()
    private val eventsData = MutableLiveData<Event>()

    @JvmField
    val events: LiveData<Event> = eventsData

    fun onEvent(event: Event) {
        eventsData.value = event
    }
}
