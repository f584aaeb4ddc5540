package app.kadai.scan;

/**
 * 撮影リトライの回数。RetryCounter.retryCount は AppConstants.retryCount と同じ変数。
 */
public class RetryCounter extends AppConstants {
}
