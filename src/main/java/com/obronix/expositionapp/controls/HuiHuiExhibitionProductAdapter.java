/*
 * Binds Product rows with a picture, name, description and price. Each picture is decoded on first
 * use from a file named by the product ID under Static.ROOTPATH and cached on the Product. A
 * failed decode falls back to a default picture. On running out of memory, the bitmaps of rows far
 * from the current one are released before one retry.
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

import com.obronix.bean.Product;
import com.obronix.common.Static;
import com.obronix.expositionapp.R;

import java.util.List;

public class HuiHuiExhibitionProductAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Product> products;
	
	public HuiHuiExhibitionProductAdapter(Context context,
			List<Product> products) {
		this.mInflater = LayoutInflater.from(context);
		this.products = products;
	}

	public int getCount() {
		return products.size();
	}

	public Object getItem(int position) {
		return products.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.company_product_list_row, null);
		}
		Product product = products.get(position);
		
		// Only an uncached product is decoded; a cached bitmap is bound directly below.
		if(product.Image == null){	
			try {
				product.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/" + product.ID);
			} catch(OutOfMemoryError e) {
				System.out.println("InformationAdapter");
				// Items more than 10 positions from this one lose their bitmaps; at position 3 the
				// range kept is -7 to 13, so only items 14 and up are freed. The retry that
				// follows is not guarded.
				for(int i=0;i<products.size();i++){
					if(i >= (position - 10) && i <=(position +10)){
						
					}else {
						if(products.get(i).Image != null && !products.get(i).Image.isRecycled()) {
							products.get(i).Image.recycle();
							products.get(i).Image = null;
						}
					}
				}
				product.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/" + product.ID);
			}
			// A null result means the file was missing or could not be decoded, so the default
			// picture is shown and the next bind tries again.
			if(product.Image == null){
				((ImageView) convertView.findViewById(R.id.image)).setImageResource(R.drawable.default_info);
			} else {
				((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(product.Image);
			}	
		}else{
			((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(product.Image);
		}
		
		((TextView) convertView.findViewById(R.id.title)).setText(product.Name);
		((TextView) convertView.findViewById(R.id.content)).setText(product.Description);
		// A null or empty Price shows the fixed "面议" label; any other value is shown after the "￥"
		// sign, e.g. "120" becomes "￥120".
		if(product.Price == null || product.Price.length()< 1){
			((TextView) convertView.findViewById(R.id.price)).setText("面议");
		}
		else{
			((TextView) convertView.findViewById(R.id.price)).setText("￥"+product.Price);
		}
		return convertView;
		
	}
}
