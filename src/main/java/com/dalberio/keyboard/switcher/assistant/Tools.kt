/*
 * Collects helpers for an Android keyboard-switching app. They build a sorted list of enabled
 * input methods and their subtypes, read and write whole text files in the app's private storage,
 * test whether this package's accessibility service is enabled, report overlay-window permission
 * as one of three int codes, and keep boolean flags in default shared preferences. Each function
 * fetches its own system service, stream or preferences object on every call, and none depends on
 * another having been called first.
 */
package com.dalberio.keyboard.switcher.assistant

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.TargetApi
import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Collections

/**
 * Op code passed through checkOp to AppOpsManager on KitKat to Lollipop devices.
 */
val OP_SYSTEM_ALERT_WINDOW = 24

/**
 * Result codes of checkAlertWindow: 0 allowed, 1 denied, 2 when the reflective lookup failed.
 */
var CHECK_ALERT_WINDOW_ALLOW = 0

var CHECK_ALERT_WINDOW_NOALLOW = 1

var CHECK_ALERT_WINDOW_ERROR = 2

/**
 * Built on first access and reused after that; Kotlin's default lazy initialisation is
 * synchronized.
 */
val GSON: Gson by lazy {
    GsonBuilder().create()
}

/**
 * Adds one item for an IME with no enabled subtypes, otherwise one per non-auxiliary subtype, so
 * an IME whose subtypes are all auxiliary adds nothing.
 */
fun getImeList(context: Context): List<InputMethodItem> {
    val list = ArrayList<InputMethodItem>()
    val imeMan = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val imeList = imeMan.enabledInputMethodList
    for (ime in imeList) {
        val label = ime.loadLabel(context.packageManager)
        // Passing true also returns subtypes the system enabled implicitly.
        val subTypeList = imeMan.getEnabledInputMethodSubtypeList(ime, true)
        if (subTypeList.size == 0) {
            list.add(InputMethodItem(label.toString(), ime.packageName))
            continue
        }
        for (subType in subTypeList) {
            if (subType.isAuxiliary) {
                continue
            }
            val subtypeName = subType.getDisplayName(context, ime.packageName, context.packageManager.getApplicationInfo(ime.packageName, 0))
            list.add(InputMethodItem(label.toString(), ime.packageName, subType.locale, subtypeName.toString(), subType.extraValue))
        }
    }
    // Orders by IME label, then by subtype label when both are non-empty. Otherwise it compares
    // the equal IME labels again and yields 0, so the stable sort keeps discovery order. Example:
    // Gboard/English sorts before Gboard/French.
    Collections.sort(list, { lhs, rhs -> if (!TextUtils.equals(lhs.imeLabel, rhs.imeLabel)) {
        lhs.imeLabel.toString().compareTo(rhs.imeLabel.toString())
    } else if (!TextUtils.isEmpty(lhs.subTypeLabel) && !TextUtils.isEmpty(rhs.subTypeLabel)) {
        lhs.subTypeLabel.toString().compareTo(rhs.subTypeLabel.toString())
    } else {
        lhs.imeLabel.toString().compareTo(rhs.imeLabel.toString())
    } })
    return list
}

/**
 * 通过文件名来读取应用私有目录内文件的数据
 * @param filename 文件名
 * @return 文件读取出的文本内容，文件不存在或读取失败时返回 null
 */
@SuppressWarnings("ResourceType")
fun read2String(context: Context, filename: String): String? {
    val istream: FileInputStream
    try {
        // A missing file yields null rather than an empty string.
        istream = context.openFileInput(filename)
    } catch (e: FileNotFoundException) {
        return null
    }

    // Copies in 1024-byte chunks until read returns -1. An empty file gives an empty string, and
    // the bytes are decoded with the platform default charset.
    var resultData = ByteArrayOutputStream()
    var chs: ByteArray = ByteArray(1024)
    try {
        while (true) {
            val read = istream.read(chs)
            if (read < 0) {
                break
            }
            resultData.write(chs, 0, read)
        }
        istream.close()
    } catch (e: IOException) {
        return null
    } finally {
        // Also closes the stream on the IOException path; closing an already closed
        // FileInputStream has no effect.
        istream.close()
    }
    return resultData.toString()
}

