/*
 * Each update fills LiveData with the acquisition reminder's header, message, button text and
 * sign-on visibility. It picks the terminated-subscriber or new-subscriber texts from the screen
 * type held by the base view model. It also records the button's Destination and SKU from the
 * config.
 */
package com.lorvalor.android.paywall.reminder.acquisition

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvalor.android.paywall.BaseSubViewModel
import com.lorvalor.android.paywall.PaywallService

/** Texts and actions of the acquisition reminder, from the paywall config's "acquisitionReminder". */
class AcquisitionReminderViewModel : BaseSubViewModel() {
    private val headerData = MutableLiveData<String>()
    private val messageData = MutableLiveData<String>()
    private val ctaData = MutableLiveData<String>()
    private val signOnData = MutableLiveData<Boolean>()
    val header: LiveData<String> = headerData
    val message: LiveData<String> = messageData
    val cTATextLiveData: LiveData<String> = ctaData
    val signOnVisibleLiveData: LiveData<Boolean> = signOnData
    var ctASubscribeActionType = Destination.NONE
        private set
    var sku: String? = null
        private set

    override fun update() {
        super.update()
        // Without a PaywallService instance the method returns after the base update, and the
        // previous values stay.
        val service = PaywallService.getInstance() ?: return
        // A missing config or missing reminder model falls back to a default-constructed model.
        val model = service.config?.acquisitionReminderModel ?: AcquisitionReminderModel()
        val terminated = screenTypeLiveData.value == SubState.TERMINATED_SUB
        val texts = if (terminated) model.terminatedSubscriber else model.newSubscriber
        headerData.value = texts.header
        messageData.value = texts.message
        ctaData.value = if (terminated) "Resubscribe" else "Start your free trial"
        // The sign-on option is shown only while no user is logged in. The button text above is
        // fixed in code, not read from the config.
        signOnData.value = !service.isWpUserLoggedIn
        // An unknown or null destination maps to NONE.
        ctASubscribeActionType = Destination.from(model.ctaDestination)
        sku = model.sku
    }
}
