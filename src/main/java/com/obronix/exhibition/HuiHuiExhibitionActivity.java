/*
 * Shows exhibitions for one category, taken from the launching intent's action, or search results
 * when that action is empty. Results are filtered by city, time range, sort order and a shared
 * search key. Rows cached in the local database appear first. Each filter change then posts a
 * page-1 query to the server, and the list footer or a scroll to the bottom asks for the next
 * page. The reply handler replaces or extends the list and commits the filter it was sent with. A
 * slide-up city panel, sorted by initial letter and indexed by a quick bar, and a fade-in time
 * panel supply the filters, while row images load only when the list is idle and off-screen
 * bitmaps are recycled on pause, destroy and out-of-memory errors.
 */
package com.obronix.exhibition;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.City;
import com.obronix.bean.Exhibition;
import com.obronix.common.AppUtils;
import com.obronix.common.Config;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;
import com.obronix.expositionapp.controls.QuickAlphabeticBar;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 会会搜索页
 */
public class HuiHuiExhibitionActivity extends BaseActivity implements View.OnClickListener, AntiOOM {
	
	/**
	 * Empty means all time. A time panel choice is stored here only after its query succeeds, so
	 * paging keeps using the last time that loaded.
	 */
	private String huihui_time = "";
	/** The city code of the list shown; in search mode it is not saved. */
	private String huihui_city;
	/**
	 * Sort text sent with each query. It stays empty until a sort reply succeeds, then alternates
	 * between the two sort strings.
	 */
	private String huihui_sort = "";
	/**
	 * The empty string selects search mode. The value also prefixes the preference keys, so each
	 * category keeps its own saved city.
	 */
	private String huihui_type;
    /**
     * Static, so every instance of this screen shares it, and onDestroy resets it to empty. It is
     * sent with each query and matched against titles by the local search-mode query.
     */
    public static String huihui_key = "";
	/**
	 * Cleared by the first successful reply that reaches the row-adding step, and that reply
	 * leaves labels, filters and the saved city as they are; every later successful reply commits
	 * its own time and city.
	 */
	private boolean isFirst = true;

    private ListView city_list;
    private CityAdapter cityadapter;
	private List<City> cityarrays;
	private QuickAlphabeticBar quick_scroll;
	private List<Image<Exhibition>> exhibitionarrays;
	private ListView exhibition_list;
    private View loadMoreView;
    private Button btLoadmore;
	private HuiHuiExhibitionNewAdapter adapter; // 普通适配器
    /**
     * Set by the sort button. The next successful reply after the first one flips the direction,
     * and a failed reply clears it so no flip happens.
     */
    private boolean isSort = false;
	
	/**
	 * Alpha marker of the all-regions city; that city sorts first and gets no letter header and no
	 * index entry.
	 */
	public final String STR_ALL = "所有";
	
	/**
	 * True while the ascending order is shown. The sort button asks for the other order, and this
	 * changes only when that reply succeeds.
	 */
	boolean up = true;
	RelativeLayout timePanel;
	
	/**
	 * Next page to request. Each successful reply sets it to the page after the one it brought, and
	 * every fresh query sets it to 1 first, so once page 1 arrives the footer asks for page 2.
	 */
	private int _page = 2;

