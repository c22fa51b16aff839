/*
 * Shows an exhibition's indoor maps on an OpenGL surface and lets the user locate themselves,
 * browse floors and route to a selected area. onCreate reads the exhibition's MapConfig from the
 * local database, builds a RouteBLL and, depending on the intent action, loads one or several maps
 * asynchronously. Each load callback stores the returned MapUI list in uiList, hands one entry to
 * the renderer and closes the loading dialog. Results from the capture activity reload the maps
 * and mark the user's area. The highlight and setLocation methods search every area of uiList, so
 * they need a loaded list; each keeps one marked area and resets the previous one's Status to 0.
 */
package com.obronix.exhibition;

import NvWa.Navigation.AreaNode;
import NvWa.Navigation.GLUI.GLArea;
import NvWa.Navigation.GLUI.GLMap;
import NvWa.Navigation.IOnMapListener;
import NvWa.Navigation.MapDBHelper;
import NvWa.Navigation.MapGLSurfaceView;
import NvWa.Navigation.MapRenderer;
import NvWa.Navigation.MapUI;
import NvWa.Navigation.Model.Polygon;
import NvWa.Navigation.RouteBLL;
import NvWa.Navigation.TextureFactory;
import NvWa.Navigation.VMap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronix.common.Config;
import com.obronix.common.DBHelper;
import com.obronix.expositionapp.CaptureActivity;
import com.obronix.expositionapp.R;

import ht.IndividualPage;

import java.util.List;

