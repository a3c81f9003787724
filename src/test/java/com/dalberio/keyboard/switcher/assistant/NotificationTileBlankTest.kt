/*
 * Covers the notification posted at boot and from MainActivity, the BlankActivity that its intents
 * and the auto-switch tile open, and both tiles. BlankActivity is built with an optional ACTION
 * extra: with none or 0 it handles the auto switch, with 1 it opens the picker, and with 2 it
 * opens input method settings. Each test then reads the next started activity from the
 * application's shadow, checks whether the blank screen finished, and counts picker openings.
 */
package com.dalberio.keyboard.switcher.assistant

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class NotificationTileBlankTest : AppTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    /**
     * Broadcasts BOOT_COMPLETED and idles the main looper so the receiver runs before the test
     * checks.
     */
    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A null action leaves the ACTION extra out entirely, as the intent from the auto-switch tile
     * does.
     */
    private fun blank(action: Int?) = Robolectric.buildActivity(BlankActivity::class.java,
            Intent(app, BlankActivity::class.java).apply { action?.let { putExtra(BlankActivity.ACTION, it) } }).setup().get()

    private fun startedActivity() = shadowOf(app).nextStartedActivity

    @Test
    fun bootPostsOneOngoingNotificationWhileTheKeyAllows() {
        boot()
        // Booting twice still leaves one notification, so a second post replaces the first rather
        // than adding another.
        boot()
        val notification = notifications.allNotifications.single()
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_content), notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(listOf(app.getString(R.string.change_keyboard), app.getString(R.string.enable_keyboard)),
                notification.actions.map { it.title })
        val intents = listOf(notification.contentIntent) + notification.actions.map { it.actionIntent }
        // The content intent and both actions must be three distinct PendingIntents, all for
        // BlankActivity, carrying ACTION 0, 1 and 2 in that order.
        assertEquals(3, intents.toSet().size)
        assertEquals(listOf(0, 1, 2), intents.map { shadowOf(it).savedIntent.getIntExtra(BlankActivity.ACTION, -1) })
        assertTrue(intents.all { shadowOf(it).savedIntent.component!!.className == BlankActivity::class.java.name })

        AutoStartReceiver.cancelNotify(app)
        assertEquals(0, notifications.size())
        // With the key turned off, boot posts nothing.
        putAndCommitKey(app, KEY_SHOW_NOTIFICATION, false)
        boot()
        assertEquals(0, notifications.size())
    }

    @Test
    fun autoSwitchActionOpensTheSetupUntilReadyThenArmsTheServiceAndShowsThePicker() {
        // Without the accessibility service enabled, BlankActivity opens AutoSwitchActivity and
        // finishes.
        val off = blank(null)
        assertEquals(AutoSwitchActivity::class.java.name, startedActivity().component!!.className)
        assertTrue(off.isFinishing)
        enableAccessibility()
        // An enabled service is not enough: with no list saved, action 0 still opens the setup
        // screen.
        blank(0)
        assertEquals(AutoSwitchActivity::class.java.name, startedActivity().component!!.className)

        installIme("com.alpha", "Alpha")
        installIme("com.bravo", "Bravo")
        saveList(*getImeList(app).toTypedArray())
        current("com.alpha")
        val service = startService()
        val ready = blank(0)
        // The picker opens after a 500 ms delay. At 499 ms nothing has happened, and one more
        // millisecond both opens it and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(0, ShadowImeManager.pickerShown)
        assertFalse(ready.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, ShadowImeManager.pickerShown)
        assertTrue(ready.isFinishing)
        // Opening the ready screen armed the service, so it clicks the row after the current
        // Alpha.
        service.onAccessibilityEvent(scrolled(picker(listOf("Alpha"), listOf("Bravo"))))
        assertEquals(listOf("click Bravo"), performed)
    }

    @Test
    fun pickerAndSettingsActions() {
        // Action 1 opens the picker after the same 500 ms wait, here with nothing set up at all.
        val picker = blank(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, ShadowImeManager.pickerShown)
        assertTrue(picker.isFinishing)
        val settings = blank(2)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, startedActivity().action)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun tilesOpenBlankActivityAndMainActivity() {
        // The auto-switch tile starts BlankActivity with no ACTION extra, and the other tile
        // starts MainActivity.
        Robolectric.setupService(AutoSwitchTileService::class.java).onClick()
        val auto = startedActivity()
        assertEquals(BlankActivity::class.java.name, auto.component!!.className)
        assertFalse(auto.hasExtra(BlankActivity.ACTION))
        Robolectric.setupService(TileService::class.java).onClick()
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test
    fun mainSwitchStoresTheChoiceAndPostsOrRemovesTheNotification() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opening MainActivity while the key keeps its default posts the notification.
        assertEquals(1, notifications.size())
        main.findViewById<CompoundButton>(R.id.notificationSwitch).performClick()
        assertFalse(getByKey(app, KEY_SHOW_NOTIFICATION, true))
        assertEquals(0, notifications.size())
        main.findViewById<View>(R.id.autoSwitchBtn).performClick()
        assertEquals(AutoSwitchActivity::class.java.name, startedActivity().component!!.className)

        // A fresh MainActivity reads the stored false, leaves the switch off and posts nothing;
        // turning the switch on stores true and posts again.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val switch = again.findViewById<CompoundButton>(R.id.notificationSwitch)
        assertFalse(switch.isChecked)
        assertEquals(0, notifications.size())
        switch.performClick()
        assertTrue(getByKey(app, KEY_SHOW_NOTIFICATION, true))
        assertEquals(1, notifications.size())
    }
}
