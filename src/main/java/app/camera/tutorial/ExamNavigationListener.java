/*
 * Single callback through which a tutorial page asks its host to open the camera.
 */
package app.camera.tutorial;

/**
 * チュートリアルの最終ページからカメラ画面へ進むための通知先（チュートリアル画面が実装する）。
 */
public interface ExamNavigationListener {
    void moveToCamera();
}
