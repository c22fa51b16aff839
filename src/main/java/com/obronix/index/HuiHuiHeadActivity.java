/*
 * Builds the home screen: a banner, five navigation tiles sized from the screen width, and a list
 * of up to three recently viewed exhibitions read from the local database. onCreate sizes the
 * tiles and wires their clicks once, and it also calls the push login helper on Config. onResume
 * then rebuilds the recent list each time the screen returns. onPause tears that list down and
 * frees its bitmaps. Because the list is filled in onResume and emptied in onPause, the two calls
 * must stay paired.
 */
package com.obronix.index;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronix.bean.Exhibition;
import com.obronix.common.Config;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.exhibition.HuiHuiEGroupActivity;
import com.obronix.exhibition.HuiHuiExhibitionActivity;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.CaptureActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import java.util.ArrayList;
import java.util.List;

public class HuiHuiHeadActivity extends BaseActivity{
	/**
	 * Exhibitions loaded by onResume, in the same order as the rows in views; onPause empties it,
	 * so index j here and index j in views are the same exhibition.
	 */
	private List<Exhibition> exhibitions=new ArrayList<Exhibition>();
	private Exhibition exhibition;
	/**
	 * Inflated rows for the recent list, cleared at the start of each onResume before new rows are
	 * added.
	 */
	private List<View> views=new ArrayList<View>();
	/**
	 * Container for the recent rows; onResume finds each row by its child index, so nothing else
	 * may be left in it when rows are added.
	 */
	private LinearLayout lin;
	private ViewPager viewPager;
	/**
	 * Screen density kept from onCreate so onResume can turn dp values into pixels for padding and
	 * margins.
	 */
	private float dens;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_head);
		lin=(LinearLayout) findViewById(R.id.native_line_add);
		//登陆百度推送
		Config.loginBaiduPush(this);
		//获取像素密度
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//获取屏幕宽度
		dens = dm.density;
		// The cast applies to the subtraction and the result is then divided as an int: at 1080 px
		// wide and density 3, (1080 - 24) / 2 = 528 px per tile.
		int tileWidth = (int) (dm.widthPixels-8*dens)/2;
		 
		ImageView img=(ImageView) findViewById(R.id.huihui_vp);
		// The banner spans the width less 4 dp, with a height of 44% of that width: 1080 - 12 =
		// 1068 px wide and 1068 * 0.44 = 469 px high after truncation.
		img.getLayoutParams().width=(int) (dm.widthPixels-4*dens);
		img.getLayoutParams().height=(int) ((dm.widthPixels-4*dens)*0.44);

		
		/**
		 * 扫一扫
		 */
		RelativeLayout sweep = (RelativeLayout) findViewById(R.id.huihui_sweep);
		ImageView sweep_img = (ImageView) findViewById(R.id.sweep_img);
		// The scan tile is square, tileWidth on each side, while the other tiles get a height
		// scaled from tileWidth.
		sweep.getLayoutParams().width = tileWidth;
		sweep.getLayoutParams().height = tileWidth;
		// Icon sizes keep a fixed ratio to a 307-unit tile width: with tileWidth 528 the icon is
		// 110/307 * 528 = 189 by 101/307 * 528 = 173 px.
		sweep_img.getLayoutParams().width = (int) (110.0f / 307.0f * tileWidth);
		sweep_img.getLayoutParams().height = (int) (101.0f / 307.0f * tileWidth);
		((TextView)findViewById(R.id.sweep_text)).setTextSize(18);
		sweep.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the scanner with its own action string so the scanner knows the request
				// comes from this tile.
				startActivity(new Intent(HuiHuiHeadActivity.this,CaptureActivity.class).setAction("get_my_position"));
			}
		});
		
		/**
		 * 活动
		 */
		LinearLayout active = (LinearLayout) findViewById(R.id.huihui_active);
		ImageView active_img = (ImageView) findViewById(R.id.active_img);
		active.getLayoutParams().width = tileWidth;
		// With tileWidth 528 this tile is 150/307 * 528 = 257 px high.
		active.getLayoutParams().height = (int) (150.0f / 307.0f * tileWidth);
		active_img.getLayoutParams().width = (int) (81.0f / 307.0f * tileWidth);
		active_img.getLayoutParams().height = (int) (79.0f / 307.0f * tileWidth);
		((TextView)findViewById(R.id.active_text)).setTextSize(18);
		active.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity, exhibition, shopping mall and market tiles all open
				// HuiHuiExhibitionActivity and differ only in the action string, which the target
				// uses to tell which tile was tapped.
				startActivity(new Intent(HuiHuiHeadActivity.this,HuiHuiExhibitionActivity.class).setAction("活动"));		
			}
		});
		
		/**
		 * 展会
		 */
		LinearLayout exhibition=(LinearLayout) findViewById(R.id.huihui_exhibition);
		ImageView exhibition_img=(ImageView) findViewById(R.id.exhibition_img);
		exhibition.getLayoutParams().width=tileWidth;
		// These tiles scale against a 316-unit base instead of 307: 154/316 * 528 = 257 px high
		// when tileWidth is 528.
		exhibition.getLayoutParams().height=(int) (154.0f / 316.0f * tileWidth);
		exhibition_img.getLayoutParams().width=(int) (96.0f / 316.0f * tileWidth);
		exhibition_img.getLayoutParams().height=(int) (55.0f / 316.0f * tileWidth);
		((TextView)findViewById(R.id.exhibition_text)).setTextSize(18);
		exhibition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HuiHuiHeadActivity.this,HuiHuiExhibitionActivity.class).setAction("展会"));		
			}
		});
		/**
		 * 商场
		 */
		LinearLayout shoppingmall=(LinearLayout) findViewById(R.id.huihui_shoppingmall);
		ImageView shoppingmall_img=(ImageView) findViewById(R.id.shoppingmall_img);
		shoppingmall.getLayoutParams().width=tileWidth;
		shoppingmall.getLayoutParams().height=(int) (154.0f / 316.0f * tileWidth);
		shoppingmall_img.getLayoutParams().width=(int) (74.0f / 316.0f * tileWidth);
		shoppingmall_img.getLayoutParams().height=(int) (79.0f / 316.0f * tileWidth);
		((TextView)findViewById(R.id.shoppingmall_text)).setTextSize(18);
		shoppingmall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                    startActivity(new Intent(HuiHuiHeadActivity.this,HuiHuiExhibitionActivity.class).setAction("商场"));				
			}
		});
		/**
		 * 市场
		 */
		LinearLayout markrt=(LinearLayout) findViewById(R.id.huihui_market);
		ImageView markrt_img=(ImageView) findViewById(R.id.market_img);
		markrt.getLayoutParams().width=tileWidth;
		markrt.getLayoutParams().height=(int) (154.0f / 316.0f * tileWidth);
		markrt_img.getLayoutParams().width=(int) (83.0f / 316.0f * tileWidth);
		markrt_img.getLayoutParams().height=(int) (74.0f / 316.0f * tileWidth);
		
		((TextView)findViewById(R.id.market_text)).setTextSize(18);
		markrt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HuiHuiHeadActivity.this,HuiHuiExhibitionActivity.class).setAction("市场"));		
			}
		});
		
		
		findViewById(R.id.huihui_search_lin).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HuiHuiHeadActivity.this,HuiHuiSearchActivity.class));
			}
		});
		
		
	}
	protected void onResume() {
		super.onResume();
		//查询最近访问的展会
		views.clear();
		LayoutInflater mInflater = LayoutInflater.from(HuiHuiHeadActivity.this);  
        // Takes at most three IDs, newest UpdateOn first; the full record for each is then looked
        // up one at a time in T_Exhibition.
        Cursor cursor=DBHelper.getDatabase().rawQuery("select ID from T_Exhibition_Looked order by UpdateOn desc limit 0,3", null);
        while (cursor.moveToNext()) {
            String id=cursor.getString(0);
            Cursor exhibitionCursor=DBHelper.getDatabase().rawQuery("select ID,Title,Time,Address,Expense,ZhaDuiID from T_Exhibition where  ID= ? ", new String[]{id});
            // The ID may no longer exist in T_Exhibition, so fewer than three rows can appear.
            boolean found = exhibitionCursor.moveToNext();
            if (found) {
                exhibition=new Exhibition();
                exhibition.ID=exhibitionCursor.getString(0);
                exhibition.Title=exhibitionCursor.getString(1);
                exhibition.Time=exhibitionCursor.getString(2);
                exhibition.Address=exhibitionCursor.getString(3);
                exhibition.Expense=exhibitionCursor.getString(4);
                exhibition.ZhaDuiID=exhibitionCursor.getString(5);
                // decodeFile gives null when no cached picture exists at ROOTPATH/ID.jpg; the row
                // then falls back to the default drawable below.
                exhibition.Image=BitmapFactory.decodeFile(Static.ROOTPATH+"/"+exhibition.ID+".jpg");
                exhibitions.add(exhibition);
            }
            exhibitionCursor.close();
            // A viewed exhibition that is no longer stored gets no row.
            if (!found) {
                continue;
            }
            View view = mInflater.inflate(R.layout.huihui_head_new_exhibition, null);  
            view.setBackgroundResource(R.drawable.huihui_listem_all);
            
            TextView title=(TextView) view.findViewById(R.id.exhibition_title);
            title.setText(exhibition.Title);
            TextView time=(TextView) view.findViewById(R.id.exhibition_time);
            time.setText(exhibition.Time);
            TextView address=(TextView) view.findViewById(R.id.exhibition_place);
            address.setText(exhibition.Address);
            TextView expense=(TextView) view.findViewById(R.id.exhibition_price);
            expense.setText(exhibition.Expense);
            ImageView image=(ImageView) view.findViewById(R.id.exhibition_img);
            if (exhibition.Image!=null) {
                image.setImageBitmap(exhibition.Image);
			}else {
				image.setImageResource(R.drawable.default_info);
			}
            // Padding in dp is converted with dens: at density 3 it becomes 21, 24, 30 and 33 px.
            view.setPadding((int)(7*dens), (int)(8*dens),(int)( 10*dens), (int)(11*dens));
            views.add(view);  
		}
        cursor.close();
        // One LayoutParams with 2 dp top, left and right margins is shared by every row added
        // below.
        LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin=(int)(2*dens);
        param.rightMargin=(int)(2*dens);
        param.leftMargin=(int)(2*dens);
        for (int i = 0; i < views.size(); i++) {
        	// Copies the loop index into a variable that the click listeners can capture.
        	int j=i;
			// lin was emptied by onPause, so after this add, child i of lin is the row just added.
			lin.addView(views.get(i),param);	
			lin.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a row makes it the app's current exhibition before the next screen
					// opens.
					MyApplication.setExhibition(Exhibition.getExhibition(exhibitions.get(j).ID), HuiHuiHeadActivity.this);
					// Writing the current time into the viewed table moves this exhibition to the
					// top of the recent list on the next onResume.
					DBHelper.getDatabase().execSQL("replace into T_Exhibition_Looked (ID,UpdateOn) values (?,?)", new Object[]{exhibitions.get(j).ID,System.currentTimeMillis()});
					startActivity(new Intent(HuiHuiHeadActivity.this,HuiHuiEGroupActivity.class));
				}
			});
			((Button)lin.getChildAt(i).findViewById(R.id.exhibition_zhadui)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MyApplication.setExhibition(Exhibition.getExhibition(exhibitions.get(j).ID), HuiHuiHeadActivity.this);
					DBHelper.getDatabase().execSQL("replace into T_Exhibition_Looked (ID,UpdateOn) values (?,?)", new Object[]{exhibitions.get(j).ID,System.currentTimeMillis()});
					// The ZhaDuiID button follows the same steps as a row tap, then passes an
					// action string that HuiHuiEGroupActivity receives.
					startActivity(new Intent(HuiHuiHeadActivity.this,HuiHuiEGroupActivity.class).setAction("跳到扎堆"));
				}
			});
		}
	}
	protected void onPause() {
		super.onPause();
		// Rows are detached before their bitmaps are recycled below, so no ImageView still shows a
		// recycled bitmap.
		lin.removeAllViews();
		for (final Exhibition ex : exhibitions) {
			if (ex.Image!=null) {
				ex.Image.recycle();
			}
		}
		// Emptying the list here keeps exhibitions aligned with the views that the next onResume
		// builds.
		exhibitions.clear();
	}

}
