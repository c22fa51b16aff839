/*
 * Binds a list of Exhibition rows, loading each row's picture from a file named by its ID under
 * Static.ROOTPATH and keeping the decoded bitmap on the Exhibition itself, so later binds reuse
 * it. One shared click listener serves every row's button. The row's Exhibition travels to it as
 * the button tag. The listener makes that exhibition current, records the visit in
 * T_Exhibition_Looked and opens HuiHuiEGroupActivity.
 */
package com.obronix.expositionapp.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronix.bean.Exhibition;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.exhibition.HuiHuiEGroupActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import java.util.List;

public class HuiHuiExhibitionAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private List<Exhibition> exhibitions;
	private Context context;
	/**
	 * Shared by all rows; it relies on getView having stored the row's Exhibition as the button
	 * tag before attaching it.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Exhibition e = (Exhibition)v.getTag();
			// The exhibition is looked up again by ID through Exhibition.getExhibition rather than
			// passing the row object on.
			MyApplication.setExhibition(Exhibition.getExhibition(e.ID), context);
			// The visit time is stored in milliseconds since the epoch, taken from
			// System.currentTimeMillis.
			DBHelper.getDatabase().execSQL("replace into T_Exhibition_Looked (ID,UpdateOn) values (?,?)", new Object[]{
				e.ID,System.currentTimeMillis()
			});
			context.startActivity(new Intent(context, HuiHuiEGroupActivity.class).setAction("跳到扎堆"));
		}
		
	};

	public HuiHuiExhibitionAdapter(Context context, List<Exhibition> exhibition) {
		mInflater = LayoutInflater.from(context);
		this.exhibitions = exhibition;
		this.context = context;
	}

	public int getCount() {
		return exhibitions.size();
	}

	public Object getItem(int position) {
		return exhibitions.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is reused, so the fields below must be rebound for the current
		// position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.huihui_exhibition_row,
					null);
		}

		Exhibition exhibition = exhibitions.get(position); 
		ImageView img = (ImageView) convertView.findViewById(R.id.exhibition_img);
		
		if(exhibition.Image != null) {
			// A bitmap freed by another row's out-of-memory sweep can no longer be drawn, so the
			// view is returned without binding this row.
			if(exhibition.Image.isRecycled()){
				return convertView;
			}
			img.setImageBitmap(exhibition.Image);
		} else {
			try {
				// decodeFile returns null for a missing or unreadable file; Image then stays null,
				// the default picture is shown and the next bind tries the file again.
				exhibition.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/" +  exhibition.ID);
			} catch(OutOfMemoryError e) {
				System.out.println("InformationAdapter");
				// On OutOfMemoryError, frees the bitmaps of items more than 10 positions away and
				// retries once; at position 25, items 15 to 35 keep theirs. A second
				// OutOfMemoryError is not caught here.
				for(int i=0;i<exhibitions.size();i++){
					if(i >= (position - 10) && i <=(position +10)){
						
					}else {
						if(exhibitions.get(i).Image != null && !exhibitions.get(i).Image.isRecycled()) {
							exhibitions.get(i).Image.recycle();
							exhibitions.get(i).Image = null;
						}
					}
				}
				exhibition.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/" +  exhibition.ID);
			}
			
			if(exhibition.Image == null){
				img.setImageResource(R.drawable.default_info);
			} else {
				img.setImageBitmap(exhibition.Image);
			}	
		}
		
		((TextView) convertView.findViewById(R.id.exhibition_title)).setText(exhibition.Title);
		((TextView) convertView.findViewById(R.id.exhibition_time)).setText(exhibition.Time);
		((TextView) convertView.findViewById(R.id.exhibition_place)).setText(exhibition.Address);
		((TextView) convertView.findViewById(R.id.exhibition_price)).setText(exhibition.Expense);
		((Button) convertView.findViewById(R.id.exhibition_zhadui)).setTag(exhibition);
		((Button) convertView.findViewById(R.id.exhibition_zhadui)).setOnClickListener(listener);
		return convertView;
	}
}
