/*
 * Reads and trims the starttable rows of the shared crash report database, each holding a post
 * text and an upload attempt counter. queryAll and queryLatest wrap column 1 of a row, which is
 * post in the created schema, in a JsonPayload named register; trimOverflow adds one attempt to
 * every row and drops those at the configured error limit, and deleteById removes a single row.
 * Every data method catches exceptions and hands them to CrashHandler.
 */
package crashreport.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.crash.CrashHandler;
import crashreport.net.ConfigStore;
import report.JsonPayload;

/**
 * start信息表的DAO(Data Access Object)
 */
public class StartDao {

	public CrashDbHelper helper = null;
	public Context context;

	public StartDao(Context context) {
		this.context = context;
		ensureHelper();
	}

	/**
	 * start表内的所有数据清除
	 */
	public synchronized void clearAll() {
		try {
			final SQLiteDatabase db = helper.getReadableDatabase();
			db.execSQL("delete from starttable;");
			db.execSQL("update sqlite_sequence set seq=0 where name='starttable';");
		} catch (Exception e) {
			CrashHandler.reportException(e);
		}

	}

	/**
	 * 查询所有的 start数据
	 *
	 * @return JsonPayload list
	 */
	public synchronized List queryAll() {
		// Returned as is when the table is empty or the query fails, so callers get an empty list
		// rather than null.
		List list = new ArrayList();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					JsonPayload jsonObject = new JsonPayload();
					jsonObject.setName("register");
					jsonObject.setJson(cursor.getString(1));
					list.add(jsonObject);
				} while (cursor.moveToNext());

			}
		} catch (Exception e) {
			CrashHandler.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * 查询start的json,比较新的启动信息
	 *
	 * @return json
	 */
	public synchronized JsonPayload queryLatest() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Stays null when the table is empty or the query fails, so a null result means no start
		// record was read.
		JsonPayload jsonObject = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			if (cursor.getCount() > 0) {
				// The query has no ORDER BY, so this takes whichever row SQLite returns last.
				cursor.moveToLast();
				jsonObject = new JsonPayload();
				jsonObject.setName("register");
				jsonObject.setJson(cursor.getString(1));
			}
		} catch (Exception e) {
			CrashHandler.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return jsonObject;
	}

	/**
	 * 上传次数加一，并删除达到上限的记录
	 */
	public synchronized void trimOverflow() {
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			// With the default error limit of 2, a row whose counter was 1 becomes 2 here and is
			// deleted by the next statement.
			db.execSQL("update starttable set max_upload_num=max_upload_num+1");
			String sql = "delete From starttable where max_upload_num>="
					+ ConfigStore.getMaxErrorNum(context);
			db.execSQL(sql);
		} catch (Exception e) {
			CrashHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * 创建数据库的Helper
	 */
	public synchronized void ensureHelper() {
		if (helper == null) {
			helper = new CrashDbHelper(context, CrashDbHelper.DB_NAME,
					CrashDbHelper.DB_VERSION);
		}
	}

	/**
	 * 根据id删除数据，id为-1时删除最新的一条
	 */
	public synchronized void deleteById(int id) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			String sql;
			// An id of -1 deletes the row with the highest _id; any other value deletes that exact
			// id, and an id with no row deletes nothing.
			if (id == -1) {
				sql = "Delete From starttable where " + CrashDbHelper.ID + "=(select max(" + CrashDbHelper.ID + ") from starttable)";
			} else {
				sql = "Delete From starttable where " + CrashDbHelper.ID + "=" + id;
			}
			db.execSQL(sql);
		} catch (Exception e) {
			CrashHandler.reportException(e);
		} finally {
			if (null != db) {
				db.close();
			}

		}
	}
}
