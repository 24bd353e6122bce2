package com.lorvalor.rainbow.adapters

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.evrerel.util.ReachabilityUtil
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.flowout.FlowableTextView
import com.lorvalor.network.views.NetworkAnimatedImageView
import com.lorvalor.network.views.RoundedNetworkImageView
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.WPUrlAnalyser
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.nativecontent.Content
import com.lorvalor.rainbow.model.nativecontent.TweetItem
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.views.ProportionalLayout
import com.lorvalor.rainbow.views.RainbowVideoView
import com.lorvalor.rainbow.views.TextToSpeechFlowableTextView
import com.lorvalor.rainbow.views.selection.SelectableTextView
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.regex.Pattern

/**
 * Adapter for article rows in a flowable list: inline Twitter cards built from TweetItem content,
 * and flowing text rows whose links are routed through WPUrlAnalyser.
 */
open class ArticleContentAdapter : BaseAdapter, FlowableListAdapter, ArticleFragment.ScrollIdledListener {

    var loadingCurtain: View? = null

    private var themeHelper: ThemeHelper? = null


    protected var context: Context? = null
    protected var layoutInflater: LayoutInflater? = null
    var sectionTitle: String? = null

    protected inner class TwitterContentItem : PlayableMediaContentItem {
        val tweetItem: TweetItem

        constructor(url: String?, videoItem: VideoData, tweetItem: TweetItem):super(url, videoItem, null){
            this.tweetItem = tweetItem
        }

        /**
         * This is for tweets without video: an empty url and a blank ImageData stand in, so
         * videoData checks below decide the media branch.
         */
        constructor(tweetItem: TweetItem):super("", ImageData(), null){
            this.tweetItem = tweetItem
        }
    }

