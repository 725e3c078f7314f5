/*
 * Builds the SQLite database from Schema's tables, seeds a demo project and migrates older
 * databases to Schema.VERSION. A fresh install gets the current schema in onCreate. onUpgrade runs
 * only for databases made under an older version, replaying each numbered step between the old and
 * new version in order.
 */
package com.evvetec.jianli.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/** 建库/升级。 */
class DbHelper(context: Context) : SQLiteOpenHelper(context, Schema.DB_NAME, null, Schema.VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // Creates each table from Schema.createSql, then indexes photo by entity_uuid.
        for (t in Schema.TABLES.keys) db.execSQL(Schema.createSql(t))
        db.execSQL("CREATE INDEX idx_photo_entity ON photo(entity_uuid)")
        val now = System.currentTimeMillis()
        // Seeds one demo project with is_current set, equal created and updated times, and deleted
        // set to 0.
        db.insert("project", null, ContentValues().apply {
            put("uuid", UUID.randomUUID().toString()); put("created_at", now); put("updated_at", now)
            put("deleted", 0); put("name", "演示工程")
            put("client", "示例建设单位"); put("contractor", ""); put("supervisor_unit", "样例监理单位")
            put("chief", ""); put("is_current", "1")
        })
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Step v moves version v to v+1, so upgrading from 3 to 6 runs steps 3, 4 and 5 in order.
        for (v in oldVersion until newVersion) when (v) {
            1 -> { db.execSQL("ALTER TABLE daily_log ADD COLUMN weather TEXT"); db.execSQL("ALTER TABLE daily_log ADD COLUMN site_items TEXT"); db.execSQL(Schema.createSql("process_check")) }
            2 -> listOf("workers_total", "supervisor_dynamics", "contractor_dynamics", "machinery_use", "material_entry", "material_use", "quality_summary", "contractor_questions", "replies", "letters", "meetings_text", "patrol_part", "patrol_time", "patrol_issue", "patrol_action", "safety_duty", "notes")
                .forEach { db.execSQL("ALTER TABLE daily_log ADD COLUMN $it TEXT") }
            3 -> { db.execSQL("ALTER TABLE project ADD COLUMN designer TEXT"); db.execSQL("ALTER TABLE project ADD COLUMN surveyor TEXT") }
            4 -> { db.execSQL("ALTER TABLE daily_log ADD COLUMN machinery_stats TEXT"); db.execSQL("ALTER TABLE daily_log ADD COLUMN material_stats TEXT")
                   // These existing daily_log columns are blanked in every row.
                   listOf("machinery_use","material_entry","material_use","people","machinery","temp","weather_am","weather_pm","supervision_work","quality_status","safety_status","issues","actions","others").forEach { db.execSQL("UPDATE daily_log SET $it=''") } }
            5 -> db.execSQL("UPDATE daily_log SET contractor_dynamics=''")
            // process_check, created by step 1 from the current Schema, has sync_state already.
            6 -> for (t in Schema.TABLES.keys) if (db.rawQuery("SELECT * FROM $t LIMIT 0", null).use { it.getColumnIndex("sync_state") < 0 })
                db.execSQL("ALTER TABLE $t ADD COLUMN sync_state TEXT DEFAULT ''")
        }
    }
}
