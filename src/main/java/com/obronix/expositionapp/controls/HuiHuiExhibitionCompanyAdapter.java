/*
 * Lists Company rows under letter headers, showing a header only where a row's Alpha differs from
 * the previous row's, so the list must arrive ordered by Alpha. Recommended companies (TuiJian ==
 * 1) show an image instead of the name, and the others show the name. A ViewHolder stored in each
 * row's tag saves the findViewById lookups when rows are recycled.
 */
package com.obronix.expositionapp.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronix.bean.Company;
import com.obronix.expositionapp.R;

import java.util.List;

public class HuiHuiExhibitionCompanyAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Company> list;

	public HuiHuiExhibitionCompanyAdapter(Context context, List<Company> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the row's widgets; it is created once per inflated row and read back from the view's
	 * tag.
	 */
	class ViewHolder {
		TextView alpha;
		TextView name;
		ImageView image;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.company_row, null);
			holder = new ViewHolder();
			holder.alpha = (TextView) convertView.findViewById(R.id.company_alpha);
			holder.name = (TextView) convertView.findViewById(R.id.company_name);
			holder.image = (ImageView) convertView.findViewById(R.id.company_imageView);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag(); 
		}
		Company c = list.get(position);
		holder.name.setText(c.Name);
		
		// Both branches set the visibility of the image and the name, because a recycled row may
		// last have shown the other kind of company.
		if(c.TuiJian == 1){
			holder.image.setVisibility(View.VISIBLE);
			// Falls back to the default picture when no bitmap is loaded; unlike the other
			// adapters, nothing is decoded here.
			if(c.Image != null){
				holder.image.setImageBitmap(c.Image);
			}
			else{
				holder.image.setImageResource(R.drawable.default_info);
			}
			holder.name.setVisibility(View.GONE);
		}
		else{
			holder.image.setVisibility(View.GONE);
			holder.name.setVisibility(View.VISIBLE);
		}
		
		String previousAlpha = "";
		// For Alphas A, A, B the header shows at positions 0 and 2 and is hidden at 1.
		if (position > 0) {
			previousAlpha = list.get(position - 1).Alpha;
		}
		// c.Alpha must be non-null, since equals is called on it.
		if (!c.Alpha.equals(previousAlpha)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(c.Alpha);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	
}
