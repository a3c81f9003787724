package com.dalberio.keyboard.switcher.assistant

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.util.Log

@TargetApi(Build.VERSION_CODES.N)
class TileService : android.service.quicksettings.TileService() {
    override fun onTileAdded() {
        Log.d("", "onTileAdded")
    }

    override fun onTileRemoved() {
        Log.d("", "onTileRemoved")
    }

    override fun onClick() {
        Log.d("", "onClick")
        // Opens MainActivity directly, unlike AutoSwitchTileService, which goes through
        // BlankActivity. NEW_TASK is set because the start comes from a service context.
        startActivityAndCollapse(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onStartListening() {
        Log.d("", "onStartListening")
    }

    override fun onStopListening() {
        Log.d("", "onStopListening")
    }
}
