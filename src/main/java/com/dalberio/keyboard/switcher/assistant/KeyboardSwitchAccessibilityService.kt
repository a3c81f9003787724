/*
 * Accessibility service that, once armed by a MsgAuto event, watches the system input method
 * picker and clicks the entry after the current one in the saved auto-switch list. It reads the
 * current input method from secure settings and refreshes the saved items' labels from the system
 * list. It then finds the current item's index and clicks the next item, wrapping at the end. If
 * that entry isn't found, it scrolls the picker up, then down, re-arming itself for each scroll
 * event. As a last step it reopens the picker with a looser search that matches on the input
 * method label alone.
 */
package com.dalberio.keyboard.switcher.assistant

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 多输入法自动切换辅助服务
 */
class KeyboardSwitchAccessibilityService : AccessibilityService() {
    private val TAG = "KeyboardSwitch"

    /**
     * True only from arming until the next handled picker scroll event. Each handled event clears
     * it, and a successful scroll sets it again so that the following event is processed.
     */
    private var enableAccessibility = false
    /**
     * While true, the picker is scrolled up until the first system input method is visible; after
     * that, scrolling goes forward.
     */
    private var backward = false
    /**
     * When true, a match also needs the subtype label. It is cleared once the strict pass fails
     * and the picker is reopened.
     */
    private var isStrictMode = true

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
    }

    /**
     * Arms a new switch with strict matching and upward scrolling. A message from the tile skips
     * showInputMethodPicker here, because BlankActivity already shows the picker.
     */
    @Subscribe
    fun onMsg(msg: MsgAuto) {
        enableAccessibility = true
        backward = true
        isStrictMode = true
        if (!TextUtils.equals(AutoSwitchTileService::class.simpleName, msg.from)) {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (enableAccessibility && event.packageName != null && event.source != null
                && event.packageName == "android" && event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {

            var currentIMELabel = ""
            // Disarming first means that only the first matching event after arming, or after a
            // scroll, is handled.
            enableAccessibility = false
            var currentIME = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            // DEFAULT_INPUT_METHOD holds a component id such as com.example.ime/.Service. Only
            // when a slash follows at least one character is the part before it kept as the
            // package and used to look up the label.
            if (currentIME != null && currentIME.indexOf('/') > 0) {
                val i = currentIME.indexOf('/')
                currentIME = currentIME.substring(0, i)
                val currentIMEInfo = getInputMethodInfoByPackage(this, currentIME)
                if (currentIMEInfo != null)
                    currentIMELabel = currentIMEInfo.loadLabel(packageManager).toString()
            }

            val imeMan = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            //设置的输入辅助表
            var autoSwitchList = App.readList()
            // With a null or empty saved list, the event is consumed and nothing is clicked.
            if (autoSwitchList != null && autoSwitchList.isNotEmpty()) {
                //系统支持的输入法列表
                val systemImeList = getImeList(this)

                //当前输入法索引值
                var currentIdx = -1
                //更新自动切换输入法项中文描述
                for (i in 0 until autoSwitchList.size) {
                    // An item that equals a getImeList entry takes that entry's current labels, so
                    // the text search matches what the picker shows now.
                    autoSwitchList[i].apply {
                        for (item in systemImeList) {
                            if (this == item) {
                                imeLabel = item.imeLabel
                                subTypeLabel = item.subTypeLabel
                                break
                            }
                        }
                        // With a current subtype, an item matches on package, locale and extra
                        // value; otherwise it matches on the input method label alone. The last
                        // matching index wins.
                        if (imeMan.currentInputMethodSubtype != null) {
                            if (TextUtils.equals(currentIME, packageName) &&
                                    TextUtils.equals(imeMan.currentInputMethodSubtype.locale, subTypeLocal) &&
                                    TextUtils.equals(imeMan.currentInputMethodSubtype.extraValue, extraValue)) {
                                // The next index is (currentIdx + 1) mod size. With 3 items and
                                // the current one at 2, it is 0; with no match, -1 also gives 0.
                                currentIdx = i
                            }
                        } else {
                            if (TextUtils.equals(currentIMELabel, imeLabel)) {
                                currentIdx = i
                            }
                        }
                    }
                }
                //自动切换到下一输入法
                var idx = (currentIdx + 1) % autoSwitchList.size
                //默认从列表里选择下一项
                var selected = clickNode(autoSwitchList[idx], event.source)

                //查找系统默认支持的输入法列表
                if (!selected) {
                    // When the target isn't found, the picker is scrolled up until the first
                    // system entry is visible, then scrolled down. Each successful scroll re-arms
                    // the service, so the next scroll event repeats the search.
                    if (systemImeList.isNotEmpty()) {
                        //从第一个键盘开始往下切换
                        if (backward) {
                            //判断是否选中了默认支持的第一种输入法
                            if (searchNode(systemImeList.first(), event.source, isStrictMode) == null) {
                                //向上选择到最上面的一个键盘
                                enableAccessibility = event.source.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
                                // If scrolling up fails, backward stays true and control drops to
                                // the list pass below.
                                if (!enableAccessibility) {
                                    backward = true
                                }
                            } else {
                                // The first system entry is already visible, so forward scrolling
                                // is used from here.
                                backward = false
                            }
                        }
                        //如果系统支持的输入法列表项大于2项（减去语言设置），则进行向下滚动切换
                        if (!backward && systemImeList.size > 2) {
                            //向下选择
                            enableAccessibility = event.source.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
                        }
                    }

                    //如果未使用系统支持列表且未选中使用指定的，则将自动切换的输入法列表从下一项起顺序选中
                    if (!enableAccessibility) {
                        // When the strict pass found nothing and no scroll was possible, the
                        // picker is reopened with non-strict matching. The next event can then
                        // click the first row with the input method label, whatever its subtype.
                        if (!selected && isStrictMode) {
                            enableAccessibility = true
                            backward = true
                            isStrictMode = false
                            imeMan.showInputMethodPicker()
                        }
                        //对自动切换的键盘列表进行按项选中
                        while (idx <= autoSwitchList.size - 1) {
                            // Tries the saved items from idx to the end of the list and stops at
                            // the first click; items before idx are not retried.
                            selected = clickNode(autoSwitchList[idx], event.source)
                            if (selected || idx == autoSwitchList.size - 1) {
                                break
                            }
                            idx++
                        }
                    }
                }
            }
        }
    }


    override fun onInterrupt() {

    }

    /**
     * Uses the isStrictMode field, not the default, and clicks the row node returned by
     * searchNode.
     */
    private fun clickNode(item: InputMethodItem, source: AccessibilityNodeInfo): Boolean {
        val node = searchNode(item, source, isStrictMode)
        if (node != null) {
            // 选定键盘
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            return true
        }
        return false
    }

    /**
     * Looks for nodes whose text matches imeLabel and takes a parent as the row. With a subtype
     * label, that parent must also contain the subtype text. In non-strict mode, if no row
     * matches, the first label match's parent is used.
     */
    private fun searchNode(item: InputMethodItem, source: AccessibilityNodeInfo, strictMode: Boolean = false): AccessibilityNodeInfo? {
        var node: AccessibilityNodeInfo? = null
        //查询指定输入法
        val nodeList = source.findAccessibilityNodeInfosByText(item.imeLabel)
        for (parent in nodeList) {
            if (TextUtils.isEmpty(item.subTypeLabel)) {
                node = parent.parent
                break
            } else {
                //查找指定语言或指定模式
                val subTypeNode = parent.parent.findAccessibilityNodeInfosByText(item.subTypeLabel)
                if (subTypeNode != null && subTypeNode.isNotEmpty()) {
                    node = parent.parent
                    break
                }
            }
        }
        //非严格模式下退而选择第一个匹配的输入法
        if (!strictMode && node == null && nodeList.isNotEmpty()) {
            node = nodeList[0].parent
        }
        return node
    }

    /**
     * Unregisters, so EventBus stops delivering to the destroyed service.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The package is compared ignoring case. The first match is returned, or null when none
     * matches.
     */
    fun getInputMethodInfoByPackage(ct: Context, pck: String): InputMethodInfo? {
        val imm = ct.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val methodList = imm.inputMethodList
        return methodList.find { it.packageName.equals(pck, true) }
    }
}
