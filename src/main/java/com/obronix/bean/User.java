/*
 * Serves as the serializable user record and also as the data-access code for tables in the SQLite
 * database from DBHelper.getDatabase(). save and get cache records in T_User. Cared-about and
 * followed users go into T_Collection_Concern and T_Follow, each row keyed to an owning account's
 * ID. getCareData and getFollowData fetch lists through HttpClients.PostData and write them from a
 * Handler callback. Every query assumes its table already exists; SQL and SQL_CONCERN hold the
 * create statements for two of them.
 */
package com.obronix.bean;

import NvWa.Network.HttpClients;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obronix.common.Config;
import com.obronix.common.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class User implements Serializable {
	private static final long serialVersionUID = 37440L;
	/**
	 * The composite key allows one row per owner and cared-about user: UserID holds the owning
	 * account and IdCared the other user, so a repeated replace into overwrites instead of
	 * duplicating.
	 */
	public final static String SQL_CONCERN = "CREATE TABLE if not exists "
			+ "T_Collection_Concern (UserID Text, " + "Name Text, "
			+ "Signature Text, " + "UserType int, " + "IdCared Text, "
			+ "UpdateOn Long, " + "PRIMARY KEY(UserID,IdCared))";
	/**
	 * get reads columns by position, so this order (UserID at 0 through Post at 14) must stay in
	 * step with the indexes there and with the value list in save.
	 */
	public final static String SQL = "CREATE TABLE if not exists "
			+ "T_User (UserID Text PRIMARY KEY, " + "Name Text, "
			+ "Signature Text, " + "UserType Integer ,"
			+ "Gender Text, " + "Weibo Integer, " + "News Integer, "
			+ "Product Integer, " + "Fans Integer, " + "Follows Integer, "
			+ "Care Integer, " + "LoginName Text, "
			+ "MobilePhone Text, " + "Company Text, " + "Post Text )";
	public int Result;
	public String Message;
	public String UserID;
	public String Name;
	public String Signature;
	public int UserType;
	public String Gender;
	public int Weibo;
	public int News;
	public int Product;
	public int Fans;
	public int Follows;
	public int Care;
	public String LoginName;
	public String MobilePhone;
	public String Company;
	public String Post;
	public String Alpha;
	public String ExhibitionID;
	public Bitmap Image;
	public long UpdateOn;

	/**
	 * Inserts the T_User row with this UserID, or wholly replaces it, because replace into first
	 * removes any row with the same primary key. The binding array is String[], so ints become
	 * text (Fans 12 binds as "12"); Alpha, ExhibitionID, Image and UpdateOn are not stored.
	 */
	public void save() {
		DBHelper.getDatabase().execSQL(
				"replace into T_User "
						+ "(UserID,Name,Signature,UserType,Gender,"
						+ "Weibo,News,Product,Fans,Follows,Care,LoginName,MobilePhone,Company,Post) "
						+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[] { UserID, Name, Signature, UserType + "", Gender,
						Weibo + "", News + "", Product + "", Fans + "",
						Follows + "", Care + "", LoginName, MobilePhone,
						Company, Post });
	}

	/**
	 * Returns null when no row matches; UserID is the primary key, so only one row can match. The
	 * cursor is closed on both paths.
	 */
	public static User get(String userID) {
		User result = null;
		Cursor cursor;
		cursor = DBHelper.getDatabase().rawQuery(
				"select * from T_User where UserID = ?",
				new String[] { userID });
		if (cursor.moveToFirst()) {
			result = new User();
			result.UserID = cursor.getString(0);
			result.Name = cursor.getString(1);
			result.Signature = cursor.getString(2);
			result.UserType = cursor.getInt(3);
			result.Gender = cursor.getString(4);
			result.Weibo = cursor.getInt(5);
			result.News = cursor.getInt(6);
			result.Product = cursor.getInt(7);
			result.Fans = cursor.getInt(8);
			result.Follows = cursor.getInt(9);
			result.Care = cursor.getInt(10);
			result.LoginName = cursor.getString(11);
			result.MobilePhone = cursor.getString(12);
			result.Company = cursor.getString(13);
			result.Post = cursor.getString(14);
		}
		cursor.close();
		return result;
	}

	/**
	 * id is the owning account; the given user's UserID goes into IdCared. Object[] binding keeps
	 * UserType and UpdateOn numeric.
	 */
	public static void saveCollectionCare(String id, User user) {
		DBHelper.getDatabase().execSQL(
				"replace into T_Collection_Concern"
						+ "(UserID,Name,Signature,UserType,IdCared,UpdateOn) "
						+ "values (?,?,?,?,?,?)",
				new Object[] { id, user.Name, user.Signature, user.UserType,
						user.UserID, user.UpdateOn });
	}

	public static void saveFollow(String id, User user) {
		DBHelper.getDatabase().execSQL(
				"replace into T_Follow"
						+ "(UserID,Name,Signature,UserType,FollowId, UpdateOn)"
						+ " values (?,?,?,?,?,?)",
				new Object[] { id, user.Name, user.Signature, user.UserType,
						user.UserID, user.UpdateOn });
	}

	/**
	 * Does nothing unless logged in. The request always sends the logged-in user's ID and page 1,
	 * while id only labels the rows written. new Handler() binds to the calling thread's Looper,
	 * so that thread needs one. Existing rows are not cleared, so only returned pairs are
	 * overwritten.
	 */
	public static void getCareData(final Context context, final String id) {
		if (Config.islogined()) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("userid", Config.getUserId());
			data.put("page", 1);
			HttpClients.PostData("http://service.exhibition.example/Exhibition/User/FollowList2", data,
					UserResult.class, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							User[] userList;
							Bundle b = msg.getData();
							int type = b.getInt("Type");
							if (type == 0) {
								userList = ((UserResult) b
										.getSerializable("Data")).Data;
								for (User user : userList) {
									User.saveCollectionCare(id, user);
								}
							}
						}
					});
		}
	}

	/**
	 * The cancelable progress dialog is closed on every path: at once when not logged in,
	 * otherwise in the reply handler whatever the Type. The reply is read as a plain User[], not a
	 * UserResult.
	 */
	public static void getFollowData(Context context, final String id, int page) {
		final ProgressDialog progDialog = ProgressDialog.show(context, null,
				"\u83b7\u53d6\u6570\u636e\u4e2d..", true, true);
		if (!Config.islogined()) {
			progDialog.cancel();
		} else {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("userid", Config.getUserId());
			data.put("page", page);
			HttpClients.PostData("http://service.exhibition.example/Exhibition/User/Fans", data,
					User[].class, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							User[] userList;
							Bundle b = msg.getData();
							int type = b.getInt("Type");
							if (type == 0) {
								userList = (User[]) b
										.getSerializable("Data");
								// Empties T_Follow for every owner before saving, so the table
								// ends up holding just this page: fetching page 2 leaves none of
								// page 1's users.
								User.delAllFollow();
								for (User user : userList) {
									User.saveFollow(id, user);
								}
								progDialog.cancel();
							}else
							progDialog.cancel();
						}
					});
		}
	}

	/**
	 * False when nobody is logged in; otherwise true when a row pairs the logged-in account with
	 * this user's UserID.
	 */
	public boolean isCared() {
		boolean result = false;
		Cursor cursor;
		if (Config.islogined()) {
			cursor = DBHelper.getDatabase().rawQuery(
					"select * from T_Collection_Concern "
							+ "where UserID = ? and IdCared = ?",
					new String[] { Config.getUserId(), UserID });
			result = cursor.moveToNext();
			cursor.close();
		}
		return result;
	}

	public static ArrayList<User> getCollectionList(String userID) {
		ArrayList<User> result = new ArrayList<User>();
		Cursor cursor = DBHelper.getDatabase().rawQuery(
				"select * from T_Collection_Concern where UserID = ?",
				new String[] { userID });
		while (cursor.moveToNext()) {
			User u = new User();
			// Column 4 is IdCared, the cared-about user, and becomes the returned User's ID;
			// column 0, the owner, is skipped.
			u.UserID = cursor.getString(4);
			u.Name = cursor.getString(1);
			u.Signature = cursor.getString(2);
			u.UserType = cursor.getInt(3);
			result.add(u);
		}
		cursor.close();
		return result;
	}

	public static ArrayList<User> getFollowList(String userID) {
		ArrayList<User> result = new ArrayList<User>();
		Cursor cursor = DBHelper.getDatabase().rawQuery(
				"select * from T_Follow where UserID = ?",
				new String[] { userID });
		while (cursor.moveToNext()) {
			User u = new User();
			u.UserID = cursor.getString(0);
			u.Name = cursor.getString(1);
			u.Signature = cursor.getString(2);
			u.UserType = cursor.getInt(3);
			result.add(u);
		}
		cursor.close();
		return result;
	}

	public void delFromCollection() {
		DBHelper.getDatabase().delete("T_Collection_Concern",
				"UserID = ? and IdCared = ?",
				new String[] { Config.getUserId(), UserID });
	}

	/**
	 * A null where clause deletes every row, for all owners, not only the logged-in account.
	 */
	public static void delAllCollectionCare() {
		DBHelper.getDatabase().delete("T_Collection_Concern", null, null);
	}

	public static void delAllFollow() {
		DBHelper.getDatabase().delete("T_Follow", null, null);
	}

	public void saveCompany() {
		DBHelper.getDatabase()
				.execSQL(
						"replace into T_Comapany_New"
								+ "(UserID, Name, Signature, UserType,ExhibitionID) "
								+ "values (?,?,?,?,?)",
						new Object[] { UserID, Name, Signature, UserType,
								ExhibitionID });
	}

	public static void delCompany(String userId, String exhibitionId) {
		DBHelper.getDatabase().execSQL(
				"delete from T_Comapany_New where UserID =? and ExhibitionID =?",
				new Object[] { userId, exhibitionId });
	}
}
