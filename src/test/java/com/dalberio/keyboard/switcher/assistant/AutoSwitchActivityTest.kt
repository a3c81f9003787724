/*
 * Drives AutoSwitchActivity through Robolectric. It checks which rows the activity lists from the
 * saved file, how adding, removing and dragging rows rewrite that file, and which single action
 * button shows for each setup state. Rows are read from the RecyclerView's attached children after
 * the main looper idles. Dialog picks go through the latest AlertDialog's list view, so each check
 * sees what a user would see.
 */
package com.dalberio.keyboard.switcher.assistant

import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class AutoSwitchActivityTest : AppTest() {
    /**
     * alpha carries a subtype locale and the label "English", so its row reads "English\nAlpha";
     * bravo and charlie have no subtype and show their label alone.
     */
    private val alpha = InputMethodItem("Alpha", "com.alpha", "en_US", "English", "")
    private val bravo = InputMethodItem("Bravo", "com.bravo")
    private val charlie = InputMethodItem("Charlie", "com.charlie")

    private fun open(): AutoSwitchActivity = Robolectric.buildActivity(AutoSwitchActivity::class.java).setup().get()

    /**
     * Idles the main looper first so pending adapter changes are laid out; only children attached
     * to the RecyclerView are read, so this returns just the rows on screen, top to bottom.
     */
    private fun rows(activity: AutoSwitchActivity): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val rcv = activity.findViewById<RecyclerView>(R.id.rcv)
        return (0 until rcv.childCount).map { rcv.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /**
     * Returns which of the three action buttons are visible, in this fixed order, so a test can
     * assert that exactly one shows.
     */
    private fun shownButtons(activity: AutoSwitchActivity) = listOf(R.id.enableAccessibilityBtn, R.id.addBtn, R.id.testBtn)
            .filter { activity.findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * Reads every entry the latest AlertDialog lists, then clicks the one at index; the returned
     * names are those offered before the click.
     */
    private fun pick(index: Int): List<String> {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        return names
    }

    @Test
    fun opensWithTheSavedListInOrder() {
        saveList(bravo, alpha)
        assertEquals(listOf("Bravo", "English\nAlpha"), rows(open()))
    }

    @Test
    fun resumeRefreshesSavedLabelsFromTheInstalledMethods() {
        // The installed Alpha now has the label "Alpha 2" and a subtype whose display name differs
        // from the saved "English", so the refreshed row shows both new texts while Bravo, not
        // installed, keeps its saved label.
        installIme("com.alpha", "Alpha 2", subtype("en_US"))
        saveList(alpha, bravo)
        val activity = open()
        // Lets the doAsync work started on open finish and post its results before the rows are
        // read.
        flushAsync()
        assertEquals(listOf("English (United States)\nAlpha 2", "Bravo"), rows(activity))
    }

    @Test
    fun picksAppendTheChosenMethodsAndSaveThem() {
        enableAccessibility()
        installIme("com.alpha", "Alpha", subtype("en_US"), subtype("fr_FR"))
        installIme("com.bravo", "Bravo")
        val activity = open()
        flushAsync()
        assertEquals(listOf(R.id.addBtn), shownButtons(activity))

        activity.findViewById<View>(R.id.addBtn).performClick()
        // The dialog offers one entry per enabled subtype, Alpha's two and then Bravo; picking
        // index 2 saves Bravo alone.
        assertEquals(listOf("English (United States)\nAlpha", "French (France)\nAlpha", "Bravo"), pick(2))
        assertEquals(listOf("Bravo"), savedNames())
        // With one entry saved, the add button gives way to the test button.
        assertEquals(listOf(R.id.testBtn), shownButtons(activity))
        activity.findViewById<View>(R.id.fab).performClick()
        // The second pick lists only Alpha's two subtypes, leaving out Bravo, which is already
        // saved; index 1 appends French after Bravo.
        assertEquals(listOf("English (United States)\nAlpha", "French (France)\nAlpha"), pick(1))
        assertEquals(listOf("Bravo", "French (France)\nAlpha"), savedNames())
        assertEquals(savedNames(), rows(activity))
    }

    @Test
    fun removeDeletesThatRowAndSaves() {
        saveList(alpha, bravo, charlie)
        val activity = open()
        val rcv = activity.findViewById<RecyclerView>(R.id.rcv)
        rows(activity)
        // Clicks the remove view of the middle row, Bravo; both the saved list and the rows drop
        // to Alpha and Charlie.
        rcv.getChildAt(1).findViewById<View>(R.id.remove).performClick()
        assertEquals(listOf("English\nAlpha", "Charlie"), savedNames())
        assertEquals(savedNames(), rows(activity))
    }

    @Test
    fun draggingARowSavesTheNewOrderAndADropInPlaceSavesNothing() {
        // The leading space serves as a marker: only a rewrite of the file removes it, which shows
        // whether a drop saved anything.
        save2File(app, FILE_AUTO_IMES, " " + GSON.toJson(listOf(alpha, bravo, charlie)))
        val activity = open()
        val rcv = activity.findViewById<RecyclerView>(R.id.rcv)
        rows(activity)
        val rowHeight = rcv.getChildAt(0).height.toFloat()
        val handle = rcv.getChildAt(0).findViewById<View>(R.id.drag)
        val x = handle.left + handle.width / 2f
        val y = rowHeight / 2
        // Sends one touch at the handle's centre, shifted down by dy, then lets 100 ms of
        // main-looper time pass so ItemTouchHelper can react.
        fun touch(action: Int, dy: Float) {
            val now = SystemClock.uptimeMillis()
            rcv.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y + dy, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        // A press and release without moving starts and ends a drag in place; the marker space
        // must still lead the file afterwards.
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_UP, 0f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(" ", read2String(app, FILE_AUTO_IMES)!!.substring(0, 1))

        touch(MotionEvent.ACTION_DOWN, 0f)
        // Six moves of a quarter row each carry the first row 1.5 rows down, past the middle of
        // the second, so it swaps with Bravo and the new order is saved.
        for (step in 1..6) touch(MotionEvent.ACTION_MOVE, rowHeight * step / 4)
        touch(MotionEvent.ACTION_UP, rowHeight * 1.5f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("Bravo", "English\nAlpha", "Charlie"), savedNames())
        assertEquals(savedNames(), rows(activity))
    }

    @Test
    fun oneActionButtonShowsAndOpensItsScreen() {
        // With accessibility off, only the enable button shows, and the open dialog's positive
        // button, like that button, opens accessibility settings.
        val off = open()
        assertEquals(listOf(R.id.enableAccessibilityBtn), shownButtons(off))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(off).nextStartedActivity.action)
        off.findViewById<View>(R.id.enableAccessibilityBtn).performClick()
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(off).nextStartedActivity.action)

        // With the service enabled and one entry saved, only the test button shows, and it opens
        // TestingActivity.
        enableAccessibility()
        saveList(bravo)
        val on = open()
        assertEquals(listOf(R.id.testBtn), shownButtons(on))
        on.findViewById<View>(R.id.testBtn).performClick()
        assertEquals(TestingActivity::class.java.name, shadowOf(on).nextStartedActivity.component!!.className)
    }
}