    private fun getInlineTweetView(position: Int, convertView: View?, itemLayout: Int): View {
        val rootView: View
        val item: TwitterContentItem?
        val content: Content?
        val text: String?
        val localeDate: String?
        val retweets: Int
        val url: String?
        var aspectRatio = 0f
        val likes: Int
        val userImageUrl: String?
        val userScreenName: String?
        val userName: String?

        rootView = convertView ?: layoutInflater!!.inflate(itemLayout, null)
        // getItem at this position may hold another row type; item is then null, every field below
        // falls back to null or 0, and the matching views are hidden.
        item = if(getItem(position) is TwitterContentItem) getItem(position) as TwitterContentItem else null
        content = item?.tweetItem?.content
        if(content != null) {
            text = content.getText()
            localeDate = content.getCreatedAt()
            retweets = content.getRetweetCount() ?: 0
            val mediaItem = VideoData.getMediaItemIfAvailable(content)
            if(mediaItem != null) {
                url = mediaItem.getMediaUrl()
                if(mediaItem.sizes != null && mediaItem.sizes!!.large != null){
                    val width = mediaItem.sizes!!.large!!.mediaWidth.toFloat()
                    val height = mediaItem.sizes!!.large!!.mediaHeight.toFloat()
                    // A zero height gives 0, which means unknown and leaves the layout's own ratio
                    // in place. For example, a 1200 x 675 large size gives 1.78.
                    aspectRatio = if(height > 0 ) width / height else 0F
                }
            }else{
                url = null
            }
            likes = content.getFavoriteCount()?:0
            val user = content.getUser()
            if (user != null) {
                userImageUrl = user.getProfileImageUrl()
                userScreenName = "@${user.getScreenName()}"
                userName = user.getName()
            } else {
                userName = null
                userScreenName = null
                userImageUrl = null
            }
        }else{
            text = null
            localeDate = null
            retweets = 0
            url = null
            likes = 0
            userName = null
            userScreenName = null
            userImageUrl = null
        }

        val backgroundCard = rootView.findViewById<RelativeLayout>(R.id.tweet_background)
        val twitterHandleTextView = rootView.findViewById<TextView>(R.id.screen_name)
        val twitterNameTextView = rootView.findViewById<TextView>(R.id.real_name)
        val textContentTextView = rootView.findViewById<TextView>(R.id.text)
        val dateTimeTextView = rootView.findViewById<TextView>(R.id.dateTime)
        val tweetCountTextView = rootView.findViewById<TextView>(R.id.tweets)
        val ivUserProfileImage = rootView.findViewById<RoundedNetworkImageView>(R.id.profile_photo)
        val tweetHorizontalDivider = rootView.findViewById<View>(R.id.tweet_horizontal_divider)
        val tweetImagePL = rootView.findViewById<ProportionalLayout>(R.id.pl_tweet_image)
        val tweetImageView = rootView.findViewById<NetworkAnimatedImageView>(R.id.tweet_image)
        val replyButton = rootView.findViewById<ImageView>(R.id.reply_button)
        val retweetButton = rootView.findViewById<ImageView>(R.id.retweet_button)
        val likeTweetButton = rootView.findViewById<ImageView>(R.id.twitter_fav_button)
        val followButton = rootView.findViewById<ImageView>(R.id.follow_button)

        // themeHelper and context must be set before any row is built; the !! calls throw
        // otherwise.
        backgroundCard.setBackgroundResource(themeHelper?.resolveResource(R.drawable.plain_list_selector)!!)
        twitterHandleTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_newblack)))
        twitterNameTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        textContentTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_newblack)))
        dateTimeTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        tweetCountTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        tweetHorizontalDivider.setBackgroundColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        replyButton.setColorFilter(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        retweetButton.setColorFilter(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        likeTweetButton?.setColorFilter(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))

        replyButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if(content == null) return
                context!!.startActivity(buildIntent("https://twitter.com/intent/tweet?in_reply_to=${content.idStr}"))
            }
        })
        followButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (content == null || content.user == null) return
                context!!.startActivity(buildIntent("https://twitter.com/intent/user?user_id=${content.user.idStr}"))
            }
        })
        retweetButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if(content == null) return
                context!!.startActivity(buildIntent("https://twitter.com/intent/retweet?tweet_id=${content.idStr}"))
            }
        })
        likeTweetButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if(content == null) return
                context!!.startActivity(buildIntent("https://twitter.com/intent/favorite?tweet_id=${content.idStr}"))
            }
        })


        if (userImageUrl != null) {
            ivUserProfileImage.setImageUrl(userImageUrl, RainbowApplication.getInstance().animatedImageLoader)
            ivUserProfileImage.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View) {
                    if(content == null || content!!.user == null) return
                    context!!.startActivity(buildIntent("https://twitter.com/intent/user?user_id=${content.user.idStr}"))
                }
            })
        } else {
            ivUserProfileImage.visibility = View.GONE
        }

        if (userName != null) {
            twitterHandleTextView.text = SpannableString.valueOf(userName)
            // Returning false leaves the touch unconsumed, so the view's normal touch handling
            // still runs after the intent is started.
            twitterHandleTextView.setOnTouchListener(object: View.OnTouchListener{
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if(content == null || content.user == null) return false
                    context!!.startActivity(buildIntent("https://twitter.com/intent/user?user_id=${content.user.idStr}"))
                    return false
                }
            })
        } else {
            twitterHandleTextView.visibility = View.GONE
        }

        if (userScreenName != null) {
            twitterNameTextView.text = SpannableString.valueOf(userScreenName)
            twitterNameTextView.setOnTouchListener(object: View.OnTouchListener{
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if(content == null || content.user == null) return false
                    context!!.startActivity(buildIntent("https://twitter.com/intent/user?user_id=${content.user.idStr}"))
                    return false
                }
            })
        } else {
            twitterNameTextView.visibility = View.GONE
        }

        if (text != null) {
            val usernamePatternMatcher = TWEET_USERNAME_PATTERN.matcher(text)
            val hashtagPatternMatcher = TWEET_HASHTAG_PATTERN.matcher(text)
            val bodySpan = SpannableString(text)
            while(usernamePatternMatcher.find()){
                // The match includes the leading whitespace or start anchor, so spaces are
                // stripped before indexOf looks up the handle's position in the text. For example,
                // " @abc" becomes "@abc".
                val replacedString = usernamePatternMatcher.group().replace(" ","")
                // The pattern accepts repeated "@", so every "@" is removed to get the bare screen
                // name.
                val rawUserName = replacedString.replace("@", "")
                bodySpan.setSpan(object: ClickableSpan(){
                    override fun onClick(widget: View) {
                        context!!.startActivity(buildIntent("https://twitter.com/intent/user?screen_name=$rawUserName"))
                    }
                }, text.indexOf(replacedString), text.indexOf(replacedString) + replacedString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            while(hashtagPatternMatcher.find()){
                val replacedString = hashtagPatternMatcher.group().replace(" ","")
                val rawTag = replacedString.replace("#", "")
                bodySpan.setSpan(object: ClickableSpan(){
                    override fun onClick(widget: View) {
                        context!!.startActivity(buildIntent("https://twitter.com/search?q=$rawTag"))
                    }
                }, text.indexOf(replacedString), text.indexOf(replacedString) + replacedString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            textContentTextView.text = bodySpan
        } else {
            textContentTextView.visibility = View.GONE
        }

        // This matches the tweet creation format, for example "Wed Oct 10 20:19:24 +0000 2018".
        // "+0000" is plain text here, not a parsed zone. The output would read "8:19 PM - 10 Oct
        // 2018".
        val inputParser = SimpleDateFormat("EEE MMM dd HH:mm:ss +0000 yyyy")
        if (localeDate != null) {
            try {
                val date = inputParser.parse(localeDate)
                val outputFormat = SimpleDateFormat("h:mm a - dd MMM yyyy")
                val finalDate = outputFormat.format(date)
                dateTimeTextView.text = SpannableString.valueOf(finalDate)

                dateTimeTextView.setOnTouchListener(object: View.OnTouchListener{
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        if(content == null) return false
                        context!!.startActivity(buildIntent("https://twitter.com/intent/retweet?tweet_id=${content.idStr}"))
                        return false
                    }
                })
            } catch (e: ParseException) {
                // An unparseable date hides the timestamp and leaves the rest of the card as it
                // is.
                dateTimeTextView.visibility = View.GONE
            }
        } else {
            dateTimeTextView.visibility = View.GONE
        }

        if (content != null) {
            // For example, "12 RETWEETS 3 FAVORITES". Counts missing from the content were already
            // defaulted to 0.
            tweetCountTextView.text = SpannableString.valueOf("$retweets RETWEETS $likes FAVORITES")
        } else {
            tweetCountTextView.visibility = View.GONE
        }

        val rvVideoContainer = rootView.findViewById<RainbowVideoView>(R.id.rvVideoContainer)

        // Video takes precedence over the tweet image. The profile photo is anchored below
        // whichever media view is shown.
        if(item!=null && item.videoData!=null) {
            rvVideoContainer.visibility = View.VISIBLE
            tweetImageView.visibility = View.GONE
            setUpPlayableMediaView(rvVideoContainer, item.videoData, position, R.layout.wapo_videoview)
            (ivUserProfileImage.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.rvVideoContainer)
        }else{
            rvVideoContainer.visibility = View.GONE
            tweetImageView.visibility = View.VISIBLE
            (ivUserProfileImage.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.pl_tweet_image)
            if (url != null) {
                tweetImagePL.visibility = View.VISIBLE
                if(aspectRatio > 0.0f){
                    tweetImagePL.setAspectRatio(aspectRatio)
                }
                // The views are held weakly so a pending image load does not keep a recycled or
                // detached row alive. Every access re-checks get().
                val imageRef = WeakReference(tweetImageView)
                val imagePLRef = WeakReference(tweetImagePL)
                tweetImageView.setImageLoadListener(object : NetworkAnimatedImageView.AbstractImageLoadListener() {
                    override fun onImageLoad() {
                        super.onImageLoad()
                        if (imageRef != null && imageRef.get() != null) {
                            // Posting defers the ratio check to the view's message queue, after
                            // the loaded drawable is set.
                            imageRef.get()!!.post(object : Runnable {
                                override fun run() {
                                    if (imageRef != null && imageRef.get() != null
                                            && imagePLRef != null && imagePLRef.get() != null) {
                                        val imageAspectRatio = imagePLRef.get()!!.getAspectRatio()
                                        val drawable = imageRef.get()!!.getDrawable()
                                        if (drawable != null) {
                                            val width = drawable.getMinimumWidth().toFloat()
                                            val height = drawable.getMinimumHeight().toFloat()
                                            val drawableAspectRat = if (height > 0) width / height else 0f
                                            // The layout is changed only when the drawable gives a
                                            // positive ratio that differs from the current one.
                                            // This avoids a relayout when the size metadata was
                                            // already right.
                                            if (imageAspectRatio != drawableAspectRat && drawableAspectRat > 0) {
                                                imagePLRef.get()!!.setAspectRatio(drawableAspectRat)
                                                imagePLRef.get()!!.requestLayout()
                                            }
                                        }
                                    }
                                }
                            })
                        }
                    }
                })

                val imageLoader = RainbowApplication.getInstance()!!.animatedImageLoader
                tweetImageView.setImageUrl(url, imageLoader)
            } else {
                tweetImagePL.visibility = View.GONE
                tweetImageView.visibility = View.GONE
            }
        }
        return rootView
    }

    /**
     * A convertView is reused only when it is a TextToSpeechFlowableTextView. Its flow obstruction
     * is reset, since the row it last showed may have set one. Any other view gets a new instance
     * configured from resources.
     */
    private fun getFlowableTextView(position: Int, convertView: View?,
                                    tts: Boolean): View {
        val getPlainSelectRootView: FlowableTextView
        if (convertView != null && convertView is TextToSpeechFlowableTextView) {
            getPlainSelectRootView = convertView
            getPlainSelectRootView.setFlowObstruction(0, 0, 0)
        } else {
            getPlainSelectRootView = if (tts) TextToSpeechFlowableTextView(context!!, TextView::class.java) else FlowableTextView(context!!, SelectableTextView::class.java)

            val outValue = TypedValue()
            // The multiplier is stored as a float-typed dimen resource, so it is read through
            // TypedValue rather than as a dimension.
            context!!.resources.getValue(R.dimen.body_text_line_spacing_multiplier, outValue, true)
            val multiplier = outValue.float
            getPlainSelectRootView.lineSpacingAdditional = 0f
            getPlainSelectRootView.lineSpacingMulti = multiplier
            //text views that aren't flowing still need their line spacing
            getPlainSelectRootView.sideText.setLineSpacing(0f, multiplier)
            getPlainSelectRootView.centerText.setLineSpacing(0f, multiplier)

            getPlainSelectRootView.setObstructionPaddingSide(context!!.resources.getDimensionPixelSize(R.dimen.article_padding))
        }

        // Rows of this kind must hold a CharSequence; the cast throws otherwise.
        val html = getItem(position) as CharSequence

        // Spans are swapped on a copy, so the item held by the adapter keeps its original
        // URLSpans.
        val textHtml = SpannableStringBuilder(html)
        val urls = textHtml.getSpans(0, html.length, URLSpan::class.java)
        if (urls != null) {
            for (urlSpan in urls) {
                makeLinkClickable(textHtml, urlSpan)
            }
        }

        getPlainSelectRootView.setText(textHtml)

        return getPlainSelectRootView
    }
    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags. Start, end and flags
     * are read before removeSpan, which would otherwise make them -1 and 0.
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val url = span.url
        val clickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                // When offline, only a toast is shown; the loading curtain stays hidden.
                if (!ReachabilityUtil.isConnectedOrConnecting(context)) {
                    Toast.makeText(context, R.string.connectivity_not_detected, Toast.LENGTH_LONG).show()
                    return
                }
                loadingCurtain?.visibility=View.VISIBLE

                // The listener is set on a shared analyser instance, so the most recent click's
                // listener receives the callbacks. onCancelLoader hides the curtain shown above.
                WPUrlAnalyser.getWPUrlAnalyser().analysedUrlListener = object : WPUrlAnalyser.AnalysedUrlListener {
                    override fun onCancelLoader() {
                        loadingCurtain?.visibility = View.GONE
                    }
                    override fun getAppSection(): String? = this@ArticleContentAdapter.sectionTitle
                    override fun onIntentReady(intent: Intent): Boolean = true
                }
                WPUrlAnalyser.getWPUrlAnalyser().analyseAndStartIntent(context, url)
            }

            override fun updateDrawState(ds: TextPaint) {
                // Links draw in the theme's link red without underline. This runs on each redraw,
                // so it follows the current theme.
                ds.color = context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_red_link))
                ds.isUnderlineText = false
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * The username pattern needs whitespace or start of text before one or more '@', then 1 to 15
     * letters, digits, '-' or '_'. "a@b" therefore never matches.
     */
    companion object {

        //Twitter user and tag Patterns
        protected val TWEET_USERNAME_PATTERN : Pattern = Pattern.compile("(?:\\s|\\A)[@]+([A-Za-z0-9-_]{1,15})")
        /**
         * A tag must follow whitespace or start of text, as in the username pattern. "[##]" is a
         * class holding only '#', so one or more '#' are accepted before letters, digits, '-' or
         * '_'.
         */
        protected val TWEET_HASHTAG_PATTERN : Pattern = Pattern.compile("(?:\\s|\\A)[##]+([A-Za-z0-9-_]+)")
    }
}
