/*
 * Shows the current exhibition's title and introduction and lets the user open an indoor map. On
 * create it requests the exhibition's map list. A Type 0 reply replaces insideMaps, clears this
 * exhibition's T_InsideMap rows and saves each map again. The indoor button opens MapViewer
 * directly for a single map, offers a chooser of hall names for several, and does nothing before
 * the reply arrives or when the list is empty.
 */
package com.obronix.expositionapp;

import NvWa.Network.HttpClients;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obronix.bean.InsideMap;
import com.obronix.common.DBHelper;

import java.util.HashMap;

public class EIntroduceAcitivty extends BaseActivity {
	private InsideMap[] insideMaps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exposition_introduce);
		// Starts empty so that the indoor button has no effect until a download succeeds.
		insideMaps = new InsideMap[0];
		downloadMapInfo();
		((TextView) findViewById(R.id.introduce_title)).setText(
				MyApplication.getExhibition(this).Title);
		((TextView) findViewById(R.id.introduce_content)).setText(
				MyApplication.getExhibition(this).Introduce);
		findViewById(R.id.introduce_outdoor_navigation).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
		findViewById(R.id.introduce_indoor_navigation).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Names are filled in insideMaps order, so the index the dialog returns
						// picks the matching map.
						String[] exhibitionHalls = new String[insideMaps.length];
						if (insideMaps.length != 0) {
							if (insideMaps.length == 1) {
								showImage(insideMaps[0].ID);
							} else if (insideMaps.length > 1) {
								for (int i = 0; i < insideMaps.length; i++) {
									exhibitionHalls[i] = insideMaps[i].Name;
								}
								new AlertDialog.Builder(EIntroduceAcitivty.this)
										.setItems(exhibitionHalls,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int index) {
														showImage(insideMaps[index].ID);
													}
												}).create().show();
							}
						}
					}
				});
	}

	/** 展示室内的地图 **/
	public void showImage(String ID) {
		Intent intent = new Intent(this, MapViewer.class);
		intent.putExtra("MapId", ID);
		startActivity(intent);
	}

	/**
	 * Any reply Type other than 0 leaves insideMaps and the table untouched.
	 */
	public void downloadMapInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("eid", MyApplication.getExhibition(EIntroduceAcitivty.this).ID);
		HttpClients.PostData("http://api.example/Exhibition/Home/Maps", params,
				InsideMap[].class, new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						Bundle bundle = msg.getData();
						int type = bundle.getInt("Type");
						if (type == 0) {
							insideMaps = ((InsideMap[]) bundle.getSerializable("Data"));
							// This exhibition's old rows are removed before saving, so the table
							// holds exactly the maps from this reply.
							DBHelper.getDatabase().delete(
									"T_InsideMap",
									"ExhibitionID=?",
									new String[] { MyApplication.getExhibition(EIntroduceAcitivty.this).ID });
							for (int i = 0; i < insideMaps.length; i++) {
								insideMaps[i].saveToDb(MyApplication.getExhibition(EIntroduceAcitivty.this).ID);
							}
						}
					}
				});
	}
}
