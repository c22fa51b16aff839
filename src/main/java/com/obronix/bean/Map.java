/*
 * Serializable navigation map for one building floor, stored in T_Map of the separate database
 * reached through MapDBHelper. save binds six values in the table's column order with replace
 * into, and get reads them back by explicit column names, returning null when no row has the ID.
 */
package com.obronix.bean;

import NvWa.Navigation.MapDBHelper;

import android.database.Cursor;

import java.io.Serializable;

/**
 *  地图数据
 * 
 *
 */
public class Map implements Serializable
{
	
	private static final long serialVersionUID = 14521L;
	/**
	 * @Doc ID
	 */
	public int  ID;
	/**
	 * @Doc 楼栋名
	 */
	public String Building;
	/**
	 * @Doc 展览ID
	 */
	public String ExhibitionID;
	/**
	 * @Doc 楼层（short）
	 */
	public short Floor;
	/**
	 * @Doc 地图数据(json格式)
	 */
	public String Data;
	/**
	 * @Doc 更新时间
	 */
	public long UpdateOn;
	
	public void save(){
		// With no column list, the six values must follow T_Map's declared column order.
		MapDBHelper.getDatabase().execSQL("replace into T_Map values(?,?,?,?,?,?)", new Object[]{ID,Building,ExhibitionID,Floor,Data,UpdateOn});
	}
	
	/**
	 * 从数据库里面取得导航里面的地图数据
	 * @param id
	 * @return
	 */
	public static Map get(int id){
		Map map = null;
		// The int ID is passed as its decimal text, for example 7 as "7".
		Cursor c = MapDBHelper.getDatabase().rawQuery("select ID,Building,ExhibitionID,Floor,Data,UpdateOn from T_Map where ID=?", new String[]{String.valueOf(id)});
		if(c.moveToNext()){
			map = new Map();
			map.ID = c.getInt(0);
			map.Building = c.getString(1);
			map.ExhibitionID = c.getString(2);
			map.Floor = c.getShort(3);
			map.Data = c.getString(4);
			map.UpdateOn = c.getLong(5);
		}
		return map;
	}
}
