/*
 * Shows one car model's name and introduction. It first fills both text views from a Model built
 * with the ModelID extra, then posts that ID to the model detail endpoint. A reply with Type 0
 * replaces the static model field and signals the static handler, which repaints both views from
 * the new model and then clears itself.
 */
package com.obronix.expositionapp;

import NvWa.Network.HttpClients;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obronix.bean.Model;
import com.obronix.bean.ModelPhoto;

import java.util.HashMap;

public class CarModelInfo extends BaseActivity {
	private static Model model;
	private static Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.car_model_info);
		model = new Model(this.getIntent().getStringExtra("ModelID"));
		((TextView) this.findViewById(R.id.tv_name)).setText(model.Name);
		((TextView) this.findViewById(R.id.tv_introduction))
				.setText(model.Introduce);
		this.findViewById(R.id.btn_car_model_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CarModelInfo.this.finish();
					}
				});
		this.downloadInfo(this.getIntent().getStringExtra("ModelID"));
		// Assigned right after downloadInfo starts the request; the reply handler runs later on
		// the main thread and sends to this handler. After one repaint the handler sets itself to
		// null.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (model != null) {
					((TextView) CarModelInfo.this.findViewById(R.id.tv_name))
							.setText(model.Name);
					((TextView) CarModelInfo.this.findViewById(R.id.tv_introduction))
							.setText(model.Introduce);
				}
				CarModelInfo.handler = null;
			};
		};
	}

	private void downloadInfo(String ID) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mid", ID);
		HttpClients.PostData("http://api.example/Exhibition/Model/Detail", params,
				Model.class, new Handler() {
					public void handleMessage(android.os.Message msg) {
						Bundle bundle = msg.getData();
						int type = bundle.getInt("Type");
						// Only Type 0 counts as a reply with data; any other Type leaves the model
						// and views as they are.
						if (type == 0) {
							model = (Model) bundle
									.getSerializable("Data");
							CarModelInfo.handler.sendEmptyMessage(0);
						}

					};
				});
	}

}
