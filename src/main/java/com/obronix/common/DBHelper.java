/*
 * Creates and upgrades the app's local SQLite schema and keeps one writable database in a static
 * field. init opens it the first time it is called, and getDatabase returns that same handle, or
 * null before init. On a fresh install SQLiteOpenHelper calls onCreate, which builds every table
 * at schema version 2. On a device holding version 1 it calls onUpgrade instead, which adds the
 * two columns that version 2 introduced.
 */
package com.obronix.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper 
{
	private static final String DBNAME = "NewDB.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions. So each
	 * new column or table needs both an onCreate entry and an upgrade branch.
	 */
	private static final int VERSION = 2;
	/** 
     * 构造器只能给定到内部
     */
	private DBHelper(Context context)
	{
		 // Private, so the only helper is the one init creates; its file is NewDB.db in the app's
		 // database directory.
		 super(context, DBNAME, null, VERSION);
	}
	
	/** 
     * 使用单例模式
     */
	static SQLiteDatabase db = null;
	static Context _context = null;
	public static SQLiteDatabase getDatabase()
	{
		return db;
	}
	public static void init(Context c)
	{
		// Later calls keep the first handle and ignore the new Context.
		if(db == null)
		{
			// Opening here runs onCreate or onUpgrade on first use, so the schema is ready before
			// any query through getDatabase.
			db = new DBHelper(c).getWritableDatabase();
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// IF NOT EXISTS lets these statements run against a database that already has some of the
		// tables. SQLite does not enforce the 32 in CHAR(32); such columns get TEXT affinity. Long
		// contains no recognized type word, so those columns get NUMERIC affinity, while FLOAT
		// gets REAL.
		db.execSQL("CREATE TABLE if not exists T_Exhibition "
				+ "(" +
						"ID CHAR(32) PRIMARY KEY," +
						"Title TEXT," +
						"Introduce TEXT," +
						"LocationX FLOAT," +
						"LocationY FLOAT," +
						"Address TEXT," +
						"Time TEXT," +
						"TelPhone TEXT," +
						"UpdateOn Long, " +
						"Type TEXT," +
						"EndTime Long," +
						"DisplayOrder INT," +
						"StartTime Long," +
						"Expense TEXT," +
						"CateName TEXT," +
						"ZhaDuiID TEXT," +
						"CityCode TEXT, " +
						"DetailUrl TEXT," + // 展会详情
						"MapConfig TEXT" +
				")");
		
		// The composite key allows one row per exhibition and company pair, so a plain insert of a
		// repeated pair fails with a constraint error.
		db.execSQL("CREATE TABLE if not exists T_ExhibitionCompany "
				+ "(" +
						"ExhibitionID CHAR(32)," +
						"CompanyID CHAR(32)," +
						"MapConfig TEXT," +
						"MapId INT," +
						"primary key(ExhibitionID,CompanyID)" +  
				")");
		
		db.execSQL("CREATE TABLE if not exists T_Company "
				+ "(" +
						"ID CHAR(32)  PRIMARY KEY," +
						"Name TEXT," +
						"Introduce TEXT," +
						"ShengYiTong int," +
						"Contact TEXT," +
						"TelPhone TEXT," +
						"TuiJian INT," +
						"URL TEXT, " +
						"CityCode TEXT" +
				")");

		db.execSQL("CREATE TABLE if not exists T_Information " +
				"(" +
				"ID CHAR(32) PRIMARY KEY," +
				"Title TEXT," +
				"Content TEXT," +
				"Type int," +  // 资讯类型
				"UpdateOn long," +
				"URL TEXT, " +
				"ExhibitionID CHAR(32)," +
				"DisplayOrder INT," + // 文章显示顺序
				"PublishTime LONG," +
				"CompanyID CHAR(32)" +
				")"); 
                
		// Has no primary key, so identical rows can be inserted more than once.
		db.execSQL("CREATE TABLE if not exists T_InsideMap ("
				+ "ExhibitionID CHAR(32),"
				+ " MapID CHAR(32),"
				+ "UpdateOn long,"
				+ "Name TEXT,"
                +"Key int)");
		
		db.execSQL("CREATE TABLE if not exists T_Favourite ("
				+ "RelateID CHAR(32) PRIMARY KEY,"
				+ "ExhibitionID CHAR(32),"
                + "Type INT"
                + ")");
		
		db.execSQL("CREATE TABLE if not exists T_Product (" 
				+"ID CHAR(32) PRIMARY KEY," 
				+"Name TEXT," 
				+"Description TEXT," 
				+"Price TEXT," 
				+"UpdateOn long," 
				+"CompanyID CHAR(32)," 
				+"CateId TEXT," 
				+"ExhibitionID CHAR(32)," 
				+"CommentURL TEXT" 
				+")");
		
		db.execSQL("CREATE TABLE if not exists T_Photo (" 
				+ "ID CHAR(32) PRIMARY KEY," 
				+ "UpdateOn long, " 
				+ "RelateID CHAR(32)" 
				+ ")");
		
		db.execSQL("CREATE TABLE if not exists T_Model ("
				+ "ID CHAR(32) PRIMARY KEY,"
				+ "Name TEXT,"
				+ "UpdateOn long,"
				+ "Paths TEXT,"
				+ "Introduce TEXT, "
				+ "CompanyId TEXT, "
				+ "MapConfig TEXT, "
				+ "ExhibitionId TEXT"
				+ ")");
		
		db.execSQL("CREATE TABLE if not exists T_Concern ("
				+ "ID CHAR(32) PRIMARY KEY,"
				+ "Type int,"
				+ "UpdateOn long"
				+ ")");
		
		// Also has no key. LocationX and LocationY are int here, unlike the FLOAT location columns
		// in T_Exhibition.
		db.execSQL("CREATE TABLE if not exists T_ExhibitionService ("
				+ "ID CHAR(32), "
				+ "ExhibitionMapID CHAR(32), "
				+ "Name Text, "
				+ "UpdateOn long, "
				+ "LocationX int ,"
				+ "LocationY int, "
				+ "MyType int" 
				+ ")");
		
		
		db.execSQL("CREATE TABLE if not exists T_CityList ("
				+ "Code Text primary key, "
				+ "Name Text, "
				+ "Hot Integer "
				+ ")");
		
		db.execSQL("CREATE TABLE if not exists T_Collection ("
				+ "CompanyID Text PRIMARY KEY, "
				+ "Name Text, "
				+ "CateName Text, "
				+ "UnReadCount Integer "
				+ ")");		
		
		
		db.execSQL("CREATE TABLE if not exists T_User ("
				+ "UserID Text PRIMARY KEY, "
				+ "Name Text, "
				+ "Signature Text, "
				+ "UserType Integer ,"
				+ "Gender Text, "
				+ "Weibo Integer, "
				+ "News Integer, "
				+ "Product Integer, "
				+ "Fans Integer, "
				+ "Follows Integer, "
				+ "Care Integer, "
				+ "LoginName Text, "
				+ "MobilePhone Text, "
				+ "Company Text, "
				+ "Post Text "
				+ ")");
		
		// ID Integer PRIMARY KEY makes ID an alias of SQLite's rowid, so an insert without an ID
		// is assigned the next integer.
		db.execSQL("CREATE TABLE if not exists T_Bbs ("
				+ "UserID Text, "
				+ "UserName Text, "
				+ "ID Integer PRIMARY KEY, "
				+ "Content Text, "
				+ "Images Text, "
				+ "ZhaDuiName Text, "
				+ "ZhaDuiID Text, "
				+ "CreateTime Integer, "
				+ "Comment Integer, "
				+ "Zan Integer, "
				+ "UserType Integer"
				+ ")");
		
		// Keyed on UserID together with IdCared, so a user appears at most once per IdCared value.
		db.execSQL("CREATE TABLE if not exists T_Collection_Concern ("
				+ "UserID Text, "
				+ "Name Text, "
				+ "Signature Text, "
				+ "UserType int, "
				+ "IdCared Text, "
				+ "UpdateOn Long, "
				+ "PRIMARY KEY(UserID,IdCared)"
				+ ")");
		
		db.execSQL("CREATE TABLE if not exists T_Follow ("
				+ "UserID Text, "
				+ "Name Text, "
				+ "Signature Text, "
				+ "UserType int, "
				+ "FollowId Text, "
				+ "UpdateOn Long, "
				+ "primary key(UserID,FollowId)"
				+ ")");
		
		db.execSQL("CREATE TABLE if not exists T_Zan ("
				+ "ID Text PRIMARY KEY, "
				+ "IsZaned int"
				+ ")");		
		
		db.execSQL("CREATE TABLE if not exists T_Comapany_New ("
				+ "UserID  CHAR(32), "
				+ "Name Text, "
				+ "Signature Text, "
				+ "UserType int, "
				+ "ExhibitionID CHAR(32), "
				+ "primary key(UserID,ExhibitionID)"
				+ ")");
		
		db.execSQL("CREATE TABLE if not exists T_Exhibition_Looked ("
				+ "ID Text PRIMARY KEY, "
				+ "UpdateOn Long"
				+ ")");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version-1 database is migrated, and a database already at 2 runs nothing. The two
		// ALTER statements add the same MapConfig and MapId columns that onCreate includes, so
		// both paths end with matching tables.
		if(oldVersion == 1)
		{
			db.execSQL("ALTER TABLE T_Exhibition ADD COLUMN MapConfig TEXT");
			db.execSQL("ALTER TABLE T_ExhibitionCompany ADD COLUMN MapId INT");
		}
	}

	
}
