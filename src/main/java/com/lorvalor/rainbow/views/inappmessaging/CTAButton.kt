package com.lorvalor.rainbow.views.inappmessaging

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.onboarding.Command
import com.lorvalor.rainbow.onboarding.CommandStyle

/** Call-to-action block of a message: header, description and a button that carries the command's action. */
class CTAButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.cta_button, this, true)
    }

    /** Shows the command, or hides the block when there is none. The button's tag is the action name. */
    fun setButton(command: Command?, listener: View.OnClickListener) {
        visibility = if (command == null) View.GONE else View.VISIBLE
        if (command == null) return
        setText(findViewById(R.id.cta_header)!!, command.header)
        setText(findViewById(R.id.cta_description)!!, command.description)
        val button = findViewById<Button>(R.id.button_main)!!
        button.text = command.text
        button.tag = command.action
        button.setOnClickListener(listener)
        when (CommandStyle.values().firstOrNull { it.name.equals(command.style, true) }) {
            CommandStyle.WHITE_BUTTON -> button.setBackgroundResource(R.drawable.cta_button_white)
            CommandStyle.TEXT -> button.background = null
            else -> {
                button.setBackgroundResource(R.drawable.cta_button_blue)
                button.setTextColor(Color.WHITE)
            }
        }
    }

    fun setDividerVisibility(visible: Boolean) {
        findViewById<View>(R.id.cta_divider)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setText(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
