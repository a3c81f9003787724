/*
 * Stand-in for the parts of BaseRecyclerViewAdapterHelper 2.x (not served by any registry) that the
 * app calls: an adapter that inflates one layout per row and binds it through convert, child-view
 * clicks, and dragging rows to reorder the backing list.
 */
package com.chad.library.adapter.base

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.listener.OnItemDragListener

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, val data: MutableList<T>) :
        RecyclerView.Adapter<K>() {
    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    var onItemChildClickListener: OnItemChildClickListener? = null

    protected abstract fun convert(helper: K?, item: T?)

    override fun getItemCount() = data.size

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K =
            BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false), this) as K

    override fun onBindViewHolder(holder: K, position: Int) = convert(holder, data[position])
}

open class BaseViewHolder(view: View, private val adapter: BaseQuickAdapter<*, *>) : RecyclerView.ViewHolder(view) {
    fun setText(viewId: Int, value: CharSequence?): BaseViewHolder {
        itemView.findViewById<TextView>(viewId).text = value
        return this
    }

    /**
     * A click on the view reaches the adapter's onItemChildClickListener with this row's position.
     */
    fun addOnClickListener(viewId: Int): BaseViewHolder {
        itemView.findViewById<View>(viewId).setOnClickListener {
            adapter.onItemChildClickListener?.onItemChildClick(adapter, it, adapterPosition)
        }
        return this
    }
}

abstract class BaseItemDraggableAdapter<T, K : BaseViewHolder>(layoutResId: Int, data: MutableList<T>) :
        BaseQuickAdapter<T, K>(layoutResId, data) {
    private var itemTouchHelper: ItemTouchHelper? = null
    private var toggleViewId = 0
    private var dragOnLongPress = false
    private var dragListener: OnItemDragListener? = null

    /**
     * Rows start a drag on itemTouchHelper from the view toggleViewId: on a long press when
     * dragOnLongPress is set, otherwise as soon as it is touched.
     */
    fun enableDragItem(itemTouchHelper: ItemTouchHelper, toggleViewId: Int, dragOnLongPress: Boolean) {
        this.itemTouchHelper = itemTouchHelper
        this.toggleViewId = toggleViewId
        this.dragOnLongPress = dragOnLongPress
    }

    fun setOnItemDragListener(listener: OnItemDragListener) {
        dragListener = listener
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        super.onBindViewHolder(holder, position)
        val helper = itemTouchHelper ?: return
        val toggle = holder.itemView.findViewById<View>(toggleViewId) ?: return
        if (dragOnLongPress) {
            toggle.setOnLongClickListener { helper.startDrag(holder); true }
        } else {
            toggle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) helper.startDrag(holder)
                false
            }
        }
    }

    fun onItemDragStart(viewHolder: RecyclerView.ViewHolder) {
        dragListener?.onItemDragStart(viewHolder, viewHolder.adapterPosition)
    }

    /**
     * Moves the dragged item to the target's place in the backing list and in the rows.
     */
    fun onItemDragMoving(source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
        val from = source.adapterPosition
        val to = target.adapterPosition
        data.add(to, data.removeAt(from))
        notifyItemMoved(from, to)
        dragListener?.onItemDragMoving(source, from, target, to)
    }

    fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder) {
        dragListener?.onItemDragEnd(viewHolder, viewHolder.adapterPosition)
    }
}
