/*
 * Opens the crash report SQLite database and defines its two tables: crashtable, one row per crash
 * record with its text fields and three integer counters, and starttable, holding a post text and
 * an upload counter. onCreate builds both tables if absent, while onUpgrade drops both and
 * rebuilds them, so any version change discards every stored row. SQL errors in either path go to
 * CrashHandler rather than propagating. CrashDao builds its SQL and ContentValues from these
 * column constants, and StartDao uses the ID constant and this helper.
 */
package crashreport.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.crash.CrashHandler;

/**
 * crash数据库的帮助类
 */
public class CrashDbHelper extends SQLiteOpenHelper {
	// 数据库的名称
	public static final String DB_NAME = "CrashReporter.db";
	// 数据库的版本号
	public static final int DB_VERSION = 14;

	// =============================================================================================
	// 以下是crash表的所有字段
	public static final String CRASH_TABLE_NAME = "crashtable";// 表名

	/**
	 * Primary key name in both tables; its autoincrement counter lives in sqlite_sequence, which
	 * the DAOs reset when clearing a table.
	 */
	public static final String ID = "_id";// 主键id

	public static final String NEWS_TYPE = "type";// 类型

	public static final String NEWS_TIME = "time";// 时间

	public static final String NEWS_TAG = "tag"; // 上传的标签

	public static final String NEWS_DEVICE = "dei";// 设备信息

	public static final String NEWS_PROCESS = "pro";// 进程信息

	public static final String NEWS_MACHINE = "mach";// 机器信息

	public static final String NEWS_OSTYPE = "oti";

	public static final String NEWS_MESSAGE = "msg";// 消息

	public static final String NEWS_NETWORK = "nwt";// 网络信息

	public static final String NEWS_ACTION = "act";

	public static final String NEWS_EVENTTIME = "et";

	public static final String NEWS_LOG = "log";// 日志

	public static final String NEWS_CET = "csc";

	public static final String NEWS_CPUName = "cpun";// CPU名称

	public static final String NEWS_UUID = "uuid";// uuid

	public static final String NEWS_CRASHEDNUM = "crashed_num";// 崩溃次数

	/**
	 * CrashDao.trimOverflow increments this column on every row and deletes rows once it reaches
	 * the configured limit.
	 */
	public static final String NEWS_MAX_UPLOAD_NUM = "max_upload_num";// 已上传次数

	public static final String NEWS_CT = "ct";

	// =============================================================================================
	// 以下是启动表字段
	public static final String START_TABLE_NAME = "starttable";// 表名

	public static final String START_NEWS_POST = "post";// 将要上传的json

	/**
	 * Same column name as the crash table's counter; StartDao.trimOverflow updates it by this
	 * literal name.
	 */
	public static final String START_NEWS_MAX_UPLOAD_NUM = "max_upload_num";// 已上传次数

	public CrashDbHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ CRASH_TABLE_NAME
					+ " ("
					+ ID
					+ " integer primary key autoincrement, "
					+ NEWS_TYPE
					+ " varchar(4), "// type
					+ NEWS_TIME
					+ " varchar(64), "// time
					+ NEWS_TAG
					+ " varchar(32), "// tag
					+ NEWS_DEVICE
					+ " text, "// device
					+ NEWS_PROCESS
					+ " varchar(32), "// process
					+ NEWS_MACHINE
					+ " text, "// machine
					+ NEWS_OSTYPE
					+ " text, "// osTypeMark
					+ NEWS_MESSAGE
					+ " text, "// message
					+ NEWS_NETWORK
					+ " varchar(64), "// network
					+ NEWS_ACTION
					+ " varchar(64), "// action
					+ NEWS_EVENTTIME
					+ " text, "// eventTime
					+ NEWS_LOG
					+ " text, "// log
					+ NEWS_CET
					+ " text, "// csc
					+ NEWS_CPUName
					+ " varchar(32), "// cpuName
					+ NEWS_UUID
					+ " varchar(128), "// uuid
					+ NEWS_CRASHEDNUM
					+ " integer, "// crashedNum
					+ NEWS_MAX_UPLOAD_NUM
					+ " integer, "
					+ NEWS_CT
					+ " integer);");
			// Created after crashtable in the same try block, so an SQL error on the first table
			// skips this one.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ START_TABLE_NAME
					+ " ("
					+ ID
					+ " integer primary key autoincrement, "
					+ START_NEWS_POST
					+ " text, "// post
					+ START_NEWS_MAX_UPLOAD_NUM
					+ " integer);"); // start_max_upload_num
		} catch (SQLException e) {
			CrashHandler.reportException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Tables are dropped first because onCreate uses IF NOT EXISTS and would otherwise
			// keep the old columns.
			db.execSQL("DROP TABLE IF EXISTS " + CRASH_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + START_TABLE_NAME);
			onCreate(db);
		} catch (SQLException e) {
			CrashHandler.reportException(e);
		}
	}

}
