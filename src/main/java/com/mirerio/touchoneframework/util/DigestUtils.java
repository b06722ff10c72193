/*
 * Hashes strings and files into lowercase hex strings with MessageDigest. Text hashing goes
 * through one private helper that takes the algorithm name. File hashing reads the file in
 * 1024-byte chunks and feeds each chunk to the digest. The two file MD5 overloads signal failure
 * differently: the path version returns an empty string, while the File version returns null,
 * including for anything that is not a regular file.
 */
package com.mirerio.touchoneframework.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

  /**
   * Returns null for null or empty input and on any failure, such as an unknown algorithm name.
   */
  private static String digest(String value, String algorithm) {
    if (value != null && value.length() > 0) {
      try {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
        // that charset.
        digest.update(value.getBytes());
        byte digestBytes[] = digest.digest();
        // Create Hex String
        StringBuilder hexString = new StringBuilder();
        for (byte b : digestBytes) {
          // Masking with 0xFF turns a byte of -1 into 255, giving "ff" rather than a sign-extended
          // "ffffffff".
          String hex = Integer.toHexString(0xFF & b);
          // Pads single digits so every byte yields two characters; for example, 0x0a gives "a",
          // which becomes "0a".
          if (hex.length() == 1) {
            hexString.append('0');
          }
          hexString.append(hex);
        }
        return hexString.toString();
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    } else
      return null;
  }

  /**
   * calculate digest use md5  算出md5
   */
    public static String getFileMD5(String filePath) {
    MessageDigest messageDigest = null;
    try {
        messageDigest = MessageDigest.getInstance("MD5");
        try (FileInputStream in = new FileInputStream(filePath)) {
            byte[] buffer = new byte[1024];
            int len;//小于1024 把它以实际的长度输进去
            while ((len = in.read(buffer)) != -1) {//len 当前读取内容
                // Only the len bytes just read are hashed, so a short final read does not pull in
                // leftover bytes from an earlier chunk.
                messageDigest.update(buffer, 0, len);
                //通过这个len 分段读取 分段更新
            }
        }

        byte[] digestBytes = messageDigest.digest();

        StringBuilder result = new StringBuilder();
        for (byte digestByte : digestBytes) {
        // %02x writes two lowercase hex digits per byte, so an MD5 result is always 32 characters.
        result.append(String.format("%02x", digestByte));//按照两位的格式进行格式化的结果
                                                  // byte 对应两位
        }
        return result.toString();
    } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        return "";
    }
  }

  private static String getFileSHA256(String filePath) {
    try (InputStream in = new FileInputStream(filePath)) {
      byte[] bufferRead = new byte[1024];
      int bufReadLength;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      while ((bufReadLength = in.read(bufferRead)) > 0) {
        digest.update(bufferRead, 0, bufReadLength);
      }
      // Each byte of the hash gives two lowercase hex digits.
      byte[] hash = digest.digest();
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < hash.length; i++) {
        hex.append(String.format("%02x", 0xFF & hash[i]));
      }
      return hex.toString();
    } catch (IOException | NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * get md5 for text
   *
   * @return MD5 hash
   */
  public static String getMD5(String value) {
    return digest(value, "MD5");
  }

  /**
   * get sha256 for text
   *
   * @return SHA256 hash
   */
  public static String getSHA256(String value) {
    return digest(value, "SHA-256");
  }

  /**
   * get sha512 for text
   *
   * @return SHA512 hash
   */
  public static String getSHA512(String value) {
    return digest(value, "SHA-512");
  }

  public static String getFileMD5(File file) {
	// Directories and missing paths return null before any reading.
	if (!file.isFile()) {
	    return null;
	}
	char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
	    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	MessageDigest digest = null;
	FileInputStream in = null;
	byte buffer[] = new byte[1024];
	int len;
	try {
	    digest = MessageDigest.getInstance("MD5");
	    in = new FileInputStream(file);
	    while ((len = in.read(buffer, 0, 1024)) != -1) {
		digest.update(buffer, 0, len);
	    }
	    in.close();
	} catch (Exception e) {
	    Log.i("DigestUtils", "get md5 error: " + Log.getStackTraceString(e));
	    try {
		if (in != null) in.close();
	    } catch (IOException ignore) {
	    }
	    return null;
	}
	byte[] bytes = digest.digest();

	char hexChars[] = new char[bytes.length * 2];
	int k = 0;
	for (byte b : bytes) {
	  // Writes the high nibble first: byte 0xA5 gives index 10 and then 5, producing "a5". The &
	  // 0xf drops the sign bits that >>> leaves when a negative byte is promoted to int.
	  hexChars[k++] = hexDigits[b >>> 4 & 0xf];
	  hexChars[k++] = hexDigits[b & 0xf];
	}
	return new String(hexChars);
  }

}
