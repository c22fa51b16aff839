/*
 * Checks the personal card screen for a freshly registered, logged-in account: the name and sex
 * labels, and a QR image. The image's pixels are read out of the bitmap and decoded with ZXing's
 * QR reader. The pure-barcode hint treats the image as holding only an upright code. The decoded
 * text must be the card URL ending in the account's login name.
 */
package ht;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obronix.bean.QQInformation;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;
import com.obronix.index.People;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCardTest extends AppTest {

	@Test
	public void myCardsQrCodeDecodesToMyLoginName() throws Exception {
		QQInformation me = People.register("bc");
		People.logIn(me);
		BarcodeCard card = Robolectric.buildActivity(BarcodeCard.class).setup().get();
		assertEquals(me.Name, ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("女", ((TextView) card.findViewById(R.id.tv_info)).getText().toString());

		Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_barcode)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		// The pixels are copied row by row, with the stride equal to the width, as
		// RGBLuminanceSource expects.
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
				Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		assertEquals("http://url.cn/Q5fGOW?type=user&id=" + me.LoginName, text);
	}
}
