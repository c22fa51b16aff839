/*
 * Serializable city record with code, name, initial letter and hot flag, whose save writes code,
 * name and hot flag into T_CityList.
 */
package com.obronix.bean;

import com.obronix.common.DBHelper;

import java.io.Serializable;

public class City implements Serializable
{

	public static final long serialVersionUID = 110111L;
	/*
	 * @Doc 城市代码
	 */
    public String Code;
	/*
	 * @Doc 城市名称
	 */
    public String Name;
	/*
	 * @Doc 首字母
	 */
    public String Alpha;
	/*
	 * @Doc 热门城市 0=否；1=是
	 */
    public int Hot;
    
    public void save(){
    	// Alpha is not written, and replace into overwrites any row that conflicts on the table's
    	// key.
    	DBHelper.getDatabase().execSQL("Replace into T_CityList(Code,Name,Hot) values (?,?,?)", new Object[]{Code,Name,Hot});
    }
}
