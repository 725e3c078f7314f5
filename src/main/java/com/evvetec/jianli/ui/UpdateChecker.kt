/*
 * Checks a server for a newer APK, downloads it into the app cache under a file named by its
 * version code, checks its size and opens the system installer. check() asks the server and
 * decides between a forced dialog, an optional one or nothing. Both dialogs lead to download(),
 * which either reuses a cached file or tries up to three times, then on to afterDownload() and
 * install(). If install permission is missing, the file is kept in waitingPermissionFor, and the
 * next check() call installs it once permission is granted. The fields live in a process-wide
 * object, so forcedInfo and the once-per-process flag last as long as the process does.
 */
package com.evvetec.jianli.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.evvetec.jianli.data.Api
import com.evvetec.jianli.data.Prefs
import java.io.File
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 检查服务器上是否有新版 APK：下载到应用缓存，校验完整，弹出系统安装界面。
 *
 *  设计要点：
 *  - 下载失败会自动重试（带进度提示、保留已下载部分）；
 *  - 安装包按版本号缓存，检查/下载/权限各步之间切换不用重下；
 *  - 下完后校验文件大小，截断的包绝不拉起安装；
 *  - 本次会话里"去授权后又退回"也能继续安装，不用重下。
 */
object UpdateChecker {

    /** 本进程已经自动检查过一轮 */
    private var checkedThisProcess = false
    /** 正在等用户开"安装未知应用"权限的 APK，从系统设置页返回后接着装 */
    private var waitingPermissionFor: File? = null
    /** 对话框只允许有一个 */
    private var dialogShowing = false
    /** 服务器要求强更的那份更新信息（本次会话有效） */
    private var forcedInfo: JSONObject? = null

