/*
 * Base for activities that report each resume and pause to MobclickAgent, after first calling the
 * AppCompatActivity lifecycle method.
 */
package com.dalberio.keyboard.switcher.assistant

import android.support.v7.app.AppCompatActivity

import com.umeng.analytics.MobclickAgent

/**
 * 自定义基类Activity
 */
abstract class BaseActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
