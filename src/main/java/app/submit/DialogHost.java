package app.submit;

/**
 * ボタン付きのダイアログ（EmptyClickListener など）を出す送信ダイアログ。
 */
public interface DialogHost {
}
