package com.lorvalor.rainbow.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.cache.LiveImageViewCacheManagerImpl
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.nativecontent.AuthorInfoItem
import com.lorvalor.rainbow.model.nativecontent.GalleryItem
import com.lorvalor.rainbow.model.nativecontent.ImageItem
import com.lorvalor.rainbow.model.nativecontent.InterstitialLinkItem
import com.lorvalor.rainbow.support.AmazonFTLoginPromoHelper
import com.lorvalor.rainbow.support.AmazonFTLoginPromoUIHelper
import com.lorvalor.rainbow.support.AmazonFTTrackFetchDeviceProfileListener
import com.lorvalor.rainbow.text.TextAppearanceFabric
import com.lorvalor.rainbow.text.WpTextAppearanceSpan
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.tracking.Measurement
import com.lorvalor.rainbow.views.ExpandingFlowableListView
import com.lorvalor.rainbow.views.LiveImageView
import com.lorvalor.rainbow.views.TextToSpeechTextView
import com.lorvalor.rainbow.views.selection.LinkMovementNoSelection
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class ArticleContentAdapter : BaseAdapter(), FlowableListAdapter, ArticleFragment.ScrollIdledListener {

    protected val context: Context

    protected val layoutInflater: LayoutInflater

    var parentFragment: ArticleFragment? = null

    var openEmbeddedGalleryParentItem: EmbeddedParentGalleryViewHolder? = null

    private var openEmbeddedParentItem: EmbeddedParentViewHolder? = null
    private var openEmbeddedParent: ExpandingFlowableListView? = null
    var openEmbeddedGalleryParent: ExpandingFlowableListView? = null

    /**
     * Item ids of rows inside the open embedded section. Membership decides the background colour
     * and close-bar state.
     */
    private val openEmbeddedContentIds = ArrayList<Long>()
    /**
     * Item ids of rows inside the open embedded gallery. It is checked only when a row is not in
     * openEmbeddedContentIds.
     */
    val openEmbeddedGalleryContentIds = ArrayList<Long>()

    private val themeHelper: ThemeHelper
    private var amazonFTLoginPromoHelper: AmazonFTLoginPromoHelper? = null

    /**
     * widthFactor is 1 only for a "full-bleed" gallery, compared case-insensitively. It is 0 for
     * any other value, including null.
     */
    inner class EmbeddedParentGalleryViewHolder(val galleryItem: GalleryItem) : EmbeddedParentViewHolder() {
        val widthFactor: Int

        override val url: String?
            get() = if (galleryItem != null) {
                galleryItem!!.contenturl
            } else null

        init {
            widthFactor = if (galleryItem.widthFactor != null
                    && galleryItem.widthFactor.equals("full-bleed", ignoreCase = true)) 1 else 0
        }
    }

    // ViewLinkTag
    inner class ViewLinkTag {

        var topRule: View? = null

        var titleView: TextView? = null

        var bottomRule: View? = null

        var bylineBottomRule: View? = null

        var bylineView: TextView? = null

        var bylineTimestamp: TextView? = null

        var authorBioView: TextView? = null

        var deckTextView: TextView? = null
    }

    private fun getInterstitialLink(position: Int, convertView: View?, parent: ViewGroup): View? {
        val interstitialLinkTextView: TextView
        // Any recycled TextView is reused. Line spacing is only applied to newly created views.
        if (convertView != null && convertView is TextView) {
            interstitialLinkTextView = convertView
        } else {
            interstitialLinkTextView = TextToSpeechTextView(context)
            val lineSpacingMultiplier = TypedValue()
            context.resources.getValue(2131165346,
                    lineSpacingMultiplier, true)
            interstitialLinkTextView.setLineSpacing(0f, lineSpacingMultiplier.float)
        }

        val interstitialLinkItem = if (getItem(position) is InterstitialLinkItem)
            getItem(position) as InterstitialLinkItem
        else
            null

        // A non-interstitial item still gets a view, with its text cleared.
        if (interstitialLinkItem == null) {
            interstitialLinkTextView.text = null
            return interstitialLinkTextView
        }

        val contentString = interstitialLinkItem.content
        val prefixedString = StringBuilder(contentString)
        if (!contentString!!.startsWith("[")) {
            prefixedString.insert(0, "[")
        }
        if (!contentString.endsWith("]")) {
            prefixedString.append("]")
        }
        // The newlines are added after the bracket checks so that startsWith and endsWith still
        // see the raw content.
        prefixedString.insert(0, "\n")
        prefixedString.append("\n")
        val mHref = interstitialLinkItem.url
        // build spannable string
        val test = SpannableStringBuilder(prefixedString)

        // The font-adjustment span covers the whole text. The link span is then layered over the
        // inner range only.
        test.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886776)),
                0, test.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The first "[" is the leading bracket, either found or inserted, so the link covers only
        // the inner text. For example, "Read more" becomes "\n[Read more]\n", and the span runs
        // over [2, 11), which is exactly "Read more".
        val start = prefixedString.indexOf("[") + 1
        val end = prefixedString.indexOf("]")
        val url = URLSpan(mHref)
        test.setSpan(url, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        makeLinkClickable(test, url)
        interstitialLinkTextView.text = test
        // Without a link movement method, taps on the URLSpan would not be delivered.
        interstitialLinkTextView.movementMethod = LinkMovementNoSelection.getInstance()
        interstitialLinkTextView.setTypeface(interstitialLinkTextView.typeface, Typeface.ITALIC)
        return interstitialLinkTextView
    }

    /**
     * This handles three cases. Rows inside open embedded content get that background and its
     * close bar. Rows inside an open gallery get the gallery background and close bar. Any other
     * row hides the close bars and may close the gallery as it scrolls out of view.
     */
    private fun configureEmbeddedContentViews(i: Int, view: View, parent: ViewGroup, renderingHtml: Boolean) {
        val resources = context.resources
        val itemId = getItemId(i)
        // Set the background colors for embedded sections.
        if (openEmbeddedContentIds.contains(itemId)) {
            view.setBackgroundColor(resources.getColor(themeHelper.resolveResource(2131099813)))

            //set up the close bar for this ExpandingFlowableListView
            val fragment = parentFragment
            // The close bar is shown only when the first visible row itself belongs to open
            // embedded content and the bar is not already visible. This avoids repeating the
            // parent search on every bind.
            if (fragment != null
                    && openEmbeddedContentIds.contains(getItemId(fragment.firstVisiblePosition))
                    && fragment.closeBarVisibility != View.VISIBLE) {

                fragment.setCloseBarVisibility(true)

                //set current open parent to this item.
                for (firstListItem in fragment.firstVisiblePosition downTo 0) {
                    if (getItem(firstListItem) is EmbeddedParentViewHolder) {
                        openEmbeddedParentItem = getItem(firstListItem) as EmbeddedParentViewHolder
                        openEmbeddedParent = parent as ExpandingFlowableListView
                        break
                    }
                }
            }
        } else {
            if (openEmbeddedGalleryContentIds.contains(getItemId(i))) {
                view.setBackgroundColor(resources.getColor(themeHelper.resolveResource(if (themeHelper.nightModeEnabled) 2131099693 else 2131099692)))

                //set up the close bar for this ExpandingFlowableListView
                if (parentFragment!!.galleryCloseBarVisibility != View.VISIBLE) {

                    parentFragment!!.setGalleryCloseBarVisibility(true)

                    val fragment = parentFragment
                    if (fragment != null && openEmbeddedGalleryContentIds.contains(getItemId(fragment.firstVisiblePosition))) {
                        //set current open parent to this item.
                        for (firstListItem in fragment.firstVisiblePosition downTo 0) {
                            // Same backward search, for the nearest gallery parent.
                            if (getItem(firstListItem) is EmbeddedParentGalleryViewHolder) {
                                openEmbeddedGalleryParentItem = getItem(firstListItem) as EmbeddedParentGalleryViewHolder
                                openEmbeddedGalleryParent = parent as ExpandingFlowableListView
                                break
                            }
                        }
                    }
                }
            } else {

                // While HTML is being rendered, the existing background is left alone.
                if (!renderingHtml) {
                    // Reset any background coloring back to what it should be if they were moved out of an embedded view
                    view.setBackgroundResource(themeHelper.resolveResource(2131099692))
                }

                val fragment = parentFragment
                // The embedded close bar is hidden once the first visible row is no longer inside
                // open embedded content.
                if (fragment != null
                        && fragment.closeBarVisibility != View.GONE
                        && !openEmbeddedContentIds.contains(getItemId(fragment.firstVisiblePosition))) {
                    fragment.setCloseBarVisibility(false)
                }

                // This code manages closing the gallery as the user scrolls.
                val fragment1 = parentFragment
                if (fragment1 != null
                        && fragment1.galleryCloseBarVisibility != View.GONE) {
                    val targetView = openEmbeddedGalleryParentItem
                    // True when the first visible row lies below the open gallery's parent row. It
                    // is false when no gallery parent is recorded.
                    val isScrollingDown = targetView != null && fragment1.firstVisiblePosition > targetView.position

                    if (isScrollingDown && !openEmbeddedGalleryContentIds.contains(getItemId(fragment1.firstVisiblePosition))) {
                        closeEmbeddedGalleryViaScroll(true)
                    } else if (!isScrollingDown) {
                        if (targetView != null && targetView.children != null) {
                            // A gallery with children closes only once its parent row is more than
                            // 3 rows below the first visible row. For example, with the parent at
                            // position 10, it closes when the first visible position drops below
                            // 7.
                            if (targetView.position - 3 > fragment1.firstVisiblePosition) {
                                closeEmbeddedGalleryViaScroll(false)
                            }
                        } else if (!openEmbeddedGalleryContentIds.contains(getItemId(fragment1.firstVisiblePosition))) {
                            closeEmbeddedGalleryViaScroll(isScrollingDown)
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the gallery close bar before closing. This requires parentFragment to be set.
     */
    fun closeEmbeddedGalleryViaScroll(isScrollingDown: Boolean) {
        parentFragment!!.setGalleryCloseBarVisibility(false)
        closeEmbeddedGallery(isScrollingDown, false)
    }

    private fun getAuthorInfoView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var authorInfoView = convertView
        var mViewLinkTag: ViewLinkTag? = null
        // A new view gets a ViewLinkTag holding the bio TextView. A recycled view without that tag
        // yields null.
        if (authorInfoView == null) {
            authorInfoView = layoutInflater.inflate(2131492999,
                    parent, false)
            mViewLinkTag = ViewLinkTag()
            authorInfoView!!.tag = mViewLinkTag
            mViewLinkTag!!.authorBioView = authorInfoView.findViewById<View>(R.id.article_author_bio_text) as TextView?
        } else {
            mViewLinkTag = authorInfoView.tag as ViewLinkTag?
        }
        if (mViewLinkTag == null) {
            return null
        }
        val authorInfoItem = if (getItem(position) is AuthorInfoItem)
            getItem(position) as AuthorInfoItem
        else
            null
        val bioHtml = if (authorInfoItem != null) authorInfoItem.bio else null
        // A missing bio becomes empty text, which hides the bio view below.
        val bioText = if (bioHtml == null) "" else Html.fromHtml(bioHtml)
        var test = SpannableStringBuilder.valueOf(bioText)

        test.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886751)),
                0, test.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Check for URLSpans in the text.  If we find some, we'll make them clickable.
        val spans = test.getSpans(0, test.length, URLSpan::class.java)
        if (spans != null && spans.size > 0) {
            for (span in spans) {
                makeLinkClickable(test, span!!)
            }
        }
        if (mViewLinkTag!!.authorBioView != null) {
            mViewLinkTag!!.authorBioView!!.movementMethod = LinkMovementMethod.getInstance()
            mViewLinkTag!!.authorBioView!!.text = test
            mViewLinkTag!!.authorBioView!!.visibility = if (test.length > 0) View.VISIBLE else View.GONE
        }
        return authorInfoView
    }

    /**
     * Returns null for non-media rows, for media that is not an ImageItem, and for an empty image
     * URL.
     */
    private fun getLiveImageView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val mediaContentItem = getItem(position)
        var liveImageView = convertView
        var needProcess = false
        var signalChange = false
        var parentWidth = 0
        if (mediaContentItem !is MediaContentItem) {
            return null
        }
        if (mediaContentItem.mediaItem == null || context == null) {
            return null
        }
        if (mediaContentItem.mediaItem !is ImageItem) {
            return null
        }
        val imageURL = (mediaContentItem.mediaItem as ImageItem).imageURL
        val caption = (mediaContentItem.mediaItem as ImageItem).fullcaption
        if (TextUtils.isEmpty(imageURL)) {
            return null
        }
        //get current orientation
        var currentOrientation = -1
        if (parentFragment != null) {
            currentOrientation = parentFragment!!.currentOrientation
        }

        // For the same URL, the view is kept and its progress is carried over in parentWidth. A
        // different orientation switches to handleOrientationChange instead of restarting the
        // progress animation.
        if (liveImageView is LiveImageView) {
            if (imageURL == liveImageView.imageURL) {
                val lastProgress = (liveImageView as LiveImageView).cleanUpAndReturnProgress()
                if (currentOrientation != (liveImageView as LiveImageView).currentScreenOrientation) {
                    signalChange = true
                }
                "Last progress is ".plus(lastProgress.toString())
                needProcess = true
                parentWidth = lastProgress
            } else {
                (liveImageView as LiveImageView).cleanUpAndReturnProgress()
                liveImageView = null
            }
        }

        if (liveImageView == null) {
            liveImageView = LiveImageView(context, imageURL, currentOrientation,
                    LiveImageViewCacheManagerImpl())
            (liveImageView as LiveImageView).inflateView(parent, false)
        }

        if (liveImageView !is LiveImageView) {
            return null
        }

        if (needProcess) {
            if (signalChange) {
                (liveImageView as LiveImageView).currentScreenOrientation = currentOrientation
                (liveImageView as LiveImageView).handleOrientationChange(parentWidth)
            } else {
                (liveImageView as LiveImageView).startProgress = parentWidth
                (liveImageView as LiveImageView).startAnimationOnProgressBar()
            }
        }

        (liveImageView as LiveImageView).process(needProcess, caption)
        return liveImageView
    }

    /**
     * Inflates and returns the native inline Amazon FT Login promo view
     *
     * @param position The position of the View to be used/reused
     * @param convertView The old view to reuse, if possible
     * @param parent The parent ViewGroup for new views to be attached to
     * @return THe view to be used at the given position
     */
    private fun getAmazonFTLoginPromo(position: Int, convertView: View?, parent: ViewGroup?): View {
        var promoView = convertView
        // All tracking calls from this promo report the article-inline type.
        val promoType = Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ARTICLE_INLINE
        /* The promo view will be reused if available */
        if (promoView != null && "AMAZON_FT_LOGIN_PROMO" == promoView!!.tag) {
            return promoView
        } else {
            promoView = layoutInflater.inflate(2131492929, parent, false)

            val isNightModeEnabled = themeHelper.nightModeEnabled
            val headline = promoView!!.findViewById<View>(R.id.tv_inline_login_promo_headline) as TextView?
            if (headline != null) {
                headline!!.typeface = WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", context)
                headline!!.setTextColor(ContextCompat.getColor(context, if (isNightModeEnabled) 2131099852 else 2131099854))
            }
            val summary = promoView!!.findViewById<View>(R.id.tv_inline_login_promo_summary) as TextView?
            if (summary != null) {
                summary!!.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context)
                summary!!.setTextColor(ContextCompat.getColor(context, if (isNightModeEnabled) 2131099852 else 2131099858))
            }
            val signUpAp = promoView!!.findViewById<View>(R.id.bt_inline_sign_up_az) as Button?
            val remainingDays = promoView!!.findViewById<View>(R.id.tv_inline_free_trial_remaining_days) as TextView?
            if (remainingDays != null) {
                remainingDays!!.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context)
                remainingDays!!.setTextColor(ContextCompat.getColor(context, if (isNightModeEnabled) 2131099852 else 2131099850))
                if (amazonFTLoginPromoHelper != null) {
                    amazonFTLoginPromoHelper!!.getNumberOfMonthsAndDays()!!
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Subscriber<String>() {
                                override fun onCompleted() {
                                    // nothing to do
                                }

                                override fun onError(e: Throwable) {
                                    // errors are ignored
                                }

                                override fun onNext(numOfMonthsDays: String?) {
                                    if (numOfMonthsDays != null) {
                                        // The remaining-days text arrives asynchronously on the
                                        // main thread. Null values and errors leave the text
                                        // unchanged.
                                        remainingDays!!.text = String.format(context.getString(2131820830),
                                                numOfMonthsDays)
                                    }
                                }
                            })
                }
            }
            val signIn = promoView!!.findViewById<View>(R.id.tv_inline_sign_in) as TextView?
            val checkmark = promoView!!.findViewById<View>(R.id.iv_inline_login_promo_success_checkmark)
            val parent = promoView!!.findViewById<View>(R.id.layout_ft_login_promo) as LinearLayout?
            val promoUIHelper = object : AmazonFTLoginPromoUIHelper() {
                override fun handleSignUpSuccess() {
                    if (parent != null) {
                        // Holds the layout at its laid-out height before rows are hidden. A height
                        // of 0 means it has not been measured yet, so no minimum is set.
                        val currentHeight = parent!!.height
                        if (currentHeight > 0) {
                            parent!!.minimumHeight = currentHeight
                        }
                    }
                    if (checkmark != null) {
                        checkmark!!.visibility = View.VISIBLE
                    }
                    if (headline != null) {
                        headline!!.text = context.getString(2131820827)
                    }
                    if (summary != null) {
                        summary!!.text = context.getString(2131820828)
                    }
                    signUpAp!!.visibility = View.GONE
                    if (remainingDays != null) {
                        remainingDays!!.visibility = View.GONE
                    }
                    if (signIn != null) {
                        signIn!!.visibility = View.GONE
                    }
                }

                // Sign-in success shows the same state as sign-up success and also hides the
                // summary.
                override fun handleSignInSuccess() {
                    handleSignUpSuccess()
                    if (summary != null) {
                        summary!!.visibility = View.GONE
                    }
                }
            }

            val signUpListener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Marks this view as clicked. The sign-up success handler records a success
                    // only while the sign-up button carries true, then resets it, so one click is
                    // tracked at most once.
                    v.tag = true
                    if (R.id.tv_inline_sign_in == v.id) {
                        Measurement.trackAmazonFTLoginPromoSignInClick(context, promoType)
                        if (amazonFTLoginPromoHelper != null) {
                            amazonFTLoginPromoHelper!!.handleSignIn()
                        }
                    } else {
                        Measurement.trackAmazonFTLoginPromoSignUpClick(context, promoType)
                        // The tracking listener is registered before the sign-up flow starts, so
                        // the device-profile fetch it triggers can be reported.
                        AmazonFTLoginPromoHelper.setTrackFetchDeviceProfileListener(
                                AmazonFTTrackFetchDeviceProfileListener(v.context.applicationContext, promoType))
                        if (amazonFTLoginPromoHelper != null) {
                            amazonFTLoginPromoHelper!!.handleSignUp()
                        }
                    }
                }
            }

            if (signUpAp != null) {
                signUpAp!!.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", context)
                signUpAp!!.setOnClickListener(signUpListener)
            }
            if (signIn != null) {
                signIn!!.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context)
                signIn!!.setTextColor(ContextCompat.getColor(context, if (isNightModeEnabled) 2131099852 else 2131099851))
                signIn!!.setOnClickListener(signUpListener)
            }
            if (amazonFTLoginPromoHelper != null) {
                amazonFTLoginPromoHelper!!.isSignUpSuccessful()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                object : Action1<Any> {
                                    override fun call(success: Any) {
                                        // The emitted value is cast to Boolean. Only true updates
                                        // the promo.
                                        if (success as Boolean) {
                                            if (signUpAp != null) {
                                                val tag = signUpAp!!.tag
                                                // Only the sign-up button's tag is checked. A
                                                // success that follows a sign-in click is not
                                                // recorded as a sign-up success.
                                                if (tag is Boolean && tag as Boolean) {
                                                    signUpAp!!.tag = false
                                                    Measurement.trackAmazonFTLoginPromoSignUpSuccess(context, promoType)
                                                }
                                            }
                                            promoUIHelper?.handleSignUpSuccess()
                                        }
                                    }
                                })
                amazonFTLoginPromoHelper!!.isSignInSuccessful()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                object : Action1<Any> {
                                    override fun call(success: Any) {
                                        if (success as Boolean) {
                                            promoUIHelper?.handleSignInSuccess()
                                        }
                                    }
                                })
            }
            // Setting the tag last keeps reuse limited to views that went through the full setup
            // above.
            promoView!!.tag = "AMAZON_FT_LOGIN_PROMO"
            return promoView
        }
    }
}
