/*
 * Keeps the current exhibition and company in static fields, loading each on first access from an
 * ID stored in the "Config" shared preferences. The setters write the ID back with a synchronous
 * commit. setCompany clears the cached company so the next getCompany reloads it. The String
 * overload of setExhibition only persists the ID, while the Exhibition overload also replaces the
 * cached object.
 */
package com.obronix.expositionapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.obronix.bean.Company;
import com.obronix.bean.Exhibition;

public class MyApplication extends Application {

	private static Exhibition exhibition;
	private static Company company;
    public static  Exhibition getExhibition(Context context){       
        if(exhibition==null){
        	exhibition=new Exhibition();
        	SharedPreferences sp=context.getSharedPreferences("Config", 0);
        	exhibition=Exhibition.getExhibition(sp.getString("ExhibitionID",""));
        }
        return exhibition;
    }
    
    public static Company getCompany(Context context){ 
    	if(company == null )
    	{
    		SharedPreferences sp=context.getSharedPreferences("Config", 0);
       	   company = Company.get(sp.getString("CompanyID", ""));
    	}
    	return company;
    }
    
    public static void setCompany(String ID,Context context){ 
    	SharedPreferences sp=context.getSharedPreferences("Config", 0);
    	sp.edit().putString("CompanyID", ID).commit();
    	// The next getCompany reads the new one.
    	company = null;
    }
    
	public static void setExhibition(String ID,Context context){     
            SharedPreferences sp=context.getSharedPreferences("Config", 0);
            sp.edit().putString("ExhibitionID", ID).commit();
    }
	/**
	 * Caches e before saving its ID, so getExhibition returns this object at once, without a
	 * lookup by ID.
	 */
	public static void setExhibition(Exhibition e,Context context){
		exhibition = e;
		setExhibition(e.ID,context);
	}
}
