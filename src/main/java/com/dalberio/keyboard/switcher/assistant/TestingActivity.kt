package com.dalberio.keyboard.switcher.assistant

import android.os.Bundle
import kotlinx.android.synthetic.main.activity_testing.*
import org.greenrobot.eventbus.EventBus

/**
 * Tries the auto switch: the text field brings up the keyboard, and the button asks
 * KeyboardSwitchAccessibilityService to switch. As the sender is not the tile, the service opens
 * the input method picker itself.
 */
class TestingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_testing)

        switchBtn.setOnClickListener {
            EventBus.getDefault().post(MsgAuto(TestingActivity::class.simpleName))
        }
    }
}
