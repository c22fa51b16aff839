/*
 * Serializable floor map record kept in T_InsideMap, where the map's own ID goes in the MapID
 * column and its exhibition in ExhibitionID. The String constructor loads a saved row by map ID,
 * and saveToDb inserts the current fields under the exhibition passed in.
 */
package com.obronix.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.obronix.common.DBHelper;

import java.io.Serializable;

/**
 * @Doc 楼层内部地图
 * 
 * 
 */
public class InsideMap implements Serializable
{

	/**
	 * interMap 内部地图
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * @Doc ID
	 */
	public String ID = "";
	/**
	 * @Doc 更新时间
	 */
	public Long UpdateOn = -1l;
	/**
	 * @Doc 楼层
	 */
	public String Name = "";

	/**
	 * @Doc 展会ID
	 */
	public String ExhibitionID = "";

	/**
	 * @Doc Key
	 */
	public String Key;
	
	
	

	public InsideMap()
	{
	}

	public InsideMap(String mapID)
	{
		// With several rows for one map ID, moveToLast takes the row the query returns last. With
		// none, the defaults stay: empty strings, UpdateOn -1 and a null Key. The reads assume
		// ExhibitionID, MapID, UpdateOn, Name and Key at positions 0 to 4.
		Cursor c = DBHelper.getDatabase().query("T_InsideMap", null, "MapID=?", new String[] { mapID }, null, null, null);
		if (c.moveToLast())
		{
			this.ExhibitionID = c.getString(0);
			this.ID = c.getString(1);
			this.UpdateOn = c.getLong(2);
			this.Name = c.getString(3);
			this.Key = c.getString(4);
		}

	}

	/**
	 * 保存到数据库
	 * 
	 * @param ExhibitionId
	 */
	public void saveToDb(String ExhibitionId)
	{
		ContentValues v = new ContentValues();
		// The argument, not the ExhibitionID field, is what gets stored.
		v.put("ExhibitionID", ExhibitionId);
		v.put("MapID", ID);
		v.put("Name", Name);
		v.put("UpdateOn", UpdateOn.longValue());
		v.put("Key", Key);
		// A plain insert, so saving the same map again can add another row, and the String
		// constructor then takes the last one.
		DBHelper.getDatabase().insert("T_InsideMap", null, v);
	}

}
