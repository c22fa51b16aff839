/*
 * Serializable product showcase entry kept in T_Model, whose picture paths are stored as one
 * string joined by the <ilioili> marker. Instances come from a cursor row or from a lookup by ID.
 * replace updates an existing row or otherwise inserts one, using getValues, which does the
 * joining that setData undoes. initLocation parses the MapConfig JSON into a map ID, booth
 * position and map name, keeping the values of the last array element.
 */
package com.obronix.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obronix.common.DBHelper;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品大秀的参数; ProductModel
 * 
 */
public class Model implements Serializable {

	private static final long serialVersionUID = 73L;

	/**
	 * @Doc ID
	 */
	public String ID;
	/**
	 * @Doc name
	 */
	public String Name;
	/**
	 * @Doc 更新日期
	 */
	public Long UpdateOn;
	/**
	 * 照片 用ilioili 分割
	 */
	public String[] picturePaths;
	/**
	 * @Doc 介绍
	 */
	public String Introduce;
	/**
	 * 展商ID
	 */
	public String CompanyId;

	/**
	 * 位置信息配置
	 * [{"Id":"xxxx","X":200,"Y":180},{"Id":"xxxx","X":200,"Y":180}]
	 * 上面例子中，200，180为展位的位置，Id为公司id
	 */
	public String MapConfig;

	/**
	 * 来自哪个展览
	 */
	public String ExhibitionId;

	// 地图配置用在了initLocation 里面;
	public String mapId;
	public int locationX;
	public int locationY;
	public String mapName;

	public Model(Cursor cursor) {
		setData(cursor);
	}

	/**
	 * If no row has this ID, every field keeps its default.
	 */
	public Model(String id) {
		Cursor c = DBHelper.getDatabase().query("T_Model", null, "ID=?",
				new String[] { id }, null, null, null);
		if (c.moveToFirst())
			setData(c);
	}

	/**
	 * Positions 0 to 7 follow T_Model's column order. An empty Paths value gives a one-element
	 * array holding an empty string, and a null value makes split throw.
	 */
	public void setData(Cursor cursor) {
		ID = cursor.getString(0);
		Name = cursor.getString(1);
		UpdateOn = cursor.getLong(2);
		picturePaths = cursor.getString(3).split("<ilioili>");
		Introduce = cursor.getString(4);
		CompanyId = cursor.getString(5);
		MapConfig = cursor.getString(6);
		ExhibitionId = cursor.getString(7);
	}

	/**
	 * 替换数据库的数据 如果数据库没有就直接保存;
	 */
	public void replace() {

		// The existence check decides between updating the row in place and inserting a new one,
		// and both paths store the same values from getValues.
		Cursor c = DBHelper.getDatabase().query("T_Model", null, "ID=?",
				new String[] { ID }, null, null, null);
		if (c.moveToFirst()) {
			SQLiteDatabase db = DBHelper.getDatabase();
			db.update("T_Model", getValues(), "ID=?", new String[] { ID });
		} else {
			saveToDb();
		}
		c.close();

	}

	private void saveToDb() {
		SQLiteDatabase db = DBHelper.getDatabase();
		// replace drops any row that conflicts on a key and then inserts, which works as
		// insert-or-overwrite.
		db.replace("T_Model", null, getValues());
	}

	private ContentValues getValues() {
		ContentValues v = new ContentValues();
		v.put("ID", ID);
		v.put("Name", Name);
		v.put("UpdateOn", UpdateOn);
		// Joins the array back with <ilioili>, so {"a.jpg","b.jpg"} becomes "a.jpg<ilioili>b.jpg",
		// while a null or empty array stores an empty string.
		String photoPaths = "";
		if (picturePaths == null || picturePaths.length == 0) {

		} else if (picturePaths.length == 1) {
			photoPaths = picturePaths[0];
		} else {
			photoPaths = picturePaths[0];
			for (int i = 1; i < picturePaths.length; i++) {
				photoPaths = photoPaths + "<ilioili>" + picturePaths[i];
			}
		}
		v.put("Paths", photoPaths);
		// A null Introduce becomes the placeholder 加载中...... on the object itself, not only in the
		// stored values.
		if (Introduce == null) {
			Introduce = "加载中......";
		}
		v.put("Introduce", Introduce);
		v.put("CompanyId", CompanyId);
		v.put("MapConfig", MapConfig);
		v.put("ExhibitionId", ExhibitionId);
		return v;
	}

	/**
	 * 这个函数的作用是：从位置配置信息里面获取地图id、展位位置以及地图名称
	 */
	public void initLocation() {

		try {
			// Each element overwrites the previous values, so only the last entry's Id, X, Y and
			// Name remain. A malformed MapConfig or a missing key throws JSONException, which is
			// printed, and the fields keep whatever was set before the failure.
			JSONArray result = new JSONArray(MapConfig);
			for (int i = 0; i < result.length(); i++) {
				JSONObject obj = result.getJSONObject(i);
				mapId = obj.getString("Id");
				locationX = obj.getInt("X");
				locationY = obj.getInt("Y");
				mapName = obj.getString("Name");

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
