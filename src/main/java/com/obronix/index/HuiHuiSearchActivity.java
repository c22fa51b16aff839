/*
 * Shows saved search terms and runs an exhibition search from typed text or a tapped term.
 * onCreate loads the saved set from SharedPreferences into the list and adds a trailing
 * clear-history row when terms exist. The Enter key and taps on a term both call getData. getData
 * posts the query and, when results come back, opens HuiHuiExhibitionActivity, passing the search
 * key through its static field.
 */
package com.obronix.index;

import NvWa.Network.HttpClients;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obronix.bean.Exhibition;
import com.obronix.common.Config;
import com.obronix.exhibition.HuiHuiExhibitionActivity;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;
import com.obronix.expositionapp.controls.HuiHuiSearchAdapter;
import com.obronix.expositionapp.controls.SharedPreferencesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HuiHuiSearchActivity extends BaseActivity {
	/**
	 * Feeds the list view from results, so changes to results show only after
	 * notifyDataSetChanged.
	 */
	private HuiHuiSearchAdapter adapter;		//搜索cell的adapter
	/**
	 * Saved terms in set order, followed by the clear-history entry as the last element whenever
	 * at least one term exists.
	 */
	private List<String> results=new ArrayList<String>();		//搜索列表中的数据源
	/**
	 * Set of saved terms; as a HashSet it drops repeats, and its order is not the order the terms
	 * were entered.
	 */
	private Set<String> save_results=new HashSet<String>();				//保存搜索的记录
	private ListView search_list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_search);
		//搜索---取消
		findViewById(R.id.btn_search_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
		        onBackPressed();
                 
			}
		});
		final EditText search=(EditText)findViewById(R.id.huihui_search_infor);
		search_list=(ListView)findViewById(R.id.huihui_search_list);		
		Set<String> sets=null;
		// Reads the stored string set under the key SearchResult; when nothing is stored, the
		// empty set created above is kept.
		if (SharedPreferencesHandler.getStringSet(Config.sharedPreferences, "SearchResult", sets)!=null) {
			save_results=SharedPreferencesHandler.getStringSet(Config.sharedPreferences, "SearchResult", sets);
		}
		Iterator<String> iterator=save_results.iterator();
		while (iterator.hasNext()) {
			results.add(iterator.next().toString());
		}
		if (results.size()>0) {
			results.add("清除搜索记录");
		}
		adapter=new HuiHuiSearchAdapter(this, results);
		search_list.setAdapter(adapter);
		search_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The last position is the clear-history row. When results is empty, size - 1 is
				// -1, so no row matches.
				if (position==results.size()-1) {
					results.clear();
					save_results=new HashSet<String>();
					// Removes the stored set as well as the in-memory copies, so the history stays
					// empty on the next visit.
					Config.sharedPreferences.edit().remove("SearchResult").commit();
					adapter.notifyDataSetChanged();
				}else {
					Config.hideSoftInput(HuiHuiSearchActivity.this, search);
					getData("", "", "", "", results.get(position));
				}
				
			}
		});
		search.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on the key release, so one press of Enter runs one search and not two.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					if (search.getText().toString()!=null&&!search.getText().toString().equals("")) {
						save_results.add(search.getText().toString());
						
						// The new term is saved to preferences at once, but it is not added to the
						// list shown on this screen.
						SharedPreferencesHandler.putStringSet(Config.sharedPreferences.edit(), "SearchResult", save_results).commit();
						Config.hideSoftInput(HuiHuiSearchActivity.this, search);
						search.clearFocus();
						//查询请求
						getData("","","","",search.getText().toString());
					}
					else {
						Toast.makeText(HuiHuiSearchActivity.this, "为空", 2000).show();
					}		
									
				}		
				// Returning false leaves the key event unconsumed, so the EditText still gets
				// normal key handling.
				return false;
			}

			
		});
		
		}
	/**
	 * Only key carries a value from both callers; type, citycode, time and orderby go out empty,
	 * and page is always 1.
	 */
	void getData(String type,String citycode,String time,String orderby, String key){
		final Dialog progDialog=Config.createLoadingDialog(HuiHuiSearchActivity.this, "获取数据中..", true);
		progDialog.show();
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("page", 1);
		map.put("type", type);
		map.put("citycode", citycode);
		map.put("time", time);
		map.put("orderby", orderby);
		map.put("key", key);
		HttpClients.PostData("http://api.expo.example/Exhibition/Home/List", map, Exhibition[].class, new Handler(){
			public void handleMessage(Message msg) {
				Bundle bundle=msg.getData();
				// Type 0 is a response with Data; any other Type is reported as no network.
				int type=bundle.getInt("Type");
				if (type==0) {
					Exhibition[] exhibitions=(Exhibition[]) bundle.getSerializable("Data");
					if (exhibitions.length==0) {
						progDialog.dismiss();
						Toast.makeText(HuiHuiSearchActivity.this, "未搜到您需要的数据..", Toast.LENGTH_SHORT).show();
					}else {
							// The search key is passed through a static field on the target
							// activity, so it must be set before the activity starts.
							HuiHuiExhibitionActivity.huihui_key = key;
							startActivity(new Intent(HuiHuiSearchActivity.this, HuiHuiExhibitionActivity.class).setAction(""));
							progDialog.dismiss();
						}
					
				}else {
					progDialog.dismiss();
					Toast.makeText(HuiHuiSearchActivity.this, "检测到您的网络未连接", Toast.LENGTH_SHORT).show();
				}
			}
		});
		}
}
