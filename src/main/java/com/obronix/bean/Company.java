/*
 * Serializable exhibitor record whose data is split across two local tables. T_Company holds the
 * company details, and T_ExhibitionCompany links a company to an exhibition along with its booth
 * map configuration and map number. save writes both rows. get(String) reads only the company row
 * and leaves the exhibition fields unset, while get(String, String) joins the two tables for one
 * company in one exhibition. Both lookups return null when no row matches. Alpha, Image, ImageID
 * and IsLocal are not stored here.
 */
package com.obronix.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.obronix.common.DBHelper;

import java.io.Serializable;

/**
 * 展商对象
 * 
 * 
 */
public class Company implements Serializable
{
	/**
	 * 展商信息获取 @IB里获取公司第一步
	 */

	public static final long serialVersionUID = 21132L;

	/**
	 * @Doc 企业名称
	 */
	public String Name;
	/**
	 * @Doc 公司Id
	 */
	public String ID;

	// 额外增加了首字幕
	public String Alpha;

	/**
	 * @Doc 公司简介
	 */
	public String Introduce;
	/**
	 * @Doc 公司联系人
	 */
	public String Contact;
	/**
	 * @Doc 电话
	 */
	public String Telphone;
	/**
	 * @Doc 公司所属展览id
	 */
	public String ExhibitionID;
	/**
	 * @Doc 位置信息配置 格式：[{"Id":"xxxx","X":200,"Y":180},{"Id":"xxxx","X":200,
	 *      "Y":180}] 上面例子中，200，180为展位的位置，Id为公司id
	 */
	public String MapConfig;
	/**
	 * @Doc 推荐展商
	 */
	public int TuiJian;
	/**
	 * 展位号信息
	 */
	public int MapId;
	/**
	 * 图片
	 */
	public Bitmap Image;
	/**
	 * 图片ID
	 */
	public String ImageID;
	/**
	 * 盛艺通 0:不是盛艺通 1：是
	 */
	public int ShengYiTong;
	/**
	 * @Doc 公司URL
	 */
	public String URL;
	/**
	 * 是否是本地保存的
	 */
	public int IsLocal;

	public void save()
	{
		SQLiteDatabase db = DBHelper.getDatabase();
		// The company row has no exhibition column, so the exhibition link lives only in the
		// second statement.
		db.execSQL("replace into T_Company (ID,Name,Introduce,Contact,Telphone,ShengYiTong,TuiJian,URL) values(?,?,?,?,?,?,?,?)",
				new Object[] { ID, Name, Introduce, Contact, Telphone, ShengYiTong, TuiJian, URL });
		// ExhibitionID is bound as it stands, so it has to be set before save for the link row to
		// point at an exhibition.
		db.execSQL("Replace into T_ExhibitionCompany (ExhibitionID,CompanyID,MapConfig,MapId) values(?,?,?,?)",
				new Object[] { ExhibitionID, ID, MapConfig, MapId });
	}

	/**
	 * 只获取公司信息
	 */
	public static Company get(String ID)
	{
		Company c = null;
		// Reads positions 0 to 7, so it relies on T_Company declaring ID, Name, Introduce,
		// Contact, Telphone, ShengYiTong, TuiJian and URL first, in that order.
		Cursor cursor = DBHelper.getDatabase().query("T_Company", null, "ID=?", new String[] { ID }, null, null, null);
		if (cursor.moveToFirst())
		{
			c = new Company();
			c.ID = cursor.getString(0);
			c.Name = cursor.getString(1);
			c.Introduce = cursor.getString(2);
			c.Contact = cursor.getString(3);
			c.Telphone = cursor.getString(4);
			c.ShengYiTong = cursor.getInt(5);
			c.TuiJian = cursor.getInt(6);
			c.URL = cursor.getString(7);
		}
		cursor.close();
		return c;
	}

	/**
	 * 根据ID获取公司对象
	 * 
	 * @param cId
	 * @param eId
	 * @return
	 */
	public static Company get(String cId, String eId)
	{
		Company c = null;
		// The explicit column list fixes positions 0 to 10 for the reads below; because of the
		// inner join, a company with no link row for eId yields null even when T_Company has it.
		Cursor cursor = DBHelper
				.getDatabase()
				.rawQuery(
						"select ID,Name,Introduce,Contact,Telphone,ShengYiTong,TuiJian,URL,ExhibitionID,MapConfig,MapId from T_Company inner join T_ExhibitionCompany on CompanyID=ID where ID=? and ExhibitionID=?",
						new String[] { cId, eId });
		if (cursor.moveToFirst())
		{
			c = new Company();
			c.ID = cursor.getString(0);
			c.Name = cursor.getString(1);
			c.Introduce = cursor.getString(2);
			c.Contact = cursor.getString(3);
			c.Telphone = cursor.getString(4);
			c.ShengYiTong = cursor.getInt(5);
			c.TuiJian = cursor.getInt(6);
			c.URL = cursor.getString(7);
			c.ExhibitionID = cursor.getString(8);
			c.MapConfig = cursor.getString(9);
			c.MapId = cursor.getInt(10);

		}
		cursor.close();
		return c;
	}
}
