/*
 * Tests the helpers behind the screens: building the list of installed input methods, reading and
 * writing the list file, the accessibility, overlay and preference checks, and how InputMethodItem
 * compares and names itself. Each test starts from AppTest's cleared shadows and sets up only what
 * it checks.
 */
package com.dalberio.keyboard.switcher.assistant

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.ContextWrapper
import android.view.accessibility.AccessibilityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class ToolsTest : AppTest() {
    /**
     * Flattens the five fields into a list so a whole entry compares in one assertion.
     */
    private fun fields(item: InputMethodItem) =
            listOf(item.imeLabel, item.packageName, item.subTypeLocal, item.subTypeLabel, item.extraValue)

    @Test
    fun imeListHasAnEntryPerEnabledSubtypeSortedByLabels() {
        // Bravo has three subtypes, one auxiliary. The expected list drops the German auxiliary
        // one and orders Bravo's entries English before French. Alpha, with no subtypes, comes
        // first with null subtype fields.
        installIme("com.bravo", "Bravo", subtype("fr_FR", "mode=1"), subtype("de_DE", auxiliary = true), subtype("en_US"))
        installIme("com.alpha", "Alpha")
        assertEquals(listOf(
                listOf("Alpha", "com.alpha", null, null, null),
                listOf("Bravo", "com.bravo", "en_US", "English (United States)", ""),
                listOf("Bravo", "com.bravo", "fr_FR", "French (France)", "mode=1")), getImeList(app).map(::fields))
    }

    @Test
    fun filesKeepWhatWasSavedAndTheListReadsBackOrNull() {
        // A missing file reads as null, and so does the list.
        assertNull(read2String(app, FILE_AUTO_IMES))
        assertNull(App.readList())
        // More than 1024 bytes of three-byte characters, so some straddle a read chunk.
        val labels = "拼音输入法".repeat(100)
        val json = GSON.toJson(listOf(InputMethodItem(labels, "com.pinyin")))
        save2File(app, FILE_AUTO_IMES, json)
        // Saving null leaves the earlier contents in place.
        save2File(app, FILE_AUTO_IMES, null)
        assertEquals(json, read2String(app, FILE_AUTO_IMES))
        assertEquals(labels, App.readList()!!.single().imeLabel)
        // Empty text and broken JSON both read back as a null list rather than throwing.
        save2File(app, FILE_AUTO_IMES, "")
        assertNull(App.readList())
        save2File(app, FILE_AUTO_IMES, "[{")
        assertNull(App.readList())
    }

    @Test
    fun failedReadsAndWritesCloseTheFileAndReportIt() {
        save2File(app, FILE_AUTO_IMES, "[]")
        val closed = mutableListOf<String>()
        // Wraps the app so its file streams fail on read and write and record when they are
        // closed.
        val failing = object : ContextWrapper(app) {
            override fun openFileInput(name: String): FileInputStream = object : FileInputStream(getFileStreamPath(name)) {
                override fun read(b: ByteArray): Int = throw IOException("read failed")
                override fun close() { closed += "in"; super.close() }
            }
            override fun openFileOutput(name: String, mode: Int): FileOutputStream = object : FileOutputStream(getFileStreamPath(name)) {
                override fun write(b: ByteArray, off: Int, len: Int) = throw IOException("disk full")
                override fun close() { closed += "out"; super.close() }
            }
        }
        // Neither helper throws: the failed read gives null and the failed save gives false.
        assertNull(read2String(failing, FILE_AUTO_IMES))
        assertFalse(save2File(failing, FILE_AUTO_IMES, "[{}]"))
        // Both streams were closed despite the failures; distinct allows close to have run more
        // than once.
        assertEquals(listOf("in", "out"), closed.distinct())
        // With the real context the same save succeeds and reports true.
        assertTrue(save2File(app, FILE_AUTO_IMES, "[]"))
    }

    @Test
    fun accessibilityOverlayAndPreferenceChecks() {
        val other = AccessibilityServiceInfo()
        other.setComponentName(ComponentName("com.other", "com.other.Service"))
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(other))
        // An enabled service from another package does not count.
        assertFalse(isMyAccessibilityEnabled(app))
        enableAccessibility()
        assertTrue(isMyAccessibilityEnabled(app))

        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(CHECK_ALERT_WINDOW_NOALLOW, checkAlertWindow(app))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(CHECK_ALERT_WINDOW_ALLOW, checkAlertWindow(app))

        assertTrue(getByKey(app, KEY_SHOW_NOTIFICATION, true))
        putAndCommitKey(app, KEY_SHOW_NOTIFICATION, false)
        assertFalse(getByKey(app, KEY_SHOW_NOTIFICATION, true))
        // A null context falls back to the default value.
        assertTrue(getByKey(null, KEY_SHOW_NOTIFICATION, true))
    }

    @Test
    fun itemsMatchWhateverTheirLabelsAndShowTheSubtypeFirst() {
        val english = InputMethodItem("Alpha", "com.alpha", "en_US", "English", "")
        // Equality and hashing ignore both labels, so an item with other labels still matches
        // inside a HashSet, while a different locale, extra value or package makes it unequal.
        assertTrue(InputMethodItem("Alpha 2", "com.alpha", "en_US", "Anglais", "") in hashSetOf(english))
        assertNotEquals(english, InputMethodItem("Alpha", "com.alpha", "en_GB", "English", ""))
        assertNotEquals(english, InputMethodItem("Alpha", "com.alpha", "en_US", "English", "mode=1"))
        assertNotEquals(english, InputMethodItem("Alpha", "com.beta", "en_US", "English", ""))
        // displayName puts the subtype label, a newline, then the IME label; without a subtype it
        // is the IME label alone.
        assertEquals("English\nAlpha", english.displayName)
        assertEquals("Alpha", InputMethodItem("Alpha", "com.alpha").displayName)
    }
}
