/*
 * Shows a full-screen dialog that pages through onboarding screens in a ViewPager with a tab
 * indicator. The screen list arrives in the fragment arguments, is saved into the activity-scoped
 * view model, and is then read back from viewModel.screens by the adapter and by updateScreen.
 * Each page selection looks up that screen's config to set the background, bottom text and
 * back-arrow visibility. Sign-in, maybe-later and next-page requests from the pages are forwarded
 * to the provider or to the pager, and the provider and analytics callback live only in plain
 * fields.
 */
package com.lorvalor.rainbow.amazon.lwa.fragment

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.lorvalor.rainbow.amazon.lwa.AmazonFTPagerProvider
import com.lorvalor.rainbow.amazon.lwa.AmazonLwaProvider
import com.lorvalor.rainbow.amazon.lwa.OnBoardingEventsListener
import com.lorvalor.rainbow.amazon.lwa.adapter.AmazonBaseAdapter
import com.lorvalor.rainbow.amazon.lwa.config.AmazonFTScreenType
import com.lorvalor.rainbow.amazon.lwa.config.screenConfigMap
import com.lorvalor.rainbow.amazon.lwa.viewmodel.AmazonOnboardingViewModel
import com.lorvalor.rainbow.amazon.lwa.viewmodel.SCREENS
import com.lorvalor.rainbow.amazon.onboarding.R

class AmazonOnbordingFragment : DialogFragment(), AmazonFTPagerProvider {

    /**
     * Scoped to the host activity, so the saved screen list outlives this fragment's view and its
     * detach/attach cycles.
     */
    private val viewModel: AmazonOnboardingViewModel by activityViewModels()

    var analyticsCallback: OnBoardingEventsListener? = null
    var lwaProvider: AmazonLwaProvider? = null

    /**
     * Only page selection matters here; ViewPager does not report the first page through
     * onPageSelected, which is why onViewCreated calls updateScreen(0) itself.
     */
    private val pageListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            updateScreen(position)
        }

        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int,
        ) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The chain below keeps only AmazonFTScreenType entries, so a list of [type, other]
        // becomes [type]; a missing or all-foreign list leaves the view model untouched and falls
        // through to the check.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        (arguments?.getSerializable("AmazonFTBaseFragment.SCREENS") as? List<*>)?.mapNotNull { it as? AmazonFTScreenType }
            ?.takeIf { it.isNotEmpty() }
            ?.let { viewModel.savedStateHandle[SCREENS] = it }
            ?: run {
                // Only an existing but empty list is reported; a null screen list passes silently
                // and leaves the pager with whatever the adapter makes of null.
                with(viewModel.screens) {
                    if (this != null && this.isEmpty()) {
                        // this is an invalid scenario
                        // logging
                        with(
                            IllegalStateException(
                                "No screens to display"
                            )
                        ) {
                            Log.d(TAG, "Loading error", this)
                            // Reported only when a provider has been set; otherwise the error is
                            // just logged.
                            lwaProvider?.sendException(this)
                        }
                    }
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_amazon_ft, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter takes the view model's list, and the tab layout is bound to the same pager
        // so its tabs follow the pages.
        super.onViewCreated(view, savedInstanceState)
        // Bind details to the layout
        requireView().findViewById<ViewPager>(R.id.view_pager)!!.adapter = AmazonBaseAdapter(
            childFragmentManager, screens = viewModel.screens
        )

        requireView().findViewById<ViewPager>(R.id.view_pager)!!.addOnPageChangeListener(pageListener)
        requireView().findViewById<TabLayout>(R.id.tab_layout)!!
            .setupWithViewPager(requireView().findViewById(R.id.view_pager))
        // Draws the first page's background, text and arrow, since no page-change event fires for
        // it.
        updateScreen(0)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Other orientation values are ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                // Re-attach the fragment so its layout is rebuilt for the new orientation.
                val fragmentManager = fragmentManager ?: return
                val fragTransaction = fragmentManager.beginTransaction()
                // Turning reordering off keeps the detach and attach below applied in order
                // instead of being merged away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fragTransaction.setReorderingAllowed(
                    false
                )
                // Detach then attach tears down and rebuilds the view, so onViewCreated runs again
                // and creates a new adapter and listeners.
                fragTransaction.detach(this).attach(this).commit()
            } catch (e: Exception) {
                // Failures are printed and swallowed, leaving the old layout in place.
                e.printStackTrace()
            }
        }
    }

    private fun updateScreen(position: Int) {
        // getOrNull yields null for a position past the end, and the method returns early when the
        // map has no config for that key, changing nothing on screen.
        val screenType = viewModel.screens?.getOrNull(position)
        val screenConfig = screenConfigMap[screenType] ?: return
        viewModel.screens?.let {
            // With one screen the tab dots are hidden; nothing here shows them again.
            if (it.size == 1) {
                requireView().findViewById<TabLayout>(R.id.tab_layout)!!.visibility = View.GONE
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.background_image)!!
            .setBackgroundResource((screenConfig.drawableId))
        requireView().findViewById<TextView>(R.id.bottom_text)!!.text =
            requireContext().resources.getString((screenConfig.stringId))

        // Only the two paywall types get a back arrow, and both branches of its handler just close
        // the dialog.
        if (screenType == AmazonFTScreenType.PAYWALL_DOLLAR_UPSELL || screenType == AmazonFTScreenType.PAYWALL_DEFAULT) {
            requireView().findViewById<AppCompatImageView>(R.id.back_arrow_image)!!.visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.back_arrow_image)?.let {
                it.setOnClickListener {
                    when (screenType) {
                        AmazonFTScreenType.PAYWALL_DOLLAR_UPSELL -> {
                            dismiss()
                        }
                        else -> {
                            dismiss()
                        }
                    }
                }
            }
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.back_arrow_image)!!.visibility =
                View.GONE
        }
    }

    // interface methods
    override fun signInClick() {
        // Does nothing while no provider is set.
        lwaProvider?.signinClick()
    }

    override fun mayBeLater() {
        // Does nothing while no provider is set.
        lwaProvider?.maybeLater()
    }

    override val eventsCallback: OnBoardingEventsListener?
        get() = analyticsCallback

    override fun nextItem() {
        requireView().findViewById<ViewPager>(R.id.view_pager)!!.let {
            // Moves forward by one page, for example from index 1 to index 2.
            val nextItemPosition = it.currentItem + 1
            it.setCurrentItem(nextItemPosition)
        }
    }

    companion object {
        private val TAG = AmazonOnbordingFragment::class.java.simpleName

        /**
         * Screens go into the argument bundle, while the provider and callback are only assigned
         * to fields and are not part of the arguments.
         */
        @JvmStatic
        fun newInstance(
            screens: ArrayList<AmazonFTScreenType>,
            provider: AmazonLwaProvider,
            analyticsCallback: OnBoardingEventsListener
        ): AmazonOnbordingFragment {
            val ftFragment = AmazonOnbordingFragment()
            val args = Bundle()
            args.putSerializable("AmazonFTBaseFragment.SCREENS", screens)
            ftFragment.arguments = args
            ftFragment.lwaProvider = provider
            ftFragment.analyticsCallback = analyticsCallback
            return ftFragment
        }
    }
}
