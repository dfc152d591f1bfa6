/*
 * Reads and writes crash rows in the crashtable of the SQLite database opened through
 * CrashDbHelper. insert caps the rows tagged 10 at the configured maximum before adding a new one,
 * queryAll maps each row back to a CrashRecord through cursorToRecord, and trimOverflow increments
 * max_upload_num on every row and then drops the rows that reached the configured limit. clearAll,
 * queryAll, trimOverflow and insert are synchronized on this instance and pass any exception to
 * CrashHandler instead of throwing, while queryAll, trimOverflow and insert close the database
 * they opened before returning.
 */
package crashreport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.crash.CrashHandler;
import crashreport.net.ConfigStore;

/**
 * crash崩溃信息表的DAO(Data Access Object)
 */
public class CrashDao {

	/**
	 * Created once by ensureHelper from the constructor; every data method uses it without a null
	 * check.
	 */
	public CrashDbHelper helper = null;
	public Context context;

	public CrashDao(Context context) {
		this.context = context;
		ensureHelper();
	}

	/**
	 * crash表数据清除
	 */
	public synchronized void clearAll() {
		try {
			final SQLiteDatabase db = helper.getReadableDatabase();
			db.execSQL("delete from crashtable;");
			// Resetting the autoincrement counter makes the next inserted record get _id 1 again.
			db.execSQL("update sqlite_sequence set seq=0 where name='crashtable';");
		} catch (Exception e) {
			CrashHandler.reportException(e);
		}

	}

