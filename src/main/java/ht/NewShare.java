/*
 * Screen for writing a share made of text, emotion codes, @names and attached images, and for
 * uploading it. onCreate finds the views, prefills @names from the intent and attaches the
 * watcher, then handleIntent adds text or images that another app sent. imageSelected holds the
 * image file paths and is shared by the album thumbnail (getAlbum), the removable image list and
 * the sender. Gallery, camera and friend results come back through onActivityResult. sendNewShare
 * builds a parameter map, encodes the images on a worker thread and reports the outcome through a
 * main-thread Handler.
 */
package ht;

import CustomClass.ImageUtils;

import NvWa.Network.HttpClients;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obronix.bean.Share;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

public class NewShare extends Activity implements OnClickListener {
	public static final String INTENT_KEY_ID = "KEY_ID";
	public static final String INTENT_KEY_MODE = "KEY_MODE";
	public static final int MODE_FROM_HUI_LIAO = 0;
	public static final int MODE_FROM_SPECIAL = 1;
	public static final String INTENT_KEY_AT_NAME_LIST = "ID_LIST";

	/**
	 * Request codes that onActivityResult uses to tell which started activity is returning.
	 */
	private final int REQUEST_CODE_CHOOSE_FRIEND = 2;
	private final int REQUEST_CODE_CHOOSE_EXISTING_IMAGE = 0;
	private final int REQUEST_CODE_CHOOSE_IMAGE_FROM_CAMARA = 1;
	/**
	 * Order matters: index 0 is drawn in front on the album thumbnail and index 1 behind it, and
	 * the list size is used to name the next camera file.
	 */
	private ArrayList<String> imageSelected = new ArrayList<String>();
	private ImageView album;
	private EditText etContent;
	private GridView gvEmotion;
	private View continer;
	/**
	 * Set in onCreate and later used to size the emotion grid and its cells.
	 */
	private int screenWidth;

