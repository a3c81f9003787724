/*
 * Lets the user choose and order input methods for automatic switching, kept as a JSON list in
 * FILE_AUTO_IMES. onCreate loads the saved list through App.readList into autoSwitchList. Every
 * edit (picking, dragging or removing) mutates that list and then calls save, which rewrites the
 * file and updates the one visible action button. onResume refills systemImeList in the
 * background, refreshes saved labels from it, and that list feeds the picker.
 */
package com.dalberio.keyboard.switcher.assistant

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import kotlinx.android.synthetic.main.activity_auto_switch.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class AutoSwitchActivity : BaseActivity() {
    /**
     * Row position captured at drag start. -1 means no drag has started yet, so onItemDragEnd will
     * not save.
     */
    var oldDragPos = -1
    /**
     * Backing list of the adapter; its order is the order written to the file.
     */
    private val autoSwitchList = mutableListOf<InputMethodItem>()
    /**
     * Installed input methods, filled off the UI thread in onResume. Empty until the first load
     * finishes.
     */
    private val systemImeList = mutableListOf<InputMethodItem>()
    private lateinit var adapter: AutoSwitchListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auto_switch)
        setSupportActionBar(toolbar)

        fab.setOnClickListener {
            showImePicker()
        }

        enableAccessibilityBtn.setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        testBtn.setOnClickListener {
            startActivity<TestingActivity>()
        }
        addBtn.setOnClickListener {
            showImePicker()
        }

        // A null result (no content or unparsable JSON) leaves the list empty.
        val list = App.readList()
        list?.let {
            autoSwitchList.addAll(it)
        }
        adapter = AutoSwitchListAdapter(autoSwitchList)
        val helper = ItemTouchHelper(ItemDragAndSwipeCallback(adapter))
        helper.attachToRecyclerView(rcv)
        rcv.layoutManager = LinearLayoutManager(this)
        adapter.enableDragItem(helper, R.id.drag, false)
        adapter.setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragMoving(source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int) {
            }
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                oldDragPos = pos
            }
            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                // Saves only when the row actually moved: a drag from 2 to 0 writes the file,
                // while dropping back at 2 does not.
                if (pos != oldDragPos && oldDragPos != -1) {
                    save()
                }
            }
        })
        adapter.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.remove -> {
                    // The row position is the index into autoSwitchList, so the entry is removed
                    // there first, then saved and redrawn.
                    autoSwitchList.removeAt(position)
                    save()
                    adapter.notifyDataSetChanged()
                }
            }
        }
        rcv.adapter = adapter
    }

    private fun updateBtnStatus() {
        // Read before the buttons are hidden below. It is true when the test button was not
        // showing before this call.
        val showTestAnimate = findViewById<View>(R.id.testBtn).visibility != View.VISIBLE
        findViewById<View>(R.id.addBtn).visibility = View.GONE
        findViewById<View>(R.id.testBtn).visibility = View.GONE
        findViewById<View>(R.id.enableAccessibilityBtn).visibility = View.GONE
        // Exactly one button stays visible, chosen by priority: the accessibility button while the
        // service is off, else the add button for an empty list, else the test button.
        val actionBtn = if (!isMyAccessibilityEnabled(this)) {
            findViewById<View>(R.id.enableAccessibilityBtn).visibility = View.VISIBLE
            findViewById<View>(R.id.enableAccessibilityBtn)
        } else if (autoSwitchList.size == 0) {
            findViewById<View>(R.id.addBtn).visibility = View.VISIBLE
            findViewById<View>(R.id.addBtn)
        } else {
            findViewById<View>(R.id.testBtn).visibility = View.VISIBLE
            findViewById<View>(R.id.testBtn)
        }

        actionBtn?.let {
            // The other buttons wobble on every call. The test button wobbles only when it has
            // just appeared, so it does not shake on each focus change.
            if (findViewById<View>(R.id.testBtn) != it || showTestAnimate) {
                val anim = AnimatorSet()
                anim.playTogether(
                        ObjectAnimator.ofFloat(it, "scaleX", 1.0f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f),
                        ObjectAnimator.ofFloat(it, "scaleY", 1.0f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f),
                        ObjectAnimator.ofFloat(it, "rotation", 0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 0f)//右偏到左偏,再回原位
                )
                // Over 1500 ms the button shrinks to 0.9, grows to 1.1 while tilting ±3 degrees,
                // then returns to normal size and angle.
                anim.duration = 1500
                anim.start()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Also runs when focus returns, for example after the accessibility settings, so the
        // button matches the current service state.
        updateBtnStatus()
    }

    override fun onResume() {
        super.onResume()
        updateBtnStatus()
        // Shown on every resume while the service is off. It cannot be cancelled, only confirmed
        // or declined.
        if (!isMyAccessibilityEnabled(this)) {
            AlertDialog.Builder(this).setTitle(R.string.enable_accessibility)
                    .setMessage(getString(R.string.enable_message, getString(R.string.app_name)))
                    .setPositiveButton(android.R.string.yes) { dialog, which ->
                        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    }
                    .setNegativeButton(android.R.string.no) { dialog, which ->
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .create().show()
        }
        doAsync {
            // Locked because the list is cleared and refilled off the UI thread; the UI thread reads
            // it under the same lock.
            synchronized(systemImeList) {
                systemImeList.clear()
                systemImeList.addAll(getImeList(this@AutoSwitchActivity))
            }
            uiThread {
                // Saved entries keep the labels they had when stored. Copying labels from equal
                // installed entries refreshes the display, but the new labels reach the file only
                // on the next save.
                synchronized(systemImeList) {
                    for (item in autoSwitchList) {
                        for (systemItem in systemImeList) {
                            if (item == systemItem) {
                                item.imeLabel = systemItem.imeLabel
                                item.subTypeLabel = systemItem.subTypeLabel
                                break
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun showImePicker() {
        // Offers only installed methods that are not already chosen. It waits for a reload that
        // holds the lock; before the first load fills the list, this list and the dialog are empty.
        val list = synchronized(systemImeList) { systemImeList.filterNot { it in autoSwitchList } }
        val displayNames = list.map { it.displayName }.toTypedArray()
        // -1 leaves no item pre-checked.
        val selected = -1
        val title = getString(R.string.choose_input_method)
        val titleSpan = SpannableString(title)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleSpan.setSpan(RelativeSizeSpan(1.3f), 0, title.length, 0)
        }

        val builder = AlertDialog.Builder(this)
                .setSingleChoiceItems(displayNames, selected) { dialog, i ->
                    autoSwitchList.add(list[i])
                    // A pick appends to the end of the order, saves at once and closes the dialog,
                    // so each opening adds one method.
                    save()
                    adapter.notifyDataSetChanged()
                    dialog.dismiss()
                }
                .setTitle(titleSpan)
        val dialog = builder.create()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.setOnShowListener {
                val positiveBtn = (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, positiveBtn.textSize * 1.3f)
                positiveBtn.invalidate()
            }
        }
        dialog.show()
    }

    private fun save() {
        // Rewrites the whole list every time. updateBtnStatus then swaps, for example, the add
        // button for the test button after the first pick.
        save2File(this, FILE_AUTO_IMES, GSON.toJson(autoSwitchList))
        updateBtnStatus()
    }
}
