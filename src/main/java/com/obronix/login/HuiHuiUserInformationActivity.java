/*
 * Shows the signed-in user's profile, fetched from the server once on creation and redrawn from
 * static fields on every resume. onCreate picks setQQ or setTelephone by Config's login state.
 * Either one posts the credentials, copies the reply into the static fields, calls setValue, then
 * downloads the head image. Tapping a row either opens HuiHuiUserInfoUpdateActivity with a type
 * code and the current text, or slides in the sex or photo panel. The sex panel posts a gender
 * change through save, while the photo panel starts the camera or gallery and hands the chosen
 * path to BindPhotoActivity in onActivityResult.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.common.Convert;
import com.obronix.common.Static;
import com.obronix.common.Storage;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.BindPhotoActivity;
import com.obronix.expositionapp.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 用户信息界面
 */
public class HuiHuiUserInformationActivity extends BaseActivity   implements View.OnClickListener{

	/**
	 * Public static, so they can be read or set outside this class. Here they are filled only by a
	 * successful fetch or gender save, redrawn by setValue in onResume, and reset to empty strings
	 * in onDestroy.
	 */
	public static String _id = "";// 用户ID
	public static String _nickname = "";
	public static String _loginname = "";
	public static String _sex = "";
	public static String _phone = "";
	public static String _mail = "";
	public static String _company = "";
	public static String _post = "";
	public static String _signature = "";

	private TextView user_loginname, user_nickname, user_sex, user_phone,
			user_mail, user_company, user_post, user_title, user_signature;
	private ImageView img;
	/**
	 * Overlay panels for choosing sex and photo source. onClick shows them; tapping them, their
	 * buttons or back hides them.
	 */
	RelativeLayout sex_relative, photo_relative;
	/**
	 * Camera output file. onActivityResult reads this same path back for request code 1, so both
	 * must use this field.
	 */
	final String phone_head = Static.ROOTPATH + "/userhead.jpg";// 头像存储路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_user_information);

		user_loginname = (TextView) findViewById(R.id.user_loginname);
		user_nickname = (TextView) findViewById(R.id.user_nickname);
		user_sex = (TextView) findViewById(R.id.user_sex);
		user_phone = (TextView) findViewById(R.id.user_phone);
		user_mail = (TextView) findViewById(R.id.user_mail);
		user_company = (TextView) findViewById(R.id.user_company);
		user_post = (TextView) findViewById(R.id.user_post);
		user_title = (TextView) findViewById(R.id.user_title);
		user_signature = (TextView) findViewById(R.id.user_signature);
		img = (ImageView) findViewById(R.id.user_photo);
		sex_relative = (RelativeLayout) findViewById(R.id.sex_relative);
		photo_relative = (RelativeLayout) findViewById(R.id.photo_relative);

