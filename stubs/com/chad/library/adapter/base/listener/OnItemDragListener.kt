/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x's drag listener (not served by any registry).
 */
package com.chad.library.adapter.base.listener

import android.support.v7.widget.RecyclerView

interface OnItemDragListener {
    fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int)

    fun onItemDragMoving(source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int)

    fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int)
}
