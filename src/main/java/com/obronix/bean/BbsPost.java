/*
 * Serializable community post that stores itself in the local T_Bbs table and keeps a separate
 * like marker for each post in T_Zan. save writes the stored columns with replace into, the static
 * get methods read a row back by column position, and delete removes the post row. isZan, addZan
 * and cancelZan work only on T_Zan rows keyed by this post's ID, apart from T_Bbs. Message and
 * Result are not stored.
 */
package com.obronix.bean;

import android.database.Cursor;

import com.obronix.common.DBHelper;

import java.io.Serializable;

/**
 * 社区消息;
 *
 */
public class BbsPost implements Serializable {

    private static final long serialVersionUID = 4171L;
    /**
     * @Doc 用户id
     */
    public String UserID;
    /**
     * @Doc 用户名
     */
    public String UserName;
    /**
     * 用户类型 0 普通用户 1展商
     */
    public int UserType;
    /**
     * @Doc id
     */
    public long ID;
    /**
     * @Doc 内容信息
     */
    public String Content;
    /**
     * @Doc 图片ID
     */
    public String Images;
    /**
     * @Doc 扎堆名称
     */
    public String ZhaDuiName;
    /**
     * @Doc 扎堆ID
     */
    public String ZhaDuiID;
    /**
     * @Doc 创建时间 yyyy-mm-dd hh:mi:ss
     */
    public long CreateTime;
    /**
     * @Doc 评论数量
     */
    public int Comment;
    /**
     * @Doc 赞
     */
    public int Zan;
    /**
     * @Doc 回复内容
     */
    public String Message;
    /**
     * @Doc 返回结果 0.成功 1.没有数据 2.失败 3.其他异常
     */
    public int Result;

    public void save() {
        // Every value is bound as text, numbers included, so an ID of 42 is sent as "42";
        // get(Cursor) reads positions 0 to 10 in this same column order, so it relies on T_Bbs
        // declaring its columns this way.
        DBHelper.getDatabase().execSQL(
                "replace into T_Bbs (UserID, UserName, ID, Content, Images, ZhaDuiName, ZhaDuiID,"
                        + " CreateTime, Comment, Zan, UserType) values (?,?,?,?,?,?,?,?,?,?,?)",
                new String[] { UserID, UserName, ID + "", Content, Images, ZhaDuiName, ZhaDuiID, CreateTime + "", Comment + "",
                        Zan + "", UserType + ""
                });
    }

    public static BbsPost get(String ID) {
        BbsPost post = null;
        // A null column list returns every column in table order, which get(Cursor) depends on;
        // the result is null when no row has this ID, and the cursor is closed either way.
        Cursor c = DBHelper.getDatabase().query("T_Bbs", null, "ID=?", new String[] { ID }, null, null, null);
        if (c.moveToFirst())
            post = get(c);
        c.close();
        return post;
    }

    /**
     * Maps the cursor's current row by position without moving or closing the cursor, which stays
     * with the caller.
     */
    public static BbsPost get(Cursor c) {
        BbsPost post = new BbsPost();
        post.UserID = c.getString(0);
        post.UserName = c.getString(1);
        // The column is read as an int and widened into the long field.
        post.ID = c.getInt(2);
        post.Content = c.getString(3);
        post.Images = c.getString(4);
        post.ZhaDuiName = c.getString(5);
        post.ZhaDuiID = c.getString(6);
        post.CreateTime = c.getLong(7);
        post.Comment = c.getInt(8);
        post.Zan = c.getInt(9);
        post.UserType = c.getInt(10);
        return post;
    }

    public void delete() {
        // Only the T_Bbs row is removed; a like row in T_Zan with the same ID stays.
        DBHelper.getDatabase().delete("T_Bbs", "ID=?", new String[] { ID + "" });

    }

    public boolean isZan() {
        boolean zan = false;
        // True as soon as one T_Zan row carries this post's ID.
        Cursor c = DBHelper.getDatabase().rawQuery("select ID from T_Zan where ID = ?", new String[] { ID + "" });
        if (c.moveToNext())
            zan = true;
        c.close();
        return zan;
    }

    public void cancelZan() {
        // Removes every T_Zan row with this ID, undoing addZan.
        DBHelper.getDatabase().execSQL("delete from T_Zan where ID = ?", new String[] { ID + "" });
    };

    public void addZan() {
        DBHelper.getDatabase().execSQL("replace into T_Zan (ID) values (?) ", new String[] { ID + "" });
    };

}
