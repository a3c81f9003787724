/*
 * Binds each InputMethodItem to an auto_switch_item row in a draggable list, shows its
 * displayName, and reports taps on the remove view through the adapter's child-click callback.
 */
package com.dalberio.keyboard.switcher.assistant

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 自动切换输入法列表适配器
 */
class AutoSwitchListAdapter(list: MutableList<InputMethodItem>) :
        BaseItemDraggableAdapter<InputMethodItem, BaseViewHolder>(R.layout.auto_switch_item, list) {
    override fun convert(helper: BaseViewHolder?, item: InputMethodItem?) {
        helper?.setText(R.id.name, item?.displayName)
        helper?.addOnClickListener(R.id.remove)
    }
}
