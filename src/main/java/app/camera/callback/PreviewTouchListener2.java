package app.camera.callback;

/**
 * タッチリスナ（AndroidProcessImageSH01D のフォーカス用）。PreviewTouchListener と同じくタッチを消費しない。
 */
public class PreviewTouchListener2 extends PreviewTouchListener {
}
