/*
 * Lets the user crop a profile picture in an IconChosser, which starts from the static photoPath,
 * and saves it when OK is pressed. With a QQ or phone login, the bytes are uploaded together with
 * the service ID, check key and user ID; the handler stores the bytes locally and closes the
 * screen when Result is 1, otherwise it shows a toast. Without either login, the bytes are only
 * handed to HuiHuiPhoneInformationActivity.data and the screen closes. getFace and toRoundCorner
 * are bitmap helpers for cropping and rounding corners.
 */
package com.obronix.expositionapp;

import CustomClass.ImageUtils;

import NvWa.Network.HttpClients;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.common.Storage;
import com.obronix.login.HuiHuiPhoneInformationActivity;

import custom.view.IconChosser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class BindPhotoActivity extends BaseActivity {

	/**
	 * Static, so the value outlives any one instance; onCreate reads photoPath, and getFace reads
	 * photo.
	 */
	public static String photoPath = "";
	public static Bitmap photo = null;
	private IconChosser icon;
	View v_select = null;
	ImageView v_photo = null;
	boolean mIsFirst = true;
	float durationX = 0.0f;
	float durationY=0.0f;
	float origialLengthX=0.0f;
	float origialLengthY =0.0f;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindphoto_main);
		icon = (IconChosser)findViewById(R.id.iconChosser1);			
		icon.setImageSrc(photoPath);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch(v.getId())
		{
		case R.id.btn_ok:
			final Dialog dialog;
			dialog = Config.createLoadingDialog(BindPhotoActivity.this, "图片上传中..",true);
			dialog.show();
			// The OK button is made unfocusable while the upload runs and made focusable again at
			// the end of the handler.
			findViewById(R.id.btn_ok).setFocusable(false);
			final byte[] images=ImageUtils.getBytes(icon.getIcon());
			// A QQ login is checked before a phone login, so if both report true, only the QQ
			// branch runs.
			if(Config.isQQlogined())
			{	 HashMap<String, Object> map = new HashMap<>();
			 map.put("serviceid", Config.getUniqueID());
			 map.put("checkkey", Config.getUserCheckKey());
			 map.put("figure", images);
			 map.put("userid", Config.getUserId());
			 
			 HttpClients.UploadData("https://service.example/Exhibition/User/UploadUserFigure",
						 map,QQInformation.class,new Handler(){
							@Override
							public void handleMessage(Message msg) {
								Bundle b = msg.getData();
								// Type 0 means a parsed QQInformation arrived under "Data"; any
								// other Type is treated like a busy server.
								int type = b.getInt("Type");
								if (type == 0) {
									QQInformation tel = (QQInformation) b.getSerializable("Data");
									if (tel.Result == 1) {	
										// The saved file is named after the QQ account ID, while
										// the phone branch below uses the phone account ID.
										Storage.saveFile(Config.getQQInfo().ID+".jpg", images);
										finish();
									} else {
										Toast.makeText(BindPhotoActivity.this, "服务器忙，请稍后再试.",
												Toast.LENGTH_SHORT).show();
										
									}
								} else {
									Toast.makeText(BindPhotoActivity.this, "服务器忙，请稍后再试.",
											Toast.LENGTH_SHORT).show();
									
								}
								findViewById(R.id.btn_ok).setFocusable(true);
								dialog.dismiss();
															
							}
							 },6000);
	
			}else if(Config.isPhonelogined())
			{
				 HashMap<String, Object> map = new HashMap<>();
				 map.put("serviceid", Config.getUniqueID());
				 map.put("checkkey", Config.getUserCheckKey());
				 map.put("figure", images);
				 map.put("userid", Config.getUserId());
				 
				 HttpClients.UploadData("https://service.example/Exhibition/User/UploadUserFigure",
							 map,QQInformation.class,new Handler(){
								@Override
								public void handleMessage(Message msg) {
									Bundle b = msg.getData();
									int type = b.getInt("Type");
									if (type == 0) {
										QQInformation tel = (QQInformation) b.getSerializable("Data");
										if (tel.Result == 1) {	
											Storage.saveFile(Config.getPhoneInfo().ID+".jpg", images);
											finish();
										} else {
											Toast.makeText(BindPhotoActivity.this, "服务器忙，请稍后再试.",
													Toast.LENGTH_SHORT).show();
											
										}
									} else {
										Toast.makeText(BindPhotoActivity.this, "服务器忙，请稍后再试.",
												Toast.LENGTH_SHORT).show();
										
									}
									findViewById(R.id.btn_ok).setFocusable(true);
									dialog.dismiss();
																
								}
								 },6000);
			//此处为手机号码绑定后，在个人页面中的头像上传
			}else {
				// Nothing is uploaded on this path; the bytes are only stored in a static field of
				// another activity.
				HuiHuiPhoneInformationActivity.data= images;
				finish();
				findViewById(R.id.btn_ok).setFocusable(true);
				dialog.dismiss();	
			}
			break;
		}
	}
	
	/**
	 * Maps the selection frame from screen coordinates into bitmap pixels by scaling each offset
	 * by bitmap size over view size. Example: a 1000 px wide photo shown 500 px wide, with the
	 * frame 100 px right of the photo's left edge and 200 px wide, gives x = 200 and w = 400.
	 * Multiplying before dividing keeps integer precision. Returns null, with a toast, when the
	 * square would leave the bitmap.
	 */
	byte[] getFace()
	{
		Matrix m = new Matrix();
		m.postScale(280.0f / photo.getWidth(), 280.0f / photo.getHeight());
		//裁剪出来的坐标，以舞台（显示框）的左上角为原点，但实际位图上的左上角才是真正的原点，故需换算
		int x = (v_select.getLeft() - v_photo.getLeft()) * photo.getWidth()/ v_photo.getWidth();
		int y = (v_select.getTop() - v_photo.getTop()) * photo.getHeight() / v_photo.getHeight();
		//裁剪出来的长宽
		int w = v_select.getWidth() * photo.getWidth()
				/ v_photo.getWidth();
		// The crop is always square, so only the width is scaled.
		int h = w;

		if (x < 0 || y < 0 || x + w > photo.getWidth() || y + h > photo.getHeight()) {
			
			Toast.makeText(this, "图片未填充完全", Toast.LENGTH_SHORT).show();
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(photo, x, y, w, h);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray(); 
	}
	
	//圆角位图
    Bitmap toRoundCorner(Bitmap bitmap, int pixels) 
    { 
                    // Paints an opaque rounded rectangle on a transparent ARGB canvas, then draws
                    // the bitmap with SRC_IN, so source pixels survive only inside the rectangle
                    // and the corners stay transparent. pixels is the corner radius on both axes.
                    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap 
                                    .getHeight(), Bitmap.Config.ARGB_8888); 
                    Canvas canvas = new Canvas(output); 

                    // Only the alpha of this color matters, since SRC_IN replaces the color with
                    // the bitmap's pixels.
                    final int color = 0xff424242; 
                    final Paint paint = new Paint(); 
                    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap 
                                    .getHeight()); 
                    final RectF rectF = new RectF(rect); 
                    final float roundPx = pixels; 

                    paint.setAntiAlias(true); 
                    canvas.drawARGB(0, 0, 0, 0); 
                    paint.setColor(color); 
                    canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 

                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
                    canvas.drawBitmap(bitmap, rect, rect, paint); 

                    return output; 
    }
}
