/*
 * Short-lived activity that reads the ACTION int extra and then opens the input method picker, the
 * input method settings screen or AutoSwitchActivity before finishing. In its default case it also
 * posts a MsgAuto event, which arms KeyboardSwitchAccessibilityService to click the next saved
 * input method in the picker.
 */
package com.dalberio.keyboard.switcher.assistant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_blank.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

/**
 * 无界面Activity，用来实现快速设置磁贴功能
 */
class BlankActivity : Activity() {
    companion object {
        val ACTION = "ACTION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blank)

        // A missing extra reads as 0, and any value other than 0, 1 or 2 matches no branch.
        when (intent.getIntExtra(ACTION, 0)) {
            0 -> {
                // The user is sent to AutoSwitchActivity instead of the picker when
                // isMyAccessibilityEnabled returns false, or when App.readList gives null or an
                // empty list.
                if (!isMyAccessibilityEnabled(this)) {
                    startActivity<AutoSwitchActivity>()
                    finish()
                } else {
                    val list = App.readList()
                    if (list == null || list.isEmpty()) {
                        startActivity<AutoSwitchActivity>()
                        finish()
                    } else {
                        // The picker is posted on parentView with a 500 ms delay, and finish runs
                        // in the same runnable, right after the picker is shown.
                        parentView.postDelayed({
                            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
                            finish()
                        }, 500)
                        // The event carries the tile service's simple name, so the accessibility
                        // service arms itself but does not open a second picker.
                        EventBus.getDefault().post(MsgAuto(AutoSwitchTileService::class.simpleName))
                    }
                }
            }
            // Case 1 only shows the picker and posts no event, so nothing is selected
            // automatically.
            1 -> parentView.postDelayed({
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
                finish()
            }, 500)
            2 -> {
                // Case 2 opens the system input method settings and finishes at once.
                startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                        .addCategory(Intent.CATEGORY_DEFAULT))
                finish()
            }
        }
    }

    /**
     * This class extends Activity, not BaseActivity, so it reports to MobclickAgent itself.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