		// Tapping the panel background dismisses it with the fade-out animation. The isShown check
		// skips the animation when it is already hidden.
		sex_relative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sex_relative.isShown()) {
					Animation animation = AnimationUtils.loadAnimation(
							HuiHuiUserInformationActivity.this,
							R.anim.sex_fade_gone);
					sex_relative.setAnimation(animation);
					sex_relative.setVisibility(View.GONE);
				}
			}
		});

		photo_relative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (photo_relative.isShown()) {
					Animation animation = AnimationUtils.loadAnimation(
							HuiHuiUserInformationActivity.this,
							R.anim.sex_fade_gone);
					photo_relative.setAnimation(animation);
					photo_relative.setVisibility(View.GONE);
				}
			}
		});
                
		// 根据cofig判断是Phone登陆还是QQ登陆

		if (Config.isQQlogined()) {
			// The isQQlogined check comes first, so if both flags are set the QQ credentials are
			// used. With neither set, no request is sent and onResume finishes the activity.
			setQQ();
		} else if (Config.isPhonelogined()) {
			setTelephone();

		}

		

	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume runs before the fetch replies, so the first pass shows the empty static values
		// and the reply's own setValue call fills them in. Returning from an edit screen redraws
		// whatever the static fields hold at that moment.
		if (Config.isQQlogined() || Config.isPhonelogined()) {
			setValue();
		} else {

			finish();
		}

	}

	/**
	 * Copies the static fields into the labels; the nickname fills both its row and the title.
	 */
	void setValue() {

		user_loginname.setText(_loginname);
		user_nickname.setText(_nickname);
		user_title.setText(_nickname);
		user_sex.setText(_sex);
		user_phone.setText(_phone);
		user_mail.setText(_mail);
		user_signature.setText(_signature);
		user_company.setText(_company);
		user_post.setText(_post);

		// The avatar is decoded from a file under Static.ROOTPATH named after the stored login ID.
		// When that file is missing or does not decode, the default head is shown.
		if (Config.isQQlogined()) {
			if (BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ Config.getQQInfo().ID + ".jpg") != null) {
				img.setImageBitmap(BitmapFactory.decodeFile(Static.ROOTPATH
						+ "/" + Config.getQQInfo().ID + ".jpg"));
			} else {
				img.setImageResource(R.drawable.default_head);
			}
		} else if (Config.isPhonelogined()) {
			if (BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ Config.getPhoneInfo().ID + ".jpg") != null) {
				img.setImageBitmap(BitmapFactory.decodeFile(Static.ROOTPATH
						+ "/" + Config.getPhoneInfo().ID + ".jpg"));
			} else {
				img.setImageResource(R.drawable.default_head);
			}
		}
		
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);
		// One intent and bundle serve all edit rows; cases that do not use them simply drop them.
		Intent intent = new Intent(HuiHuiUserInformationActivity.this,
				HuiHuiUserInfoUpdateActivity.class);
		Bundle bun = new Bundle();
		// Each edit row pairs a type code with the row's current text. For example, set_mail sends
		// type 5 with the shown address, and set_signature sends type 11.
		switch (v.getId()) {
		case R.id.set_nickname:
			bun.putInt("type", 2);
			bun.putString("value", user_nickname.getText().toString());
			intent.putExtras(bun);
			startActivity(intent);
			break;
		case R.id.set_sex:
			sex_relative.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.sex_fade_visible));
			sex_relative.setVisibility(View.VISIBLE);
			break;
		case R.id.set_photo:
			photo_relative.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.sex_fade_visible));
			photo_relative.setVisibility(View.VISIBLE);
			break;
		case R.id.set_phone:

			Intent phone = new Intent();

			// A non-empty phone number opens the unbind screen with that number as an extra. An
			// empty one opens the check screen with no extras.
			if (user_phone.getText().toString() != null
					&& !user_phone.getText().toString().equals("")) {

				phone.setClass(this, HuiHuiQQPhoneUnbindActivity.class);
				Bundle bun_phone = new Bundle();
				bun_phone.putString("phone", user_phone.getText().toString());
				phone.putExtras(bun_phone);
			} else {
				phone.setClass(this, HuiHuiQQPhoneCheckActivity.class);
			}
			this.startActivity(phone);
			break;
		case R.id.set_mail:
			bun.putInt("type", 5);
			bun.putString("value", user_mail.getText().toString());
			intent.putExtras(bun);
			startActivity(intent);
			break;

		case R.id.set_signature:
			bun.putInt("type", 11);
			bun.putString("value", user_signature.getText().toString());
			intent.putExtras(bun);
			startActivity(intent);
			break;
		case R.id.set_company:
			bun.putInt("type", 6);
			bun.putString("value", user_company.getText().toString());
			intent.putExtras(bun);
			startActivity(intent);
			break;
		case R.id.set_post:
			bun.putInt("type", 7);
			bun.putString("value", user_post.getText().toString());
			intent.putExtras(bun);
			startActivity(intent);
			break;
		case R.id.user_exit:
			// Logout runs before finish, so the login state is updated before this screen closes.
			Config.logout();
			HuiHuiUserInformationActivity.this.finish();
			
			break;
		}
	}

	public void onSexClick(View v) {

		Animation animation = null;

		switch (v.getId()) {
		// Choosing a sex goes through save, which closes the panel itself, either at once when the
		// value is unchanged or after the server replies.
		case R.id.btn_boy:
			save("男");
			break;
		case R.id.btn_girl:
			save("女");
			break;
		case R.id.btn_cancle:
			animation = AnimationUtils.loadAnimation(this,
					R.anim.sex_fade_gone);
			sex_relative.setAnimation(animation);
			sex_relative.setVisibility(View.GONE);
			break;

		}
	}

	public void onPhotoClick(View v) {
		try {
			switch (v.getId()) {
			// Request code 1 marks a camera shot written to phone_head and code 2 a gallery pick.
			// onActivityResult tells them apart by these codes.
			case R.id.btn_photo_camera:
				Intent getImageByCamera = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(phone_head)));
				startActivityForResult(getImageByCamera, 1);
				break;

			case R.id.btn_photo_gallery:
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				getImage.setType("image/jpeg");
				startActivityForResult(getImage, 2);
				break;
			}
		} catch (Exception err) {
		}
		// The panel closes after either choice, and also when starting the intent threw.
		photo_relative.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.sex_fade_gone));
		photo_relative.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing here means a later instance shows empty fields until its own fetch returns,
		// rather than the previous user's data.
		_id = "";
		_loginname = "";
		_nickname = "";
		_sex = "";
		_phone = "";
		_mail = "";
		_company = "";
		_post = "";
		_signature = "";

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful camera result, or a successful gallery result with data, yields a
		// path. Anything else, including a cancel, returns without action.
		String path = null;
		if (requestCode == 1 && resultCode == RESULT_OK) {
			path = phone_head;
		} else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			// The gallery URI is resolved to a file path through the media DATA column. A null
			// cursor means the provider could not be queried.
			Cursor cursor = managedQuery(uri, new String[] { MediaColumns.DATA },
					null, null, null);
			if (cursor == null) {
				Toast.makeText(HuiHuiUserInformationActivity.this, "格式错误",
						Toast.LENGTH_SHORT).show();
				return;
			}
			int indexPhoto = cursor.getColumnIndex(MediaColumns.DATA);
			// A negative index means the column is absent, and moveToFirst fails on an empty
			// result. Either case leaves path null.
			if (indexPhoto >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(indexPhoto);
			}
			// A provider that gives no file path has no picture to crop.
			if (path == null) {
				Toast.makeText(HuiHuiUserInformationActivity.this, "格式错误",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			return;
		}
		try {
			// If ExifInterface cannot open the file, the IOException is only logged and the path
			// is still handed on below.
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
				default:
					break;
				}
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

		// The path is passed through BindPhotoActivity's static field rather than the intent. That
		// screen starts only for a non-empty path.
		BindPhotoActivity.photoPath = path;
		if (BindPhotoActivity.photoPath.length() > 0) {
			Intent intent = new Intent(HuiHuiUserInformationActivity.this,
					BindPhotoActivity.class);
			startActivity(intent);
		}
	}

	void save(final String sex) {
		// Picking the sex already shown sends nothing: it toasts success and closes the panel at
		// once.
		if (user_sex.getText().toString().equals(sex)) {
			Toast.makeText(HuiHuiUserInformationActivity.this, "修改成功..",
					Toast.LENGTH_SHORT).show();
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.sex_fade_gone);
			sex_relative.setAnimation(animation);
			sex_relative.setVisibility(View.GONE);
			return;

		}

		HashMap<String, Object> map = new HashMap<String, Object>();

		// Credentials follow the login type in the same order as onCreate. With neither flag set,
		// only serviceid, key and value are posted.
		map.put("serviceid", Config.getUniqueID());

		if (Config.isQQlogined()) {
			map.put("checkkey", Config.getQQInfo().CheckKey);
			map.put("userid", Config.getQQInfo().ID);
		} else if (Config.isPhonelogined()) {
			map.put("checkkey", Config.getPhoneInfo().CheckKey);
			map.put("userid", Config.getPhoneInfo().ID);
		}

		map.put("key", "gender");
		map.put("value", sex);

		// The Handler is created on the UI thread, so its handleMessage runs there and may touch
		// views.
		HttpClients.PostData("https://service.example/Exhibition/User/UpdateUserInfo", map,
				QQInformation.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						// Type 0 means a reply was parsed into QQInformation. Result 1 is success,
						// 101 hands off to Config.PhoneOrQQCancel, and anything else gives a
						// server-busy toast.
						int type = b.getInt("Type");
						if (type == 0) {

							QQInformation alter_info = (QQInformation) b
									.getSerializable("Data");

							if (alter_info.Result == 1) {

								// On success the static field, the label and the per-login
								// preference key (QQGender or PHONEGender) are all set, so they
								// agree on the next resume.
								_sex = sex;
								user_sex.setText(_sex);
								if (Config.isQQlogined()) {
									Config.sharedPreferences.edit()
											.putString("QQGender", _sex)
											.commit();
								} else if (Config.isPhonelogined()) {
									Config.sharedPreferences.edit()
											.putString("PHONEGender", _sex)
											.commit();
								}
								Toast.makeText(
										HuiHuiUserInformationActivity.this,
										"修改成功..", Toast.LENGTH_LONG).show();
							} else if (alter_info.Result == 101) {
								Config.PhoneOrQQCancel(HuiHuiUserInformationActivity.this);
								// The 101 branch returns before the panel-hiding code below and
								// leaves the panel as it is. Every other outcome falls through and
								// hides it.
								return;
							} else {
								Toast.makeText(
										HuiHuiUserInformationActivity.this,
										"服务器忙，请稍后再试...",
										Toast.LENGTH_SHORT).show();
							}

						}else{
							Toast.makeText(HuiHuiUserInformationActivity.this,
									"服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
						}

						Animation animation = AnimationUtils.loadAnimation(
								HuiHuiUserInformationActivity.this,
								R.anim.sex_fade_gone);
						sex_relative.setAnimation(animation);
						sex_relative.setVisibility(View.GONE);
					}

				});
	}

	

	/**
	 * Loads the profile for the isQQlogined account. The reply fills the static fields and redraws
	 * them, then the head image is downloaded, sized by Static.screenWidth. Result 101 cancels the
	 * login through Config and closes the screen. Result 0, any other result, or a network error
	 * (Type not 0) shows a toast and closes the screen.
	 */
	void setQQ() {

		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("checkkey", Config.getQQInfo().CheckKey);
		map.put("userid", Config.getQQInfo().ID);
		map.put("serviceid", Config.getUniqueID());

		HttpClients.PostData("https://service.example/Exhibition/User/GetUserInfo", map,
				QQInformation.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						int type = b.getInt("Type");

						if (type == 0) {
							final QQInformation qq_info = (QQInformation) b
									.getSerializable("Data");

							if (qq_info.Result == 1) {

								_id = qq_info.ID;
								_loginname = qq_info.LoginName;
								_nickname = qq_info.Name;
								_sex = qq_info.Gender;
								_phone = qq_info.MobilePhone;
								_mail = qq_info.EMail;
								_company = qq_info.Company;
								_post = qq_info.Post;
								_signature = qq_info.Signature;

								setValue();

								HashMap<String, Object> header = new HashMap<String, Object>();
								header.put("id", qq_info.ID);
								header.put("width", Static.screenWidth);

								// The image reply is saved under the user ID before it is decoded,
								// and an undecodable payload falls back to the default head. A
								// failed download changes nothing and leaves whatever setValue
								// showed.
								HttpClients.DownFile("http://service.example/Exhibition/Home/Image", header, new Handler() {

									@Override
									public void handleMessage(Message msg) {

										Bundle b = msg.getData();
										int type = b.getInt("Type");

										if (type == 0) {

											byte[] data = b.getByteArray("Data");
											// 将数据保存到文件
											Storage.saveFile(qq_info.ID
													+ ".jpg", data);

											// 在界面中展示
											Bitmap bitmap = Convert
													.bytes2Bimap(data);
											if (bitmap != null) {
												img.setImageBitmap(bitmap);
											} else {
												img.setImageResource(R.drawable.default_head);
											}
										}
									}
								});

							} else if (qq_info.Result == 101) {
								Config.PhoneOrQQCancel(HuiHuiUserInformationActivity.this);
								HuiHuiUserInformationActivity.this.finish();
							} else if (qq_info.Result == 0) {
								HuiHuiUserInformationActivity.this.finish();
								Toast.makeText(
										HuiHuiUserInformationActivity.this,
										"服务器忙，请稍后再试...",
										Toast.LENGTH_SHORT).show();
							} else {
								HuiHuiUserInformationActivity.this.finish();
								Toast.makeText(
										HuiHuiUserInformationActivity.this,
										"服务器忙，请稍后再试...",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(HuiHuiUserInformationActivity.this,
									"网络异常，请稍后再试...", Toast.LENGTH_SHORT)
									.show();
							HuiHuiUserInformationActivity.this.finish();
						}

					}
				});
	}

	/**
	 * Same flow as setQQ with the phone credentials, except that Result 0 also cancels the login
	 * through Config and shows an account error instead of a busy message.
	 */
	void setTelephone() {

		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("checkkey", Config.getPhoneInfo().CheckKey);
		map.put("userid", Config.getPhoneInfo().ID);
		map.put("serviceid", Config.getUniqueID());

		HttpClients.PostData("https://service.example/Exhibition/User/GetUserInfo", map,
				QQInformation.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {

						Bundle b = msg.getData();
						int type = b.getInt("Type");

						if (type == 0) {
							final QQInformation tel_info = (QQInformation) b
									.getSerializable("Data");
							if (tel_info.Result == 1) {
								_id = tel_info.ID;
								_loginname = tel_info.LoginName;
								_nickname = tel_info.Name;
								_sex = tel_info.Gender;
								_phone = tel_info.MobilePhone;
								_mail = tel_info.EMail;
								_company = tel_info.Company;
								_post = tel_info.Post;
								_signature = tel_info.Signature;

								setValue();

								HashMap<String, Object> header = new HashMap<String, Object>();
								header.put("id", tel_info.ID);
								header.put("width", Static.screenWidth);

								// Mirrors the head download in setQQ, keyed by the phone account's
								// ID.
								HttpClients.DownFile("http://service.example/Exhibition/Home/Image", header, new Handler() {

									@Override
									public void handleMessage(Message msg) {

										Bundle b = msg.getData();
										int type = b.getInt("Type");

										if (type == 0) {

											byte[] data = b.getByteArray("Data");
											// 将数据保存到文件
											Storage.saveFile(tel_info.ID
													+ ".jpg", data);

											// 在界面中展示
											Bitmap bitmap = Convert
													.bytes2Bimap(data);
											if (bitmap != null) {
												img.setImageBitmap(bitmap);
											} else {
												img.setImageResource(R.drawable.default_head);
											}
										}
									}
								});

							} else if (tel_info.Result == 101) {
								Config.PhoneOrQQCancel(HuiHuiUserInformationActivity.this);
								HuiHuiUserInformationActivity.this.finish();
							} else if (tel_info.Result == 0) {

								Config.PhoneOrQQCancel(HuiHuiUserInformationActivity.this);
								HuiHuiUserInformationActivity.this.finish();
								Toast.makeText(
										HuiHuiUserInformationActivity.this,
										"账号异常", Toast.LENGTH_LONG).show();

							} else {
								Toast.makeText(HuiHuiUserInformationActivity.this,
										"服务器忙，请稍后再试...",
										Toast.LENGTH_SHORT).show();
								HuiHuiUserInformationActivity.this.finish();
							}

						} else {
							Toast.makeText(HuiHuiUserInformationActivity.this,
									"网络异常，请稍后再试...", Toast.LENGTH_SHORT)
									.show();
							HuiHuiUserInformationActivity.this.finish();

						}

					}
				});

	}
	/**
	 * Back closes an open panel first, checking the sex panel before the photo panel. Only when
	 * both are hidden does it leave the screen.
	 */
	@Override
	public void onBackPressed() {

		if (sex_relative.isShown()) {
			sex_relative.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.sex_fade_gone));
			sex_relative.setVisibility(View.GONE);
		} else if (photo_relative.isShown()) {
			photo_relative.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.sex_fade_gone));
			photo_relative.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
