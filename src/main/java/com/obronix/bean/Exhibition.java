/*
 * Serializable exhibition record kept in the local T_Exhibition table. save writes nineteen
 * columns with replace into, del removes the row by ID, and getExhibition reads a row back by
 * column position. getExhibition returns an object in every case; when no row matches, its fields
 * keep their defaults, meaning null strings and boxed longs and zero for the primitives. Image is
 * not stored.
 */
package com.obronix.bean;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.obronix.common.DBHelper;

import java.io.Serializable;

/**
 * 展览信息
 * 
 * 
 */
public class Exhibition implements Serializable
{
	private static final long serialVersionUID = 21L;

	/**
	 * @Doc 展览名称
	 */
	public String Title;
	/**
	 * @Doc 展览介绍
	 */
	public String Introduce;
	/**
	 * @Doc 展览id
	 */
	public String ID;

	/**
	 * @Doc 经度（高德）
	 */
	public float LocationX;
	/**
	 * @Doc 纬度（高德）
	 */
	public float LocationY;

	/**
	 * @Doc 展览地址
	 */
	public String Address;
	/**
	 * @Doc 展览时间
	 */
	public String Time;
	/**
	 * @Doc 联系电话
	 */
	public String TelPhone;

	/**
	 * @Doc 展览更新时间
	 */
	public Long UpdateOn;

	/**
	 * 展览结束时间
	 */
	public Long EndTime;

	/**
	 * 展览类型
	 */
	public String Type;

	public int DisplayOrder;
	public Long StartTime;
	public String Expense;
	public String CateName;
	public String ZhaDuiID;
	public String CityCode;
	public String DetailUrl;
	/**
	 * @Doc 图片
	 */
	public Bitmap Image;

	// 地图配置
	public String MapConfig;

	public void save()
	{
		// The boxed UpdateOn, EndTime and StartTime may be null and are then bound as SQL NULL.
		DBHelper.getDatabase().execSQL(
				"Replace into T_Exhibition" + " (ID,Title,Introduce,LocationX,LocationY,"
						+ "Address,Time,TelPhone,UpdateOn,EndTime,Type,DisplayOrder,StartTime"
						+ ",Expense,CateName,ZhaDuiID,CityCode,DetailUrl,MapConfig) "
						+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { ID, Title, Introduce, LocationX, LocationY, Address, Time, TelPhone, UpdateOn, EndTime, Type,
						DisplayOrder, StartTime, Expense, CateName, ZhaDuiID, CityCode, DetailUrl, MapConfig });
	}

	public void del()
	{
		// Deletes by ID only; nothing in other tables is touched.
		DBHelper.getDatabase().execSQL(
				"Delete from T_Exhibition where ID=?",
				new Object[] { ID });
	}

	public static Exhibition getExhibition(String ex_id) {
		// A null column list yields the table's declared order, not the order save lists them: at
		// positions 9 and 10 the reads take Type then EndTime, while save lists EndTime before
		// Type.
		Cursor c = DBHelper.getDatabase().query("T_Exhibition", null, "ID=?", new String[] { ex_id }, null, null, null);
		Exhibition e = new Exhibition();

		if (c.moveToFirst()) {
			e.ID = c.getString(0);
			e.Title = c.getString(1);
			e.Introduce = c.getString(2);
			e.LocationX = c.getFloat(3);
			e.LocationY = c.getFloat(4);
			e.Address=c.getString(5);
			e.Time=c.getString(6);
			e.TelPhone=c.getString(7);
			e.UpdateOn=c.getLong(8);
			e.Type=c.getString(9);
			e.EndTime=c.getLong(10);
			e.DisplayOrder = c.getInt(11);
			e.StartTime = c.getLong(12);
			e.Expense = c.getString(13);
			e.CateName = c.getString(14);
			e.ZhaDuiID = c.getString(15);
			e.CityCode = c.getString(16);
			e.DetailUrl = c.getString(17);
			e.MapConfig = c.getString(18);
		}
		c.close();

		// e is created before the lookup, so it is non-null whether or not a row matched.
		assert e != null : "一般情况下数据库里是有数据的";
		return e;
	}

	/**
	 * 这个异常表示没有找到对应的展览
	 * 
	 * 
	 */
	public class ExhibtionNotFoundException extends Exception
	{

	}

}
