/*
 * Shows search strings, using a separate layout for the last entry and the normal row layout for
 * all others. Views are inflated anew on every call rather than reused.
 */
package com.obronix.expositionapp.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronix.expositionapp.R;

import java.util.List;

public class HuiHuiSearchAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> searchs;
	
	public HuiHuiSearchAdapter(Context context,
			List<String> search) {
		this.mInflater = LayoutInflater.from(context);
		this.searchs = search;
	}

	public int getCount() {
		return searchs.size();
	}

	public Object getItem(int position) {
		return searchs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// size() - 1 is the last index: with 3 items, positions 0 and 1 use the normal row and
		// position 2 uses the end row.
		if (position < searchs.size() - 1) {
			// convertView is discarded, because a recycled view may come from the other layout and
			// lack the expected text view id.
			convertView = mInflater.inflate(R.layout.huihui_search_result_row, null);
			ImageView img = (ImageView) convertView.findViewById(R.id.search_row_img);
			((TextView) convertView.findViewById(R.id.search_row_text)).setText(searchs.get(position));
		} else {
			convertView = mInflater.inflate(R.layout.huihui_search_result_row_end, null);
			((TextView) convertView.findViewById(R.id.search_row_text_end)).setText(searchs.get(position));
		}
		return convertView;
	}
}