	/**
	 * 查询所有的崩溃数据
	 * 
	 * @return CrashRecord list
	 */
	public synchronized List queryAll() {
		// Returned as is when the table is empty or the query fails, so callers get an empty list,
		// never null.
		List list = new ArrayList();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM crashtable", null);
			// getCount is checked first because the do-while reads the current row before moving,
			// which would fail on an empty cursor.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					CrashRecord news = cursorToRecord(cursor);
					list.add(news);
				} while (cursor.moveToNext());
			}
		} catch (Exception e1) {
			CrashHandler.reportException(e1);
		} finally {
			if (null != db) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 上传次数加一，并删除达到上限的记录
	 */
	public synchronized void trimOverflow() {
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			// Every row counts one more attempt before the limit check; with the default limit of
			// 10, a record inserted with maxUploadNum 0 reaches 10 and is deleted on the tenth
			// call.
			db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1");
			String sql = "DELETE FROM crashtable where max_upload_num>="
					+ ConfigStore.getMaxCrashAnnalNum(context);
			db.execSQL(sql);
		} catch (Exception e) {
			CrashHandler.reportException(e);
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	/**
	 * 创建数据库的Helper
	 */
	public void ensureHelper() {
		// Builds the helper only when none exists, so repeated calls keep the same instance.
		if (helper == null) {
			helper = new CrashDbHelper(context, CrashDbHelper.DB_NAME,
					CrashDbHelper.DB_VERSION);
		}
	}

	/**
	 * 将游标对象转化成崩溃记录对象
	 * 
	 * @param cursor
	 *            游标对象
	 * @return 崩溃记录对象
	 */
	public final CrashRecord cursorToRecord(Cursor cursor) {
		// Each column is looked up by name, so the mapping does not depend on the table's column
		// order.
		CrashRecord crashRecord = new CrashRecord();
		crashRecord.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		crashRecord.setType(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_TYPE)));
		crashRecord.setTime(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_TIME)));
		crashRecord.setTag(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_TAG)));
		crashRecord.setDevice(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_DEVICE)));
		crashRecord.setProcess(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_PROCESS)));
		crashRecord.setMachine(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_MACHINE)));
		crashRecord.setOsType(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_OSTYPE)));
		crashRecord.setMessage(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_MESSAGE)));
		crashRecord.setNetwork(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_NETWORK)));
		crashRecord.setAction(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_ACTION)));
		crashRecord.setEventTime(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_EVENTTIME)));
		crashRecord.setLog(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_LOG)));
		crashRecord.setCsc(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_CET)));
		crashRecord.setCpuName(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_CPUName)));
		crashRecord.setUuid(cursor.getString(cursor.getColumnIndex(
				CrashDbHelper.NEWS_UUID)));
		crashRecord.setCrashedNum(cursor.getInt(cursor.getColumnIndex(
				CrashDbHelper.NEWS_CRASHEDNUM)));
		crashRecord.setMaxUploadNum(cursor.getInt(cursor.getColumnIndex(
				CrashDbHelper.NEWS_MAX_UPLOAD_NUM)));
		crashRecord.setCt(cursor.getInt(cursor.getColumnIndex(
				CrashDbHelper.NEWS_CT)));
		return crashRecord;
	}

	/**
	 * 插入一个崩溃对象
	 * 
	 * @param crashRecord
	 *            崩溃记录对象
	 * @return 是否插入成功
	 */
	public synchronized boolean insert(CrashRecord crashRecord) {
		boolean flag = false;
		ContentValues value = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getWritableDatabase();
			// Only rows whose tag is 10 count against the cap; rows with other tags are never
			// removed here.
			cursor = db.rawQuery("SELECT * FROM crashtable where tag=10", null);
			cursor.moveToFirst();
			// When the count equals the configured cap (default 10), the row the cursor first sits
			// on is deleted by its column 0, which is _id in the created schema; for example, with
			// ten such rows one is removed and the insert brings the count back to ten.
			if (cursor.getCount() == ConfigStore.getMaxCrashAnnalNum(context)) {
				int minid = cursor.getInt(0);
				String sql = "Delete From crashtable where _id=" + minid;
				db.execSQL(sql);
			}
			value = toContentValues(crashRecord);
			// db.insert returns -1 on failure, so only a real row id sets the result to true.
			long rowid = db.insert(CrashDbHelper.CRASH_TABLE_NAME, null, value);
			if (rowid != -1) {
				flag = true;
			}
		} catch (Exception e) {
			CrashHandler.reportException(e);
		} finally {
			if (value != null) {
				// Empties the values map once the insert has consumed it.
				value.clear();
			}
			if (null != db) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}

	/**
	 * 将崩溃对象转化为ContentValues
	 * 
	 * @return ContentValues
	 */
	public final ContentValues toContentValues(CrashRecord news) {
		ContentValues values = new ContentValues();
		values.put(CrashDbHelper.NEWS_TYPE, news.getType());
		values.put(CrashDbHelper.NEWS_TIME, news.getTime());
		values.put(CrashDbHelper.NEWS_TAG, news.getTag());
		values.put(CrashDbHelper.NEWS_DEVICE, news.getDevice());
		values.put(CrashDbHelper.NEWS_PROCESS, news.getProcess());
		values.put(CrashDbHelper.NEWS_MACHINE, news.getMachine());
		values.put(CrashDbHelper.NEWS_OSTYPE, news.getOsType());
		values.put(CrashDbHelper.NEWS_MESSAGE, news.getMessage());
		values.put(CrashDbHelper.NEWS_NETWORK, news.getNetwork());
		values.put(CrashDbHelper.NEWS_ACTION, news.getAction());
		values.put(CrashDbHelper.NEWS_EVENTTIME, news.getEventTime());
		values.put(CrashDbHelper.NEWS_LOG, news.getLog());
		values.put(CrashDbHelper.NEWS_CET, news.getCsc());
		values.put(CrashDbHelper.NEWS_CPUName, news.getCpuName());
		values.put(CrashDbHelper.NEWS_UUID, news.getUuid());
		values.put(CrashDbHelper.NEWS_CRASHEDNUM, news.getCrashedNum());
		values.put(CrashDbHelper.NEWS_MAX_UPLOAD_NUM, news
				.getMaxUploadNum());
		// ct is stored as 1 on every insert, whatever the record's own ct holds.
		values.put(CrashDbHelper.NEWS_CT, 1);
		return values;
	}
}
