/*
 * Answers image queries from a static list of picture paths, in which a picture's content URI ends
 * in its index in that list. add writes a real 40x30 single-colour JPEG so that decoders can open
 * it, and withoutPath lists a null entry. query returns every listed picture for the collection
 * URI, or the one at the URI's index, and applies the like or not-like selection. BUCKET_ID gets
 * the parent folder's hash and every other asked-for column gets the path.
 */
package ht;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the system's media store ("media"): the pictures a test put on the device, by path. It answers the
 * columns asked for (DATA, BUCKET_ID = the folder's hash) and a selection "DATA like ?" or "DATA not like ?".
 */
public class MediaStand extends ContentProvider {
	/**
	 * Nothing here clears the list, so indexes keep growing across additions and a URI stays
	 * valid.
	 */
	static final List<String> pictures = new ArrayList<String>();

	/** Writes a small real JPEG at path and lists it in the store; its content URI. */
	static Uri add(File path, int rgb) throws Exception {
		path.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				img.setRGB(x, y, rgb);
		ImageIO.write(img, "jpg", path);
		pictures.add(path.getPath());
		// The URI id is the new entry's index: the third picture added gets .../2.
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (pictures.size() - 1));
	}

	/** Lists a picture that has no file path, as a document provider's may; its content URI. */
	public static Uri withoutPath() {
		pictures.add(null);
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (pictures.size() - 1));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor c = new MatrixCursor(projection);
		List<String> l = pictures;
		if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
			l = Collections.singletonList(pictures.get(Integer.parseInt(uri.getLastPathSegment())));
		for (String p : l) {
			if (selection != null) {
				// "/a/%" matches paths starting /a/ and "%/a/%" matches paths containing /a/,
				// because every % is dropped before the test.
				boolean like = p.startsWith(args[0].replace("%", "")) || args[0].startsWith("%") && p.contains(args[0].replace("%", ""));
				// Under "not like" a row is kept only when it does not match, so the same test
				// serves both selections.
				if (like == selection.contains("not like"))
					continue;
			}
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals(MediaStore.Images.ImageColumns.BUCKET_ID) ? new File(p).getParent().hashCode() : p;
			c.addRow(row);
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the JPEG type, matching what add writes.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