/**
 * @return true only when the whole content was written
 */
fun save2File(context: Context, filename: String, content: String?): Boolean {
    // A null content returns false before the file is opened, so an existing file stays untouched.
    content ?: return false
    val ostream : FileOutputStream
    try {
        // MODE_PRIVATE replaces any earlier contents instead of appending.
        ostream = context.openFileOutput(filename, Context.MODE_PRIVATE)
    } catch(e: FileNotFoundException) {
        return false
    }
    try {
        val bufferedOutputStream = BufferedOutputStream(ostream)
        bufferedOutputStream.write(content.toByteArray())
        bufferedOutputStream.flush()
        ostream.close()
        bufferedOutputStream.close()
    } catch (e : IOException) {
        return false
    } finally {
        ostream.close()
    }
    return true
}

/**
 * judge the accessibility is enable or not
 * @return true : enabled
 */
fun isMyAccessibilityEnabled(context: Context): Boolean {
    // Builds the short "package/.Class" form, which must equal the system-reported service id
    // exactly.
    return isAccessibilityEnabled(context, context.packageName + "/.KeyboardSwitchAccessibilityService")
}

private fun isAccessibilityEnabled(context: Context, id : String): Boolean {
    var accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    var runningServices : List <AccessibilityServiceInfo>
            = accessibilityManager.getEnabledAccessibilityServiceList (AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
    for (service in runningServices) {
        if (id == service.id) {
            return true
        }
    }
    return false
}

/**
 * Check the alert window can be use or not
 * @return if this value:
 * 2: error
 * 1: deny
 * 0: can be use
 */
@TargetApi(Build.VERSION_CODES.M)
fun checkAlertWindow(context: Context): Int {
    val checkAlertWindowResult: Int
    // On Marshmallow and later, the answer comes only from Settings.canDrawOverlays.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        checkAlertWindowResult = if (Settings.canDrawOverlays(context)) CHECK_ALERT_WINDOW_ALLOW else CHECK_ALERT_WINDOW_NOALLOW
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        // On KitKat to Lollipop, the app op is read by reflection; a null result means the lookup
        // failed and maps to code 2.
        val obj = checkOp(context, OP_SYSTEM_ALERT_WINDOW, android.os.Process.myUid())
        if (obj == null) {
            checkAlertWindowResult = CHECK_ALERT_WINDOW_ERROR
        } else {
            checkAlertWindowResult = if ((obj as Int) == AppOpsManager.MODE_ALLOWED)
                CHECK_ALERT_WINDOW_ALLOW
            else
                CHECK_ALERT_WINDOW_NOALLOW
        }
    } else {
        // Before KitKat, permission is assumed granted.
        checkAlertWindowResult = CHECK_ALERT_WINDOW_ALLOW
    }
    return checkAlertWindowResult
}

/**
 * Looks up checkOp(int, int, String) by reflection. Missing-method, invocation and access failures
 * are printed and turned into null.
 */
private fun checkOp(context: Context, code: Int, uid: Int): Any? {
    val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val manageClz = manager.javaClass
    try {
        val method = manageClz.getMethod("checkOp", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
        return method.invoke(manager, code, uid, context.packageName)
    } catch (e: NoSuchMethodException) {
        e.printStackTrace()
    } catch (e: InvocationTargetException) {
        e.printStackTrace()
    } catch (e: IllegalAccessException) {
        e.printStackTrace()
    }
    return null
}

fun putAndCommitKey(context: Context?, key: String, value: Boolean) {
    if (null != context) {
        val sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // commit writes synchronously and its result is ignored; a null context stores nothing.
        sSharedPreferences.edit().putBoolean(key, value).commit()
    }
}

fun getByKey(context: Context?, key: String, defValue : Boolean): Boolean {
    // Returns defValue when the context is null or the key is absent.
    var result = defValue
    if (null != context) {
        val sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        result = sSharedPreferences.getBoolean(key, defValue)
    }
    return result
}
