/*
 * Lets the user pick product categories and exhibitors, writing the choice into static fields of
 * HuiHuiEProductActivity. onCreate starts the ad request and then getData, which fills
 * filterItems[0] with categories and calls getCompanyData. getCompanyData fills filterItems[1]
 * with companies, builds the groups with initData and attaches the list adapter. The confirm
 * button turns the checked children back into comma-terminated ID strings and finishes. The ad
 * WebView is shown when the server asks for it and hidden 5 seconds later through mHandler.
 */
package com.obronix.exhibition;

import NvWa.Network.HttpClients;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.obronix.bean.AD;
import com.obronix.bean.Child;
import com.obronix.bean.Company;
import com.obronix.bean.Group;
import com.obronix.bean.ProductCate;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;
import com.obronix.expositionapp.controls.HuiHuiExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class HuiHuiProductFilterActivity extends BaseActivity {

	private ExpandableListView expandableListView;
	private ProgressDialog progDialog;
	/**
	 * Row 0 holds categories and row 1 exhibitors; each row is set only after its request
	 * succeeds.
	 */
	ProductCate[][]  filterItems = new ProductCate[2][];
	/**
	 * Index 0 of each child list is the "no limit" entry, so child i corresponds to
	 * filterItems[group][i-1].
	 */
	private ArrayList<ArrayList<Child>> childData;
	private ArrayList<Group> groupData;
	WebView wv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_product_filter);
		progDialog = ProgressDialog.show(this, null, "加载中。。。", true, true);
		
		wv= ((WebView)findViewById(R.id.ad_webview));
		// While this client is set, links load inside the WebView.
		wv.setWebViewClient(new WebViewClient() {
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            return true;
	        }
	    });
		
		wv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The first touch removes the client, so links clicked later are no longer routed
				// through shouldOverrideUrlLoading.
				wv.setWebViewClient(null);
				return false;
			}
		});
		
		getAd();
		
		childData = new ArrayList<ArrayList<Child>>();
		groupData = new ArrayList<Group>();
		expandableListView =  (ExpandableListView)findViewById(R.id.filter_list);
		getData();
		
		findViewById(R.id.btn_certain).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//做查询
				//设置查询条件
				HuiHuiEProductActivity.cid="";
				HuiHuiEProductActivity.cateid="";
				int i;
				// The size checks skip a group whose list was never built. Each checked child i >
				// 0 appends its ID and a comma. For IDs A, B and C, checking children 1 and 3
				// gives "A,C,"; the "no limit" entry adds nothing, so it leaves an empty string.
				if(childData.size()>1){
				for(i=0;i<childData.get(1).size();i++){
					if(childData.get(1).get(i).checked&&i>0){
						HuiHuiEProductActivity.cid += filterItems[1][i-1].ID+",";
					}
				}}
				if(childData.size()>0){
				for(i=0;i<childData.get(0).size();i++){
					if(childData.get(0).get(i).checked&&i>0){
						HuiHuiEProductActivity.cateid += filterItems[0][i-1].ID+",";
					}
				}}
				HuiHuiEProductActivity.filter = "zheshifenlei";
				finish();
			}
		});
		
	}
	
	/**
	 * Hides the ad WebView; the getAd timer posts here because its TimerTask runs off the main
	 * thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			wv.setVisibility(View.GONE);
		};
	};
	
		/**
		 * Builds one Group and one child list per row of items, in order, so a group index equals
		 * its filterItems row. The "no limit" child is checked when the stored string for that row
		 * is empty, and each other child is checked when its ID appears in it.
		 */
		private void initData(ProductCate items[][]) {
			String[] titles = new String[]{"类别","展商"};
			int cate_num = 0,c_num=0;
			// 为各个组初始化数据
			for (int i = 0; i < items.length; i++) {
				// 初始化组
				ArrayList<Child> childBeans = new ArrayList<Child>();
				
				Child cb;
				if(i==0){
					cb = new Child(HuiHuiEProductActivity.cateid.equals(""),"不限");
					childBeans.add(cb);
				}else if(i==1){
					cb = new Child(HuiHuiEProductActivity.cid.equals(""),"不限");  
					childBeans.add(cb);
				}
				// 初始化子列表数据
				for (int j = 0; j < items[i].length; j++) {
					Child childBean;
					if(i==0){
				         // An item is preselected when its ID is one of the stored "ID," entries.
				         if (("," + HuiHuiEProductActivity.cateid).contains("," + items[i][j].ID + ",")) {
				        	 cate_num++;
				        	 childBean = new Child(true, items[i][j].Name);    
				         }else {
				        	 childBean = new Child(false, items[i][j].Name);
				         }
					}else{
						 // For example, cid "3,11," becomes ",3,11,", which contains ",11," but
						 // not ",1,".
						 if (("," + HuiHuiEProductActivity.cid).contains("," + items[i][j].ID + ",")) {
				        	 c_num++;
				        	 childBean = new Child(true, items[i][j].Name);    
				         }else {
				        	 childBean = new Child(false, items[i][j].Name);
				         }
					}
						
					childBeans.add(childBean);
				}
				childData.add(childBeans);
				Group groupBean = new Group();
				// When nothing in the row is preselected, checkedCount is left unset.
				if(i==0&&cate_num!=0){ 
					groupBean.checkedCount = cate_num;
				}
				else if(i==1&&c_num!=0){
					groupBean.checkedCount = c_num;
				}
				
				groupBean.setTitle(titles[i]);
				groupBean.setChilds(childBeans);
				groupData.add(groupBean);
			}
		}
		 
		
		
		public void getData(){
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("eid", MyApplication.getExhibition(this).ID);
			// Categories must load before companies are requested; a failed response finishes the
			// activity.
			HttpClients.PostData("http://service.expo-app.example/Exhibition/Cate/List", map, ProductCate[].class, new Handler() {
				public void handleMessage(Message msg) {
					if (isFinishing()) {
						// A late response while finishing only dismisses the dialog.
						progDialog.cancel();
					} else {
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0) {
							ProductCate[] cates = (ProductCate[]) b.getSerializable("Data");
							// Copies only Name and ID into fresh ProductCate objects.
							filterItems[0] = new ProductCate[cates.length];
							for(int i=0;i<cates.length;i++){
								filterItems[0][i] = new ProductCate();
								filterItems[0][i].Name = cates[i].Name;
								filterItems[0][i].ID = cates[i].ID;
							}
							getCompanyData();
						} else {
							finish();
							progDialog.cancel();
							Toast.makeText(HuiHuiProductFilterActivity.this, "网络连接异常，该功能无法使用！", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
		
		public void getCompanyData(){
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("eid", MyApplication.getExhibition(this).ID);
			HttpClients.PostData("http://service.expo-app.example/Exhibition/Companys/List", map, Company[].class, new Handler() {
				public void handleMessage(Message msg) {
					if (isFinishing()) {
					} else {
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0) {
							Company[] companies = (Company[]) b.getSerializable("Data");
							// Companies are stored as ProductCate entries, so both rows have the
							// same shape for initData.
							filterItems[1] = new ProductCate[companies.length];
							for(int i=0;i<companies.length;i++){
								filterItems[1][i] = new ProductCate();
								filterItems[1][i].Name = companies[i].Name;
								filterItems[1][i].ID = companies[i].ID;
							}
							
							// initData appends to childData and groupData and is reached once per
							// successful load.
							initData(filterItems);
							HuiHuiExpandableListAdapter adapter = new HuiHuiExpandableListAdapter(
									HuiHuiProductFilterActivity.this, groupData,
									childData);
							expandableListView.setAdapter(adapter);
							progDialog.cancel();
							
						} else {
                             // On failure the dialog closes and the list stays empty; the confirm
                             // button's size checks then skip both groups.
                             progDialog.cancel();
						}
					}
				}
			});
		}
		
		
		void getAd(){
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Requests the advert for this exhibition using fixed type and place values.
			map.put("eid", MyApplication.getExhibition(this).ID);
			map.put("type", "1");
			map.put("place", "地图页面");
			HttpClients.PostData("http://service.expo-app.example/Exhibition/Home/AD", map, AD.class, new Handler() {
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					int type = b.getInt("Type");
					if(type==0){
						AD ad = (AD) b.getSerializable("Data");
						// Display 1 shows the WebView; with an empty URL it stays visible and
						// unloaded, and no hide timer starts.
						if(ad.Display==1){
							wv.setVisibility(View.VISIBLE);
							if(ad.URL==null||ad.URL.equals("")) return;
							wv.loadUrl(ad.URL);
							
						    // After 5000 ms the timer thread sends a message to mHandler, which
						    // hides the ad.
						    Timer timer = new Timer();
						    timer.schedule(new TimerTask() {
						        @Override
						        public void run() {
						            //向handler发送信息
						        	mHandler.sendEmptyMessage(0);
						        }
						    }, 5000);//5秒后执行TimeTask的run方法
						}
					}
				}
			});
		}
}
