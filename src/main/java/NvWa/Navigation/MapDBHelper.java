/*
 * SQLiteOpenHelper for mapDb.db at version 1, whose onCreate makes the T_Map table. init opens the
 * writable database once and stores it in a static field that getDatabase hands out; that field is
 * null until some instance's init has run.
 */
package NvWa.Navigation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MapDBHelper extends SQLiteOpenHelper {
	
	private static final String DBNAME="mapDb.db";
	private static final int VERSION=1;
	 
	
	/**
	 * Shared by all instances and set by the first init.
	 */
	static SQLiteDatabase db=null;
	static Context _context=null;
	/**
	 * 创建数据库
	 * @param context 用以创建数据库
	 */
	public MapDBHelper(Context context) {
		super(context, DBNAME, null, VERSION);
		_context=context;
	}
	public static SQLiteDatabase getDatabase() {
		return db;
	}
	
	public void init() {
		if (db==null) {
			db=getWritableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql="CREATE TABLE if not exists T_Map (ID LONG PRIMARY KEY,Building TEXT,ExhibitionID CHAR(32),Floor SMALLINT,Data TEXT,UpdateOn Long)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	
	

}
