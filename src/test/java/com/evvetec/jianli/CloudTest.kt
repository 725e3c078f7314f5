package com.evvetec.jianli

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import com.evvetec.jianli.data.Api
import com.evvetec.jianli.data.Dates
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Schema
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.Sync
import com.evvetec.jianli.data.str
import com.evvetec.jianli.media.PhotoStore
import com.evvetec.jianli.ui.EditActivity
import com.evvetec.jianli.ui.LoginActivity
import com.evvetec.jianli.ui.MainActivity
import com.evvetec.jianli.ui.SettingsActivity
import com.evvetec.jianli.ui.SyncQueueActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloudTest : FreshApp() {

    private lateinit var baseDir: File
    private val reason = "只能修改自己录入的记录；总监/管理员可以修改全部"

    private fun server(edit: (JSONObject) -> Unit = {}): String =
        startServer { edit(it); baseDir = File(it.getString("baseDir")) }

    private fun publish(bytes: ByteArray) =
        File(baseDir, "apk/jianli-2.apk").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun notes(uuid: String) = Store.get("daily_log", uuid)!!.str("notes")

    /** 立即同步 on the settings page; returns the result dialog's text. */
    private fun syncInSettings(): String {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().click("立即同步")
        idleUntil { latestDialog()?.message()?.contains("同步完成") == true }
        return latestDialog()!!.message()
    }

    private fun askForUpdate(s: SettingsActivity) {
        s.click("检查更新")
        idleUntil { latestDialog()?.message()?.contains("发现新版本 1.1") == true }
        latestDialog()!!.positive()
    }

    @Test
    fun loginChecksItsInputThenSignsInAndPullsTheProjects() {
        val base = server()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        for ((input, message) in listOf(
            Triple(base, "1380000000", "member123") to "手机号格式不对",
            Triple("https://", "13800000002", "member123") to "请填写服务器地址",
            Triple(base, "23800000002", "member123") to "手机号格式不对",
            Triple("  ", "13800000002", "member123") to "请填写服务器地址",
            Triple(base, "13800000002", "12345") to "密码至少 6 位",
        )) {
            login.type("服务器地址", input.first); login.type("手机号", input.second); login.type("密码", input.third)
            login.click("登录并同步")
            assertTrue(message, login.texts().contains(message))
        }
        assertEquals("", Prefs.serverUrl)

        login.type("密码", "wrong123"); login.click("登录并同步")
        idleUntil { login.texts().contains("手机号或密码不正确") }
        assertFalse(Sync.isLoggedIn() || login.isFinishing)

        login.type("密码", "member123"); login.click("登录并同步")
        idleUntil { login.isFinishing }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertTrue(Sync.isLoggedIn())
        assertEquals(listOf(base, "李明", "u-member-01", "u-member-01"), listOf(Prefs.serverUrl, Prefs.userName, Prefs.userId, Prefs.memberId))
        assertEquals("李明", Store.currentMember()!!.str("name"))
        assertEquals(setOf("滨江花园二期住宅工程", "城南污水处理厂扩建工程"), Store.projects().map { it.str("name") }.toSet())
        assertTrue(pid.startsWith("8f3c2a10-") && Prefs.projectId == pid)
        assertTrue(Store.memberNames().values.containsAll(listOf("张建国", "赵强", "王芳")))
    }

    @Test
    fun recordAndPhotoTravelToAnotherDevice() {
        val base = server()
        Sync.login(base, "13800000002", "member123")
        Prefs.dailyLogTipSeen = true
        val edit = editor()
        edit.type("记事", "钢筋绑扎检查")
        edit.click("保存")
        val record = Store.query("daily_log", null, null).single()
        assertEquals(listOf(pid, "u-member-01"), listOf(record.str("project_id"), record.str("author_id")))
        val photo = UUID.randomUUID().toString()
        PhotoStore.file(app, "$photo.jpg").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        Store.save("photo", photo, mapOf("project_id" to pid, "entity_table" to "daily_log", "entity_uuid" to record.str("uuid"),
            "file_name" to "$photo.jpg", "taken_at" to System.currentTimeMillis().toString(), "author_id" to Prefs.memberId))
        assertTrue(syncInSettings().contains("上传 2 条，下载 0 条"))
        assertEquals(0, Store.pendingCount(pid))

        newDevice()
        assertNull(Store.get("daily_log", record.str("uuid")))
        assertNull(Api.download("/api/photos/$photo.jpg?project=$pid", ""))
        Sync.login(base, "13800000001", "chief123")
        assertTrue(syncInSettings().contains("上传 0 条，下载 2 条"))
        val got = Store.get("daily_log", record.str("uuid"))!!
        assertEquals(listOf("钢筋绑扎检查", "u-member-01", record.str("date")), listOf(got.str("notes"), got.str("author_id"), got.str("date")))
        assertEquals("$photo.jpg", Store.photos(record.str("uuid")).single().str("file_name"))
        assertEquals(64, BitmapFactory.decodeFile(PhotoStore.file(app, "$photo.jpg").path).width)
    }

    @Test
    fun rejectedEditShowsInTheQueueAndOnlyAChiefGetsItThrough() {
        val base = server()
        Sync.login(base, "13800000002", "member123")
        val uuid = Store.save("daily_log", null, mapOf("project_id" to pid, "date" to "2026-03-02", "notes" to "李明录入", "author_id" to Prefs.memberId))
        Sync.syncNow(app)
        Sync.login(base, "13800000003", "member456")
        Prefs.dailyLogTipSeen = true
        editor("uuid" to uuid).apply { type("记事", "赵强改"); click("保存") }

        val queue = Robolectric.buildActivity(SyncQueueActivity::class.java).setup().get()
        assertTrue(queue.texts().contains("1 条待上传"))
        queue.click("立即同步")
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("上传") }
        assertTrue(queue.texts().containsAll(listOf("1 条未上传 · 0 条待上传", "未上传", reason)))
        assertEquals(reason, Prefs.lastSyncWarning)
        queue.click("打开修改")
        assertEquals(uuid, shadowOf(queue).nextStartedActivity.getStringExtra("uuid"))

        queue.click("重新上传")
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("上传") }
        assertEquals("上传 0 条，剩余 1 条待处理", ShadowToast.getTextOfLatestToast())
        Store.get("daily_log", uuid)!!.let { assertEquals(listOf("0", reason, "赵强改"), listOf(it.str("dirty"), it.str("sync_state"), it.str("notes"))) }

        Sync.login(base, "13800000001", "chief123")
        queue.click("重新上传")
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("上传") }
        assertEquals("上传 1 条，剩余 0 条待处理", ShadowToast.getTextOfLatestToast())
        assertTrue(queue.texts().contains("全部已同步"))
        assertEquals("", Store.get("daily_log", uuid)!!.str("sync_state"))
    }

    @Test
    fun syncKeepsLocalEditsAndNewerRowsAndTakesNewerRemoteOnes() {
        val base = server()
        Sync.login(base, "13800000002", "member123")
        val mine = Store.save("daily_log", null, mapOf("project_id" to pid, "date" to "2026-03-02", "notes" to "初稿", "author_id" to Prefs.memberId))
        val theirs = UUID.randomUUID().toString()
        fun zhao(text: String) = otherDevicePush("13800000003", "member456", JSONObject().put("uuid", theirs)
            .put("project_id", pid).put("date", "2026-03-03").put("notes", text).put("author_id", "u-member-02"))
        zhao("赵强录入")
        Sync.syncNow(app)
        assertEquals("赵强录入", notes(theirs))

        Store.save("daily_log", mine, mapOf("notes" to "本机改"))
        assertFalse(Store.mergeIncoming("daily_log", linkedMapOf("uuid" to mine, "notes" to "同步途中到达", "updated_at" to "${Long.MAX_VALUE / 2}")))
        otherDevicePush("13800000002", "member123", JSONObject().put("uuid", mine).put("project_id", pid)
            .put("date", "2026-03-02").put("notes", "电脑改").put("author_id", "u-member-01"))
        Store.save("daily_log", theirs, mapOf("notes" to "李明改"))
        Sync.syncNow(app)
        assertEquals("本机改", notes(mine))
        assertEquals("李明改", notes(theirs))

        Sync.logout(); Sync.login(base, "13800000002", "member123")
        assertEquals(0, Sync.syncNow(app).pulled)
        assertEquals("李明改", notes(theirs))
        assertEquals(reason, Store.get("daily_log", theirs)!!.str("sync_state"))

        zhao("赵强再改")
        assertEquals(1, Sync.syncNow(app).pulled)
        assertEquals("赵强再改", notes(theirs))
        assertEquals("", Store.get("daily_log", theirs)!!.str("sync_state"))
        assertEquals("本机改", notes(mine))
    }

    @Test
    fun syncSendsItsOwnProjectWhenTheServerListLeavesItOut() {
        Prefs.serverUrl = server()
        Prefs.token = Api.json("POST", "/api/login", JSONObject().put("phone", "13800000002").put("password", "member123"), "").getString("token")
        val demo = pid
        Sync.syncNow(app)
        val onServer = Api.json("GET", "/api/me", null, Prefs.token).getJSONArray("projects")
        assertEquals("演示工程", (0 until onServer.length()).map { onServer.getJSONObject(it) }.single { it.getString("uuid") == demo }.getString("name"))
        assertEquals(listOf(Prefs.projectId), Store.projects().filter { it.str("is_current") == "1" }.map { it.str("uuid") })
    }

    @Test
    fun queueSyncLogsOutOnlyOnAnExpiredLogin() {
        Prefs.serverUrl = server(); Prefs.token = "stale"
        stub.stop()
        val queue = Robolectric.buildActivity(SyncQueueActivity::class.java).setup().get()
        queue.click("立即同步")
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("同步失败") }
        assertTrue(Sync.isLoggedIn())

        Prefs.serverUrl = server()
        queue.click("立即同步")
        idleUntil { !Sync.isLoggedIn() }
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        assertTrue(queue.texts().contains("登录云端账号"))
    }

    @Test
    fun settingsSwitchesProjectChangesPasswordAndLogsOut() {
        val base = server()
        Sync.login(base, "13800000002", "member123")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click("切换项目")
        latestDialog()!!.pick("滨江花园二期住宅工程")
        assertEquals("已切换到：滨江花园二期住宅工程", ShadowToast.getTextOfLatestToast())
        assertEquals("8f3c2a10-5d4e-4b7a-9c21-0a1b2c3d4e01", pid)
        assertEquals(pid, Prefs.projectId)
        assertEquals(1, Store.projects().count { it.str("is_current") == "1" })
        assertTrue(settings.texts().contains("滨江花园二期住宅工程"))

        fun change(old: String, new1: String, new2: String) {
            settings.click("修改密码")
            val dialog = latestDialog()!!
            views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(listOf(old, new1, new2)).forEach { (e, t) -> e.setText(t) }
            dialog.positive()
        }
        change("member123", "abc12", "abc12")
        assertEquals("新密码至少 6 位", ShadowToast.getTextOfLatestToast())
        change("member123", "other12", "other13")
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast())
        change("wrong12", "newpass1", "newpass1")
        idleUntil { latestDialog()?.message()?.contains("修改失败") == true }
        assertTrue(latestDialog()!!.message().contains("原密码不正确"))
        latestDialog()!!.positive()
        change("member123", "newpass1", "newpass1")
        idleUntil { latestDialog()?.message()?.contains("已修改") == true }
        latestDialog()!!.positive()
        assertEquals("手机号或密码不正确", runCatching { Sync.login(base, "13800000002", "member123") }.exceptionOrNull()?.message)
        Sync.login(base, "13800000002", "newpass1")

        settings.click("退出登录")
        latestDialog()!!.positive()
        assertFalse(Sync.isLoggedIn())
        assertTrue(settings.texts().contains("未登录"))
    }

    @Test
    fun homeScreenSyncsWhenItComesBack() {
        Sync.login(server(), "13800000002", "member123")
        Store.save("notice", null, mapOf("project_id" to pid, "subject" to "钢筋间距", "author_id" to Prefs.memberId))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { home.texts().any { it.startsWith("待上传 0 条 · 上次同步 ") } }
        assertEquals(0, Store.pendingCount(pid))
        assertTrue(Prefs.lastSyncAt > 0)
    }

    @Test
    fun updateResumesACutDownloadAndInstallsThroughTheFileProvider() {
        val apk = Random(7).nextBytes(300_000)
        Prefs.serverUrl = server()
        publish(apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        stub.cutNextDownloadAt = 100_000
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        askForUpdate(settings)
        idleUntil { latestDialog()?.message()?.contains("正在续传（第 2/3 次）") == true }
        assertTrue(latestDialog()!!.message().contains("已保留 98 KB"))
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(settings).peekNextStartedActivity() != null }
        assertTrue(File(app.cacheDir, "update-2.apk").readBytes().contentEquals(apk))
        val install = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(listOf("content", "com.evvetec.jianli.fileprovider"), listOf(install.data!!.scheme, install.data!!.authority))
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun updateDiscardsAWrongSizeAndWaitsForInstallPermission() {
        val apk = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(Random(3).nextBytes(50_000)) }
        }.toByteArray()
        Prefs.serverUrl = server { it.getJSONObject("apk").put("size", apk.size + 1) }
        publish(apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        askForUpdate(settings)
        idleUntil { latestDialog()?.message()?.contains("安装包不完整") == true }
        assertFalse(File(app.cacheDir, "update-2.apk").exists())
        latestDialog()!!.positive()

        stub.stop()
        Prefs.serverUrl = server()
        publish(apk)
        askForUpdate(settings)
        idleUntil { latestDialog()?.message()?.contains("需要安装权限") == true }
        latestDialog()!!.positive()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(settings).nextStartedActivity.action)
        controller.pause().resume()
        assertNull(shadowOf(settings).nextStartedActivity)
        idleUntil { latestDialog()?.message()?.contains("发现新版本 1.1") == true }
        latestDialog()!!.dismiss()
        settings.click("继续安装已下载的更新（v2）")
        assertTrue(latestDialog()!!.message().contains("需要安装权限"))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun laterSkipsOnlyAutomaticChecksAndAForcedUpdateCannotBeSkipped() {
        Prefs.serverUrl = server()
        publish(ByteArray(1000))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click("检查更新")
        idleUntil { latestDialog()?.message()?.contains("发现新版本 1.1") == true }
        latestDialog()!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, Prefs.skippedVersionCode)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(50) { idle(); Thread.sleep(20) }
        assertNull(latestDialog())
        settings.click("检查更新")
        idleUntil { latestDialog()?.message()?.contains("发现新版本 1.1") == true }

        stub.stop()
        freshProcess()
        Prefs.serverUrl = server { it.getJSONObject("apk").put("minVersionCode", 2) }
        publish(ByteArray(1000))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { latestDialog()?.message()?.contains("必须更新到 1.1") == true }
        val forced = latestDialog()!!
        assertTrue(forced.message().contains("退出应用") && !forced.message().contains("稍后"))
        assertFalse(shadowOf(forced).isCancelable)
        home.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { latestDialog().let { it != null && it !== forced && it.message().contains("必须更新到 1.1") } }
    }

    @Test
    fun dailyLogWeatherComesFromForecastArchiveAndCache() {
        Prefs.weatherBase = server()
        Prefs.dailyLogTipSeen = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.25; longitude = 120.17; time = System.currentTimeMillis() })
        fun EditActivity.weather() = field("天气（含气温）").text.toString()
        val today = "晴间多云 12℃~21℃"
        val log = editor()
        idleUntil { log.weather() == today }
        log.type("日期", "2026-03-04"); log.click("取天气")
        idleUntil { log.weather() == "小雨 8℃~13℃" }
        assertEquals("已填写（按 2026-03-04 取）：小雨 8℃~13℃", ShadowToast.getTextOfLatestToast())
        log.type("日期", "2026-01-01"); log.click("取天气")
        idleUntil { ShadowToast.getTextOfLatestToast() == "没取到当天天气，请手动填写" }
        assertEquals("小雨 8℃~13℃", log.weather())

        stub.stop()
        val again = editor()
        idleUntil { again.weather() == today }
        val cache = JSONObject(Prefs.weatherCache)
        cache.keys().forEach { cache.getJSONObject(it).put("at", System.currentTimeMillis() - 7 * 3600_000L) }
        Prefs.weatherCache = cache.toString()
        val old = editor()
        old.type("日期", "2026-03-04"); old.click("取天气")
        idleUntil { old.weather() == "小雨 8℃~13℃" }
        ShadowToast.reset()
        old.type("日期", Dates.today()); old.click("取天气")
        idleUntil { ShadowToast.getTextOfLatestToast() == "没取到当天天气，请手动填写" }
        assertEquals("小雨 8℃~13℃", old.weather())
    }
}

/** Another client of the same account pool pushing one daily-log row straight to the server. */
private fun otherDevicePush(phone: String, password: String, row: JSONObject) {
    val token = Api.json("POST", "/api/login", JSONObject().put("phone", phone).put("password", password), "").getString("token")
    Api.json("POST", "/api/sync/push", JSONObject().put("project", row.getString("project_id"))
        .put("changes", JSONArray().put(JSONObject().put("table", "daily_log").put("row", row))), token)
}

/** A second phone: empty database, preferences and photos. */
private fun FreshApp.newDevice() {
    Store.javaClass.getDeclaredField("helper").apply { isAccessible = true }.let {
        (it.get(Store) as AutoCloseable).close(); it.set(Store, null)
    }
    app.deleteDatabase(Schema.DB_NAME)
    app.getSharedPreferences("jianli", Context.MODE_PRIVATE).edit().clear().commit()
    File(app.filesDir, "photos").deleteRecursively()
    freshProcess()
}
