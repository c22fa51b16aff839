/*
 * Sets up the profile after the phone number and password are chosen. It carries phone and
 * password over from the extras, lets the user pick a gender with two check boxes that act as a
 * pair, and offers camera or gallery from a sliding photo panel. The path of the chosen image goes
 * to BindPhotoActivity through its static photoPath field. onResume shows whatever bytes the
 * public static data field holds. Next sends those bytes along with phone, password and sex to
 * HuiHuiPhoneNameActivity.
 */
package com.obronix.login;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obronix.common.Convert;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.BindPhotoActivity;
import com.obronix.expositionapp.R;

import java.io.File;
import java.io.IOException;

public class HuiHuiPhoneInformationActivity extends BaseActivity {
	private ImageView img;
	private CheckBox btn_boy, btn_girl;
	/**
	 * sex starts as the male value, so Next always sends a value even if neither box is tapped.
	 */
	String phone, password, sex = "男";
	RelativeLayout photo_relative;
	/**
	 * Every camera capture reuses this same fixed file.
	 */
	final String phone_head = Static.ROOTPATH + "/" + "userhead.jpg";
	/**
	 * Because the field is static, the bytes outlive this instance. When no photo was chosen, Next
	 * sends null under "photo".
	 */
	public static byte[] data = null;
	/**
	 * onCreate sets this to the current instance, which gives other code a static handle to the
	 * screen.
	 */
	public static Activity activity_information;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_phone_information);
		Bundle bun = this.getIntent().getExtras();
		if (bun != null) {
			phone = bun.getString("phone");
			password = bun.getString("password");
		}
		photo_relative = (RelativeLayout) this
				.findViewById(R.id.photo_relative);
		photo_relative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the panel itself closes it, but only while it is visible.
				if (photo_relative.isShown()) {
					photo_relative.setAnimation(AnimationUtils.loadAnimation(
							HuiHuiPhoneInformationActivity.this,
							R.anim.sex_fade_gone));
					photo_relative.setVisibility(View.GONE);
				}
			}
		});
		activity_information= this;
		btn_boy = (CheckBox) this.findViewById(R.id.btn_boy);
		btn_girl = (CheckBox) this.findViewById(R.id.btn_girl);
		img = (ImageView) this.findViewById(R.id.phone_photo);
		btn_boy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each box always ends up checked and the other unchecked, so tapping a box that
				// is already checked does not clear it.
				btn_boy.setChecked(true);
				btn_girl.setChecked(false);
				sex = "男";
			}
		});
		btn_girl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_girl.setChecked(true);
				btn_boy.setChecked(false);
				sex = "女";
			}
		});
		this.findViewById(R.id.btn_next).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent infor = new Intent(
								HuiHuiPhoneInformationActivity.this,
								HuiHuiPhoneNameActivity.class);
						Bundle bun_info = new Bundle();
						bun_info.putByteArray("photo", data);
						bun_info.putString("phone", phone);
						bun_info.putString("password", password);
						bun_info.putString("sex", sex);
						infor.putExtras(bun_info);
						startActivity(infor);

					}
				});
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photo_relative.setAnimation(AnimationUtils.loadAnimation(
						HuiHuiPhoneInformationActivity.this,
						R.anim.sex_fade_visible));
				photo_relative.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Request code 1 means camera and 2 means gallery; onActivityResult checks these same codes.
	 * An intent that fails to start is ignored, and the panel still closes.
	 */
	public void onPhotoClick(View v) {
		switch (v.getId()) {
		case R.id.btn_photo_camera:
			try {
				Intent getImageByCamera = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new java.io.File(phone_head)));
				startActivityForResult(getImageByCamera, 1);
			} catch (Exception e) {
			}
			break;
		case R.id.btn_photo_gallery:
			try {
				Intent getImage = new Intent("android.intent.action.GET_CONTENT");
				getImage.setType("image/jpeg");
				startActivityForResult(getImage, 2);
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
		photo_relative.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.sex_fade_gone));
		photo_relative.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String path;

		// The camera case reads the fixed capture file. The gallery case turns the returned URI
		// into a file path through the media DATA column. Anything else, including a cancelled
		// pick, returns without doing anything.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			path = phone_head;
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK
				&& data != null) {
			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor == null) {
				Toast.makeText(this, "格式错误", Toast.LENGTH_SHORT).show();
				return;
			}

			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			path = null;
			// A missing column (index -1) or an empty cursor leaves path null.
			if (column_index >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
			// A provider that gives no file path has no picture to crop.
			if (path == null) {
				Toast.makeText(this, "格式错误", Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			return;
		}

		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					break;
				default:
					break;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The path travels in a static field rather than in the intent. An empty path opens
		// nothing.
		BindPhotoActivity.photoPath = path;

		if (BindPhotoActivity.photoPath.length() > 0) {
			Intent intent = new Intent(this, BindPhotoActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs after returning from BindPhotoActivity, so any bytes then in data show up
		// in the preview.
		if (data != null) {
			img.setImageBitmap(Convert.bytes2Bimap(data));
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open photo panel and leaves the screen only when the panel is
		// hidden.
		if (photo_relative.isShown()) {
			photo_relative.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.sex_fade_gone));
			photo_relative.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
