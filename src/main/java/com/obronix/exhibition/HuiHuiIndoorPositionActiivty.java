/*
 * Shows the companies of the current exhibition in a list sorted by first letter, with a letter
 * bar for jumping and a search box that matches by name or by pinyin, and guides the user to a
 * chosen company's position. The list is first filled from the local database in onCreate, then
 * replaced by the server list in getData, and setAdapter rebuilds the adapter and the letter index
 * each time. Tapping a company runs getPosition, which reads the company's map config from the
 * database or from the server and hands it to initJson. initJson fills positions, and tocapture
 * either opens CaptureActivity directly or first lets the user pick one of several points.
 */
package com.obronix.exhibition;

import NvWa.Network.HttpClients;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.Company;
import com.obronix.common.AppUtils;
import com.obronix.common.Config;
import com.obronix.common.DBHelper;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.CaptureActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;
import com.obronix.expositionapp.controls.HuiHuiExhibitionCompanyAdapter;
import com.obronix.expositionapp.controls.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuiHuiIndoorPositionActiivty extends BaseActivity{
	/**
	 * Loading dialog shared by getPosition, its network handler, initJson and tocapture; it is
	 * dismissed on each path that ends the lookup.
	 */
	private Dialog progDialog;
	
	private ListView company_ListView;
	private QuickAlphabeticBar alpha;
	private HuiHuiExhibitionCompanyAdapter adapter;
	/**
	 * Starts with the companies read from the database and is replaced by a new list once the
	 * server answers.
	 */
	private List<Company> lists = new ArrayList<Company>();
	
	/**
	 * Points parsed by initJson, each with the keys Id, Name, X and Y; cleared on every item tap
	 * so points from an earlier company do not remain.
	 */
	List<HashMap<String, Object>> positions = new ArrayList<HashMap<String, Object>>();
	String map_config=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_company);
		company_ListView = (ListView) findViewById(R.id.viplocal_listview);
		alpha = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
		alpha.setOnKeyboardStateChangedListener(new QuickAlphabeticBar.IOnKeyboardStateChangedListener() {
			@Override
			public void onKeyboardStateChanged(int state) {
				switch (state) {
				// State -3 hides the letter bar and -2 shows it; any other state leaves it
				// unchanged.
				case -3:
					alpha.setVisibility(View.INVISIBLE);
					break;
				case -2:
					alpha.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}

		});
		TextView search=(TextView)findViewById(R.id.et_companySearch );
		search.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text=s.toString();
				// Plain substring matches come first; the pinyin pass below only adds companies
				// not already found.
				List<Company> searchList=new ArrayList<Company>();
				for(Company c:lists){
					if(c.Name.contains(text)){
						searchList.add(c);
					}
				}
				// setAdapter sorts searchList in place, so the pinyin matches appended later are
				// sorted together with these on the second call.
				setAdapter(searchList);
				//汉语拼音
				int i=0;
				for(Company c:lists){
					if(!searchList.contains(c)){
						try {
							if(AppUtils.contains(c.Name,text)){
								searchList.add(c);
								++i;
							}
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							e.printStackTrace();
						}
					}
				}
				// The adapter is only rebuilt again if the pinyin pass added something; otherwise
				// the first call already shows the result.
				if(i!=0){
					setAdapter(searchList);
				}
			}
			
		});
		
		// Reads the companies linked to the current exhibition through T_ExhibitionCompany, so the
		// list appears before the network reply arrives.
		Cursor cursor= DBHelper.getDatabase().rawQuery("select ID,Name,ShengYiTong from T_Company where ID in (select CompanyID from T_ExhibitionCompany where ExhibitionID=?)", new String[]{MyApplication.getExhibition(this).ID});
		while(cursor.moveToNext()){
			Company company=new Company();
			company.ID=cursor.getString(0);
			company.Name=cursor.getString(1);
			company.ShengYiTong=cursor.getInt(2);
			company.ExhibitionID=MyApplication.getExhibition(this).ID;
			lists.add(company);
		}
		cursor.close();
		setAdapter(lists);
		getData();
	}

	public void getData(){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("eid", MyApplication.getExhibition(this).ID);
		HttpClients.PostData("http://service.exhibition.example/Exhibition/Companys/List1", map, Company[].class, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int type=b.getInt("Type");
				if(type==0){
					// A new list object is assigned rather than cleared, so the lists captured by
					// earlier adapters and click listeners are left as they were.
					lists=new ArrayList<Company>();
					final Company[] companys = (Company[]) b.getSerializable("Data");
					for (Company company : companys) {
						company.ExhibitionID=MyApplication.getExhibition(HuiHuiIndoorPositionActiivty.this).ID;
						//推荐的展商以非推荐的副本加入列表
						if(company.TuiJian==1){
							Company newcompany=new Company();
							newcompany.TuiJian=0;
							newcompany.ID=company.ID;
							newcompany.Name=company.Name;
							newcompany.ShengYiTong=company.ShengYiTong;
							newcompany.ExhibitionID=company.ExhibitionID;
							lists.add(newcompany);
						}else{
							lists.add(company);
						}
					}
					// The background thread works on its own copy of the list, so a later
					// reassignment of lists does not affect the saving loop.
					final List<Company> saved=new ArrayList<Company>(lists);
					new Thread(new Runnable(){

						@Override
						public void run() {
							for(Company c :saved){
								c.save();
							}
						}
						
					}).start();
					
					// The reply can arrive after the activity is closing; the list view is then
					// left alone.
					if(isFinishing())
						return ;
					setAdapter(lists);
				}else{
					return ;
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The list is sorted in place and each company's Alpha is cut to one letter before the adapter
	 * is built. The click listener captures this list, so a tap looks up the company in the list
	 * currently shown, including a filtered one.
	 */
	private void setAdapter(final List<Company> list) {
		Collections.sort(list, new MyComparator());
		for (Company c : list) {
			if (c.Alpha != null && !c.Alpha.equals("")) {
				c.Alpha = c.Alpha.substring(0, 1);
			}
		}
		adapter = new HuiHuiExhibitionCompanyAdapter(this, list);
		company_ListView.setAdapter(adapter);
		company_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				positions.clear();
				getPosition(list.get(position).ID);

			}

		});
		alpha.init(this);
		alpha.setListView(company_ListView);
		// Maps each letter to the index of its first company; for sorted letters A, A, B the
		// result is {A=0, B=2}.
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < list.size(); i++) {
			String key ;
			key=list.get(i).Alpha;
			if (!alphaIndexer.containsKey(key)) {
				alphaIndexer.put(key, i);
			}
		}
		alpha.setAlphaIndexer(alphaIndexer);
	}
	private String getAlpha(Company company){
		return AppUtils.getFirstLetter(company.Name.trim());
	}
	/**
	 * Orders companies by their Alpha letters, filling Alpha from the name on first use. At each
	 * position the alphabet is scanned from A, and the first letter that matches decides the
	 * result: for "B" against "D" the scan reaches B first, so res becomes -1 and the first
	 * company sorts earlier. Equal letters match on the same step, giving +1 then -1, so res stays
	 * 0 and the next position is compared. Characters outside A–Z never match and leave res at 0.
	 */
	class MyComparator implements Comparator {
		char[] array = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
		@Override
		public int compare(Object o1, Object o2) {
			Company c1 = (Company) o1;
			Company c2 = (Company) o2;
			if(c1.Alpha==null){
				c1.Alpha=getAlpha(c1);
			}
			if(c2.Alpha==null){
				c2.Alpha=getAlpha(c2);
			}
			if(c1.Name.equals("DS") || c2.Name.equals("DS")){
				int i=0;
				++i;
			}
			int res = 0;
			boolean isFinish = false;
			for (int i = 0; res == 0 && i < c1.Alpha.length() && i < c2.Alpha.length(); i++) {
				for (char item : array) {
					if (item == c2.Alpha.charAt(i)) {
						++res;
						isFinish = true;
					}
					if (item == c1.Alpha.charAt(i)) {
						--res;
						isFinish = true;
					}
					if (isFinish) {
						break;
					}
				}
			}
			return res;
		}
	}
	
	void getPosition(String company_id) {
		// The dialog and the picker in tocapture use getParent() as their context, so this
		// activity is expected to run inside a parent activity.
		progDialog=Config.createLoadingDialog(getParent(), "加载中...", true);
		progDialog.show();
		//从数据库中获取展商相关信息。
		map_config=null;
		Cursor cursor= DBHelper.getDatabase().rawQuery("select MapConfig from T_ExhibitionCompany where ExhibitionID=? and CompanyID=?", new String[]{MyApplication.getExhibition(this).ID,company_id});
		if(cursor.moveToNext()){
			map_config=cursor.getString(0);
		}
		cursor.close();
		// Only a missing or empty config from the database leads to a server request; a stored one
		// is parsed right away.
		if(map_config==null||map_config.length()==0){
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("cid", company_id);
			map.put("eid", MyApplication.getExhibition(this).ID);
			HttpClients.PostData("http://service.exhibition.example/Exhibition/Companys/Detail", map, Company.class, new Handler(){
	
				@Override
				public void handleMessage(Message msg) {
					Bundle b=msg.getData();
					int type=b.getInt("Type");
					if(type==0){
						if(b.getSerializable("Data")==null){
							progDialog.dismiss();
						}else{
							final Company company=(Company) b.getSerializable("Data");
							company.ExhibitionID=MyApplication.getExhibition(HuiHuiIndoorPositionActiivty.this).ID;
							map_config=company.MapConfig;
							if(map_config!=null && map_config.length()>0){
								// The company is only saved when the server returned a non-empty
								// config, so the next tap on it can skip the request.
								company.save();
								initJson(map_config);
							}else{
								progDialog.dismiss();
								Toast.makeText(HuiHuiIndoorPositionActiivty.this, "展商位置未确定或网络为连接...", Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						progDialog.dismiss();
						Toast.makeText(HuiHuiIndoorPositionActiivty.this, "展商位置未确定或网络为连接...", Toast.LENGTH_SHORT).show();
					}
				}
				
			});
		}else{
			initJson(map_config);
		}
		
	}

	/**
	 * Expects a JSON array of objects that each have Id, Name, X and Y; a missing key or bad JSON
	 * ends in the catch block, which closes the dialog. Points parsed before the error stay in
	 * positions.
	 */
	void initJson(String json){
		try{
			JSONArray jsonObjs=new JSONArray(json);
			for (int i=0;i<jsonObjs.length(); i++) {
				HashMap<String ,Object> pos=new HashMap<String,Object>();
				JSONObject item = jsonObjs.getJSONObject(i);
				pos.put("Id", item.get("Id"));
				pos.put("Name", item.get("Name"));
				pos.put("X", item.get("X"));
				pos.put("Y", item.get("Y"));
				positions.add(pos);
			}
			tocapture();
		}catch(JSONException e){
			e.printStackTrace();
			progDialog.dismiss();
		}
	}
	
	void navigateTo(int index) {
		HashMap<String, Object> pos = positions.get(index);
		Intent intent = new Intent(this, CaptureActivity.class);
		intent.putExtra("MapID", pos.get("Id").toString());
		// The casts need X and Y to have been parsed as Integer, that is, whole numbers within the
		// int range in the JSON.
		intent.putExtra("X", (Integer) pos.get("X"));
		intent.putExtra("Y", (Integer) pos.get("Y"));
		intent.putExtra("TargetType", 2);
		intent.setAction("get_target_position");
		startActivity(intent);
	}
	
	/**
	 * With several points the user picks one by name; the chosen index matches the positions index
	 * because names is built in the same order.
	 */
	void tocapture() {
		progDialog.dismiss();
		if (positions.size() > 1) {
			// 选择要导航到的POI地点
			String[] names = new String[positions.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = positions.get(i).get("Name").toString();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					navigateTo(index);
				}
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();

		} else if (positions.size() == 1) {
			navigateTo(0);
		}else{
			Toast.makeText(this, "展商位置未确定或网络为连接...", Toast.LENGTH_SHORT).show();
		}
	}
}
