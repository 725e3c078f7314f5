/*
 * Robolectric tests that walk records from list to editor and back. They cover validation and
 * saving, editing versus copying, automatic notice numbers and issuer, daily log site items and
 * its one-time tip, phrase snippets, dropping changes on back, and list filtering, search and
 * deletion. Helpers open a ListActivity for a table, read its rows as text lists after idling, and
 * rebuild an EditActivity from the intent a screen just started so its extras travel with it.
 * Assertions check both what the screens show and the rows kept in Store.
 */
package com.evvetec.jianli

import android.content.DialogInterface
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.evvetec.jianli.data.Dates
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Snippets
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str
import com.evvetec.jianli.ui.EditActivity
import com.evvetec.jianli.ui.ListActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordsTest : FreshApp() {

    private fun list(table: String): ListActivity = Robolectric.buildActivity(ListActivity::class.java,
        Intent(app, ListActivity::class.java).putExtra(ListActivity.EXTRA_TABLE, table)).setup().get()

    /**
     * Idles first so the adapter has bound the latest data; each row becomes the list of texts it
     * shows.
     */
    private fun ListActivity.rows(): List<List<String>> {
        idle()
        return views(root()).filterIsInstance<RecyclerView>().single().rows().map { texts(it) }
    }

    /** Opens the editor the way [from] started it. */
    private fun editorFrom(from: android.app.Activity): EditActivity {
        // Consumes the next started intent and checks that it targets EditActivity before building
        // the editor from it.
        val started = shadowOf(from).nextStartedActivity
        assertEquals(EditActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(EditActivity::class.java, started).setup().get()
    }

    /**
     * Site-item rows repeat the same hints, so callers index the result by row.
     */
    private fun EditActivity.hinted(hint: String) = views(root()).filterIsInstance<android.widget.EditText>().filter { it.hint == hint }

    /**
     * Clicks the n-th 常用语 button, counted in view order, and idles so its dialog is showing.
     */
    private fun EditActivity.phrases(n: Int) {
        views(root()).filterIsInstance<android.widget.TextView>().filter { it.text == "常用语" }[n].performClick(); idle()
    }

    @Test
    fun newRecordIsCheckedSavedAndListed() {
        val list = list("standby_log")
        // An empty list shows a message built from the table's title.
        assertTrue(list.texts().any { it.startsWith("还没有旁站记录记录") })
        list.click("+ 新建")
        val edit = editorFrom(list)
        assertEquals(Dates.today(), edit.field("日期").text.toString())

        // Saving without the required 旁站部位 shows a toast, keeps the editor open and writes
        // nothing.
        edit.click("保存")
        assertEquals("请填写旁站部位", ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)
        assertEquals(0, Store.count("standby_log"))

        // The member id in Prefs becomes the new row's author_id, and the current project becomes
        // its project_id.
        Prefs.memberId = "m1"
        edit.type("旁站部位", "3#楼三层顶板")
        edit.type("施工工序", "混凝土浇筑")
        edit.click("保存")
        assertTrue(edit.isFinishing)
        val row = Store.query("standby_log", null, null).single()
        assertEquals(listOf(pid, "m1", "3#楼三层顶板"), listOf(row.str("project_id"), row.str("author_id"), row.str("part")))

        Robolectric.buildActivity(ListActivity::class.java, list.intent).setup().get().let { again ->
            val shown = again.rows().single()
            // Rows show the pretty date and the part joined by " · ", with the process as further
            // text.
            assertTrue(shown.contains("${Dates.prettyDate(Dates.today())} · 3#楼三层顶板"))
            assertTrue(shown.contains("混凝土浇筑"))
        }
    }

    @Test
    fun editKeepsTheRecordAndCopyMakesANewOneDatedToday() {
        val uuid = Store.save("material_check", null, mapOf("project_id" to pid, "date" to "2026-03-02",
            "name" to "HRB400E 钢筋", "spec" to "Φ20", "conclusion" to "合格"))
        // This photo row lets the copy below show that photos are not carried over.
        Store.save("photo", null, mapOf("entity_uuid" to uuid, "file_name" to "p.jpg"))

        val list = list("material_check")
        // Tapping a row opens the editor on that record, titled 编辑材料验收.
        list.root().tap("HRB400E 钢筋 Φ20")
        val edit = editorFrom(list)
        assertTrue(edit.texts().contains("编辑材料验收"))
        edit.type("规格型号", "Φ22")
        edit.click("保存")
        // Editing updates the same uuid rather than adding a row.
        assertEquals("Φ22", Store.get("material_check", uuid)!!.str("spec"))

        // copy_from fills fields from the source's saved values (Φ22 after the edit) but resets
        // the date to today and starts with no photos; saving adds a second row.
        val copy = editor("table" to "material_check", "copy_from" to uuid)
        assertEquals("Φ22", copy.field("规格型号").text.toString())
        assertEquals(Dates.today(), copy.field("进场日期").text.toString())
        assertTrue(copy.texts().contains("还没有照片"))
        copy.click("保存")
        val rows = Store.query("material_check", null, null)
        assertEquals(2, rows.size)
        val fresh = rows.single { it.str("uuid") != uuid }
        assertEquals(listOf(Dates.today(), "HRB400E 钢筋", "Φ22"), listOf(fresh.str("date"), fresh.str("name"), fresh.str("spec")))
        assertEquals(0, Store.photos(fresh.str("uuid")).size)
    }

    @Test
    fun noticeNumbersItselfAndDefaultsTheIssuer() {
        // The issuer field defaults to the name of the member whose id is in Prefs.memberId.
        Store.save("member", "m7", mapOf("name" to "王工"))
        Prefs.memberId = "m7"
        repeat(2) {
            val edit = editor("table" to "notice")
            assertEquals("王工", edit.field("签发人").text.toString())
            edit.type("致（施工单位）", "宏达建设")
            edit.type("事由", "钢筋间距偏差 $it")
            edit.type("问题描述", "三层顶板钢筋间距超差")
            edit.click("保存")
        }
        // Numbers run per year in creation order: the first notice gets TZ-<year>-001 and the
        // second 002.
        val numbers = Store.query("notice", null, null, "created_at ASC").map { it.str("no") }
        assertEquals(listOf("TZ-${Dates.year()}-001", "TZ-${Dates.year()}-002"), numbers)
    }

    @Test
    fun dailyLogSavesSiteItemsAndShowsItsTipOnce() {
        val edit = editor("table" to "daily_log")
        // The tip dialog shows on the first daily log, and the seen flag is already set while it
        // is still open.
        assertTrue(latestDialog()!!.message().contains("无其他事项"))
        assertTrue(Prefs.dailyLogTipSeen)
        latestDialog()!!.positive()
        edit.hinted("部位 / 施工内容")[0].setText("6 地块东侧绿化带")
        edit.hinted("人员")[0].setText("12 人")
        // Adds a second site-item row; both rows share hints, so they are told apart by index.
        edit.click("+ 添加部位")
        edit.hinted("部位 / 施工内容")[1].setText("给水管道")
        edit.click("保存")
        val log = Store.query("daily_log", null, null).single()
        // site_parts joins the parts with "；". site_items keeps every row as {part, people}, and
        // an unfilled people value is stored as an empty string.
        assertEquals("6 地块东侧绿化带；给水管道", log.str("site_parts"))
        val items = JSONArray(log.str("site_items"))
        assertEquals(listOf("6 地块东侧绿化带", "12 人", "给水管道", ""),
            (0 until items.length()).flatMap { listOf(items.getJSONObject(it).getString("part"), items.getJSONObject(it).getString("people")) })

        editor("table" to "daily_log", "uuid" to log.str("uuid")).let {
            // Once seen, the tip does not show again, and the saved site rows are rebuilt on
            // reopening.
            assertEquals(null, latestDialog()?.takeIf { d -> d.message().contains("无其他事项") })
            assertEquals("给水管道", it.hinted("部位 / 施工内容")[1].text.toString())
        }
    }

    @Test
    fun phrasesAreInsertedSavedAndRemoved() {
        val edit = editor("table" to "standby_log")
        val field = edit.field("发现问题")
        field.setText("浇筑")
        // The cursor sits at the end, so the picked phrase ends up after 浇筑 instead of replacing
        // it.
        field.setSelection(field.text.length)
        edit.phrases(2)
        latestDialog()!!.pick("局部振捣时间不足，已要求补振")
        assertEquals("浇筑局部振捣时间不足，已要求补振", field.text.toString())

        edit.phrases(2)
        // The positive button saves the field's current text as a phrase, listed first.
        latestDialog()!!.positive()
        assertEquals("浇筑局部振捣时间不足，已要求补振", Snippets.list("standby_log", "issue").first())

        edit.phrases(2)
        // The neutral button leads to a second list; picking 无 there removes it from the saved
        // phrases.
        latestDialog()!!.press(DialogInterface.BUTTON_NEUTRAL)
        latestDialog()!!.pick("无")
        assertFalse(Snippets.list("standby_log", "issue").contains("无"))
    }

    @Test
    fun backAsksBeforeDroppingChanges() {
        val edit = editor("table" to "meeting")
        // An untouched editor finishes at once on back.
        edit.onBackPressedDispatcher.onBackPressed(); idle()
        assertTrue(edit.isFinishing)

        val dirty = editor("table" to "meeting")
        dirty.type("地点", "项目部会议室")
        // After a change, back asks first; confirming finishes without saving anything.
        dirty.onBackPressedDispatcher.onBackPressed(); idle()
        assertFalse(dirty.isFinishing)
        latestDialog()!!.positive()
        assertTrue(dirty.isFinishing)
        assertEquals(0, Store.count("meeting"))
    }

    @Test
    fun listSearchesFiltersNoticesAndDeletesWithPhotos() {
        val today = Dates.today()
        // Four notices are set up: overdue, replied, closed with a photo, and one in another
        // project that the list leaves out.
        Store.save("notice", null, mapOf("project_id" to pid, "subject" to "临边防护缺失", "to_unit" to "宏达建设", "deadline" to "2020-01-01"))
        Store.save("notice", null, mapOf("project_id" to pid, "subject" to "钢筋间距偏差", "to_unit" to "宏达建设", "reply_date" to today))
        val closed = Store.save("notice", null, mapOf("project_id" to pid, "subject" to "模板支撑", "to_unit" to "中建", "check_date" to today))
        Store.save("notice", null, mapOf("project_id" to "other", "subject" to "别的项目"))
        Store.save("photo", null, mapOf("entity_uuid" to closed, "file_name" to "x.jpg"))

        val list = list("notice")
        assertEquals(3, list.rows().size)
        // Filter chips show counts per state: a past deadline with no reply counts as overdue,
        // reply_date as replied, and check_date as closed.
        assertTrue(list.texts().containsAll(listOf("全部 3", "待回复 0", "已回复 1", "已闭环 1", "超期 1")))
        list.click("超期 1")
        // With no date set, the row text after " · " is the subject.
        assertEquals("临边防护缺失", list.rows().single().first().substringAfter(" · "))
        list.click("全部 3")

        views(list.root()).filterIsInstance<android.widget.EditText>().single().setText("中建")
        // The search applies after a delay, so the main looper clock is advanced 300 ms before
        // reading rows.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        val hit = list.rows().single()
        assertTrue(hit.contains("1 张照片"))

        // Delete is reached from the long-press popup and needs a confirmation.
        views(list.root()).filterIsInstance<RecyclerView>().single().rows().single().performLongClick(); idle()
        ShadowPopupMenu.getLatestPopupMenu().menu.let { m ->
            (0 until m.size()).map { m.getItem(it) }.single { it.title == "删除" }.let { item ->
                shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(item)
            }
        }
        idle()
        latestDialog()!!.positive()
        // Deletion marks the row with deleted = "1" and removes its photos; the list then shows
        // its empty message.
        assertEquals("1", Store.get("notice", closed)!!.str("deleted"))
        assertEquals(0, Store.photos(closed).size)
        assertTrue(list.rows().isEmpty())
        assertNotEquals(0, list.texts().count { it.startsWith("还没有") })
    }
}
