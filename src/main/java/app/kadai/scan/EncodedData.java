package app.kadai.scan;

/**
 * Holds the licence key that CustomApplication reads at start-up. No key is shipped.
 */
public class EncodedData {

  // ライセンスキー(未設定)
  public static byte[] licenceKeyValue = new byte[0];
}
