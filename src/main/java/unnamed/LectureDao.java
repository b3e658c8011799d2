/*
 * Keeps three SQLite tables in study.db: per-user cache state keyed by user and lecture, the
 * latest progress of each lecture, and an append-only log of study records. Cache updates go
 * through cacheRow, which first ensures a row exists so that the following UPDATE has a row to
 * change. readCache copies a stored row back into a Lecture. Progress is replaced per lecture,
 * while study records accumulate in the order of their autoincrement id.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local storage (SQLite): each user's cache state of a lecture, and the progress and study
 * records kept while offline.
 */
public class LectureDao extends SQLiteOpenHelper {
    /**
     * onCreate runs these in order when the database file is first made; the composite key lets
     * two users keep separate cache state for the same lecture.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE lecture_cache (user_id TEXT, lecture_id TEXT, cache_status INTEGER DEFAULT 0,"
                    + " cache_path TEXT, cache_start INTEGER DEFAULT 0, PRIMARY KEY (user_id, lecture_id))",
            "CREATE TABLE progress (lecture_id TEXT PRIMARY KEY, last_pos INTEGER, max_pos INTEGER, is_over INTEGER)",
            "CREATE TABLE study_record (id INTEGER PRIMARY KEY AUTOINCREMENT, si TEXT, vs TEXT, item_id TEXT,"
                    + " it TEXT, sp TEXT, ad TEXT)"};

    public LectureDao(Context context) {
        // Version 1 with an empty onUpgrade, so a change to SCHEMA reaches only database files
        // created after it.
        super(context, "study.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA)
            db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateCacheStatus(String userId, String lectureId, int status, String path) {
        cacheRow(userId, lectureId).execSQL("UPDATE lecture_cache SET cache_status = ?, cache_path = ?"
                + " WHERE user_id = ? AND lecture_id = ?", new Object[]{status, path, userId, lectureId});
    }

    public void updateCacheStart(String userId, String lectureId, int start) {
        cacheRow(userId, lectureId).execSQL("UPDATE lecture_cache SET cache_start = ?"
                + " WHERE user_id = ? AND lecture_id = ?", new Object[]{start, userId, lectureId});
    }

    private SQLiteDatabase cacheRow(String userId, String lectureId) {
        SQLiteDatabase db = getWritableDatabase();
        // INSERT OR IGNORE leaves an existing row and its other columns untouched; a new row
        // starts with cache_status 0 and cache_start 0 from the column defaults.
        db.execSQL("INSERT OR IGNORE INTO lecture_cache (user_id, lecture_id) VALUES (?, ?)",
                new Object[]{userId, lectureId});
        return db;
    }

    /**
     * Reads the stored cache state back into the lecture; without a stored row it keeps its own.
     */
    public void readCache(String userId, Lecture lecture) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT cache_status, cache_path, cache_start"
                + " FROM lecture_cache WHERE user_id = ? AND lecture_id = ?", new String[]{userId, lecture.lectureId});
        try {
            if (cursor.moveToFirst()) {
                lecture.cacheDownStatus = cursor.getInt(0);
                lecture.cacheFilePath = cursor.getString(1);
                lecture.cacheStart = cursor.getInt(2);
            }
        } finally {
            cursor.close();
        }
    }

    public void saveProgress(String lectureId, int lastPos, int maxPos, int isOver) {
        // lecture_id is the primary key, so saving again replaces the earlier row and only the
        // latest progress of each lecture is kept.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO progress VALUES (?, ?, ?, ?)",
                new Object[]{lectureId, lastPos, maxPos, isOver});
    }

    public void saveStudyRecord(StudyRecord record) {
        getWritableDatabase().execSQL("INSERT INTO study_record (si, vs, item_id, it, sp, ad) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{record.si, record.vs, record.itemId, record.it, record.sp, record.ad});
    }
}
