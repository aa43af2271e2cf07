/*
 * Compresses and expands byte arrays in memory with java.util.zip deflate streams, which write and
 * read zlib-wrapped deflate data.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * データ圧縮ユーティリティーです。
 */
public final class CompressDataUtil {

	/**
	 * 引数のデータに対し、圧縮を行ったデータを生成します。
	 * 
	 * @param b
	 *            圧縮対象のデータ
	 * @return 圧縮済みデータ
	 * @throws IOException
	 */
	public static byte[] compressGZIP(byte[] b) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream gos = new DeflaterOutputStream(bos);
		gos.write(b);
		// finish flushes the last compressed block into the buffer before its bytes are taken.
		gos.finish();
		gos.close();
		return (bos.toByteArray());
	}

	/**
	 * 引数のデータに対し、展開を行ったデータを生成します。
	 * 
	 * @param compressedData
	 *            展開対象のデータ
	 * @return 展開後のデータ
	 * @throws IOException
	 */
	public static byte[] uncompressGZIP(byte[] compressedData)
			throws IOException {

		ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
		InflaterInputStream gis = new InflaterInputStream(bis);

		// データを読み込み、展開
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			// Reads in 4096-byte chunks until the inflater reports end of data with -1.
			while ((len = gis.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, len);
			}
		} finally {
			// Closing in finally releases the inflater even when corrupt input makes read throw.
			gis.close();
		}

		return os.toByteArray();
	}
}
