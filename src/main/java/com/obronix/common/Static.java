/*
 * Holds app-wide constants and shared mutable state in static fields: service and download
 * locations, intent action strings, menu labels, target-type codes and the chat emoticon table.
 * The static block fills emotionMap and emotionList together when the class loads, so both are
 * ready before any code reads them. ROOTPATH, CATCHPATH, defaultBitmap, the screen size and
 * context are not assigned here and stay null or 0 until assigned.
 */
package com.obronix.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import com.obronix.expositionapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Static {

	public static final String REQUESTROOT = "http://service.expoapp.example/";
	/**
	 * Plain string constants; a sender and a receiver match only if both use these exact values.
	 */
	public static final String ACTION_GET_TARGET_POSITION = "get_target_position";
	public static final String ACTION_GET_MY_POSITION = "get_my_position";
	public static final String ACTION_EXCHANGE_BUSINESS_CARD = "exchange_business_card";
	public static final String ACTION_GET_EXHIBITOR_INFO = "get_xchibitor_info";

	public static final String HUIHUI_EXHIBITION = "展会";
	public static final String HUIHUI_ACTIVE = "活动";
	public static final String HUIHUI_ZHADUI = "跳到扎堆";
	public static final String HUIHUI_SEARCH = "";
	public static final String HUIHUI_MARKET = "市场";
	public static final String HUIHUI_SHOPPINGMALL = "商场";

	// key是文字，value是图片资源id
	public static final HashMap<String, Integer> emotionMap = new HashMap<String, Integer>();

	/**
	 * Keeps the emoticon tags in insertion order, which a HashMap does not. Each tag in the list
	 * maps to its drawable through emotionMap.get(tag).
	 */
	public static final ArrayList<String> emotionList = new ArrayList<String>();
	
	@SuppressLint("SdCardPath")
	public static String ROOTPATH ;
	public static String CATCHPATH;
	
	public static Bitmap defaultBitmap;

	/**
	 * Both are 0 until assigned, so readers must not divide by them before then.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static Context context = null;
    /**
     * The codes 0, 1 and 2 distinguish model, product and exhibitor targets.
     */
    public final static int TARGET_TYPE_MODEL = 0 ;	
    public final static int TARGET_TYPE_PRODUCT = 1 ;	
    public final static int TARGET_TYPE_EXHIBITOR = 2 ;	
    public final static String URL_CHECK_FOR_UPDATE="http://service.expoapp.example/Exhibition/version.txt";
    public final static String URL_DOWNLOAD_APP="http://service.expoapp.example/Exhibition/Exhibition.apk";
    static{

	// Each tag is put into the map and added to the list as a pair, so both hold the same entries.
	// A new emoticon needs both calls; a repeated tag would replace the map value but appear twice
	// in the list.
	emotionMap.put("[微笑]", R.drawable.e_smile);
	emotionList.add("[微笑]");

	emotionMap.put("[害羞]", R.drawable.e_shy);
	emotionList.add("[害羞]");

	emotionMap.put("[尴尬]", R.drawable.e_embarrass);
	emotionList.add("[尴尬]");

	emotionMap.put("[感冒]", R.drawable.e_code);
	emotionList.add("[感冒]");

	emotionMap.put("[脸红]", R.drawable.e_red_face);
	emotionList.add("[脸红]");

	emotionMap.put("[阴险]", R.drawable.e_sinister);
	emotionList.add("[阴险]");

	emotionMap.put("[流汗]", R.drawable.e_sweat);
	emotionList.add("[流汗]");

	emotionMap.put("[开心]", R.drawable.e_happy);
	emotionList.add("[开心]");

	emotionMap.put("[低落]", R.drawable.e_unhappy);
	emotionList.add("[低落]");

	emotionMap.put("[生气]", R.drawable.e_angry);
	emotionList.add("[生气]");

	emotionMap.put("[调皮]", R.drawable.e_naughty);
	emotionList.add("[调皮]");

	emotionMap.put("[色诱]", R.drawable.e_sexy);
	emotionList.add("[色诱]");

	emotionMap.put("[鬼脸]", R.drawable.e_grimace);
	emotionList.add("[鬼脸]");

	emotionMap.put("[睡觉]", R.drawable.e_sleep);
	emotionList.add("[睡觉]");

	emotionMap.put("[眨眼]", R.drawable.e_blink);
	emotionList.add("[眨眼]");

	emotionMap.put("[糗大了]", R.drawable.e_othd);
	emotionList.add("[糗大了]");

	emotionMap.put("[鼻涕]", R.drawable.e_snot);
	emotionList.add("[鼻涕]");

	emotionMap.put("[吐舌头]", R.drawable.e_tongue);
	emotionList.add("[吐舌头]");

	emotionMap.put("[可怜]", R.drawable.e_pitiful);
	emotionList.add("[可怜]");

	emotionMap.put("[汗死]", R.drawable.e_fuck);
	emotionList.add("[汗死]");

	emotionMap.put("[龇牙]", R.drawable.e_snag);
	emotionList.add("[龇牙]");

	emotionMap.put("[难受]", R.drawable.e_uncomfortable);
	emotionList.add("[难受]");

	emotionMap.put("[笑死啦]", R.drawable.e_laught_tears);
	emotionList.add("[笑死啦]");

	emotionMap.put("[大哭]", R.drawable.e_cry);
	emotionList.add("[大哭]");

	emotionMap.put("[皱眉]", R.drawable.e_depressed);
	emotionList.add("[皱眉]");

	emotionMap.put("[眼瞎]", R.drawable.e_blind);
	emotionList.add("[眼瞎]");

	emotionMap.put("[青涩]", R.drawable.e_little_shy);
	emotionList.add("[青涩]");

	emotionMap.put("[大笑]", R.drawable.e_laugh);
	emotionList.add("[大笑]");

	emotionMap.put("[愤怒]", R.drawable.e_rage);
	emotionList.add("[愤怒]");

	emotionMap.put("[亲亲]", R.drawable.e_kiss);
	emotionList.add("[亲亲]");

	emotionMap.put("[飞吻]", R.drawable.e_air_kiss);
	emotionList.add("[飞吻]");

	emotionMap.put("[赞]", R.drawable.e_good);
	emotionList.add("[赞]");

	}

	/** 百度推送信息的xml名字 */
	public final static String XML_NAME_PUSH_INFO = "BaiduPushInfo";

	/** 应用下载根路径 */
	public final static String SHENGYITONG_DOWNPATH = "http://update.expoapp.example/app/";

};
