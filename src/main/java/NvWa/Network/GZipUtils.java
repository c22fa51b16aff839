/*
 * GZIP-compresses and decompresses byte arrays entirely in memory.
 */
package NvWa.Network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 压缩与解压，请求和回复的 JSON 都经过它。
 */
public class GZipUtils {

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		gos.write(data);
		// Closing writes the GZIP trailer into bos; reading bos before this would return
		// incomplete data.
		gos.close();
		return bos.toByteArray();
	}

	/** 不是 GZIP 的数据抛出 IOException */
	public static byte[] decompress(byte[] data) throws IOException {
		GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Reads in 4096-byte chunks until -1, because the decompressed size is not known in
		// advance.
		while ((len = gis.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		gis.close();
		return bos.toByteArray();
	}
}