public class IndoorMapActivity extends Activity{
	List<MapUI> uiList;
	MapRenderer renderer;
	GLArea myLocation;
	GLArea selArea;
	/**
	 * Index into uiList of the floor currently passed to the renderer.
	 */
	int cIndex=0;
	/**
	 * Static, set to this activity in onCreate.
	 */
	public static Context context;
	public static final int ACTION_NAVIGATE = 0;
	public static final int ACTION_SHOWNODE = 1;
	public static final int ACTION_SHOWBUILDING = 2;
	RouteBLL bll;	
	String exhibitionID;
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indoormap);
	
		MapDBHelper dbHelper = new MapDBHelper(this);
		dbHelper.init();
		
		dialog = Config.createLoadingDialog(this, "正在下载地图",true);
		dialog.show();
		
		MapGLSurfaceView glsurface = (MapGLSurfaceView) findViewById(R.id.mapView);
		renderer = new MapRenderer(glsurface,this);
		glsurface.setRenderer(renderer);
		// Frames are drawn only when a redraw is requested, not continuously.
		glsurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		context =this;
		exhibitionID = getIntent().getStringExtra("eId");
		// Without an exhibition ID there is nothing to query, so the activity closes before the
		// database lookup runs.
		if(exhibitionID==null)
		{
			finish();
			return;
		}
		// Only the first row is used; if none matches, bll stays null and no map is loaded.
		Cursor cursor = DBHelper.getDatabase().rawQuery("select MapConfig from T_Exhibition where ID=?",new String[]{exhibitionID});
		if(cursor.moveToNext()) {	
			bll = new RouteBLL(cursor.getString(0),glsurface);	
		// A missing action yields -1, which matches no case.
		switch(getIntent().getIntExtra("action", -1))//检测意图
		{
		// Navigation only prepares bll here; the route is built later in onActivityResult.
		case ACTION_NAVIGATE://导航
			break;
		case ACTION_SHOWNODE:
			final AreaNode node = (AreaNode) getIntent().getSerializableExtra("node");
			// Loads just the node's map, then selects the area whose polygon ID equals the node's
			// CompanyId.
			bll.asynShowMaps(new Integer[]{node.MapId}, new IOnMapListener() {
			@Override
			public void getMaps(List<MapUI> uiList) {
				IndoorMapActivity.this.uiList = uiList;
				renderer.setUI(uiList.get(0));
				highlight(node.CompanyId);//高亮显示
				if(dialog!=null)dialog.dismiss();
			}
			
		});
			break;
		case ACTION_SHOWBUILDING://显示建筑的各层地图
			List<Integer> idList = (List<Integer>) getIntent().getSerializableExtra("idList");//地图ID列表
			// Converted to an array because asynShowMaps takes Integer[]; cIndex is still 0 here,
			// so the first listed floor is shown.
			Integer[] intList = new Integer[idList.size()];
			idList.toArray(intList);
			bll.asynShowMaps(intList, new IOnMapListener () {
				@Override
				public void getMaps(List<MapUI> uiList) {
					IndoorMapActivity.this.uiList = uiList;
					renderer.setUI(uiList.get(cIndex));
					if(dialog!=null)dialog.dismiss();
				}
			});
			break;
		}
		}
		// Closed whether or not a row was found.
		cursor.close();
	}
	
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.btn_location:Intent locationIntent= new Intent(IndoorMapActivity.this,CaptureActivity.class); 
		locationIntent.setAction("获取我的位置");
		// Request code 1 tells onActivityResult to only mark the position.
		startActivityForResult(locationIntent,1);
		//请求定位的信息
		break;
		case R.id.btn_next:
		// Cycles through the floors and wraps around. With 3 floors the index goes 0, 1, 2, 0.
		// Nothing is shown before a map has come.
		if(uiList == null)
			break;
		if(cIndex == uiList.size()-1)
			cIndex = 0;
		else
			cIndex++;
		renderer.setUI(uiList.get(cIndex));
		break;
		case R.id.btn_highlightWC:
			renderer.highLight(TextureFactory.厕所);
			break;
		case R.id.btn_navigate:Intent navigateIntent= new Intent(IndoorMapActivity.this,CaptureActivity.class); 
		navigateIntent.setAction("获取我的位置");
		// Request code 2 tells onActivityResult to also build a route to selArea.
		startActivityForResult(navigateIntent,2);
		break;
		case R.id.btn_detail:
			// Needs an area selected through highlight first; its polygon ID is passed as the user
			// ID of the detail page.
			startActivity(new Intent(this, IndividualPage.class).putExtra("KEY_USER_ID", selArea.polygon.ID));
			break;
		case R.id.rl_info:
			view.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		VMap.clearCache();//清除缓存
	}
	@Override
	protected void onActivityResult(int requestCode,  int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 only marks the user's position; request 2 also routes to the selected area.
		if(resultCode==RESULT_OK)
		{
			// The capture result carries the user's map ID and the company ID of the area they
			// stand in.
			final int mapId = data.getExtras().getInt("地图ID");
			final String companyId = data.getExtras().getString("公司ID");
			dialog = Config.createLoadingDialog(this, "正在下载地图",true);
			dialog.show();
			if(1==requestCode)
			{
				bll.asynShowMaps(new Integer[]{mapId}, new IOnMapListener() {
					@Override
					public void getMaps(List<MapUI> uiList) {
						IndoorMapActivity.this.uiList = uiList;
						// The one map replaces the floor list, so the index goes back to it.
						cIndex = 0;
						renderer.setUI(uiList.get(0));
						setLocation(companyId);
						if(dialog!=null)dialog.dismiss();
					}
				});
			}			
			else if(2==requestCode)
			{
				// Without a selected destination no route can be built, so the dialog just shown
				// is closed.
				if(selArea==null) {
					dialog.dismiss();
					return;
				}
				// The user's position node is the start and selArea the destination; the callback
				// then re-marks both in the new map list.
				bll.asynGetPath(new AreaNode(mapId, companyId), selArea, new IOnMapListener() {
					@Override
					public void getMaps(List<MapUI> uiList) {
						IndoorMapActivity.this.uiList = uiList;
						cIndex = 0;
						renderer.setUI(uiList.get(cIndex));
						setLocation(companyId);
						highlight(selArea.polygon);
						if(dialog!=null)dialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Stops at the first area, across all UIs and maps, whose polygon ID equals companyId; with no
	 * match the selection is unchanged.
	 */
	public void highlight(String companyId)
	{
		for(MapUI ui:uiList)
		{
			for(GLMap map:ui.uiMapList)
			{
				for (GLArea area : map.areaList) {
					if (companyId.equals(area.polygon.ID)) {
						highlight(area);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Matches by reference (==), so only the very same Polygon object is found, not one with an
	 * equal ID.
	 */
	public void highlight(Polygon p)
	{
		for(MapUI ui:uiList)
		{
			for(GLMap map:ui.uiMapList)
			{
				for (GLArea area : map.areaList) {
					if (p == area.polygon) {
						highlight(area);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Only one area is selected at a time: the previous one goes back to Status 0 and the new one
	 * gets 1. Type 3 shows a fixed label, type 0 with an ID shows the company name looked up for
	 * this exhibition (the panel is untouched if no row is found), and any other type hides the
	 * panel.
	 */
	public void highlight(GLArea area)
	{
		if(selArea!=null)
			selArea.Status =0;
		selArea = area;
		area.Status =1;
		Polygon p = area.polygon;
		if(p.Type ==3 ){
			findViewById(R.id.rl_info).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_name)).setText("厕所");
		}
		else if(p.Type ==0 && p.ID!=null)
		{
			
			Cursor cursor = DBHelper.getDatabase().rawQuery("select Name from T_Comapany_New where ExhibitionID=? and UserID=?",new String[]{exhibitionID,p.ID});
			if(cursor.moveToNext()) {	
				findViewById(R.id.rl_info).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_name)).setText(cursor.getString(0));
			}
			cursor.close();
		}
		else
		{
			findViewById(R.id.rl_info).setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Same search as highlight(String), but marks the match as the user's location with Status 2
	 * and resets the previous location to 0.
	 */
	public void setLocation(String companyId)
	{
		for(MapUI ui:uiList)
		{
			for(GLMap map:ui.uiMapList)
			{
				for (GLArea area : map.areaList) {
					if (companyId.equals(area.polygon.ID)) {
						if(myLocation!=null)
						myLocation.Status =0;
						myLocation = area;
						myLocation.Status =2;
						return;
					}
				}
			}
		}
	}
}