	// 表情点击事件
	private OnClickListener emotionListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The caret target is computed before the text is rebuilt: with "ab", caret at 1 and
			// tag "[x]", the text becomes "a[x]b" and the caret goes to 4.
			int position = etContent.getSelectionEnd() + v.getTag().toString().length();
			String str = etContent.getText().toString();
			str = str.substring(0, etContent.getSelectionEnd()) + v.getTag().toString()
					+ str.substring(etContent.getSelectionEnd());
			// If the text kept after setText is shorter than position, setSelection throws
			// IndexOutOfBoundsException; the caret then goes to the end and a toast is shown.
			try {
				etContent.setText(str);
				etContent.setSelection(position);
			} catch (IndexOutOfBoundsException e) {
				etContent.setSelection(etContent.getText().length());// 缺点是不会保持原位置而是在尾处
				Toast.makeText(NewShare.this, "字数过多，评论要简短哦，亲！", Toast.LENGTH_SHORT).show();
			}
			Config.hideSoftInput(NewShare.this, etContent);
		}
	};
	private TextWatcher watcher = new TextWatcher() {

		// Guards against re-entry: setText(sp) below fires afterTextChanged again, and this flag
		// makes that nested call skip the work and reset itself.
		private boolean afterSet = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable edit) {
			if (!afterSet) {
				// Spans are rebuilt from the plain string every time, so every match is restyled
				// from scratch and older spans are dropped.
				SpannableString sp = new SpannableString(etContent.getText().toString());
				Matcher smMatcher = Config.emotionPattern.matcher(sp);
				Matcher frMatcher = Config.friendPattern.matcher(sp);
				int size = (int) etContent.getTextSize();
				boolean flag = false;
				while (smMatcher.find()) {
					flag = true;
					String emotion = sp.toString().substring(smMatcher.start(), smMatcher.end());
					// A code that matches the pattern but is missing from emotionMap stays plain
					// text, yet it still sets flag and causes a rewrite.
					if (Static.emotionMap.containsKey(emotion)) {

						Drawable drawable = getResources().getDrawable(Static.emotionMap.get(emotion));
						// Images are sized to 1.5 times the text size, so a 20 px font gives 30 by
						// 30 bounds.
						drawable.setBounds(0, 0, (int) (size * 1.5f), (int) (size * 1.5f));
						ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
						sp.setSpan(span, smMatcher.start(), smMatcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
				while (frMatcher.find()) {
					flag = true;
					String name = sp.toString().substring(frMatcher.start() + 1, frMatcher.end());
					ForegroundColorSpan cspan = new ForegroundColorSpan(Color.RED);
					sp.setSpan(cspan, frMatcher.start(), frMatcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				// The text is replaced only when something matched, and the caret is restored so
				// that restyling does not move it.
				if (flag) {
					int focusPosition = etContent.getSelectionEnd();
					afterSet = true;
					etContent.setText(sp);
					etContent.setSelection(focusPosition);
				}
			} else
				afterSet = false;

		}
	};

	public NewShare() {
		super();
	}

	public void chooseImage() {
		CharSequence[] items = { "相册选取图片", "拍照" };
		AlertDialog.Builder alertDialog = null;
		if (android.os.Build.VERSION.SDK_INT > 10)
			alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("选择图片").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 1) {
					try {
						// The camera writes to ROOTPATH/camara plus the current count;
						// onActivityResult rebuilds the same path before the list grows, so with
						// two images selected the file is camara2 and is added at index 2.
						Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
						getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Static.ROOTPATH + "/camara" + imageSelected.size())));
						startActivityForResult(getImageByCamera, REQUEST_CODE_CHOOSE_IMAGE_FROM_CAMARA);
					} catch (Exception e) {
					}
				} else {
					// Gallery returns its whole selection, which replaces imageSelected in
					// onActivityResult.
					Intent intent = new Intent(NewShare.this, Gallery.class);
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_EXISTING_IMAGE);
				}
			}

		}).create().show();
	}

	/**
	 * Draws a 250 by 250 thumbnail with imageSize 175, padding 7 and frame edges 38 to 212. The
	 * picture inset runs 45 to 205. Index 1 sits flat behind, and index 0 is drawn on top, turned
	 * 15 degrees. A round badge in the top-right shows the count. At least one path is required
	 * because index 0 is always read.
	 */
	private Bitmap getAlbum(ArrayList<String> imagePath) {
		int size = 250;
		int padding = (int) (size * 0.03f);
		int imageSize = (int) (size * 0.70f);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0, 0, 0, 0);
		try {
			Rect rect = new Rect(size / 2 - imageSize / 2 + padding, size / 2 - imageSize / 2 + padding, imageSize / 2
					+ size / 2 - padding, imageSize / 2 + size / 2 - padding);
			Rect frame = new Rect(size / 2 - imageSize / 2, size / 2 - imageSize / 2, imageSize / 2 + size / 2, imageSize / 2 + size / 2);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStrokeWidth(1);
			paint.setStyle(Style.FILL);
			paint.setColor(Color.rgb(225, 225, 225));
			canvas.drawRect(frame, paint);
			paint.setColor(Color.rgb(100, 100, 100));
			paint.setStyle(Style.STROKE);
			canvas.drawRect(frame, paint);
			// With only one image, the back frame gets a white fill in place of a picture.
			if (imagePath.size() > 1) {

				canvas.drawBitmap(ImageUtils.getBitmapSquare(imagePath.get(1), imageSize), null, rect, null);
			} else {
				paint.setColor(Color.WHITE);
				canvas.drawRect(rect, paint);
			}
			// The rotation pivot 125 is the centre (size / 2), so the front card turns in place.
			canvas.rotate(15.0f, 125, 125);
			paint.setStyle(Style.FILL);
			paint.setColor(Color.rgb(225, 225, 225));
			canvas.drawRect(frame, paint);
			paint.setColor(Color.rgb(100, 100, 100));
			paint.setStyle(Style.STROKE);
			canvas.drawRect(frame, paint);
			canvas.drawBitmap(ImageUtils.getBitmapSquare(imagePath.get(0), imageSize), null, rect, null);
			// Rotating back keeps the badge and its number upright.
			canvas.rotate(-15.0f, 125, 125);
			// radius is 175 / 9 = 19, so the badge is centred at x = 193 and y = 47.5, with its
			// text baseline at y = 57.
			int radius = imageSize / 9;
			paint.setColor(Color.rgb(0, 100, 100));
			paint.setStyle(Style.FILL);
			canvas.drawCircle(size / 2 + imageSize / 2 - radius, size / 2 - imageSize / 2 + 0.5f * radius, radius, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(radius * 1.5f);
			paint.setColor(Color.WHITE);
			canvas.drawText("" + imagePath.size(), size / 2 + imageSize / 2 - radius, size / 2 - imageSize / 2 + radius, paint);
			canvas.save();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void getEmotion() {
		// The grid height is half the screen width plus 20, and a new adapter is set each time the
		// grid opens.
		gvEmotion.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth / 2 + 20));
		gvEmotion.setVisibility(View.VISIBLE);
		gvEmotion.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_b2t));
		gvEmotion.setAdapter(new GridAdapter());
	}

	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_CHOOSE_EXISTING_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// A gallery result replaces the list, so earlier camera or shared images are
				// dropped unless the gallery sent them back.
				imageSelected = data.getStringArrayListExtra("Data");
				album.setImageBitmap(getAlbum(imageSelected));
				continer.setVisibility(View.VISIBLE);
			}
			break;
		case REQUEST_CODE_CHOOSE_FRIEND:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> friendSelected = data.getStringArrayListExtra("Data");
				String s = etContent.getText().toString();
				// Friends are appended at the end as "@name ", so "hi" with friends a and b
				// becomes "hi@a @b ", and the caret moves to the end.
				for (int i = 0; i < friendSelected.size(); i++)
					s = s + "@" + friendSelected.get(i) + " ";
				try {
					etContent.setText(s);
					etContent.setSelection(s.length());
				} catch (IndexOutOfBoundsException e) {
					etContent.setSelection(etContent.getText().length());
					Toast.makeText(this, "字数过多，评论要简短哦，亲！", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case REQUEST_CODE_CHOOSE_IMAGE_FROM_CAMARA:
			// A cancelled capture leaves no picture to add.
			if (resultCode == Activity.RESULT_OK) {
				// This path must match the one chooseImage passed to the camera, which holds
				// because the list has not grown in between.
				imageSelected.add(Static.ROOTPATH + "/camara" + imageSelected.size());
				album.setImageBitmap(getAlbum(imageSelected));
				continer.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open emotion grid and leaves the screen only when no grid is
		// showing.
		if (gvEmotion.getVisibility() == View.VISIBLE)
			gvEmotion.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_back:
			onBackPressed();
			break;
		case R.id.ib_friend:
			Intent intent = new Intent(this, FriendList.class);
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_FRIEND);
			// The grid is hidden so that it is closed when this screen comes back into view.
			gvEmotion.setVisibility(View.GONE);
			break;
		case R.id.ib_emotion:
			getEmotion();
			break;
		case R.id.bt_send:
			Config.hideSoftInput(this, etContent);
			gvEmotion.setVisibility(View.GONE);
			sendNewShare();
			break;
		case R.id.ib_picture:
			chooseImage();
			gvEmotion.setVisibility(View.GONE);
			break;
		}
		// Runs after every click, including ids that match no case.
		Config.hideSoftInput(this, etContent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_share);
		// Hides the emotion grid when the root's bottom edge moves up between layouts, as when the
		// window is made smaller. lastTopPosition starts at 0, so the first layout never hides it.
		findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			int lastTopPosition;

			@Override
			public void onGlobalLayout() {
				if (findViewById(R.id.root).getBottom() < lastTopPosition)
					gvEmotion.setVisibility(View.GONE);
				lastTopPosition = findViewById(R.id.root).getBottom();
			}
		});
		screenWidth = getScreenWidth();
		album = (ImageView) findViewById(R.id.imageView);
		continer = findViewById(R.id.continer);
		album.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleImageList();
			}

		});
		etContent = (EditText) findViewById(R.id.et_context);
		// Prefills "@name " for each passed name and puts the caret after them.
		ArrayList<String> list = getIntent().getStringArrayListExtra(
				INTENT_KEY_AT_NAME_LIST);
		if (list != null) {
			String s = "";
			for (int i = 0; i < list.size(); i++)
				s = s + "@" + list.get(i) + " ";
			etContent.setText(s);
			etContent.setSelection(s.length());
		}
		// The watcher is attached after the prefill, so prefilled names are only recoloured after
		// the next edit.
		etContent.addTextChangedListener(watcher);
		gvEmotion = (GridView) findViewById(R.id.gridView);
		Intent it = getIntent();
		// Runs last because it needs album, continer and etContent to be assigned already.
		handleIntent(it);
	}

	/**
	 * Takes text or image URIs sent by another app. Each content URI is turned into a file path by
	 * querying the MediaStore DATA column, and only the first row is read.
	 */
	public void handleIntent(Intent it) {
		if (it.getAction() != null) {
			String action = it.getAction();
			if (action.equals(Intent.ACTION_SEND)) {
				if (it.getType().equals("text/plain")) {
					etContent.setText(it
							.getStringExtra(Intent.EXTRA_TEXT));
				} else if (it.getType().startsWith("image/")) {
					Uri imageUri = it
							.getParcelableExtra(Intent.EXTRA_STREAM);
					if (imageUri != null) {
						if (imageSelected == null)
							imageSelected = new ArrayList<String>();
						Cursor cursor = getContentResolver().query(
								imageUri, new String[] { Images.Media.DATA },
								null, null, null);
						if (cursor.moveToNext()) {
							imageSelected.add(cursor.getString(0));
							album.setImageBitmap(getAlbum(imageSelected));
							continer.setVisibility(View.VISIBLE);
						}
					}
				}

			} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
				List<Uri> imageUris = it
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (imageUris != null) {
					for (Uri imageUri : imageUris) {
						if (imageSelected == null)
							imageSelected = new ArrayList<String>();
						Cursor cursor = getContentResolver().query(
								imageUri, new String[] { Images.Media.DATA },
								null, null, null);
						if (cursor.moveToNext()) {
							imageSelected.add(cursor.getString(0));
							album.setImageBitmap(getAlbum(imageSelected));
							continer.setVisibility(View.VISIBLE);
						}
					}
					// The thumbnail is redrawn inside the loop for each image, and again once here
					// after the loop.
					if (!imageSelected.isEmpty()) {
						album.setImageBitmap(getAlbum(imageSelected));
						continer.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	public void sendNewShare() {
		// Sending goes ahead when there is text or at least one image; only an empty text with no
		// images is refused.
		if (!(etContent.getText().toString().isEmpty() && imageSelected.size() == 0)) {
			final Dialog dialog = Config.createLoadingDialog(NewShare.this, "正在发送中！", true);
			dialog.show();
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("serviceid", Config.getUniqueID());
			map.put("checkkey", Config.getUserCheckKey());
			map.put("userid", Config.getUserId());
			map.put("content", etContent.getText().toString());
			map.put("imagecount", imageSelected.size());
			// A missing mode extra counts as MODE_FROM_HUI_LIAO, so "zhadui" is only added when
			// the caller passed MODE_FROM_SPECIAL.
			if (!(getIntent().getIntExtra(INTENT_KEY_MODE, MODE_FROM_HUI_LIAO) == MODE_FROM_HUI_LIAO)) {
				if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_FROM_HUI_LIAO) == MODE_FROM_SPECIAL) {
					map.put("zhadui", getIntent().getStringExtra(INTENT_KEY_ID));
				}
			}
			// Created on the main thread, so handleMessage runs there. Type 0 carries a Share
			// under "Data", and Result 1 finishes the screen with RESULT_OK. The loading dialog is
			// dismissed on every path.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					int type = b.getInt("Type");
					if (type == 0) {
						Share s = (Share) b.getSerializable("Data");
						if (s.Result == 1) {
							Toast.makeText(NewShare.this, "发送成功！", Toast.LENGTH_SHORT).show();
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							Toast.makeText(NewShare.this, s.Message, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(NewShare.this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			};
			new Thread(new Runnable() {
				public void run() {
					// At most nine images are sent, under keys image1 to image9. Each one is
					// decoded through getLimitedBitmap with a limit of 720 * 720.
					for (int i = 0; i < imageSelected.size() && i != 9; i++) {
						Bitmap bitmap = null;
						try {
							bitmap = ImageUtils.getLimitedBitmap(imageSelected.get(i), 720 * 720);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
						// An image that cannot be read ends the send as a failure.
						if (bitmap == null) {
							Message failed = new Message();
							failed.getData().putInt("Type", HttpClients.失败);
							handler.sendMessage(failed);
							return;
						}
						byte[] bytes = ImageUtils.getBytes(bitmap);
						// Recycled once it is encoded, so only one decoded image is held at a
						// time.
						bitmap.recycle();
						map.put("image" + (i + 1), bytes);
					}
					// The handler receives the parsed Share reply, or a non-zero Type on failure;
					// 30000 is passed as the timeout.
					HttpClients.UploadData("https://service.example//Exhibition/Weibo/New", map, Share.class, handler, 30000);
				}
			}).start();
		} else {
			Toast.makeText(this, "先插入几张图片或写一些东西吧！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows or hides a list of the selected images as square cells half the album's width. Tapping
	 * a cell removes that image and refreshes the thumbnail.
	 */
	private void toggleImageList() {
		ListView lv = (ListView) findViewById(R.id.listView);
		if (lv.getVisibility() == View.VISIBLE) {
			lv.setVisibility(View.GONE);
		} else {
			int width = album.getWidth() / 2;
			final AbsListView.LayoutParams para = new AbsListView.LayoutParams(width, width);
			lv.setVisibility(View.VISIBLE);
			// A one-element array lets the adapter use a listener that is created after it, while
			// both stay final for the inner classes.
			final OnClickListener[] li = new OnClickListener[1];
			final BaseAdapter ba = new BaseAdapter() {
				@Override
				public int getCount() {
					return imageSelected.size();
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View v, ViewGroup parent) {
					if (v == null) {
						ImageView iv = new ImageView(NewShare.this);
						iv.setLayoutParams(para);
						iv.setPadding(10, 10, 10, 10);
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						v = iv;
						// The listener is set only on new views; recycled views keep it and just
						// get a new tag and image.
						v.setOnClickListener(li[0]);
					}
					v.setTag(imageSelected.get(position));
					try {
						Bitmap bitmap = ImageUtils.getBitmapSquare(imageSelected.get(position), 150);
						// Each bitmap made here is kept so that onDestroy can recycle it.
						bitmapTmpList.add(bitmap);
						((ImageView) v).setImageBitmap(bitmap);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					return v;
				}
			};
			li[0] = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// ArrayList.remove(Object) compares with equals, so the first entry with that
					// path is removed.
					imageSelected.remove(v.getTag().toString().intern());
					// The thumbnail is redrawn only while images remain, because getAlbum reads
					// index 0; an empty list hides the container.
					if (imageSelected.size() > 0) {
						album.setImageBitmap(getAlbum(imageSelected));
					} else
						continer.setVisibility(View.GONE);
					ba.notifyDataSetChanged();
				}

			};

			lv.setAdapter(ba);
			lv.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(this, R.anim.fade_out)));
		}

	}

	/**
	 * Filled by the image list adapter and emptied by recycle in onDestroy.
	 */
	ArrayList<Bitmap> bitmapTmpList = new ArrayList<Bitmap>();

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (int i = 0; i < bitmapTmpList.size(); i++)
			bitmapTmpList.get(i).recycle();
	}

	/**
	 * One cell per entry of emotionList. Each cell's tag is the emotion code, which
	 * emotionListener inserts at the caret.
	 */
	private class GridAdapter extends BaseAdapter {
		AbsListView.LayoutParams param;

		public GridAdapter() {
			// Cells are an eighth of the screen width on each side.
			param = new AbsListView.LayoutParams(screenWidth / 8, screenWidth / 8);
		}

		@Override
		public int getCount() {
			return Static.emotionList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new ImageView is made for every position, and the view passed in is not reused.
			ImageView iv = new ImageView(NewShare.this);
			iv.setLayoutParams(param);
			iv.setPadding(5, 5, 5, 5);
			iv.setImageResource(Static.emotionMap.get(Static.emotionList.get(position)));
			iv.setTag(Static.emotionList.get(position));
			iv.setOnClickListener(emotionListener);
			return iv;
		}

	}
}