    /**
     * 记录屏幕上最后一个item和第一个item的位置
     */
    private int lastVisibleIndex;
    /**
     * lastVisibleIndex above is the first visible position plus the visible count, so it is one
     * past the last visible row; recycling and refresh checks use these two as the visible window.
     */
    private int firstVisibleIndex;
    /**
     * Set by onScroll from whether the first visible position rose or fell; releaseMemory uses it
     * to choose which end to recycle from.
     */
    protected boolean isScrollingToBottom;
    /**
     * True in any scroll state other than idle; while true, unloaded rows show the default bitmap
     * and no downloads start.
     */
    private boolean isScrolling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.huihui_exhibition);

		
		huihui_type = getIntent().getAction();
		// Saved city for this category; an empty code means the local query applies no city
		// filter.
		huihui_city = Config.sharedPreferences.getString(huihui_type + "CITY_CODE", "");
		
		exhibitionarrays = new ArrayList<Image<Exhibition>>();
		
		// 初始化exhibition_list控件
		exhibition_list = (ListView) findViewById(R.id.huihui_exhibition_list);
        exhibition_list.setFocusable(true);
        // The footer button's text doubles as paging state: the end text blocks further loads
        // until a successful reply sets it back.
        loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore, null);
        btLoadmore = (Button) loadMoreView.findViewById(R.id.loadmore_btn);
        btLoadmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!btLoadmore.getText().toString().equals("没有更多数据了..")) {
                    btLoadmore.setText("加载中..");
                    getData(_page, huihui_type, huihui_city, huihui_time, huihui_sort, huihui_key);
                }
            }
        });
        // The footer is added before setAdapter below, which older platform versions require.
        exhibition_list.addFooterView(loadMoreView);

		if (huihui_type.equals("")) {
			((TextView) findViewById(R.id.huihui_title)).setText("搜索结果");
			((TextView) findViewById(R.id.huihui_city_text)).setText("全部地区");
		} else {
			((TextView) findViewById(R.id.huihui_title)).setText(huihui_type);
			((TextView) findViewById(R.id.huihui_city_text)).setText(Config.sharedPreferences.getString(huihui_type + "CITY_NAME", "全部地区"));
		}
		
		// 获得时间选择界面
		timePanel = (RelativeLayout) findViewById(R.id.exhibition_rela);
		// A tap anywhere on the panel's own area closes it.
		timePanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	if (timePanel.isShown()){
		    		timeGone();
		    	}
			}
		});
		
		// 获得城市列表
		city_list = (ListView) findViewById(R.id.huihui_citylist);
		cityarrays = new ArrayList<City>();
		// Seeds the city list from the local table so the panel has entries before loadCityData's
		// reply replaces them.
		Cursor cursor = DBHelper.getDatabase().rawQuery("select Code, Name, Hot from T_CityList", null);
		while (cursor.moveToNext()) {
			City city = new City();
			city.Code = cursor.getString(0);
			city.Name = cursor.getString(1);
			city.Hot = cursor.getInt(2);
			cityarrays.add(city);
		}
		cursor.close();

		// 获取快速索引版
		quick_scroll = (QuickAlphabeticBar) findViewById(R.id.huihui_fast_scroller);

		// 在本地数据库获取数据
		getLocalData();
		
		// 为exhibition_list设置适配器
		adapter = new HuiHuiExhibitionNewAdapter();
		exhibition_list.setAdapter(adapter);

		// 加载城市列表
		loadCityData();

		// The position indexes cityarrays directly, which matches the screen because setAdapter
		// sorts that same list in place before showing it. huihui_city changes only when the reply
		// succeeds.
		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _page = 1;
				getData(1, huihui_type, cityarrays.get(position).Code, huihui_time, huihui_sort, huihui_key);
			}
		});

        // Initial query with the saved city; _page becomes 2 once page 1 arrives.
        _page = 1;
		getData(1, huihui_type, huihui_city, huihui_time, huihui_sort, huihui_key);
		
		exhibition_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the chosen exhibition in the application, records the time it was viewed,
				// then opens the group screen.
				MyApplication.setExhibition(Exhibition.getExhibition(exhibitionarrays.get(position).getData().ID), HuiHuiExhibitionActivity.this);
				
				DBHelper.getDatabase().execSQL("replace into T_Exhibition_Looked (ID,UpdateOn) values (?,?)",
						new Object[] { exhibitionarrays.get(position).getData().ID, System.currentTimeMillis() });
				
				Intent intent = new Intent(HuiHuiExhibitionActivity.this, HuiHuiEGroupActivity.class);
				startActivity(intent);
			}
		});

        // 监听滚动条滚动事件
        exhibition_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When idle, if the last visible position is the footer (the last item of the
                // count), the next page is requested unless the end text is shown. Rows are then
                // rebound with isScrolling false, so they load real bitmaps and start downloads.
                if (scrollState == SCROLL_STATE_IDLE) {
                    isScrolling = false;
                    // 判断滚动到底部
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        if (btLoadmore.getText().toString().equals("没有更多数据了..")) {
                            return;
                        }
                        btLoadmore.setText("加载中..");
                        getData(_page, huihui_type, huihui_city, huihui_time, huihui_sort, huihui_key);
                    }

                    // 下载图片
                    adapter.notifyDataSetChanged();
                } else {
                    // Downloads are cancelled as soon as scrolling starts; rows that still need
                    // images ask again when the list settles.
                    isScrolling = true;
                    PictureDownloader.cancelAllTask(); // 滚动时取消所有下载工作
                }
                System.out.println("isScrolling=" + isScrolling);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Compares with the previous first position to record direction; an unchanged
                // position keeps the last direction.
                if (firstVisibleItem < firstVisibleIndex) {
                    isScrollingToBottom = false;
                } else if (firstVisibleItem > firstVisibleIndex) {
                    isScrollingToBottom = true;
                }

                firstVisibleIndex = firstVisibleItem;
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }
        });
	}
	
	/**
	 * The all-regions city gets STR_ALL so it sorts first. Other names get AppUtils.getFirstLetter
	 * of the trimmed name, which setAdapter later cuts to one character.
	 */
	private String getAlpha(City city) {
		return city.Name.equals("全部地区") ? STR_ALL : AppUtils.getFirstLetter(city.Name.trim());
	}

	/**
	 * Posts one page query. The Handler is created on the calling thread, so the reply is handled
	 * there. Type 0 in the reply bundle means success, with an Exhibition array under Data; any
	 * other type is treated as failure. page, time and citycode are this request's own values, so
	 * the handler commits exactly what it asked for.
	 */
	void getData(final int page, String type, String citycode, final String time, String orderby, String key) {
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("page", page);
		map.put("type", type);
		map.put("citycode", citycode);
		map.put("time", time);
		map.put("orderby", orderby);
        map.put("key", key);
		
		HttpClients.PostData("http://service.exhibition-app.example/Exhibition/Home/List", map, Exhibition[].class, new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				Bundle b = msg.getData();

				int type = b.getInt("Type");
				if (type == 0) {
					// A successful reply closes the city panel, so picking a city closes the panel
					// only once its list has loaded.
					if (findViewById(R.id.huihui_city_lin).isShown()) {
						cityGone();
					}
					
					HashMap<String, Long> localData = new HashMap<String, Long>();
					Cursor cursor = null;
					if (Config.sharedPreferences.getString(huihui_type + "CITY_CODE", "").equals("")) {
						cursor = DBHelper.getDatabase().rawQuery("select ID,Title,Time,Address,Expense from T_Exhibition where  CateName= ? order by DisplayOrder desc",
								new String[] { huihui_type });
					} else {
						cursor = DBHelper.getDatabase().rawQuery(
								"select ID,Title,Time,Address,Expense from T_Exhibition where  CateName= ? and CityCode = ? order by DisplayOrder desc",
								new String[] { huihui_type, Config.sharedPreferences.getString(huihui_type + "CITY_CODE", "") });
					}
					while (cursor.moveToNext()) {
						localData.put(cursor.getString(0), cursor.getLong(1));
					}
					cursor.close();
					
					Exhibition[] exhibitions = (Exhibition[]) b.getSerializable("Data");
					
					// Page 1 replaces the list. The old items move to temp, and their bitmaps are
					// recycled only after 5000 ms. This gives the list time to rebind its rows to
					// the new items before the old bitmaps become unusable. The page is the one
					// this request asked for, so an earlier query's late reply is not taken as
					// the new query's first page.
					if (page == 1) {
						// An empty first page shows the none view and still clears the list below.
						if (exhibitions.length == 0){
							findViewById(R.id.huihui_exhibition_none).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.huihui_exhibition_none).setVisibility(View.GONE);
						}
						final List<Image<Exhibition>> temp = new ArrayList<Image<Exhibition>>();
						temp.addAll(exhibitionarrays);
						exhibitionarrays.clear();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (Image<Exhibition> old : temp) {
                                    if (old.getData().Image != null) {
                                        old.getData().Image.recycle();
                                    }
                                }
                            }
                        }, 5000);
					} else {
						// An empty later page shows the end-of-data text and returns, leaving
						// _page unchanged.
						if (exhibitions.length == 0) {
                            btLoadmore.setText("没有更多数据了..");
							return;
						}
					}

					// This is set before the rows are added, so a page-1 reply leaves _page at 2.
					_page = page + 1;
					for (Exhibition exhibition : exhibitions) {
                        // Each row is saved through its own save method before being wrapped with
                        // the image path ROOTPATH/ID.jpg and the shared default bitmap.
                        exhibition.save();
						Image<Exhibition> image = new Image<Exhibition>(Static.ROOTPATH + "/" + exhibition.ID + ".jpg", Static.defaultBitmap, Static.CATCHPATH);
						image.setData(exhibition);
						exhibitionarrays.add(image);
					}
					
					if (isFirst) {
						isFirst = false;
					} else {
						// Paging replies repeat the current time and city, so only filter changes
						// alter these fields.
						huihui_time = time;
						huihui_city = citycode;
						if (huihui_time.equals("")) {
							((TextView) findViewById(R.id.huihui_time_text)).setText("全部时间");
						} else {
							((TextView) findViewById(R.id.huihui_time_text)).setText(huihui_time);
						}
						String name = "";
						// If no city row has this code, name stays empty and the city label is
						// cleared.
						Cursor cursors = DBHelper.getDatabase().rawQuery("select Name from T_CityList where Code=?", new String[] { citycode });
						if (cursors.moveToNext()) {
							name = cursors.getString(0);
						}
						cursors.close();
						if (!huihui_type.equals("")) {
							// In search mode (empty type), the chosen city is shown and kept for
							// this screen's requests but not saved.
							Config.sharedPreferences.edit().putString(huihui_type + "CITY_CODE", citycode).putString(huihui_type + "CITY_NAME", name)
									.commit();
						}
						((TextView) findViewById(R.id.huihui_city_text)).setText(name);
						// The request carried the opposite of the shown order, so success flips
						// it. Example: with up true the button sends 时间倒序; on success the icon
						// turns down, huihui_sort becomes 时间倒序 and up becomes false.
						if (isSort) {
							if (!up) {
								((ImageView) findViewById(R.id.img_sort)).setImageResource(R.drawable.huihui_up);
								huihui_sort = "时间正序";
								up = true;
							} else {
								((ImageView) findViewById(R.id.img_sort)).setImageResource(R.drawable.huihui_down);
								huihui_sort = "时间倒序";
								up = false;
							}
							
							isSort = false;
						}
					}
                    // Any success reopens paging, even after an earlier end of data or failure.
                    btLoadmore.setText("查看更多");
					adapter.notifyDataSetChanged();
				} else {
					// Drops a pending sort flip. huihui_time, huihui_city and huihui_sort keep
					// their values, so paging repeats the last successful filter.
					isSort = false;
					if (findViewById(R.id.huihui_city_lin).isShown()) {
						cityGone();
					}
					// The toast and the none view appear only when nothing is listed; rows already
					// shown stay.
					if (exhibitionarrays.size() == 0) {
						findViewById(R.id.huihui_exhibition_none).setVisibility(View.VISIBLE);
						Toast.makeText(HuiHuiExhibitionActivity.this, "检测到您的网络未连接", Toast.LENGTH_SHORT).show();
					} else {
						findViewById(R.id.huihui_exhibition_none).setVisibility(View.GONE);
					}
					// Blocks the footer and bottom-scroll paging. City, time and sort choices call
					// getData directly and can still reopen it.
					btLoadmore.setText("没有更多数据了..");
				}
			}
		});
	}

	/**
	 * Appends up to 20 cached rows ordered by DisplayOrder descending, using one of three queries:
	 * a title match on huihui_key in search mode without a saved city, category only without a
	 * saved city, and category plus saved city otherwise. It never clears the list, so callers run
	 * it only when the list is empty. Example: key art matches any title containing art, and % or
	 * _ in the key act as wildcards.
	 */
	void getLocalData() {
		Cursor cursor = null;
		
		if (Config.sharedPreferences.getString(huihui_type + "CITY_CODE", "").equals("")) {
            if (huihui_type.equals("")) {
                cursor = DBHelper.getDatabase().rawQuery("select ID,Title,Time,Address,Expense,ZhaDuiID from T_Exhibition where Title like ? order by DisplayOrder desc limit 0,20",
                        new String[] { "%" + huihui_key + "%" });
            } else {
                cursor = DBHelper.getDatabase().rawQuery("select ID,Title,Time,Address,Expense,ZhaDuiID from T_Exhibition where  CateName= ? order by DisplayOrder desc limit 0,20",
                        new String[] { huihui_type });
            }

		} else {
			cursor = DBHelper.getDatabase().rawQuery(
					"select ID,Title,Time,Address,Expense,ZhaDuiID from T_Exhibition where  CateName= ? and CityCode = ? order by DisplayOrder desc  limit 0,20",
					new String[] { huihui_type, Config.sharedPreferences.getString(huihui_type + "CITY_CODE", "") });
		}
		
		while (cursor.moveToNext()) {
			Exhibition exhibition = new Exhibition();
			exhibition.ID = cursor.getString(0);
			exhibition.Title = cursor.getString(1);
			exhibition.Time = cursor.getString(2);
			exhibition.Address = cursor.getString(3);
			exhibition.Expense = cursor.getString(4);
			exhibition.ZhaDuiID = cursor.getString(5);
			
			Image<Exhibition> image = new Image<Exhibition>(Static.ROOTPATH + "/" + exhibition.ID + ".jpg", Static.defaultBitmap, Static.CATCHPATH);
			image.setData(exhibition);
			exhibitionarrays.add(image);
		}
		cursor.close();
	}

	
	// 加载城市列表
	void loadCityData() {
	
		// The parameter map is empty. On success the list is rebuilt with a leading all-regions
		// entry whose code is empty, followed by the server cities, each passed to save. On
		// failure the database-seeded list stays.
		HashMap<String, Object> map = new HashMap<String, Object>();
		HttpClients.PostData("http://service.exhibition-app.example//Exhibition/Home/Citys", map, City[].class, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();

				int type = b.getInt("Type");
				if (type == 0) {
					City[] cities = (City[]) b.getSerializable("Data");
					cityarrays.clear();
					City c = new City();
					c.Code = "";
					c.Name = "全部地区";
					c.Hot = 0;
					c.save();
					cityarrays.add(c);
					for (City city : cities) {
						city.save();
						cityarrays.add(city);
					}
					// A city panel opened before this reply shows the new list, sorted.
					if (cityadapter != null) {
						setAdapter(cityarrays);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The sort icon is redrawn from up on every click before the click is dispatched.
		super.onClick(v);
		if (up) {
			((ImageView) findViewById(R.id.img_sort)).setImageResource(R.drawable.huihui_up);
		} else {
			((ImageView) findViewById(R.id.img_sort)).setImageResource(R.drawable.huihui_down);
		}
		
		switch (v.getId()) {
		case R.id.btn_exhibition_city:
			findViewById(R.id.huihui_city_lin).setVisibility(View.VISIBLE);
			findViewById(R.id.huihui_city_lin).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_b2t));
			
			// Sorts cityarrays and rebuilds the adapter and letter index each time the panel
			// opens.
			setAdapter(cityarrays);
			break;
		case R.id.btn_exhibition_time:
			timePanel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.sex_fade_visible));
			timePanel.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_exhibition_sort:
			// Asks for the opposite of the shown order; up, huihui_sort and the icon change only
			// when the reply succeeds.
			isSort = true;
			if (!up) {
                _page = 1;
				getData(1, huihui_type, huihui_city, huihui_time, "时间正序", huihui_key);
			} else {
                _page = 1;
				getData(1, huihui_type, huihui_city, huihui_time, "时间倒序", huihui_key);
			}
			break;
		case R.id.btn_city_cancle:
			cityGone();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The recycle methods hide the list. Showing it again rebinds the rows, which reload their
		// bitmaps through getBitmap.
		exhibition_list.setVisibility(View.VISIBLE);
		// Reloads the cache only when the list is empty, since getLocalData appends.
		if (exhibitionarrays.size() == 0) {
			getLocalData();
		}

	}
	
	/**
	 * Each button sends its visible label as the time filter; setTime turns the all-time label
	 * into the empty string.
	 */
	public void onTimeClick(View v) {
		switch (v.getId()) {
		case R.id.btn_exihibition_alltime:
			setTime("全部时间");
			break;
		case R.id.btn_exihibition_today:
			setTime("今天");
			break;
		case R.id.btn_exihibition_tomorrow:
			setTime("明天");
			break;
		case R.id.btn_exihibition_weekend:
			setTime("周末");
			break;
		case R.id.btn_exihibition_week:
			setTime("一周内");
			break;
		case R.id.btn_exihibition_month:
			setTime("一月内");
			break;
		case R.id.btn_exihibition_cancle:
			timeGone();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads cityarrays directly, so it shows the latest sorted list. Alpha must already be set,
	 * which setAdapter ensures before creating this adapter.
	 */
	public class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cityarrays.size();
		}

		@Override
		public City getItem(int position) {
			return cityarrays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.huihui_city_row, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.city_name);
				holder.alpha = (TextView) convertView.findViewById(R.id.city_alpha);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(cityarrays.get(position).Name);

			// A letter header shows only on the first city of each letter. Example: sorted alphas
			// ALL, B, B, C give no header, B, no header, C.
			String previousAlpha = "";
			if (position > 0) {
				previousAlpha = cityarrays.get(position - 1).Alpha;
			}

			if (cityarrays.get(position).Alpha.equals(STR_ALL)) {
				holder.alpha.setVisibility(View.GONE);
			} else if (!cityarrays.get(position).Alpha.equals(previousAlpha)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(cityarrays.get(position).Alpha);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	class ViewHolder {
		TextView name;
		TextView alpha;
	}
	
	
	/**
	 * Sorts the given list in place, so with cityarrays the click positions match what is shown.
	 * Alpha is computed once per City object, the sort uses the full string, and only afterwards
	 * is Alpha cut to one character; repeat calls find single characters already set.
	 */
	void setAdapter(List<City> cities) {
		for (City c : cities) {
			if (c.Alpha == null) {
				c.Alpha = getAlpha(c);
			}
		}

		Collections.sort(cities, new MyComparator());

		// 索引只保留首字母
		for (City c : cities) {
			if (!c.Alpha.equals(STR_ALL)) {
				c.Alpha = c.Alpha.substring(0, 1);
			}
		}

		// 为city_list设置适配器
		cityadapter = new CityAdapter();
		city_list.setAdapter(cityadapter);
		quick_scroll.init(this);
		quick_scroll.setListView(city_list);

		// Maps each letter to its first position for the quick bar. Example: ALL, A, A, B gives A
		// at 1 and B at 3.
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < cities.size(); i++) {
			String key = cities.get(i).Alpha;
			if (!alphaIndexer.containsKey(key) && !key.equals(STR_ALL)) {
				alphaIndexer.put(key, i);
			}
		}
		quick_scroll.setAlphaIndexer(alphaIndexer);
	}
	
	/**
	 * Orders the all-regions city first, then compares Alpha one character at a time by position
	 * in A to Z.
	 */
	class MyComparator implements Comparator {
		char[] array = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
				'Y', 'Z' };

		@Override
		public int compare(Object object1, Object object2) {
			City c1 = (City) object1;
			City c2 = (City) object2;
			int res = 0;
			if (c2.Alpha.equals(STR_ALL)) {
				res = 1;
			} else if (c1.Alpha.equals(STR_ALL)) {
				res = -1;
			} else {
				if (c1.Name.equals("DS") || c2.Name.equals("DS")) {
					int i = 0;
				}
				boolean isFinish = false;
				// At each position the scan stops at the first letter from A to Z that matches
				// either character. A match on c2's character alone gives 1 (c1 sorts after), a
				// match on c1's alone gives -1, and a match on both gives 0 and moves to the next
				// position. Example: B against A finds A for c2 first and returns 1. A character
				// outside A to Z sorts after any letter. Alphas equal up to the shorter length
				// compare equal and keep their prior order, since Collections.sort is stable.
				for (int i = 0; res == 0 && i < c1.Alpha.length() && i < c2.Alpha.length(); i++) {
					// Each character is compared on its own.
					isFinish = false;
					for (char item : array) {
						if (item == c2.Alpha.charAt(i)) {
							res++;
							isFinish = true;
						}
						if (item == c1.Alpha.charAt(i)) {
							res--;
							isFinish = true;
						}
						if (isFinish) {
							break;
						}
					}
				}
			}
			return res;
		}
	}
	
	/**
	 * Closes the panel at once but leaves huihui_time and the label to the reply, so a failed
	 * query keeps the old time.
	 */
	void setTime(String time) {
		if (time.equals("全部时间")) {
			time = "";
		}
		
		_page = 1;
		getData(1, huihui_type, huihui_city, time, huihui_sort, huihui_key);
		timeGone();
	}
	
	void cityGone() {
		findViewById(R.id.huihui_city_lin).setVisibility(View.GONE);
		// The panel is hidden first, then the fade animation plays.
		findViewById(R.id.huihui_city_lin).startAnimation(AnimationUtils.loadAnimation(this, R.anim.sex_fade_gone));
	}
	
	void timeGone() {
		timePanel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.sex_fade_gone));
		timePanel.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// On release, back closes the time panel first, then the city panel, and returns without
		// passing the event on, so the screen stays open; with no panel open, normal handling
		// runs.
		if (e.getAction() == KeyEvent.ACTION_UP) {
            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (timePanel.isShown()) {
                    timeGone();
                    return false;
                } else if (findViewById(R.id.huihui_city_lin).isShown()) {
                    cityGone();
                    return false;
                }
            }
		}
		return super.dispatchKeyEvent(e);
	}

	/**
	 * Row views kept in each exhibition row's tag.
	 */
	private class Holder {
		public Button zhadui;
		public TextView time;
		public TextView price;
		public TextView place;
		public TextView title;
		public ImageView img;
	}

    // 会会搜索新适配器
    public class HuiHuiExhibitionNewAdapter extends BaseAdapter {

        /**
         * Backed directly by exhibitionarrays, so positions and contents follow whatever the reply
         * handlers put there.
         */
        @Override
        public int getCount() {
            return exhibitionarrays.size();
        }

        @Override
        public Object getItem(int position) {
            return exhibitionarrays.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = getLayoutInflater().inflate(R.layout.huihui_exhibition_row, null);
                holder.img = (ImageView) convertView.findViewById(R.id.exhibition_img);
                holder.title = (TextView) convertView.findViewById(R.id.exhibition_title);
                holder.place = (TextView) convertView.findViewById(R.id.exhibition_place);
                holder.price = (TextView) convertView.findViewById(R.id.exhibition_price);
                holder.time = (TextView) convertView.findViewById(R.id.exhibition_time);
                holder.zhadui = (Button) convertView.findViewById(R.id.exhibition_zhadui);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // 拿到当前的展
            Exhibition exhibition = exhibitionarrays.get(position).getData();

            try {

                // Already loaded bitmaps, and any row in an idle list, decode a 93 by 93 sampled
                // image. While scrolling, unloaded rows get the default image so nothing is
                // decoded mid-fling.
                if (exhibitionarrays.get(position).isBitmapLoaded() || !isScrolling) {
                    // 采用采样缩放的方法
                    holder.img.setImageBitmap(exhibitionarrays.get(position).getBitmap(93, 93));
                } else {
                    // 滚动时显示默认图片
                    holder.img.setImageBitmap(exhibitionarrays.get(position).getDefaultBitmap());
                }
            } catch (OutOfMemoryError e) {
                // On out of memory the row shows the default image and off-screen bitmaps are
                // recycled.
                holder.img.setImageBitmap(exhibitionarrays.get(position).getDefaultBitmap());
                releaseMemory();
            } catch (FileNotFoundException e) {
                // 图片未下载
                holder.img.setImageBitmap(exhibitionarrays.get(position).getDefaultBitmap());
                // The file is missing: a download is queued only while idle, and only if the
                // server has not reported the picture as absent.
                if (!isScrolling && exhibitionarrays.get(position).hasPictureInServer) {
                    downloadImage(exhibitionarrays.get(position), position);
                }
            }

            holder.title.setText(exhibition.Title);
            holder.time.setText(exhibition.Time);
            holder.place.setText(exhibition.Address);
            holder.price.setText(exhibition.Expense);

            //设置扎堆按钮点击事件
            holder.zhadui.setTag(exhibition);
            holder.zhadui.setOnClickListener(listener);

            return convertView;
        }

        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Exhibition e = (Exhibition) view.getTag();
                MyApplication.setExhibition(Exhibition.getExhibition(e.ID), HuiHuiExhibitionActivity.this);
                DBHelper.getDatabase().execSQL("replace into T_Exhibition_Looked (ID,UpdateOn) values (?,?)",
                        new Object[]{e.ID, System.currentTimeMillis()});
                // Same steps as a row click, plus an intent action for the target screen.
                Intent intent = new Intent(HuiHuiExhibitionActivity.this, HuiHuiEGroupActivity.class).setAction("跳到扎堆");
                startActivity(intent);
            }
        };
    }


    /**
     * Queues a download at a third of the screen width. Result 0 refreshes the list only when idle
     * and only when the row lies from firstVisibleIndex through lastVisibleIndex. Results 1 to 3
     * are logged, and 4 marks the picture as absent so getView stops asking.
     */
    private void downloadImage(final Image<Exhibition> ex, final int itemPosition) {
        String URL = "http://service.exhibition-app.example//Exhibition/Home/Image";
        String targetPath = Static.ROOTPATH + "/" + ex.getData().ID + ".jpg";
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // 显示在可见范围之内
                    if (!isScrolling && itemPosition <= lastVisibleIndex && itemPosition >= firstVisibleIndex) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (msg.what == 1) {
                    Log.e("ExpositionMessage", "图片存储失败");
                } else if (msg.what == 2) {
                    Log.e("ExpositionMessage", "图片未下载，服务器忙");
                } else if (msg.what == 3) {
                    Log.e("ExpositionMessage", "图片未下载，网络异常");
                } else if (msg.what == 4) {
                    /* 图片不存在服务器端 */
                    ex.hasPictureInServer = false;
                }
            }
        };
        PictureDownloader.addDownloadTask(URL, ex.getData().ID, targetPath, Static.screenWidth/3, handler);
    }

    /**
     * Recycles loaded bitmaps outside the window, at most as many as the window spans: from the
     * top when scrolling down, from the bottom otherwise. Example: a window of 10 to 16 allows 6.
     * The row at lastVisibleIndex, one past the last visible, is kept. When the window is empty
     * the cap is 0, which the count never equals after its first increment, so every loaded
     * off-window bitmap is recycled.
     */
    @Override
    public void releaseMemory() {
        Log.e("OOM-ReleaseMemory", "Navigation 内存溢出，释放内存");
        /** 内存溢出释放内存 */
        int recycledImage = 0;
        if (isScrollingToBottom) {
            for (int i=0; i < exhibitionarrays.size(); i++) {
                if ((i < firstVisibleIndex || i > lastVisibleIndex) && exhibitionarrays.get(i).isBitmapLoaded()) {
                    recycledImage++;
                    exhibitionarrays.get(i).recycle();
                    if (recycledImage == (lastVisibleIndex - firstVisibleIndex)) {
                        break;
                    }
                }
            }
        } else {
            for (int i=exhibitionarrays.size()-1; i > -1; i--) {
                if ((i < firstVisibleIndex || i > lastVisibleIndex) && exhibitionarrays.get(i).isBitmapLoaded()) {
                    recycledImage++;
                    exhibitionarrays.get(i).recycle();
                    if (recycledImage == (lastVisibleIndex - firstVisibleIndex)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hides the list first so it does not draw recycled bitmaps; onResume shows it again.
     */
    @Override
    public void recycleAll() {
        Log.e("Anti-OOM", "Navigation 释放内存中的Bitmap");
        exhibition_list.setVisibility(View.GONE);
        for (int i = 0; i < exhibitionarrays.size(); i++) {
            exhibitionarrays.get(i).recycle();
        }
    }

    /**
     * Keeps rows from firstVisibleIndex-1 through lastVisibleIndex and recycles the rest. Example:
     * a window of 5 to 11 recycles 0 to 3 and 12 onward.
     */
    @Override
    public void recycleInvisiable(){
        Log.e("Anti-OOM", "Navigation 释放内存（删除不可见图片）");
        exhibition_list.setVisibility(View.GONE);
        for (int i=0; i < firstVisibleIndex-1; i++) {
            exhibitionarrays.get(i).recycle();
        }
        for (int i=lastVisibleIndex+1; i < exhibitionarrays.size(); i++) {
            exhibitionarrays.get(i).recycle();
        }
    }

    @Override
   	protected void onDestroy() {
   		recycleAll();
        // Clears the shared key after the list is recycled, so a later instance starts without a
        // search term.
        huihui_key = "";
   		super.onDestroy();
   	}

    @Override
    protected void onPause() {
        // Off-screen bitmaps are freed and the list stays hidden until onResume.
        recycleInvisiable();
        super.onPause();
    }
	
}
