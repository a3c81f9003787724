package com.dalberio.keyboard.switcher.assistant

import android.os.Bundle
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

/**
 * Launcher screen. Its switch stores KEY_SHOW_NOTIFICATION and posts or removes the notification;
 * while the key allows, opening the screen posts it, as boot does.
 */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val showNotification = getByKey(this, KEY_SHOW_NOTIFICATION, true)
        notificationSwitch.isChecked = showNotification
        if (showNotification) {
            AutoStartReceiver.showNotify(this)
        }
        notificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            putAndCommitKey(this, KEY_SHOW_NOTIFICATION, isChecked)
            if (isChecked) {
                AutoStartReceiver.showNotify(this)
            } else {
                AutoStartReceiver.cancelNotify(this)
            }
        }
        autoSwitchBtn.setOnClickListener {
            startActivity<AutoSwitchActivity>()
        }
    }
}
