package com.dalberio.keyboard.switcher.assistant

import android.text.TextUtils

/**
 * 自动键盘切换项，以实现可读性显示
 * @param imeLabel 输入法名称
 * @param packageName 输入法的包名
 * @param subTypeLocal 语种（抑或指定模式）
 * @param subTypeLabel 语种显示名称
 * @param extraValue 额外值
 */
data class InputMethodItem(var imeLabel: String, val packageName: String,
                           val subTypeLocal: String? = null, var subTypeLabel: String? = null,
                           val extraValue: String? = null) {
    /**
     * Equality ignores both labels. Items match on package, subtype locale and extra value, so a
     * relabelled entry still equals the saved one.
     */
    override fun equals(other: Any?): Boolean {
        return other is InputMethodItem &&
                TextUtils.equals(this.packageName, other.packageName) &&
                TextUtils.equals(this.subTypeLocal, other.subTypeLocal) &&
                TextUtils.equals(this.extraValue, other.extraValue)
    }

    /**
     * Built from the same fields as equals, so a relabelled entry hashes like the saved one.
     */
    override fun hashCode(): Int {
        return listOf(packageName, subTypeLocal, extraValue).hashCode()
    }

    /**
     * The subtype label goes above the IME label: "English" and "Foo" give "English\nFoo". With no
     * subtype label, only the IME label is shown.
     */
    val displayName: String
        get() {
            var displayName = imeLabel
            if (!TextUtils.isEmpty(subTypeLabel)) {
                displayName = subTypeLabel + "\n" + imeLabel
            }
            return displayName
        }
}
