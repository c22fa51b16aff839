/*
 * Binds ExpositionMessage rows with a title, content and picture. Each picture is decoded on first
 * use from ID plus ".jpg" under Static.ROOTPATH and cached on the message. A failed decode falls
 * back to a default picture. An out-of-memory failure releases distant rows' bitmaps before one
 * retry.
 */
package com.obronix.expositionapp.controls;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronix.bean.ExpositionMessage;
import com.obronix.common.Static;
import com.obronix.expositionapp.R;

import java.util.List;

public class HuiHuiInfomationAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ExpositionMessage> infomationInfos;

	public HuiHuiInfomationAdapter(Context context, List<ExpositionMessage> infomationInfo) {
		mInflater = LayoutInflater.from(context);
		infomationInfos = infomationInfo;
	}

	public int getCount() {
		return infomationInfos.size();
	}

	public Object getItem(int position) {
		return infomationInfos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.exposition_information_info_row, null);
		}
		ExpositionMessage info = infomationInfos.get(position);
		
		// A cached bitmap is reused, but one already recycled by a memory sweep cannot be drawn,
		// so the row is returned without binding its picture or texts.
		if(info.Image != null){	
			if(info.Image.isRecycled()){
				return convertView;
			}
			((ImageView) convertView.findViewById(R.id.exposition_information_info_image)).setImageBitmap(info.Image);
		} else {
			try {
				// The file name adds ".jpg" to the ID, unlike the other adapters, which use the
				// bare ID.
				info.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/" + info.ID +".jpg");
			} catch(OutOfMemoryError e) {
				System.out.println("InformationAdapter");
				// Keeps bitmaps only for items within 10 positions of this one, e.g. 40 to 60 at
				// position 50, recycling and nulling the rest so they decode again later; the
				// retry is not guarded.
				for(int i=0;i<infomationInfos.size();i++){
					if(i >= (position - 10) && i <=(position +10)){
						
					}else {
						if(infomationInfos.get(i).Image != null && !infomationInfos.get(i).Image.isRecycled()) {
							infomationInfos.get(i).Image.recycle();
							infomationInfos.get(i).Image = null;
						}
					}
				}
				info.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/" + info.ID  +".jpg");
			}
			// A null bitmap means no readable file, so the default picture is used and the next
			// bind tries to decode again.
			if(info.Image == null){
				((ImageView) convertView.findViewById(R.id.exposition_information_info_image)).setImageResource(R.drawable.default_info);
			} else {
				((ImageView) convertView.findViewById(R.id.exposition_information_info_image)).setImageBitmap(info.Image);
			}	
		}
		
		((TextView) convertView.findViewById(R.id.exposition_information_info_title)).setText(info.Title);
		((TextView) convertView.findViewById(R.id.exposition_information_info_content)).setText(info.Content);
		return convertView;
	}
}
