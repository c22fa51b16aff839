/*
 * Runs a list query, then fetches a picture 100 wide, uploads it over https as a newly registered
 * user's figure, and checks that the picture served for that user's id matches the upload byte for
 * byte.
 */
package NvWa.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obronix.bean.Exhibition;
import com.obronix.bean.QQInformation;
import com.obronix.expositionapp.AppTest;
import com.obronix.index.People;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The app's wire format (PostData, UploadData over https, DownFile) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest extends AppTest {
	private static final String ROOT = "http://service.example/Exhibition/";

	@Test
	public void postUploadAndDownloadSpeakTheStandInsFormat() throws Exception {
		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("page", 1);
		query.put("type", "市场");
		// Filters left empty are still sent; the list must hold exactly the two entries of that
		// category.
		query.put("citycode", "");
		query.put("time", "");
		query.put("orderby", "");
		query.put("key", "");
		Exhibition[] markets = standIn(ROOT + "Home/List", query, Exhibition[].class);
		assertEquals(2, markets.length);
		for (Exhibition e : markets)
			assertEquals("市场", e.CateName);

		HashMap<String, Object> small = new HashMap<String, Object>();
		small.put("id", "ex01");
		small.put("width", 100);
		byte[] figure = picture(ROOT + "Home/Image", small);
		assertTrue(figure.length >= 100);
		QQInformation user = People.register("线");
		// The upload is sent with the new user's session fields plus the picture bytes under
		// figure.
		HashMap<String, Object> upload = People.session(user);
		upload.put("figure", figure);
		assertEquals(1, standIn(true, "https://service.example/Exhibition/User/UploadUserFigure", upload, QQInformation.class).Result);

		HashMap<String, Object> mine = new HashMap<String, Object>();
		mine.put("id", user.ID);
		assertArrayEquals(figure, picture(ROOT + "Home/Image", mine));
	}
}