    /** manual=true 是用户点进设置页的"检测更新"：一定给结果反馈，并绕开"跳过该版本"。
     *  未配置服务器时什么都不提示 */
    fun check(activity: AppCompatActivity, manual: Boolean = false) {
        if (Prefs.serverUrl.isBlank()) return
        // Cleanup runs before the resume step, so a waiting APK whose version is already installed
        // is deleted and its reference dropped instead of being reinstalled.
        cleanupCache(activity)
        // Returning from the settings page with permission granted installs the waiting file and
        // skips the server request entirely.
        if (resumeAfterPermission(activity)) return
        // 已经有强更结论：不再重复问服务器，直接重新弹出更新框
        forcedInfo?.let { showUpdate(activity, it, forced = true); return }
        // Automatic checks run once per process; manual checks always run and never set the flag.
        if (!manual) {
            if (checkedThisProcess) return
            checkedThisProcess = true
        }
        Prefs.lastUpdateCheck = System.currentTimeMillis()
        activity.lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                // Any exception becomes null, so a network error and an unpublished package both
                // end up in the same "nothing published" toast.
                try { Api.appVersion() } catch (_: Exception) { null }
            } ?: run {
                if (manual) Ui.toast(activity, "服务器上还没有发布安装包")
                return@launch
            }
            // A missing versionCode reads as 0, so it never counts as newer than the installed
            // build.
            val latest = info.optInt("versionCode", 0)
            val latestName = info.optString("versionName")
            val current = currentVersionCode(activity)
            if (latest <= current) {
                if (manual) Ui.toast(activity, "已是最新版本 $latestName")
                return@launch
            }
            // 服务器要求必须更新到的版本：不可跳过，不更新就退出本应用
            val minVersion = info.optInt("minVersionCode", 0)
            // Example: installed 5, latest 8. A minVersionCode of 6 forces the update, while 5 or
            // 0 gives the optional dialog; forcedInfo lets later checks reopen the forced dialog
            // without asking the server.
            if (minVersion > current && latest > current) {
                forcedInfo = info
                showUpdate(activity, info, forced = true)
                return@launch
            }
            // The skip only silences automatic checks and only for that exact version, so a later
            // release 9 is offered again.
            if (!manual && Prefs.skippedVersionCode == latest) return@launch
            showUpdate(activity, info, forced = false)
        }
    }

    /** 缓存里比当前版本新的安装包中版本最高的那个 */
    fun cachedUpdate(context: Context): Pair<Int, File>? {
        // Each update-N.apk with N above the installed code that is non-empty and opens as a zip
        // counts; the highest N wins. Example: installed 5, complete update-6 and partial update-7
        // gives update-6.
        val current = currentVersionCode(context)
        return context.cacheDir.listFiles()
            ?.mapNotNull { f -> val c = cachedCode(f) ?: return@mapNotNull null; c to f }
            // 没下完（留着续传）的包打不开 zip 目录，不算已下载
            ?.filter { it.first > current && it.second.length() > 0L && runCatching { ZipFile(it.second).close() }.isSuccess }
            ?.maxByOrNull { it.first }
    }

    /** 正在等"安装未知应用"权限回来 */
    fun hasWaitingPermission(): Boolean = waitingPermissionFor?.exists() == true

    /**
     * 设置页的"继续安装已下载的更新"：缓存里有下好的 APK 就直接继续。
     */
    fun installCached(activity: AppCompatActivity) {
        val apk = cachedUpdate(activity)?.second
        if (apk == null) {
            Ui.toast(activity, "没有已下载的安装包"); return
        }
        if (!canInstall(activity)) {
            // 没有安装权限：记下安装包，引导去设置页授权
            waitingPermissionFor = apk
            askInstallPermission(activity, false)
            return
        }
        install(activity, apk, forced = forcedInfo != null)
    }

    // —— 安装包缓存（按版本号命名，其他版本自动清理）——————————————
    private fun apkFile(context: Context, versionCode: Int) =
        File(context.cacheDir, "update-$versionCode.apk")

    /**
     * Example: "update-12.apk" gives 12, while "update-x.apk" and unrelated cache files give null
     * and are left alone.
     */
    private fun cachedCode(f: File): Int? {
        val n = f.name
        if (!n.startsWith("update-") || !n.endsWith(".apk")) return null
        return n.removePrefix("update-").removeSuffix(".apk").toIntOrNull()
    }

    private fun cleanupCache(context: Context) {
        val current = currentVersionCode(context)
        context.cacheDir.listFiles()?.forEach { f ->
            val c = cachedCode(f) ?: return@forEach
            if (c <= current) f.delete()     // 已经装上的版本，缓存删掉省空间
        }
        // Drops the reference if the file was deleted above or by the system.
        if (waitingPermissionFor?.exists() != true) waitingPermissionFor = null
    }

    private fun resumeAfterPermission(activity: AppCompatActivity): Boolean {
        val apk = waitingPermissionFor ?: return false
        if (!apk.exists()) { waitingPermissionFor = null; return false }
        // Still without permission: the reference is kept and false lets check() carry on
        // normally.
        if (!canInstall(activity)) return false
        waitingPermissionFor = null
        install(activity, apk, forced = forcedInfo != null)
        return true
    }

    /**
     * Before Android O the per-app unknown-sources permission does not exist, so installing is
     * always allowed to proceed.
     */
    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    private fun showUpdate(activity: AppCompatActivity, info: JSONObject, forced: Boolean) {
        // Only one update dialog at a time: the flag is set before show() and cleared on dismiss,
        // which button clicks also trigger.
        if (dialogShowing) return
        val versionName = info.optString("versionName")
        val notes = info.optString("notes")
        val size = info.optLong("size", 0)
        val msg = buildString {
            if (forced) append("当前版本已停止使用，请更新后继续。\n\n")
            if (notes.isNotBlank()) append(notes).append("\n\n")
            // Example: 15728640 bytes shows as "15.0 MB"; Locale.US keeps the decimal point
            // regardless of device language.
            if (size > 0) append("安装包 ").append(String.format(Locale.US, "%.1f MB", size / 1024.0 / 1024)).append("\n")
            append(if (forced) "下载完成后按提示安装。不更新将无法继续使用本应用。"
                   else "下载完成后按提示安装，本地数据不会丢。")
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle((if (forced) "必须更新到 " else "发现新版本 ") + versionName)
            .setMessage(msg)
            .setPositiveButton(if (forced) "立即更新" else "下载并安装") { _, _ ->
                download(activity, info, forced)
            }
        if (forced) {
            builder.setNegativeButton("退出应用") { _, _ ->
                activity.finishAffinity()      // 关掉所有页面，彻底退回桌面
            }
            builder.setCancelable(false)       // 点空白也不让关
        } else {
            builder.setNegativeButton("稍后") { _, _ ->
                Prefs.skippedVersionCode = info.optInt("versionCode", 0)
            }
        }
        dialogShowing = true
        builder.setOnDismissListener { dialogShowing = false }
        val dialog = builder.show()
        // 页面销毁（含旋转）时关掉对话框并立即清除标记，新页面的检查还能弹出更新框
        activity.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY && dialog.isShowing) {
                // The listener is removed first so dismissing here does not run it, and the flag
                // is cleared at once so the recreated activity's check can show the dialog again.
                dialog.setOnDismissListener(null); dialog.dismiss(); dialogShowing = false
            }
        })
    }

    private fun currentVersionCode(context: Context): Int = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode is a Long on Android P and later and is narrowed to Int; any failure
        // gives 0, which makes every published version look newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (_: Exception) { 0 }

    private fun download(activity: AppCompatActivity, info: JSONObject, forced: Boolean) {
        val code = info.optInt("versionCode", 0)
        val expected = info.optLong("size", 0)
        // 已缓存且完整（之前下过没装上）：直接进安装环节
        reusedApk(activity, code, expected)?.let { afterDownload(activity, it, forced); return }
        val apk = apkFile(activity, code)
        val progress: AlertDialog = AlertDialog.Builder(activity)
            .setMessage("正在连接服务器…")
            .setCancelable(false)
            .show()
        activity.lifecycleScope.launch {
            var lastError = "网络异常"
            var ok = false
            // Up to three attempts with a 1.5 s pause between them and none after the last; every
            // attempt writes to the same versioned file.
            for (attempt in 1..3) {
                val err = withContext(Dispatchers.IO) {
                    try {
                        // Deletes cached APKs of every other version, keeping this version's
                        // partial file for the next attempt.
                        activity.cacheDir.listFiles()?.forEach { f ->
                            val c = cachedCode(f); if (c != null && c != code) f.delete()  // 旧版本缓存清掉
                        }
                        Api.downloadPublicToFile(info.optString("url"), apk, { done, total ->
                            val text = if (total > 0)
                                "正在下载安装包… ${done * 100 / total}%\n${Api.sizeText(done)} / ${Api.sizeText(total)}"
                            else "正在下载安装包…\n已下载 ${Api.sizeText(done)}"
                            // The callback may come from the IO thread, so UI changes are posted,
                            // and only while the dialog is still showing.
                            activity.runOnUiThread {
                                if (progress.isShowing) progress.setMessage(text)
                            }
                        })
                        ""                   // 下载成功
                    } catch (e: Exception) {
                        // Success returns an empty string, so a null exception message is replaced
                        // to keep every failure non-empty.
                        e.message ?: "网络异常"
                    }
                }
                if (err.isEmpty()) { ok = true; break }
                lastError = err
                if (attempt < 3) {
                    // 下载中断：已下的字节留着，提示后续传
                    val saved = if (apk.exists()) apk.length() else 0L
                    activity.runOnUiThread {
                        if (progress.isShowing) {
                            progress.setMessage("网络不稳定：$err\n已保留 ${Api.sizeText(saved)}，" +
                                "正在续传（第 ${attempt + 1}/3 次）…")
                        }
                    }
                    delay(1500)
                }
            }
            // The progress dialog closes on both success and failure before any follow-up dialog
            // appears.
            progress.dismiss()
            // 全部失败：已下的字节留着，直接告诉用户原因
            if (!ok) {
                val saved = if (apk.exists()) apk.length() else 0L
                val msg = "原因：$lastError\n已下载 ${Api.sizeText(saved)} 会保留，" +
                    "网络好了再点一次更新即可接着下。"
                // In forced mode the user can only retry or quit; otherwise a plain alert leaves
                // the partial file for the next attempt.
                if (forced) retryOrQuit(activity, "下载失败", "$msg\n不更新将无法继续使用本应用。")
                else Ui.alert(activity, "下载失败", msg)
                return@launch
            }
            // 下载完但大小对不上：截断文件直接丢弃
            val got = if (apk.exists()) apk.length() else 0L
            // Checked only when the server gave a size. Example: expected 20,000,000 and got
            // 19,500,000 deletes the file, so a truncated package never reaches the installer.
            if (expected > 0 && got != expected) {
                apk.delete()
                val msg = "下载到 ${Api.sizeText(got)}，应为 ${Api.sizeText(expected)}，已丢弃。请重试。"
                if (forced) retryOrQuit(activity, "安装包不完整", "$msg\n不更新将无法继续使用本应用。")
                else Ui.alert(activity, "安装包不完整", msg)
                return@launch
            }
            afterDownload(activity, apk, forced)
        }
    }

    /** 同版本且大小对得上的缓存包，直接复用（不用让用户重下） */
    private fun reusedApk(context: Context, code: Int, expected: Long): File? {
        // Without a real version code there is no cache file to match.
        if (code <= 0) return null
        val apk = apkFile(context, code)
        if (!apk.exists() || apk.length() == 0L) return null
        // 比应有的短：上次没下完，留着续传；比应有的长才丢弃
        if (expected > 0 && apk.length() != expected) { if (apk.length() > expected) apk.delete(); return null }
        return apk
    }

    /** 下载（或复用）好了安装包：确保安装权限，然后拉起安装界面 */
    private fun afterDownload(activity: AppCompatActivity, apk: File, forced: Boolean) {
        if (!canInstall(activity)) {
            waitingPermissionFor = apk
            askInstallPermission(activity, forced)
            return
        }
        // Called both for reused and freshly downloaded files; the forced flag decides which exit
        // buttons the later dialogs offer.
        install(activity, apk, forced)
    }

    /** 强更模式下出错：重试下载或退出应用 */
    private fun retryOrQuit(activity: AppCompatActivity, title: String, msg: String) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("重试") { _, _ ->
                forcedInfo?.let { download(activity, it, true) }
            }
            .setNegativeButton("退出应用") { _, _ -> activity.finishAffinity() }
            .setCancelable(false)
            .show()
    }

    /** 引导用户到系统设置打开"允许安装未知应用" */
    private fun askInstallPermission(activity: AppCompatActivity, forced: Boolean) {
        val builder = AlertDialog.Builder(activity)
            .setTitle("需要安装权限")
            .setMessage("安装包已下载好。请在设置里允许「工程监理」安装未知来源应用，返回后会自动继续安装。\n\n只需授权这一次，以后升级不会再问。")
            .setPositiveButton("去设置") { _, _ -> openInstallSettings(activity) }
        if (forced) {
            builder.setNegativeButton("退出应用") { _, _ -> activity.finishAffinity() }
            // In forced mode the dialog cannot be dismissed, only answered with settings or quit.
            builder.setCancelable(false)
        } else {
            // Cancelling leaves waitingPermissionFor set, so a later check() can still resume if
            // permission is granted meanwhile.
            builder.setNegativeButton("取消", null)
        }
        builder.show()
    }

    private fun openInstallSettings(activity: AppCompatActivity) {
        try {
            // The package URI opens this app's own toggle; if that fails, the general list opens;
            // if both fail, a toast describes the path by hand.
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.packageName)
                )
            )
        } catch (_: Exception) {
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
            } catch (_: Exception) {
                Ui.toast(activity, "请到系统设置 → 应用 → 工程监理 → 允许安装未知应用")
            }
        }
    }

    private fun install(activity: AppCompatActivity, file: File, forced: Boolean) {
        try {
            // FileProvider throws if this authority is not declared or the cache path is not
            // shared, which lands in the catch below.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // The APK stays in the cache, so retrying or using the settings entry reuses it
            // instead of downloading again.
            if (forced) retryOrQuit(activity, "无法安装",
                "安装包已下载到应用缓存，请重试。不更新将无法继续使用本应用。")
            else Ui.alert(activity, "无法安装",
                "安装包已下载到应用缓存，可在设置页「继续安装已下载的更新」重试。")
        }
    }
}
