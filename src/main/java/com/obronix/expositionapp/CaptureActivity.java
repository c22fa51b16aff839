/*
 * Scans QR codes from the camera preview one frame at a time. The surface callbacks open and
 * release the camera, each frame is decoded on a new thread, and the result returns to the main
 * thread through handler. A miss requests the next frame, so at most one frame is decoded at a
 * time. A hit either looks up a user by the login name on a card, or parses a position code and,
 * depending on the intent action, returns a map and company ID or opens MapViewer.
 */
package com.obronix.expositionapp;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obronix.bean.User;
import com.obronix.bean.UserResult;
import com.obronix.common.Static;

import ht.BarcodeCard;
import ht.IndividualPage;

import java.util.HashMap;

/**
 * 扫一扫：从相机预览里识别二维码。
 * 位置码 position:地图ID,X,Y[,公司ID] 按 action 打开地图或返回位置；个人名片码打开那个人的主页。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public static final String TAG_POSITION = "position:";
	/** IndoorMapActivity 用它取自己的位置 */
	public static final String ACTION_GET_LOCATION = "获取我的位置";

	private Camera camera;
	/**
	 * Shared by every decode, and reset after each attempt so no state carries over from one frame
	 * to the next.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	/** 后台识别的结果：obj 是二维码的文字，识别不出时为 null */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created with the activity on the main thread, so results are handled there even
			// though decoding runs on another thread.
			if (msg.obj != null) {
				handleResult((String) msg.obj);
			} else {
				requestFrame();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Any failure to open or start the camera shows a message and closes the page.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// One-shot: the camera delivers a single frame, and the next is requested only after
			// that frame fails to decode or its result is rejected.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// Clearing the callback and nulling camera let requestFrame ignore decodes that finish
			// after the surface is gone.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** 每次取一帧在后台识别，识别不出再取下一帧 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// The size is read on the calling thread, before the background thread starts.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(0, decode(data, size.width, size.height)));
			}
		}).start();
	}

	private String decode(byte[] yuv, int width, int height) {
		try {
			// The whole frame is used as the crop area, without mirroring.
			return reader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false)))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	private void requestFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	private void handleResult(String text) {
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null) {
			beep.start();
		}
		if (text.startsWith(BarcodeCard.TAG_ID)) {
			openUserCard(text.substring(BarcodeCard.TAG_ID.length()));
			return;
		}
		// Text without the position tag gives an empty array, so p[1] throws below and the code is
		// reported as not a position.
		String[] p = text.startsWith(TAG_POSITION) ? text.substring(TAG_POSITION.length()).split(",") : new String[0];
		String action = getIntent().getAction();
		int x, y, id = 0;
		// Example: position:5,120,80,A7 splits into 5, 120, 80 and A7, giving x 120, y 80, map 5
		// and company A7.
		String companyId = p.length > 3 ? p[3] : "";
		try {
			// Non-numeric values and missing parts both end in the catch, which keeps scanning.
			x = Integer.parseInt(p[1]);
			y = Integer.parseInt(p[2]);
			if (ACTION_GET_LOCATION.equals(action)) {
				// 3D 地图从展商的门口找路，没有公司ID的位置码用不了
				id = Integer.parseInt(p[0]);
				companyId = p[3];
			}
		} catch (RuntimeException e) {
			Toast.makeText(this, "这不是位置二维码", Toast.LENGTH_SHORT).show();
			requestFrame();
			return;
		}
		if (ACTION_GET_LOCATION.equals(action)) {
			setResult(RESULT_OK, new Intent().putExtra("地图ID", id).putExtra("公司ID", companyId));
		} else if (Static.ACTION_GET_TARGET_POSITION.equals(action)) {
			// 只显示目标所在的地图，我在同一张图上时才标出我
			String mapId = getIntent().getStringExtra("MapID");
			Intent intent = new Intent(this, MapViewer.class).putExtra("MapId", mapId)
					.putExtra("X1", getIntent().getIntExtra("X", -1)).putExtra("Y1", getIntent().getIntExtra("Y", -1))
					.putExtra("TargetType", getIntent().getIntExtra("TargetType", -1));
			// X0 and Y0, the scanned position, are added only when the scanned map ID equals the
			// target's MapID.
			if (p[0].equals(mapId)) {
				intent.putExtra("X0", x).putExtra("Y0", y);
			}
			startActivity(intent);
		} else {
			// Any other action opens the scanned map, marking only the scanned position.
			startActivity(new Intent(this, MapViewer.class).putExtra("MapId", p[0]).putExtra("X0", x).putExtra("Y0", y));
		}
		finish();
	}

	/** 名片码里是登录名，查到这个人后打开他的主页 */
	private void openUserCard(final String loginName) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("key", loginName);
		map.put("page", 1);
		// Searches with the login name as the key, first page only, and opens a page only for an
		// exact LoginName match.
		HttpClients.PostData("http://api.expo.example/Exhibition/User/Search", map, UserResult.class, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// Data is read only when Type is 0; any other type counts as not found.
				UserResult result = b.getInt("Type") == 0 ? (UserResult) b.getSerializable("Data") : null;
				if (result != null && result.Data != null) {
					for (User user : result.Data) {
						if (loginName.equals(user.LoginName)) {
							startActivity(new Intent(CaptureActivity.this, IndividualPage.class).putExtra(
									IndividualPage.INTENT_KEY_USER_ID, user.UserID));
							finish();
							return;
						}
					}
				}
				Toast.makeText(CaptureActivity.this, "没有找到这个用户", Toast.LENGTH_SHORT).show();
				requestFrame();
			}
		});
	}
}
