/*
 * Builds a cloud-sync login form in code (server address, phone number and password) and signs in
 * when the button is tapped. Input is checked on the main thread, then login and a first sync run
 * on the IO dispatcher. Success finishes the activity, and a login error is shown in the status
 * label. Store and Prefs are initialised in onCreate before any saved values are read.
 */
package com.evvetec.jianli.ui

import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evvetec.jianli.R
import com.evvetec.jianli.data.Api
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.Sync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 云同步登录页：服务器地址 + 手机号 + 密码 */
class LoginActivity : AppCompatActivity() {

    private lateinit var server: EditText
    private lateinit var phone: EditText
    private lateinit var password: EditText
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are initialised first because Prefs.serverUrl and Sync.isLoggedIn are read further
        // down in this method.
        Store.init(this); Prefs.init(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.color(this@LoginActivity, R.color.bg))
        }
        root.addView(Ui.toolbar(this, "登录云同步", { finish() }))
        val (scroll, col) = Ui.scrollPage(this)
        root.addView(scroll)
        setContentView(root)

        col.addView(Ui.label(this, "工程监理", 24f, Ui.color(this, R.color.brand), true).also {
            it.gravity = Gravity.CENTER; it.setPadding(0, Ui.dp(this, 26), 0, Ui.dp(this, 6))
        })
        col.addView(Ui.label(this, "多人共享 · 手机与电脑出表同一份数据", 13f).also {
            it.gravity = Gravity.CENTER
        })

        val card = Ui.card(this); Ui.add(col, card, 22)
        card.addView(Ui.label(this, "服务器地址", 12f))
        val def = getString(R.string.default_server)
        // A blank saved address falls back to the default_server string resource, which also
        // serves as the hint.
        server = Ui.input(this, Prefs.serverUrl.ifBlank { def }, def, false)
        Ui.add(card, server, 4, 10)

        card.addView(Ui.label(this, "手机号", 12f))
        phone = Ui.input(this, "", "11 位手机号", false).apply {
            inputType = android.text.InputType.TYPE_CLASS_PHONE
        }
        Ui.add(card, phone, 4, 10)

        card.addView(Ui.label(this, "密码", 12f))
        password = Ui.input(this, "", "初始密码由管理员设置", false).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        Ui.add(card, password, 4, 8)

        // This one label shows validation errors, the progress text and the result, and its colour
        // is reset for each state.
        status = Ui.label(this, "", 12f, Ui.color(this, R.color.danger))
        Ui.add(card, status, 4, 6)

        Ui.add(card, Ui.button(this, "登录并同步").apply { setOnClickListener { doLogin() } }, 6)

        card.addView(Ui.label(this,
            "账号由管理员在服务器后台创建。登录后本机数据仍可离线录入，联网时自动同步；只能修改自己录入的记录。",
            12f).also { it.setPadding(0, Ui.dp(this, 12), 0, 0) })

        // For an account that is already signed in, the label shows the current user and server in
        // the ok colour.
        if (Sync.isLoggedIn()) {
            status.setTextColor(Ui.color(this, R.color.ok))
            status.text = "已登录：${Prefs.userName}（${Prefs.serverUrl}）\n重新登录会切换账号。"
        }
    }

    private fun doLogin() {
        val url = server.text.toString().trim()
        val ph = phone.text.toString().trim()
        val pw = password.text.toString()
        if (url.isBlank() || url == "https://") { status.text = "请填写服务器地址"; return }
        // The number must be 11 digits starting with 1, so "13800001111" passes while "2380000111"
        // fails.
        if (!ph.matches(Regex("^1\\d{10}$"))) { status.text = "手机号格式不对"; return }
        // The password is not trimmed, so spaces count toward the minimum of 6.
        if (pw.length < 6) { status.text = "密码至少 6 位"; return }
        status.setTextColor(Ui.color(this, R.color.text_secondary)); status.text = "正在登录…"

        lifecycleScope.launch {
            // The block yields null on success or an error message, and the UI is updated only
            // after it returns.
            val err = withContext(Dispatchers.IO) {
                try {
                    Sync.login(Api.normalize(url), ph, pw)
                    // A failed first sync is ignored, so login still counts as successful.
                    try { Sync.syncNow(this@LoginActivity) } catch (e: Exception) {}
                    null
                } catch (e: Exception) { e.message ?: "登录失败" }
            }
            // On failure the danger colour is restored, because the progress step switched the
            // label to the secondary colour.
            if (err == null) { Ui.toast(this@LoginActivity, "登录成功"); finish() }
            else { status.setTextColor(Ui.color(this@LoginActivity, R.color.danger)); status.text = err }
        }
    }
}
