/*
 * Lists the users collected by the current user and lets several be picked, then returns their
 * names to the caller. Each user is wrapped in a Data with an avatar Image and a selection flag. A
 * tap flips the flag, adds or removes the user's name in resultList, and redraws the list, so
 * selected rows turn light cyan. The sure button returns the names under the "Data" extra with
 * RESULT_OK, or RESULT_CANCELED when none are picked, and every handled click finishes the screen.
 */
package ht;

import CustomClass.Image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obronix.bean.User;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class FriendList extends BaseActivity {

	ListView lv;
	Adapter adapter;
	Bitmap defaultBitmap;
	ArrayList<Data> dataList;
	ArrayList<String> resultList = new ArrayList<String>();
	private int imageSize = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		lv = (ListView)findViewById(R.id.listView);
		// Decoded before loadUsers runs, because each Image is built with this bitmap as its
		// fallback.
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_list);
		dataList = new ArrayList<Data>();
		loadUsers();
		adapter = new Adapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// The name list stays in step with the flag: a name already present is removed,
				// otherwise it is appended, so two taps on a row leave it as it started.
				dataList.get(position).isSelected = !dataList.get(position).isSelected;
				if (resultList.contains(dataList.get(position).user.Name))
				{
					resultList.remove(resultList.indexOf(dataList.get(position).user.Name));
				}
				else
				{
					resultList.add(dataList.get(position).user.Name);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void loadUsers() {
		ArrayList<User> userList = User.getCollectionList(Config.getUserId());
		for (int i = 0; i < userList.size(); i++) {
			Data data = new Data(userList.get(i));
			// The avatar is looked up as the user id plus ".jpg" under the root path, with
			// defaultBitmap as the Image's fallback.
			data.icon = new Image(Static.ROOTPATH+"/"+data.user.UserID+".jpg",defaultBitmap,Static.CATCHPATH);
			data.isSelected = false;
			dataList.add(data);
		}
		System.out.println("user unm="+userList.size());
	}

	private class Data{
		public User user;
		public Image icon;
		public boolean isSelected;

		public Data(User user){
			this.user = user;
		}
	}

	private class Adapter extends BaseAdapter{

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Data getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Holder holder;
			if (v == null) {
				holder = new Holder();
				v = getLayoutInflater().inflate(R.layout.list_unit_friend,null);
				holder.ivIcon = (ImageView) v.findViewById(R.id.iv_icon);
				holder.tvDetail = (TextView) v.findViewById(R.id.tv_detail);
				holder.tvName = (TextView) v.findViewById(R.id.tv_name);
				v.setTag(holder);
			}
			else
			{
				holder = (Holder) v.getTag();
			}
			// When the avatar file is missing, the row shows the fallback and Config is asked to
			// download the icon by user id. An OutOfMemoryError is only logged, and the view keeps
			// whatever image it last showed.
			try {
				holder.ivIcon.setImageBitmap(dataList.get(position).icon.getBitmap(imageSize));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				holder.ivIcon.setImageBitmap(dataList.get(position).icon.getDefaultBitmap());
				Config.downloadIcon(dataList.get(position).user.UserID);
			}
			holder.tvDetail.setText(dataList.get(position).user.Signature);
			holder.tvName.setText(dataList.get(position).user.Name);
			// The background is set on every bind because row views are reused; a recycled view
			// would otherwise keep the previous row's highlight.
			if(dataList.get(position).isSelected){
				v.setBackgroundColor(Color.rgb(125, 255, 255));
			}else{
				v.setBackgroundColor(Color.rgb(255, 255, 255));
			}
			return v;
		}
		
	}

	private class Holder{
		ImageView ivIcon;
		TextView tvName;
		TextView tvDetail;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Icon bitmaps are released when the screen is destroyed; until then its rows draw them.
		for(int i=0;i<dataList.size();i++)
			dataList.get(i).icon.recycle();
	}

	/**
	 * Back always cancels, and sure cancels when no name is selected. Other view ids set no
	 * result, yet finish() still runs for them.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_back:
			setResult(RESULT_CANCELED);
			break;
		case R.id.bt_sure:
			if (resultList.size() == 0)
				this.setResult(RESULT_CANCELED, this.getIntent());
			else
				this.setResult(RESULT_OK, this.getIntent().putStringArrayListExtra("Data", resultList));
			break;
		}
		finish();
	}
}
