package com.dalberio.keyboard.switcher.assistant

/**
 * 自动切换文件名
 */
val FILE_AUTO_IMES = "FILE_AUTO_IMES"

/**
 * 显示通知开关键值
 */
val KEY_SHOW_NOTIFICATION = "KEY_SHOW_NOTIFICATION"
