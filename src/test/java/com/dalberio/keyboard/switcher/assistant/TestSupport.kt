/*
 * Test support shared by the Robolectric tests. ShadowImeManager holds per-method subtypes and
 * counts picker openings, and ShadowSearchableNode gives nodes a text search. AppTest resets that
 * static shadow state before each test and destroys the services it started afterwards. Its
 * helpers install test input methods, mark one current, enable the accessibility service, and save
 * the list file. It also builds picker node trees whose clicks and scrolls are logged in
 * performed.
 */
package com.dalberio.keyboard.switcher.assistant

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import org.jetbrains.anko.doAsync
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowInputMethodManager

/**
 * Robolectric's InputMethodManager has no subtypes and no picker: this one serves the enabled
 * subtypes that a test sets and counts the picker's openings.
 */
@Implements(InputMethodManager::class)
class ShadowImeManager : ShadowInputMethodManager() {
    /**
     * These live in the companion so tests reach them without the shadow instance; being static,
     * they outlive a test unless clearShadows resets them.
     */
    companion object {
        /**
         * Keyed by InputMethodInfo.id, as installIme fills it.
         */
        val subtypes = mutableMapOf<String, List<InputMethodSubtype>>()
        var pickerShown = 0
    }

    /**
     * allowsImplicitlySelectedSubtypes is not consulted. A method with no entry, or a null info,
     * yields an empty list.
     */
    @Implementation
    fun getEnabledInputMethodSubtypeList(imi: InputMethodInfo?, allowsImplicitlySelectedSubtypes: Boolean) =
            subtypes[imi?.id].orEmpty()

    @Implementation
    fun showInputMethodPicker() {
        pickerShown++
    }
}

/**
 * Robolectric's AccessibilityNodeInfo cannot search: this one finds, as the system does, the nodes
 * at or below it whose text contains the given text.
 */
@Implements(AccessibilityNodeInfo::class)
class ShadowSearchableNode : ShadowAccessibilityNodeInfo() {
    /**
     * The real node that this shadow belongs to, injected by Robolectric.
     */
    @RealObject
    private lateinit var node: AccessibilityNodeInfo

    @Implementation
    fun findAccessibilityNodeInfosByText(text: String): List<AccessibilityNodeInfo> {
        val found = mutableListOf<AccessibilityNodeInfo>()
        fun visit(n: AccessibilityNodeInfo) {
            // Matches by substring, ignoring case, and tests a node before its children, so
            // results come depth-first; a node without text never matches.
            if (n.text?.contains(text, true) == true) found.add(n)
            for (i in 0 until n.childCount) visit(n.getChild(i))
        }
        visit(node)
        return found
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Read on each access, since Robolectric creates a new application for every test.
     */
    val app: App get() = App.INSTANCE
    /** What the tests' pickers were asked to do, as "click <row texts>" and "scroll <action>". */
    val performed = mutableListOf<String>()
    /**
     * Every method installed so far in this test; installIme hands the whole list to the shadow
     * each time.
     */
    private val imes = mutableListOf<InputMethodInfo>()
    /**
     * Services started through startService, destroyed after each test.
     */
    private val services = mutableListOf<ServiceController<*>>()

    @Before
    fun clearShadows() {
        ShadowImeManager.subtypes.clear()
        ShadowImeManager.pickerShown = 0
    }

    @After
    fun stopServices() = services.forEach { it.destroy() }

    /**
     * The shadow of the app's InputMethodManager, through which the method lists and the current
     * subtype are set.
     */
    val imm: ShadowInputMethodManager get() = Shadow.extract(app.getSystemService(Context.INPUT_METHOD_SERVICE))

    /** Makes pkg's method the current one, as the system stores it. */
    fun current(pkg: String) =
            Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "$pkg/.Ime")

    fun installIme(pkg: String, label: String, vararg subtypes: InputMethodSubtype): InputMethodInfo {
        // The class is pkg + ".Ime", whose short component name is the "pkg/.Ime" that current
        // stores.
        val info = InputMethodInfo(pkg, "$pkg.Ime", label, null)
        // Also installs a package of that name, so package lookups for it succeed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        imes += info
        imm.setInputMethodInfoList(imes)
        imm.setEnabledInputMethodInfoList(imes)
        // The vararg subtypes become this method's enabled subtypes, so installing with none
        // leaves an empty list.
        ShadowImeManager.subtypes[info.id] = subtypes.toList()
        return info
    }

    /**
     * By default the subtype has an empty extra value and is not auxiliary; ToolsTest shows
     * auxiliary subtypes left out of getImeList.
     */
    fun subtype(locale: String, extra: String = "", auxiliary: Boolean = false): InputMethodSubtype =
            InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale(locale)
                    .setSubtypeExtraValue(extra).setIsAuxiliary(auxiliary).build()

    fun enableAccessibility() {
        val info = AccessibilityServiceInfo()
        // Sets only this app's service as enabled, replacing any list set before.
        info.setComponentName(ComponentName(app, KeyboardSwitchAccessibilityService::class.java))
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
    }

    fun startService(): KeyboardSwitchAccessibilityService =
            Robolectric.buildService(KeyboardSwitchAccessibilityService::class.java).create().also { services += it }.get()

    /**
     * Writes the items as JSON to the list file, in the order given.
     */
    fun saveList(vararg items: InputMethodItem) = save2File(app, FILE_AUTO_IMES, GSON.toJson(items))

    /**
     * Null when there is no file or it does not parse, as ToolsTest checks.
     */
    fun savedNames() = App.readList()?.map { it.displayName }

    /** Waits for the tasks given to doAsync so far, then runs what they posted to the main thread. */
    fun flushAsync() {
        // get() blocks until the empty task has run; idling the looper then runs what the
        // background work posted.
        doAsync { }.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The system's input method picker: a list of rows, each holding its texts. */
    fun picker(vararg rows: List<String>, scroll: (Int) -> Boolean = { false }): AccessibilityNodeInfo {
        // The list node takes scroll actions. Each is logged as "scroll <action>" and answered by
        // the scroll callback, which by default refuses, so the list cannot move.
        val list = AccessibilityNodeInfo.obtain()
        shadowNode(list).setOnPerformActionListener { action, _ -> performed += "scroll $action"; scroll(action) }
        for (texts in rows) {
            val row = AccessibilityNodeInfo.obtain()
            // A click on a row is logged with its texts joined by spaces, so ["Alpha", "French
            // (France)"] gives "click Alpha French (France)", and it always reports success.
            shadowNode(row).setOnPerformActionListener { action, _ -> performed += "click ${texts.joinToString(" ")}"; true }
            for (text in texts) {
                // Each text sits on its own child node, not on the row.
                shadowNode(row).addChild(AccessibilityNodeInfo.obtain().apply { this.text = text })
            }
            shadowNode(list).addChild(row)
        }
        return list
    }

    /**
     * The given tree becomes the event's source; the defaults, package "android" and a scroll
     * event, are what the service acts on in these tests.
     */
    fun scrolled(source: AccessibilityNodeInfo, pkg: String = "android", type: Int = AccessibilityEvent.TYPE_VIEW_SCROLLED) =
            AccessibilityEvent(type).apply {
                packageName = pkg
                Shadow.extract<ShadowAccessibilityRecord>(this).setSourceNode(source)
            }

    private fun shadowNode(node: AccessibilityNodeInfo) = Shadow.extract<ShadowAccessibilityNodeInfo>(node)
}
