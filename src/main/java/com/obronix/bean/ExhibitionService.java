/*
 * Service point on an exhibition map, built from a cursor row by position and written to
 * T_ExhibitionService with a plain insert. The constructor expects ID, map ID, name, update time,
 * X, Y and type at positions 0 to 6, and does not move or close the cursor.
 */
package com.obronix.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.obronix.common.DBHelper;

/**
 * @Doc 服务
 * 
 */
public class ExhibitionService
{
	public static long serialVersionUID = 4609L;
	/**
	 * @Doc ID
	 */
	public String ID = "";
	/**
	 * @Doc 服务名称
	 */
	public String Name = "";
	/**
	 * @Doc 地图ID
	 */
	public String ExhibitionMapID = "";
	/**
	 * @Doc 更新时间
	 */
	public Long UpdateOn = -1l;
	/**
	 * @Doc 服务位置X
	 */
	public int LocationX;
	/**
	 * @Doc 服务位置Y
	 */
	public int LocationY;

	public int MyType;

	public ExhibitionService(Cursor c)
	{
		this.ID = c.getString(0);
		this.ExhibitionMapID = c.getString(1);
		this.Name = c.getString(2);
		this.UpdateOn = c.getLong(3);
		LocationX = c.getInt(4);
		LocationY = c.getInt(5);
		MyType=c.getInt(6);
	}

	/**
	 * 保存到数据库
	 */
	public void saveToDb(int type)
	{
		// Every field is written, including MyType, whose value comes from this object.
		ContentValues value = new ContentValues();
		value.put("ID", ID);
		value.put("Name", Name);
		value.put("ExhibitionMapID", ExhibitionMapID);
		value.put("UpdateOn", UpdateOn);
		value.put("LocationX", LocationX);
		value.put("LocationY", LocationY);
		value.put("MyType", MyType);
		// insert reports a failure, such as a key conflict, by returning -1 instead of throwing,
		// and the returned row id is not checked here.
		DBHelper.getDatabase().insert("T_ExhibitionService", null, value);
	}

}
