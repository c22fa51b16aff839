/*
 * Shows the signed-in user's profile card: name, gender text, an avatar read from local storage,
 * and a QR code that ZXing builds from the TAG_ID prefix followed by the login name. The QR matrix
 * is cropped to remove its quiet zone and turned into black and white pixels. Those pixels fill an
 * ARGB bitmap held in a field, so leaving through the back button can recycle it.
 */
package ht;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.R;

import java.util.Hashtable;

public class BarcodeCard extends Activity{

	private Bitmap bitmap;
	private ImageView ivBarcode;
	private ImageView ivIcon;
	/**
	 * Side length of the requested matrix in pixels; onCreate overwrites it with the cropped size.
	 */
	private int QR_SIZE = 540;
	public final static String TAG_ID = "http://url.cn/Q5fGOW?type=user&id=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_card);
		// The avatar file is named by user id under the root path; a missing or unreadable file
		// gives null, and the layout's image then stays.
		Bitmap icon = BitmapFactory.decodeFile(Static.ROOTPATH+"/"+Config.getUserId()+".jpg");
		((TextView)findViewById(R.id.tv_name)).setText(Config.getUserName());
		((TextView)findViewById(R.id.tv_info)).setText(Config.getUserGender());
		ivBarcode = (ImageView) findViewById(R.id.iv_barcode);
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		
		if(icon!=null)
			ivIcon.setImageBitmap(icon);
		
		try {
			QRCodeWriter writer = new QRCodeWriter();  
			String str = TAG_ID+Config.getUserLoginName();
			writer.encode(str, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);  
			BitMatrix bitMatrix;  
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();  
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");  
			QRCodeWriter qrCodeWriter = new QRCodeWriter();  
			bitMatrix = qrCodeWriter.encode(str, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
			int[] pixels = new int[QR_SIZE * QR_SIZE];
			// For each row the inner loop records the column of that row's first dark module.
			// After the scan, leftBlank holds that column for the last row that has one, which in
			// a QR code lies in the bottom-left finder pattern at the quiet-zone edge.
			int leftBlank = 0;
			for (int i = 0; i < QR_SIZE; i++) {
				for (int j = 0; j < QR_SIZE; j++) {
					if(bitMatrix.get(j, i)){
						leftBlank = j;
						break;
					}
				}
			}
			// The same margin is taken from every side: with leftBlank 30, the 540 pixel square
			// becomes 480, read from offset 30.
			QR_SIZE = QR_SIZE-leftBlank*2;
			pixels = new int[QR_SIZE * QR_SIZE];
			for ( int y = leftBlank; y < QR_SIZE+leftBlank; y++) {  
				for (int x = leftBlank; x < QR_SIZE+leftBlank; x++) {  
					if (bitMatrix.get(x, y)) {  
						pixels[(y- leftBlank) * QR_SIZE + x -leftBlank ] = 0xff000000;  
					} else {  
						pixels[(y- leftBlank) * QR_SIZE + x -leftBlank ] = 0xffffffff;  
					}  
				}  
			}  
			bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);  
			bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
			ivBarcode.setImageBitmap(bitmap);

		} catch (WriterException e) {  
			e.printStackTrace();  
		}
	}

	public void onClickBack (View v){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Recycled before the activity is popped, because no other code in this class releases the
		// bitmap.
		if(bitmap!=null)
			bitmap.recycle();
		super.onBackPressed();
	}
}
