/*
 * Feeds KeyboardSwitchAccessibilityService accessibility events whose source is a node tree built
 * by picker(), and records in performed what the service asked that tree to do. The tests show it
 * doing nothing until a MsgAuto is posted on the default EventBus and ignoring events of another
 * type or package. Once armed, it clicks the row for the saved entry that follows the current
 * method, scrolling the list to reach it. A MsgAuto from TestingActivity also opens the picker,
 * while one from the tile does not.
 */
package com.dalberio.keyboard.switcher.assistant

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class KeyboardSwitchAccessibilityServiceTest : AppTest() {
    /** The picker as the system shows it: a row for each enabled method and subtype. */
    private fun systemPicker() = picker(*getImeList(app).map { listOfNotNull(it.imeLabel, it.subTypeLabel) }.toTypedArray())

    @Test
    fun armedServiceClicksTheNextSavedSubtypeAndWraps() {
        val french = subtype("fr_FR")
        installIme("com.alpha", "Alpha", subtype("en_US"), french)
        installIme("com.bravo", "Bravo")
        // getImeList gives one item per enabled subtype in label order, so the three destructure
        // as Alpha English, Alpha French and Bravo.
        val (alphaEnglish, alphaFrench, bravo) = getImeList(app)
        saveList(alphaFrench, alphaEnglish, bravo)
        current("com.bravo")
        val service = startService()

        // The service is not armed yet, so it ignores this event.
        service.onAccessibilityEvent(scrolled(systemPicker()))
        assertEquals(listOf<String>(), performed)
        EventBus.getDefault().post(MsgAuto(AutoSwitchTileService::class.simpleName))
        // Now armed, yet an event from another package and then a click event still produce
        // nothing.
        service.onAccessibilityEvent(scrolled(systemPicker(), pkg = "com.other"))
        service.onAccessibilityEvent(scrolled(systemPicker(), type = AccessibilityEvent.TYPE_VIEW_CLICKED))
        assertEquals(listOf<String>(), performed)
        // Saved order: Alpha French, Alpha English, Bravo. With no current subtype the label finds
        // Bravo; the next entry wraps to the first, and strict mode takes the row showing its subtype.
        service.onAccessibilityEvent(scrolled(systemPicker()))
        // This second event adds nothing: one MsgAuto leads to one click.
        service.onAccessibilityEvent(scrolled(systemPicker()))
        assertEquals(listOf("click Alpha French (France)"), performed)
        // A MsgAuto sent from the tile does not open the picker.
        assertEquals(0, ShadowImeManager.pickerShown)

        current("com.alpha")
        // With Alpha French current, the entry after it in the saved order is Alpha English.
        imm.setCurrentInputMethodSubtype(french)
        EventBus.getDefault().post(MsgAuto(AutoSwitchTileService::class.simpleName))
        performed.clear()
        service.onAccessibilityEvent(scrolled(systemPicker()))
        assertEquals(listOf("click Alpha English (United States)"), performed)
    }

    @Test
    fun testingScreenArmsTheServiceAndOpensThePicker() {
        installIme("com.alpha", "Alpha")
        installIme("com.bravo", "Bravo")
        saveList(*getImeList(app).toTypedArray())
        current("com.alpha")
        val service = startService()

        // The button posts MsgAuto from TestingActivity, which both opens the picker once and arms
        // the service.
        Robolectric.buildActivity(TestingActivity::class.java).setup().get().findViewById<View>(R.id.switchBtn).performClick()
        assertEquals(1, ShadowImeManager.pickerShown)
        service.onAccessibilityEvent(scrolled(systemPicker()))
        assertEquals(listOf("click Bravo"), performed)
    }

    @Test
    fun scrollsToTheTopThenForwardUntilTheNextRowShows() {
        val labels = listOf("Alpha", "Bravo", "Charlie", "Delta")
        labels.forEach { installIme("com.${it.lowercase()}", it) }
        saveList(InputMethodItem("Alpha", "com.alpha"), InputMethodItem("Delta", "com.delta"))
        current("com.alpha")
        val service = startService()
        EventBus.getDefault().post(MsgAuto(AutoSwitchTileService::class.simpleName))

        // The picker shows two rows at a time, from Bravo on.
        var top = 1
        // top is the index of the first visible label. The list answers a scroll by moving top
        // within 0..2 and reports whether it moved, so two rows show at a time.
        repeat(5) {
            service.onAccessibilityEvent(scrolled(picker(*labels.subList(top, top + 2).map { listOf(it) }.toTypedArray()) { action ->
                val next = if (action == ACTION_SCROLL_FORWARD) top + 1 else top - 1
                (next in 0..2).also { moved -> if (moved) top = next }
            }))
        }
        // Starting at Bravo and Charlie, the service scrolls back to Alpha and Bravo, then forward
        // twice to Charlie and Delta, and clicks Delta, the entry after Alpha; the fifth event
        // adds nothing.
        assertEquals(listOf("scroll $ACTION_SCROLL_BACKWARD", "scroll $ACTION_SCROLL_FORWARD",
                "scroll $ACTION_SCROLL_FORWARD", "click Delta"), performed)
    }

    @Test
    fun exhaustedStrictSearchReopensThePickerLooseAndTriesTheLaterEntries() {
        installIme("com.alpha", "Alpha", subtype("en_US"))
        installIme("com.bravo", "Bravo", subtype("de_DE"))
        val (alpha, bravo) = getImeList(app)
        // Charlie is saved but not installed, so it sits between the current Alpha and Bravo in
        // the saved order.
        saveList(alpha, InputMethodItem("Charlie", "com.charlie"), bravo)
        current("com.alpha")
        imm.setCurrentInputMethodSubtype(subtype("en_US"))
        val service = startService()
        EventBus.getDefault().post(MsgAuto(AutoSwitchTileService::class.simpleName))

        // Charlie is not in the picker, and Bravo's row lacks its subtype label.
        service.onAccessibilityEvent(scrolled(picker(listOf("Alpha", "English (United States)"), listOf("Bravo"))))
        // One picker reopening shows that the strict pass failed; the loose pass then takes
        // Bravo's row by its label alone.
        assertEquals(1, ShadowImeManager.pickerShown)
        assertEquals(listOf("click Bravo"), performed)
    }
}
