/*
 * Encrypts and decrypts strings with AES-CBC, using a key and an IV derived from one constant, so
 * equal inputs always give equal lowercase hex outputs. encrypt turns the UTF-8 bytes into
 * ciphertext and then into hex through toHexString. decrypt parses the hex pairs back into bytes
 * and reverses the cipher. Each call builds a fresh Cipher through newCipher, and any failure
 * becomes null instead of an exception.
 */
package app.kadai.scan;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 会員コード・セッションキー・認証キーの暗号化と復号。
 * 同じ平文は常に同じ暗号文になり（DAO は暗号文で検索する）、暗号文は16進数の英数字だけなので
 * SQL の文字列リテラルにそのまま入れられる。
 */
public class CipherUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	// 固定の文字列から鍵と IV を導出する（SHA-256 の前半16バイトが鍵、後半16バイトが IV）
	private static final String KEY_SOURCE = "app.kadai.scan.CipherUtil";

	/**
	 * 暗号化して16進数の文字列で返す。null は null のまま、失敗した場合も null。
	 */
	public static String encrypt(Context context, String plain) {
		if (plain == null) {
			return null;
		}
		try {
			Cipher cipher = newCipher(Cipher.ENCRYPT_MODE);
			// PKCS5 padding rounds the output up to whole 16-byte blocks: a 10-byte code becomes
			// 16 bytes, which is 32 hex characters.
			return toHexString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * encrypt の結果を元に戻す。null、16進数でない文字列、復号できない値は null。
	 */
	public static String decrypt(Context context, String encrypted) {
		// An odd length cannot be made of hex pairs, so it is rejected before any parsing.
		if (encrypted == null || encrypted.length() % 2 != 0) {
			return null;
		}
		try {
			byte[] bytes = new byte[encrypted.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				// Each pair is read in base 16 and then cast: "4f" becomes 79, and "ff" becomes
				// -1. A pair such as "zz" throws NumberFormatException, which is caught below.
				bytes[i] = (byte) Integer.parseInt(encrypted.substring(i * 2, i * 2 + 2), 16);
			}
			Cipher cipher = newCipher(Cipher.DECRYPT_MODE);
			// Input that doesn't decrypt to valid padding throws here and returns null.
			return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 会員コードを DB に保存する形（暗号文）にする。
	 */
	public static String toMemberCode(Context context, String memberCode) {
		// The same as encrypt, so a search value encrypted here equals the stored value.
		return encrypt(context, memberCode);
	}

	/**
	 * バイト列を小文字の16進数の文字列にする。
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff prints negative bytes without a sign: -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static Cipher newCipher(int mode) throws Exception {
		// The digest is recomputed on every call; SHA-256 always gives 32 bytes, which both
		// copyOfRange calls rely on.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
		SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
		IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key, iv);
		return cipher;
	}
}
