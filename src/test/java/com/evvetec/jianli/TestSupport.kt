package com.evvetec.jianli

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.evvetec.jianli.data.Api
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str
import com.evvetec.jianli.stubs.StubServer
import com.evvetec.jianli.ui.EditActivity
import com.evvetec.jianli.ui.UpdateChecker
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared set-up: the app's singletons start fresh for every test, as in a new process. */
abstract class FreshApp {
    val app: JianliApp get() = RuntimeEnvironment.getApplication() as JianliApp
    private var server: StubServer? = null

    @Before
    fun freshProcess() {
        for ((obj, fields) in listOf(Store to listOf("helper"), Prefs to listOf("sp"),
            UpdateChecker to listOf("checkedThisProcess", "waitingPermissionFor", "dialogShowing", "forcedInfo"))) {
            for (name in fields) obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.let {
                (it.get(obj) as? AutoCloseable)?.close()
                it.set(obj, if (it.type == Boolean::class.javaPrimitiveType) false else null)
            }
        }
        // FileProvider keeps each authority's roots from the first data directory it saw.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Store.init(app); Prefs.init(app); Api.initVersion(app)
    }

    @After
    fun stopServer() { server?.stop() }

    /** Starts the stub server from stubs/seed.json on a free loopback port and returns its base URL. */
    fun startServer(edit: (JSONObject) -> Unit = {}): String {
        val config = StubServer.load(File("stubs/seed.json")).apply { put("baseDir", File("target/stub-${System.nanoTime()}").path) }
        edit(config)
        val s = StubServer(config).also { server = it }
        return "http://127.0.0.1:${s.start()}"
    }

    val stub: StubServer get() = server!!

    val pid get() = Store.currentProject()!!.str("uuid")

    /** Opens the editor with these intent extras (no table extra: the daily log). */
    fun editor(vararg extras: Pair<String, String>): EditActivity = Robolectric.buildActivity(EditActivity::class.java,
        Intent(app, EditActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()
}

/** Runs the main looper until [done] holds; background work on Dispatchers.IO runs on real threads. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.root(): View = window.decorView

fun Activity.texts() = texts(root())

fun View.byText(text: String): TextView =
    views(this).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
        ?: error("no view '$text' in ${texts(this)}")

/** Taps [text] the way a finger would: on its nearest clickable view. */
fun View.tap(text: String) {
    var v: View = byText(text)
    while (!v.isClickable) v = v.parent as View
    v.performClick(); idle()
}

fun Activity.click(text: String) = root().tap(text)

/** The input that follows the label [label] (the editor puts each field's label just before it). */
fun Activity.field(label: String): EditText {
    val all = views(root())
    val at = all.indexOfFirst { it is TextView && it !is EditText && it.text.toString().removeSuffix(" *") == label }
    check(at >= 0) { "no field '$label'" }
    return all.drop(at).filterIsInstance<EditText>().first()
}

fun Activity.type(label: String, text: String) = field(label).setText(text)

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun Dialog.press(which: Int) {
    val b = when (this) {
        is AlertDialog -> getButton(which)
        is android.app.AlertDialog -> getButton(which)
        else -> error("not an alert dialog")
    }
    b.performClick(); idle()
}

fun Dialog.positive() = press(DialogInterface.BUTTON_POSITIVE)

fun Dialog.message(): String = texts(window!!.decorView).joinToString("\n")

/** Taps the list item whose text is [text] in an item dialog. */
fun Dialog.pick(text: String) {
    val list = when (this) {
        is AlertDialog -> listView
        is android.app.AlertDialog -> listView
        else -> error("not an alert dialog")
    }
    val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
    list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos)); idle()
}

/** Lays a RecyclerView out so its rows exist as views. */
fun RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return (0 until childCount).map { getChildAt(it) }
}
