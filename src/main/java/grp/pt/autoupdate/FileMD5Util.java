/*
 * Computes a file's MD5 by streaming it in 8 KB chunks, returning 32 lowercase hex digits, or null
 * when opening or reading fails.
 */
package grp.pt.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileMD5Util {
	/**
	 * 计算文件的MD5值（32位小写十六进制）
	 */
	public static String getFileMD5(File file){
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len ;
			while((len = in.read(buffer)) != -1){
				digest.update(buffer, 0, len);
			}
			// Signum 1 keeps the 128-bit digest positive, and %032x restores leading zeros that
			// BigInteger drops, so a digest starting 0x0f still yields 32 characters.
			return String.format("%032x", new BigInteger(1, digest.digest())) ;
		} catch (Exception e) {
			e.printStackTrace();
			return null ;
		}
	}
}
