/*
 * Shows subscription and support details and links out to a help page. onCreate picks the theme,
 * inflates the layout and wires every clickable view to this activity's onClick. onResume reads
 * the PaywallService singleton each time the screen returns to the front, so the subscription text
 * and its colour follow the current state. onClick routes by view id to the help page, to sharing
 * the support ID, or to closing the screen.
 */
package com.lorvalor.rainbow.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.Utils

class UnificationSettingsActivity : BaseActivity(), View.OnClickListener {
    private var expiryInfoTextView: TextView? = null
    private var subInfoTextView: TextView? = null

    /**
     * The theme is set before super.onCreate and setContentView, so the inflated views pick up its
     * styles.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val themeHelper = ThemeHelper(this)
        if (themeHelper.isNightModeEnabled)
            setTheme(R.style.AppTheme_UnificationFragment)
        else
            setTheme(R.style.AppTheme_UnificationFragment_LIGHT)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unification_settings)
        // The safe cast leaves button null when the layout has no such Button, and then no
        // listener is set.
        val button = findViewById<View>(R.id.zd_contact_us_button) as? Button
        if (button != null) {
            button.setOnClickListener(this)
        }
        // The non-null assertion throws if the inflated layout has no home_up view.
        val homeUpView = findViewById<Button>(R.id.home_up)!!
        homeUpView.setOnClickListener(this)
        if (!themeHelper.isNightModeEnabled) {
            homeUpView.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_arrow_back_black_24dp), null, null, null)
            homeUpView.setTextColor(resources.getColor(R.color.CelticGrey))
        }
        // On non-tablet layouts the contact row and its separator are set to GONE, but the row
        // still gets a click listener below.
        if (!resources.getBoolean(R.bool.isTablet)) {
            hideView(R.id.zdContactUsLayout)
            hideView(R.id.zdContactUsLayoutSeparator)
        }
        findViewById<View>(R.id.zdContactUsLayout)!!.setOnClickListener(this)
        subInfoTextView = findViewById(R.id.tvSubInfo)
        expiryInfoTextView = findViewById(R.id.tvExpiryInfo)

        findViewById<View>(R.id.supportIdLayout)!!.setOnClickListener(this)

        val supportIdValue = findViewById<TextView>(R.id.support_id_value)!!
        supportIdValue.text = PrefUtils.getUniqueDeviceId(this)
        supportIdValue.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        val paywallService = PaywallService.getInstance()
        // Suspended is checked before terminated, so a subscription reporting both states is
        // coloured yellow.
        var expiryColor = 0
        val subscriptionType: CharSequence?
        val expiryString: CharSequence?

        //check to see if user is subscription user or not
        if (paywallService.isPremiumUser) {
            if (subInfoTextView != null)
                subInfoTextView!!.visibility = View.VISIBLE
            if (expiryInfoTextView != null)
                expiryInfoTextView!!.visibility = View.VISIBLE
        } else {
            if (subInfoTextView != null)
                subInfoTextView!!.visibility = View.INVISIBLE
        }

        subscriptionType = paywallService.subscriptionInfo.subscriptionType
        expiryString = paywallService.subscriptionInfo.expiryString

        if (paywallService.isSubscriptionSuspended)
            expiryColor = ContextCompat.getColor(RainbowApplication.getInstance()!!.applicationContext, R.color.color_yellow)
        else if (paywallService.isSubscriptionTerminated)
            expiryColor = ContextCompat.getColor(RainbowApplication.getInstance()!!.applicationContext, R.color.colorAccent)
        else
            expiryColor = ContextCompat.getColor(RainbowApplication.getInstance()!!.applicationContext, R.color.colorPrimary)

        // Empty or null values leave the earlier text in place, and Html.fromHtml renders any
        // markup in the subscription type.
        if (!TextUtils.isEmpty(subscriptionType)) {
            @Suppress("DEPRECATION")
            subInfoTextView?.text = Html.fromHtml(subscriptionType.toString())
        }
        // The expiry colour is applied only together with a non-empty expiry string.
        if (!TextUtils.isEmpty(expiryString)) {
            if (expiryInfoTextView != null) expiryInfoTextView!!.text = expiryString
            if (expiryInfoTextView != null)
                expiryInfoTextView!!.setTextColor(expiryColor)
        }
    }

    /**
     * A missing view id is ignored, and GONE removes the view from layout measurement.
     */
    private fun hideView(viewId: Int) {
        val view = findViewById<View>(viewId)
        if (view != null) {
            view.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zdContactUsLayout, R.id.zd_contact_us_button -> {
                var intent: Intent
                var zengDeskUrl: String? = null
                intent = Intent(this, SimpleWebViewActivity::class.java)
                // Both ids reaching this branch match here, so the URL is always the help page
                // string.
                when (v.id) {
                    R.id.zdContactUsLayout, R.id.zd_contact_us_button -> {
                        zengDeskUrl = getString(R.string.unification_zendesk_url)
                    }
                }
                // Below KitKat the URL opens in an external viewer through ACTION_VIEW, otherwise
                // SimpleWebViewActivity receives it as an extra.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(zengDeskUrl)
                } else {
                    intent.putExtra(SimpleWebViewActivity.URL_PARAM, zengDeskUrl)
                }
                startActivity(intent)
            }
            R.id.support_id_value,
            R.id.supportIdLayout -> {
                // Tapping either the ID text or its row shares the device ID under the title
                // "Support ID".
                Utils.share(this, PrefUtils.getUniqueDeviceId(this), "Support ID", "", null, false, null)
            }
            R.id.home_up -> finish()
        }
    }

    companion object
}
