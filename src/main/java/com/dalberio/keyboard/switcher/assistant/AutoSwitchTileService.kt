/*
 * Quick Settings tile whose tap collapses the shade and starts BlankActivity in a new task. The
 * add, remove and listening callbacks only write debug log lines.
 */
package com.dalberio.keyboard.switcher.assistant

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * 快速设置磁贴
 */
@TargetApi(Build.VERSION_CODES.N)
class AutoSwitchTileService : android.service.quicksettings.TileService() {
    override fun onTileAdded() {
        Log.d("", "onTileAdded")
    }

    override fun onTileRemoved() {
        Log.d("", "onTileRemoved")
    }

    override fun onClick() {
        Log.d("", "onClick")
        // No ACTION extra is set, so BlankActivity reads 0 and runs its auto-switch branch.
        startActivityAndCollapse(Intent(this, BlankActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onStartListening() {
        Log.d("", "onStartListening")
    }

    override fun onStopListening() {
        Log.d("", "onStopListening")
    }
}
