/*
 * Shows the podcast pager in a screen that closes when its outer container is tapped. The
 * "nightMode" and "currentMediaId" intent extras are passed to a new PodcastPagerFragment as
 * "nightMode" and "mediaId" arguments.
 */
package com.evrerel.flagship.features.audio

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.evrerel.flagship.features.audio.fragments.PodcastPagerFragment

class PodcastPlayerActivity : AppCompatActivity() {

    private var container: LinearLayout? = null
    private lateinit var podcastPagerFragment: PodcastPagerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_audio)

        container = findViewById(R.id.containerView)
        container?.setOnClickListener {
            finish()
        }

        // Missing extras give night mode false and a null media id.
        val nightMode = intent.extras?.getBoolean("nightMode") ?: false
        val mediaId = intent.extras?.get("currentMediaId") as String?
        podcastPagerFragment = PodcastPagerFragment().apply {
            arguments = Bundle().apply {
                putString("mediaId", mediaId)
                putBoolean("nightMode", nightMode)
            }
        }
        // replace swaps in a fresh fragment on every onCreate, including after recreation.
        supportFragmentManager.beginTransaction().replace(R.id.mainView, podcastPagerFragment).commit()
    }

    companion object
}
