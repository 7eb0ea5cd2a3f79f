/*
 * Hashes the UTF-8 bytes of an address with MD5 and formats the 128-bit result as 32 lowercase hex
 * digits.
 */
package com.aliyun.imageload.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 用地址的MD5（32位十六进制）作为缓存文件名
 */
public class Md5FileNameGenerator {

	public String generate(String imageUri) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(imageUri.getBytes("UTF-8"));
			// Signum 1 keeps the value positive, and %032x restores leading zeros that BigInteger
			// drops.
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 must exist on every Java platform, so these checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
