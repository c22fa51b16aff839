/*
 * Lists the buildings of the current exhibition's maps and opens the indoor map of the building
 * the user taps. onCreate builds a scroll view around a vertical container and calls
 * downloadMapInfo, which fetches the maps from the server, keeps them in maps, and creates one
 * text row per distinct building in tvs. It then signals the handler passed in, which adds each
 * row with a one-pixel separator below it and attaches the click listener. A tap collects the IDs
 * of all maps whose Building equals the row text and passes them to IndoorMapActivity.
 */
package com.obronix.exhibition;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obronix.bean.Map;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HuiHuiInsideMapActivity extends BaseActivity {
	LinearLayout continer;
	/**
	 * Screen density used to turn dp sizes into pixels; at density 2 a 45 dp row is 90 pixels
	 * high.
	 */
	float density;
	ScrollView scrollView;

	/**
	 * Filled by downloadMapInfo and read by the handler in onCreate; it only holds rows once the
	 * download has succeeded.
	 */
	ArrayList<TextView> tvs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scrollView=new ScrollView(this);
		continer=new LinearLayout(this);
		continer.setOrientation(LinearLayout.VERTICAL);
		setContentView(scrollView);
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density= dm.density;
		scrollView.addView(continer);
		
		tvs=new ArrayList<TextView>();
		View.OnClickListener listener=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// 打开这栋楼各层的室内地图
				ArrayList<Integer> idList=new ArrayList<Integer>();
				for(Map m:maps){
					if(m.Building.equals(((TextView) v).getText().toString()))
						idList.add(m.ID);
				}
				Intent intent=new Intent(HuiHuiInsideMapActivity.this,IndoorMapActivity.class);
				intent.putExtra("eId", MyApplication.getExhibition(HuiHuiInsideMapActivity.this).ID);
				intent.putExtra("action", IndoorMapActivity.ACTION_SHOWBUILDING);
				intent.putExtra("idList", idList);
				startActivity(intent);
			}
			
		};
		//下载地图数据，加载地图到列表
		downloadMapInfo(new Handler(){
			@Override
			public void handleMessage(Message m) {
				// Runs even after a failed download, since the download handler signals in both
				// cases; with no rows in tvs the container is left empty.
				continer.removeAllViews();
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(45f*density));
				LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
				for(int i=0;i<tvs.size();++i){
					continer.addView(tvs.get(i), lp);
					View view=new View(HuiHuiInsideMapActivity.this);
					view.setBackgroundColor(Color.parseColor("#dedede"));
					continer.addView(view, lp2);
					tvs.get(i).setOnClickListener(listener);
				}
			}});
	}
	
	private Map[] maps;
	public void downloadMapInfo(final Handler handler) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("eid", MyApplication.getExhibition(this).ID);
		HttpClients.PostData("http://service.exhibition.example/Exhibition/Home/Maps_New", map, Map[].class, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(isFinishing())
					return ;
				Bundle b = msg.getData();
				int type=b.getInt("Type");
				if(type==0){
					maps = (Map[]) b.getSerializable("Data");
					ArrayList<String> buildings=new ArrayList<String>();
					for(int i=0;i<maps.length;++i){
						// Keeps the first occurrence of each building in server order, so
						// buildings A, B, A give two rows, A then B.
						if(!buildings.contains(maps[i].Building))
							buildings.add(maps[i].Building);
					}
					for(int i=0;i<buildings.size();++i){
						TextView tv=new TextView(HuiHuiInsideMapActivity.this);
						tv.setTextColor(Color.parseColor("#595959"));
						tv.setTextSize(16f);
						tv.setHeight((int)(45f*density));
						tv.setPadding((int)(10f*density), 0, (int)(5f*density), 0);
						tv.setSingleLine();
						tv.setGravity(Gravity.CENTER_VERTICAL);
						tv.setBackgroundResource(R.drawable.listem);
						tv.setText(buildings.get(i));
						tvs.add(tv);
					}
				}
				// Sent whether or not the reply succeeded, but never once the activity is
				// finishing, because the early return above skips it.
				handler.sendEmptyMessage(0);
			}

		});
	}
	
}
