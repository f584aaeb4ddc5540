/*
 * Captures a photo through an external camera app, lets the user adjust a four-point crop frame
 * over a quarter-scale preview, and writes a cropped, perspective-corrected, filtered image whose
 * path becomes the activity result. launchCamera fills the shared ExternalCameraHelper and starts
 * the camera. onActivityResult passes the helper's URI to onPhotoCaptured, which runs
 * LoadPhotoTask and seeds the frame with detectCropPoints. CaptureListener validates the frame and
 * runs CropImageTask. The busy and touching flags, shown through setBusyState, keep loads, crops
 * and frame drags from overlapping, and the capture state survives recreation through
 * saved-instance state.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import app.ui.BaseGuardActivity;
import app.camera.dialog.ErrorNotifier;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.ImageUtil;
import app.lib.base.shared.common.ui.util.camera.ExternalCameraHelper;
import app.lib.base.shared.common.ui.util.camera.FileCameraHelper;
import app.lib.base.shared.common.ui.util.camera.UriCameraHelper;
import app.submit.HeaderView;
import app.ui.ExternalCameraCancelListener;
import app.ui.ExternalCameraRetryListener;
import app.rate.AppEnumUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import jp.co.norvivel.fourskills.camera.R;

import me.pqpo.smartcropperlib.SmartCropper;
import me.pqpo.smartcropperlib.view.CropImageView;

/**
 * 写真取得_外部カメラActivityクラス。
 */
public class A022ExternalCameraActivity extends BaseGuardActivity implements ExternalCameraHelper.Callback {
    public static final int REQUEST_NONE = 0;

    /**
     * Chosen once per activity by API level: below 24 (N) the file-based helper, otherwise the
     * URI-based one. Its requestCode, photoPath, photoUri and callback describe only the capture
     * in flight, because onActivityResult and onDestroy reset it.
     */
    public final ExternalCameraHelper cameraHelper = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? new FileCameraHelper() : new UriCameraHelper();

    /**
     * May be null after onDestroy, which is why setBusyState checks it before touching the header
     * controls.
     */
    public HeaderView header = null;

    /**
     * Set by onPhotoCaptured and cleared by launchCamera and discardPhoto. While null, the rotate
     * button does nothing and discardPhoto skips deletion.
     */
    public Uri imageUri = null;       // 撮影画像のURI（状態保存対象）
    /**
     * Holds one of 0, 90, 180 or 270. LoadPhotoTask adds 90 for landscape images and the rotate
     * button adds 180 modulo 360, so a landscape photo goes 90, then 270, then 90. CropImageTask
     * uses it so the full-size decode matches the preview.
     */
    public int imageRotation = 0;     // 画像の回転角度（状態保存対象）

    /**
     * Created lazily as a 3x4 RGB_565 bitmap. CaptureListener compares the shown bitmap with it to
     * tell that no real photo is loaded.
     */
    public Bitmap photoBitmap = null;  // 画像未取得時に表示するプレースホルダー。onDestroyの際にrecycleする。
    /**
     * Comes from the launching intent and is passed to CropImageTask as its output directory.
     */
    public String saveDirectory = null;  // 生成したファイルの保存先ディレクトリ

    /**
     * onResume auto-launches the camera only while this is true. Restored state defaults it to
     * false, so a recreated screen does not relaunch.
     */
    public boolean firstShown = true;  // 初回表示判定フラグ（状態保存対象）
    /**
     * While true, onResume shows the take guide instead of the camera, and onBackPressed discards
     * the photo instead of closing the guide.
     */
    public boolean showHelp = false;    // ヘルプ表示判定フラグ。ヘルプ表示時true (Arg)
    /**
     * Starts equal to showHelp. After a photo loads, onPhotoCaptured shows the crop guide while it
     * is true; closing the crop guide clears it.
     */
    public boolean displayCropGuide = false;  // 画像読込後のトリミング枠表示判定フラグ。表示時true (Arg)

    /**
     * Drawable ids picked in onCreate from the app code. Both are 0 for an unknown code, and then
     * showGuide matches the crop branch first for either guide.
     */
    public int guideTakeRes;
    public int guideCropRes;

    // ---------- イベントハンドラ ----------

    public final View.OnClickListener takeGuideClickListener = new View.OnClickListener() {
        // Handles a tap on the help guide shown before the first capture. It clears firstShown and
        // showHelp so onResume does not launch again and back navigation works normally, then
        // hides the guide and starts the camera.
        @Override
        public void onClick(View v) {
            if (busy || touching) return;

            firstShown = false;
            showHelp = false;
            showGuide(A022ExternalCameraActivity.this, guideTakeRes, false);

            launchCamera(A022ExternalCameraActivity.this, A022ExternalCameraActivity.this);
        }
    };

    public final View.OnClickListener cropGuideClickListener = new View.OnClickListener() {
        // Not gated by busy, so the crop guide can be closed while a load or crop runs.
        // onBackPressed also calls it directly.
        @Override
        public void onClick(View v) {
            displayCropGuide = false;  // 読込直後の表示フラグをリセット
            showGuide(A022ExternalCameraActivity.this, guideCropRes, false);
        }
    };

    /**
     * 写真イベント。
     * 下記の処理を含む。
     * * ビジー状態でタッチイベントが来た場合はOnClickListenerに届かないようにリセットする
     * * タッチ開始でビジー状態に遷移する
     * * タッチ終了でビジー状態を解除する
     */
    public boolean touching = false;  // クロップ枠の操作中フラグ
    /**
     * DOWN and MOVE go to the crop view's own onTouchEvent, and its return value counts as
     * dragging. Any other action counts as not dragging. Returning false lets the event continue
     * to the view's normal handling.
     */
    public final View.OnTouchListener photoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            // クロップ処理中に再度タッチイベントが来た場合、ビジー状態なのにOnClickListenerに届いてしまうのでリセットする
            if (busy) {
                // Clearing the flag here keeps a drag cut off by a load from leaving touching
                // stuck at true, which would block every gated button.
                touching = false;
                return true;
            }

            boolean current;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    current = view.onTouchEvent(event);
                    break;
                default:
                    current = false;
                    break;
            }

            // setBusyState is called only when the dragging state flips, so a drag disables the
            // buttons once and the release enables them again.
            if (current != touching) {
                touching = current;
                setBusyState(current);  // 操作中はビジー状態に遷移する
            }

            return false;
        }
    };

    public final View.OnClickListener retakeListener = new View.OnClickListener() {
        // launchCamera drops the current imageUri and rotation before the camera starts, so the
        // photo on screen is abandoned.
        @Override
        public void onClick(View view) {
            // 既にローディング中orクロップエディタ操作中であれば何もしない
            if (busy || touching) return;

            launchCamera(A022ExternalCameraActivity.this, A022ExternalCameraActivity.this);
        }
    };

    /**
     * Turns the preview and its crop frame by 180 degrees in place; the full-size image is turned
     * later in CropImageTask through imageRotation.
     */
    public final View.OnClickListener rotateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 既にローディング中orクロップエディタ操作中であれば何もしない
            if (busy || touching) return;

            // パラメータチェック。画像が取得されているか
            if (imageUri == null) {
                return;
            }

            CropImageView cropImg = ((CropImageView) findViewById(R.id.a022_img_photo));
            Bitmap bitmap = cropImg.getBitmap();
            if (bitmap != null) {
                try {
                    // 回転処理
                    Matrix matrix = new Matrix();
                    // The rotation is about the origin, but createBitmap shifts the result back
                    // into positive bounds, so a 180-degree turn keeps the width and height.
                    matrix.postRotate(180);
                    // The new bitmap is built and shown before the finally block recycles the old
                    // one, so the view never holds a recycled bitmap. The frame is detected again
                    // because the old corner positions are now flipped.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    cropImg.setImageBitmap(rotatedBitmap);

                    // 回転後の画像でトリミング枠を再検出する
                    cropImg.setCropPoints(detectCropPoints(A022ExternalCameraActivity.this, rotatedBitmap));

                    // イメージの回転角度を更新
                    imageRotation = (imageRotation + 180) % 360;
                } finally {
                    // 画像メモリ開放
                    bitmap.recycle();
                }
            }
        }
    };

    /**
     * Opens the crop guide on demand; showGuide attaches cropGuideClickListener so a tap closes it
     * again.
     */
    public final View.OnClickListener guideToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy || touching) return;

            showGuide(A022ExternalCameraActivity.this, guideCropRes, true);
        }
    };

    /**
     * A single instance is shared by the OK button; each tap creates a new CaptureTask and
     * CropImageTask.
     */
    public final CaptureListener okListener = new CaptureListener();

    /**
     * OKボタン：トリミング枠で画像を切り出して保存する。
     */
    public class CaptureListener implements View.OnClickListener {
        public final A022ExternalCameraActivity activity = A022ExternalCameraActivity.this;

        /**
         * 切り出し結果の受け取り（失敗時の再撮影・戻るダイアログのボタンが参照する）。
         */
        public abstract class CaptureTask implements ResultCallback {
            /**
             * Held weakly so a crop that outlives the screen does not keep the activity from being
             * collected. The listener field gives the retry and cancel dialog listeners access to
             * the enclosing CaptureListener.
             */
            public final Reference<A022ExternalCameraActivity> activityRef;
            public final CaptureListener listener = CaptureListener.this;

            public CaptureTask(Reference<A022ExternalCameraActivity> activityRef) {
                this.activityRef = activityRef;
            }
        }

        /**
         * Checks run in this order: a real photo must be loaded, checkCropPoints must accept and
         * reorder the frame, the view must allow the crop, and the skew must be within limits.
         * Each failure re-enables the buttons and reports ERR0039 or ERR0040.
         */
        @Override
        public void onClick(final View v) {
            // 既にローディング中orクロップエディタ操作中であれば何もしない
            if (busy || touching) return;

            // クロッピング中のグレーアウト状態に遷移
            busy = true;
            // busy is set before any check so a second tap during a crop returns at the guard
            // above.
            setBusyState(true);

            CropImageView cropImg = ((CropImageView) findViewById(R.id.a022_img_photo));

            // パラメータチェック。画像が取得できているか
            Bitmap bitmap = cropImg.getBitmap();
            // Equality with the placeholder means no photo was loaded, for example after a failed
            // load left the placeholder on screen.
            if (bitmap == null || bitmap.equals(photoBitmap)) {
                // クロッピング終了
                busy = false;
                setBusyState(false);

                new ErrorNotifier("ERR0039", A022ExternalCameraActivity.this, 1);
                return;
            }

            // クロップ座標の取得
            Point[] cropPoints = cropImg.getCropPoints();
            // Returns null for a frame the view rejects; otherwise the same points, rotated so the
            // one closest to the origin comes first.
            cropPoints = checkCropPoints(cropImg, cropPoints);

            if (cropPoints != null && cropImg.canRightCrop()) {
                // 左辺の長さ、右辺の長さの差異を算出（トリミングが左右の辺を比較して斜めになりすぎていないかチェック）
                int heightLeft = Math.abs(cropPoints[3].y - cropPoints[0].y);
                // With the top-left point first, indices are read as top-left, top-right,
                // bottom-right and bottom-left, giving the left and right side heights and the top
                // and bottom side widths.
                int heightRight = cropPoints[2].y - cropPoints[1].y;

                // 上辺の長さ、下辺の長さの差異を算出（トリミングが上下の辺を比較して斜めになりすぎていないかチェック）
                int widthUpper = cropPoints[1].x - cropPoints[0].x;
                int widthUnder = cropPoints[2].x - cropPoints[3].x;

                // Relative difference between opposite sides. Heights of 400 and 300 give 1 -
                // 300/400 = 0.25, which is over the limit; 400 and 320 give 0.2, which passes.
                float checkHeight = 1f - ((float)Math.min(heightLeft, heightRight) / Math.max(heightLeft, heightRight));
                float checkWidth = 1f - ((float)Math.min(widthUpper, widthUnder) / Math.max(widthUpper, widthUnder));

                // 危険域（大きく斜めが入る）
                float dangerZonePossition = 0.22f;

                // Either pair of sides differing by more than 22 percent rejects the frame as too
                // slanted.
                if (checkHeight > dangerZonePossition || checkWidth > dangerZonePossition) {
                    // クロッピング終了
                    busy = false;
                    setBusyState(false);

                    new ErrorNotifier("ERR0040", A022ExternalCameraActivity.this, 1);
                    return;
                }

                // 仮撮影画像をクリーンアップ
                if (null != photoBitmap && !photoBitmap.isRecycled()) {
                    // The placeholder is no longer needed once a real crop starts; the field is
                    // nulled so getPlaceholderBitmap would create a fresh one.
                    photoBitmap.recycle();
                    photoBitmap = null;
                }

                // トリミングガイドクリア
                ((ImageView)findViewById(R.id.a022_img_guide)).setImageDrawable(null);

                // The crop result may arrive after the activity is gone, so the callback reaches
                // it only through this weak reference.
                final WeakReference<A022ExternalCameraActivity> activityRef = new WeakReference<>(A022ExternalCameraActivity.this);
                // The preview bitmap bounds and the frame points are both in quarter-scale preview
                // coordinates; CropImageTask scales them up to the full image.
                new CropImageTask(
                        v.getContext(),
                        cameraHelper,
                        imageUri,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        cropPoints,
                        imageRotation,
                        saveDirectory,
                        new CaptureTask(activityRef) {
                            @Override
                            public void onImageCropped(String filePath) {
                                // A non-null path means the image was written. The path goes back
                                // under the extra key with RESULT_OK and the screen finishes. A
                                // null path re-enables the buttons and offers retry or return.
                                if (filePath != null) {
                                    // 保存したファイルのパスを返して終了
                                    A022ExternalCameraActivity activity = activityRef.get();
                                    Intent intent = new Intent();
                                    intent.putExtra("extra_key_ret_prepared_file_path", filePath);
                                    setResult(Activity.RESULT_OK, intent);
                                    activity.finish();
                                } else {
                                    // クロッピング終了
                                    busy = false;
                                    setBusyState(false);

                                    DialogUtil.showAlertWithNegative(
                                            activityRef.get(),
                                            getString(R.string.a022_dialog_load_photo_failed_title),
                                            getString(R.string.a022_dialog_load_photo_failed_message),
                                            getString(R.string.a022_dialog_load_photo_failed_retry),
                                            new ExternalCameraRetryListener(this),
                                            getString(R.string.a022_dialog_load_photo_failed_return),
                                            new ExternalCameraCancelListener(this)
                                    );
                                }
                            }
                        }
                ).execute();
                // The result arrives later through onImageCropped, so busy stays set until then.
                return;  // OK処理のイベントここまで
            }

            // クロッピング終了
            busy = false;
            // Reached when checkCropPoints returned null or the view refused the crop.
            setBusyState(false);

            new ErrorNotifier("ERR0039", A022ExternalCameraActivity.this, 1);
        }
    }

    /**
     * Wired up only when the same device check that picks the layout is true. Confirming discards
     * the photo and finishes with RESULT_CANCELED; declining only dismisses the dialog.
     */
    public final View.OnClickListener autoModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 既にローディング中orクロップエディタ操作中であれば何もしない
            if (busy || touching) return;

            final WeakReference<Context> contextRef = new WeakReference<>(A022ExternalCameraActivity.this);
            final WeakReference<A022ExternalCameraActivity> activityRef = new WeakReference<>(A022ExternalCameraActivity.this);

            DialogUtil.showAlertWithNegative(
                contextRef.get(),
                // 上部画像
                null,
                // メッセージ文言
                getString(R.string.a022_dialog_change_auto_mode),
                // 左側ボタン
                getString(R.string.dialog_question_left_button),
                // 左側ボタンクリック時処理：撮影画像を破棄して戻る
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // 撮影画像を破棄して戻る
                        discardPhoto(activityRef.get());
                    }
                },
                // 右側ボタン
                getString(R.string.dialog_question_right_button),
                // 右側ボタンクリック時処理：何もしない
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // キャンセルし、何もしない
                        dialog.dismiss();
                    }
                }
            );
        }
    };

    // ---------- render methods ----------

    public final Bitmap getPlaceholderBitmap() {
        // Lazy creation checked twice with a lock on the activity in between, so concurrent
        // callers share one bitmap. Callers that recycle it also null the field, so the next call
        // creates a new one instead of returning a recycled bitmap.
        Bitmap bitmap = photoBitmap;
        if (bitmap == null) {
            synchronized (this) {
                bitmap = photoBitmap;
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(3, 4, Bitmap.Config.RGB_565);
                    photoBitmap = bitmap;
                }
            }
        }

        return bitmap;
    }

    /**
     * Only enables or disables controls: the header and the retake, rotate, guide and OK buttons.
     * Callers set the busy flag themselves, and the touch handler changes only the controls.
     */
    public final void setBusyState(boolean isBusy) {
        if (null != header) {
            if (isBusy) {
                header.disableControls();
            }
            else {
                header.enableControls();
            }
        }
        findViewById(R.id.a022_btn_retake).setEnabled(!isBusy);
        findViewById(R.id.a022_btn_rotate).setEnabled(!isBusy);
        findViewById(R.id.a022_btn_guide).setEnabled(!isBusy);
        findViewById(R.id.a022_btn_ok).setEnabled(!isBusy);
    }

    /** ローディング画面フラグ。 */
    public boolean busy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same device check also decides the bottom bar padding and whether the mode-change
        // button gets a listener.
        setContentView(AppEnumUtils.isGooglePlayAvailable() ? R.layout.a022_external_camera_chu_device : R.layout.a022_external_camera);

        // 学年コードに基づいたガイド画像設定
        switch (AppDataHelper.getUserString("app_Cd")) {
            // App codes "0" to "4" each select a pair of take and crop guide drawables.
            case "0":
                guideTakeRes = R.drawable.manual_chuzemi_take;
                guideCropRes = R.drawable.manual_chuzemi_crop;
                break;
            case "1":
                guideTakeRes = R.drawable.manual_kozemi_take;
                guideCropRes = R.drawable.manual_kozemi_crop;
                break;
            case "2":
                guideTakeRes = R.drawable.manual_shozemi_take;
                guideCropRes = R.drawable.manual_shozemi_crop;
                break;
            case "3":
                guideTakeRes = R.drawable.manual_chumoshi_take;
                guideCropRes = R.drawable.manual_chumoshi_crop;
                break;
            case "4":
                guideTakeRes = R.drawable.manual_four_skills_take;
                guideCropRes = R.drawable.manual_four_skills_crop;
                break;
            default:
                // An unknown code leaves both ids at 0; see showGuide for how that resolves.
                guideTakeRes = 0;
                guideCropRes = 0;
                break;
        }

        // 端末種別に応じてレイアウト変更
        if (AppEnumUtils.isGooglePlayAvailable()) {
            // 下部ボタンバーの上下余白を変更
            final int btnPadV = getResources().getDimensionPixelSize(R.dimen.a022_bottom_btn_padding_for_ct2);
            // Vertical padding of the button bar and its divider is replaced for the alternate
            // layout; horizontal padding is kept.
            View scrBtnBar = findViewById(R.id.a022_view_bottom_btn_bar);
            scrBtnBar.setPadding(scrBtnBar.getPaddingLeft(), btnPadV, scrBtnBar.getPaddingRight(), btnPadV);
            final int grayPadV = getResources().getDimensionPixelSize(R.dimen.a022_bottom_btn_anti_padding_for_ct2);
            View scrBtnBarBoundary = findViewById(R.id.a022_view_bottom_divider);
            scrBtnBarBoundary.setPadding(scrBtnBarBoundary.getPaddingLeft(), grayPadV, scrBtnBarBoundary.getPaddingRight(), grayPadV);
        }

        // インテントから引数を取得
        Intent intent = getIntent();
        // saveDirectory may be null if the extra is absent. The help flag defaults to false.
        saveDirectory = intent.getStringExtra("extra_key_arg_image_save_directory");
        showHelp = intent.getBooleanExtra("extra_key_arg_help_dialog_flg", false);
        // When help is requested, the crop guide is also shown once after the first photo loads.
        displayCropGuide = showHelp;

        // ローディング画面
        String appCd = AppDataHelper.getUserString("app_Cd");
        // Created after setContentView because it attaches to the inflated layout.
        header = new HeaderView(this, appCd);

        // ヘッダータイトル・画面ID設定
        AppDataHelper.setHeaderTitle(this);
        AppDataHelper.saveScreenId(this, "a022");

        // イベントハンドラの対応付け
        findViewById(R.id.a022_img_photo).setOnTouchListener(photoTouchListener);
        // The OK button uses the shared CaptureListener instance, and the photo view gets a touch
        // listener rather than a click listener.
        findViewById(R.id.a022_btn_retake).setOnClickListener(retakeListener);
        findViewById(R.id.a022_btn_rotate).setOnClickListener(rotateListener);
        findViewById(R.id.a022_btn_guide).setOnClickListener(guideToggleListener);
        findViewById(R.id.a022_btn_ok).setOnClickListener(okListener);
        // Without this check the mode-change button stays without a listener in the other layout.
        if (AppEnumUtils.isGooglePlayAvailable()) {
            findViewById(R.id.a022_btn_change_auto_mode).setOnClickListener(autoModeListener);
        }

    }

    /**
     * Both image views are cleared before the placeholder is recycled, so neither view is left
     * holding a recycled bitmap.
     */
    @Override
    public void onDestroy() {
        // 画面表示画像をクリーンアップ
        ((ImageView)findViewById(R.id.a022_img_photo)).setImageDrawable(null);
        ((ImageView)findViewById(R.id.a022_img_guide)).setImageDrawable(null);

        // カメラヘルパー
        cameraHelper.reset();

        // フィールドクリーンアップ
        if (null != photoBitmap && !photoBitmap.isRecycled()) {
            // The field is not nulled here, because the activity is being destroyed.
            photoBitmap.recycle();
        }
        header = null;
        imageUri = null;
        saveDirectory = null;

        // super.onDestroy runs last, after the views it tears down have already been cleared here.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // onResume also runs when the camera app returns; by then firstShown is false, so the
        // camera is not launched again.
        super.onResume();

        if (firstShown) {
            // With help on, firstShown stays true until the take guide is tapped, so the guide
            // reappears on every resume until then.
            if (showHelp) {
                // ヘルプ表示のためのガイド表示
                showGuide(this, guideTakeRes, true);
            } else {
                // 再表示時にカメラを再起動しないようにフラグを落とす
                firstShown = false;

                launchCamera(this, this);
            }
        }
    }

    /**
     * The pending camera request is saved so a result that arrives after recreation still matches.
     * Idle values (-1, empty path, null URI) are left out, and onRestoreInstanceState maps missing
     * keys back to them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ExternalCameraHelper helper = cameraHelper;
        if (helper.requestCode != -1) {
            outState.putInt("ExternalCameraHelper.RequestCode", helper.requestCode);
        }

        if (!TextUtils.isEmpty(helper.photoPath)) {
            outState.putString("ExternalCameraHelper.PhotoPath", helper.photoPath);
        }

        if (helper.photoUri != null) {
            outState.putParcelable("ExternalCameraHelper.PhotoUri", helper.photoUri);
        }

        outState.putParcelable("state_key_image_uri", imageUri);
        outState.putInt("state_key_image_rotation", imageRotation);
        outState.putBoolean("state_key_first_shown_flg", firstShown);
        outState.putBoolean("state_key_display_crop_guide_flg", displayCropGuide);
    }

    /**
     * Runs after onCreate on a recreated instance. The helper's activity reference and callback
     * are pointed at this new instance before any camera result is delivered.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        ExternalCameraHelper helper = cameraHelper;
        // -1 is the idle value that makes onActivityResult ignore any result.
        helper.requestCode = savedInstanceState.containsKey("ExternalCameraHelper.RequestCode") ? savedInstanceState.getInt("ExternalCameraHelper.RequestCode") : -1;

        helper.photoPath = savedInstanceState.containsKey("ExternalCameraHelper.PhotoPath") ? savedInstanceState.getString("ExternalCameraHelper.PhotoPath") : null;

        helper.photoUri = savedInstanceState.containsKey("ExternalCameraHelper.PhotoUri") ?
                (Uri)savedInstanceState.getParcelable("ExternalCameraHelper.PhotoUri") : null;


        // Without these two lines, a result delivered to the new instance would call back into the
        // destroyed one.
        helper.activityRef = new WeakReference<>(this);
        helper.callback = this;


        imageUri = savedInstanceState.getParcelable("state_key_image_uri");
        imageRotation = savedInstanceState.getInt("state_key_image_rotation", 0);
        // Defaults to false so a restored screen never auto-launches the camera from onResume.
        firstShown = savedInstanceState.getBoolean("state_key_first_shown_flg", false);
        displayCropGuide = savedInstanceState.getBoolean("state_key_display_crop_guide_flg", false);

        // A saved photo is decoded again at its saved rotation. LoadPhotoTask will not add another
        // 90 degrees to 90 or 270, and the crop frame is detected afresh, so manual adjustments
        // are not kept.
        if (imageUri != null) {
            busy = true;
            setBusyState(true);
            new LoadPhotoTask(this, cameraHelper, imageUri, imageRotation, new LoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap, int rotation) {
                    CropImageView guideImg = findViewById(R.id.a022_img_photo);
                    guideImg.setImageBitmap(bitmap);
                    guideImg.setCropPoints(detectCropPoints(A022ExternalCameraActivity.this, bitmap));
                    imageRotation = rotation;

                    busy = false;
                    setBusyState(false);
                }
                @Override
                public void onLoadFailed() {
                    ((CropImageView)findViewById(R.id.a022_img_photo)).setImageBitmap(getPlaceholderBitmap());

                    busy = false;
                    setBusyState(false);
                }
            }).execute();
        } else {
            ((CropImageView)findViewById(R.id.a022_img_photo)).setImageBitmap(getPlaceholderBitmap());

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are matched by the helper's request code, which is 1 while a capture is pending
        // and -1 otherwise.
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, or any result while idle, are ignored.
        if (requestCode != cameraHelper.requestCode) {
            return;
        }
        ExternalCameraHelper helper = cameraHelper;
        // The helper's photoUri is used rather than the returned data, because the camera wrote
        // into the file given by EXTRA_OUTPUT.
        try {
            ExternalCameraHelper.Callback callback = helper.callback;
            if (callback != null) {
                // The helper's activity reference may be absent, in which case null is passed on
                // as the context.
                Activity activity = helper.activityRef == null ? null : helper.activityRef.get();
                if (resultCode == RESULT_OK) {
                    ((A022ExternalCameraActivity)callback).onPhotoCaptured(activity, helper.requestCode, helper.photoUri);
                } else {
                    ((A022ExternalCameraActivity)callback).showLoadFailedDialog(activity, helper.requestCode);
                }
            }
        } finally {
            // On cancel or failure the empty file created before launch is deleted.
            if (resultCode != RESULT_OK) {
                if (!TextUtils.isEmpty(helper.photoPath)) {
                    File file = new File(helper.photoPath);
                    file.delete();
                }
            }
            // The helper is reset even if a callback throws, so a later result cannot match this
            // request.
            helper.reset();
        }
    }

    @Override
    public void onBackPressed() {
        View view = findViewById(R.id.a022_view_guide_frame);
        // A help guide counts as an open guide here but is not closed by back; the photo is
        // discarded instead.
        if (view.getVisibility() == View.VISIBLE && !showHelp) {
            // 表示中のガイド枠を閉じる(ヘルプ表示のためのガイドは除く)
            cropGuideClickListener.onClick(view);
        }
        else {
            // 現在の写真は採用されない
            discardPhoto(this);
        }
    }

    /**
     * 撮影写真を破棄して戻る
     * @param context 画像の削除に使うContext
     */
    public final void discardPhoto(Context context) {
        // Ignored while busy or while dragging, so back presses during a load or crop do nothing.
        if (busy || touching) return;

        // The photo is deleted through the content resolver, and listeners are notified only when
        // at least one row was removed.
        Uri uri = imageUri;
        if (uri != null) {
            // 撮影画像を削除する
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver.delete(uri, null, null) > 0) {
                contentResolver.notifyChange(uri, null);
            }
            imageUri = null;
        }
        // An empty intent with RESULT_CANCELED tells the caller that no file was produced.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    // ---------- class methods ----------

    public final void launchCamera(Activity activity, final ExternalCameraHelper.Callback callback) {
        // Buttons are disabled here; a successful photo load is what enables them again.
        setBusyState(true);  // ローディング画面を表示する

        // 仮表示画像をクリーンアップ
        if (null != photoBitmap && !photoBitmap.isRecycled()) {
            // The placeholder may be on screen; nulling the field makes later getPlaceholderBitmap
            // calls create a new one.
            photoBitmap.recycle();
            photoBitmap = null;
        }

        // カメラヘルパーの後片付け
        cameraHelper.cleanup(activity);

        // 画像データクリア
        imageUri = null;
        // The previous URI and rotation are dropped so a failed capture cannot reuse them.
        imageRotation = 0;

        // カメラ呼び出し
        ExternalCameraHelper helper = cameraHelper;
        // The image capture action is used with an output file, so the full-size image goes to
        // that file rather than into the result intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        boolean launched = false;
        // From API 30 (R) on the resolveActivity check is skipped, since package visibility rules
        // can make it return null even when a camera app is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || intent.resolveActivity(activity.getPackageManager()) != null) {
            File file = null;
            try {
                // An IOException leaves file null, so nothing is launched and the failure dialog
                // is shown.
                file = ExternalCameraHelper.createImageFile(activity);
            } catch (IOException e) {
                // 保存先ファイルを作成できない場合は起動失敗
            }
            if (file != null) {
                try {
                    // The helper is filled in before startActivityForResult so onActivityResult
                    // can match request code 1 and find the file.
                    helper.activityRef = new WeakReference<>(activity);
                    helper.requestCode = 1;
                    helper.callback = callback;
                    helper.photoPath = file.getAbsolutePath();
                    String authority = ExternalCameraHelper.AUTHORITY;
                    // FileProvider turns the file into a content URI under the helper's authority
                    // that the camera app can write to.
                    helper.photoUri = FileProvider.getUriForFile(activity, authority, file);
                    // The output extra tells the camera app to write the full-size image to this URI.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, helper.photoUri);
                    // The intent returned by prepareIntent is the one started, with the same
                    // request code stored in the helper.
                    activity.startActivityForResult(helper.prepareIntent(intent, activity, helper.photoUri), 1);
                    launched = true;
                } catch (RuntimeException e) {
                    // Start failures such as no matching activity, or a path FileProvider does not
                    // accept, undo the helper state and delete the empty file; launched stays
                    // false.
                    helper.reset();
                    file.delete();
                }
            }
        }

        // Retry calls launchCamera again and return discards, both through a weak reference to the
        // activity.
        if (!launched) {
            // The placeholder recycled above may still be shown, so a new one replaces it.
            ((CropImageView)findViewById(R.id.a022_img_photo)).setImageToCrop(getPlaceholderBitmap());
            WeakReference<A022ExternalCameraActivity> activityRef = new WeakReference<>(this);
            DialogUtil.showAlertWithNegative(
                    activity,
                    // タイトル
                    getString(R.string.a022_dialog_launch_camera_failed_title),
                    // メッセージ文言
                    getString(R.string.a022_dialog_launch_camera_failed_message),
                    // 左側リトライボタン
                    getString(R.string.a022_dialog_load_photo_failed_retry),
                    // 左側リトライボタンクリック時処理：再度カメラを起動
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            A022ExternalCameraActivity activity = activityRef.get();
                            launchCamera(activity, activity);
                        }
                    },
                    // 右側ボタン
                    getString(R.string.a022_dialog_load_photo_failed_return),
                    // 右側ボタンクリック時処理：写真破棄
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            discardPhoto(activityRef.get());
                        }
                    }
            );
        }
    }

    /**
     * 指定のIDのガイド画像を表示する
     *
     * @param activity ガイドを表示する画面
     * @param guideId 表示するガイド画像id
     * @param setup 表示する場合true、非表示にする場合false
     */
    public final void showGuide(A022ExternalCameraActivity activity, int guideId, boolean setup) {
        // With setup false the frame is hidden and the image's listener is cleared. With an id
        // matching neither guide, the image is set but the previous listener is kept.
        activity.findViewById(R.id.a022_view_guide_frame).setVisibility(setup ? View.VISIBLE : View.GONE);
        ImageView guideImg = (ImageView)activity.findViewById(R.id.a022_img_guide);
        View.OnClickListener listener = null;
        if (setup) {
            // The crop id is checked first, so when both ids are 0 the crop guide's close listener
            // is attached.
            guideImg.setImageResource(guideId);
            // IDチェック：どっちのID?
            if (guideId == guideCropRes) {
                listener = cropGuideClickListener;
            }
            else if (guideId == guideTakeRes) {
                listener = takeGuideClickListener;
            } else {
                // The early return skips setOnClickListener, so the listener from an earlier guide
                // stays attached.
                return;  // 定義外のIDの場合はリスナーを設定せず終わる
            }
        }
        guideImg.setOnClickListener(listener);
    }

    /**
     * Decodes the photo at a sample factor of 4 off the main thread and turns landscape images
     * upright. The bitmap and final rotation go to the callback on the main thread. The context
     * and helper are held weakly; if either is gone, the resulting exception is caught and the
     * load fails.
     */
    public static class LoadPhotoTask extends AsyncTask<Void, Void, Boolean> {
        public final Reference<Context> contextRef;
        public final Reference<ExternalCameraHelper> helperRef;
        public final Uri photoUri;
        public Bitmap rotatedBitmap = null;
        /**
         * Starts as the caller's rotation and may be raised by 90 during decoding; the callback
         * receives the final value.
         */
        public int rotation = 0;
        public final LoadCallback callback;

        public LoadPhotoTask(Context context, ExternalCameraHelper helper, Uri photoUri, final int rotation, LoadCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.helperRef = new WeakReference<>(helper);
            this.photoUri = photoUri;
            this.rotation = rotation;
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            Context ctx = contextRef.get();
            ExternalCameraHelper helper = helperRef.get();

            boolean result;
            try {
                // 1/4でデコード
                rotatedBitmap = helper.decodeBitmap(ctx, photoUri, null, 4);
                if (rotatedBitmap != null) {
                    // 横長の画像は90度回転する
                    // A rotation restored from saved state already holds this turn (90 or 270), so
                    // the turn is added only to 0 or 180.
                    rotation = (rotatedBitmap.getWidth() > rotatedBitmap.getHeight() && rotation % 180 == 0) ? rotation + 90 : rotation;
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // The full rotation, including any 180 from the rotate button, is applied, so
                    // the preview matches imageRotation.
                    rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0,0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, false);
                    result = true;
                } else {
                    result = false;
                }

            } catch (Exception e) {
                // Any exception, including one from a missing context or helper, reports failure
                // instead of crashing the background thread.
                result = false;
            }

            return result;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the main thread. Success hands the bitmap to the callback, which takes
            // ownership of it.
            if (result && rotatedBitmap != null) {
                if (callback != null) {
                    callback.onLoaded(rotatedBitmap, rotation);
                }
            }
            else {
                // After a failed createBitmap the decoded bitmap may still be set; it is recycled
                // because no one else holds it.
                if (rotatedBitmap != null) {
                    rotatedBitmap.recycle();
                }
                if (callback != null) {
                    callback.onLoadFailed();
                }
            }
        }
    }

    /**
     * Implemented by onPhotoCaptured and onRestoreInstanceState, which both update the crop view
     * and clear busy.
     */
    public interface LoadCallback {
        void onLoaded(Bitmap bitmap, int rotation);
        void onLoadFailed();
    }

    /**
     * 画像のクロッピング、回転処理を行ってstorageに保存する。
     */
    public static class CropImageTask extends AsyncTask<Void, Void, String> {
        /**
         * Context and helper are weak so the task does not keep the activity alive; the other
         * fields are fixed when the task is built.
         */
        public final Reference<Context> contextRef;
        public final Reference<ExternalCameraHelper> helperRef;
        public final Uri photoUri;
        /**
         * Bounds of the quarter-scale preview bitmap, used to work out the offset that rotation
         * introduces.
         */
        public final Rect cropArea;
        /**
         * Corner points in preview coordinates, read in the order produced by checkCropPoints.
         */
        public final Point[] cropPoints;
        public final int rotation;
        public final String outputDir;
        public final ResultCallback callback;
        /**
         * Created in onPreExecute and dismissed and cleared in onPostExecute.
         */
        public ProgressDialog progressDialog = null;

        public CropImageTask(Context context, ExternalCameraHelper helper, Uri photoUri, final Rect cropArea, final Point[] crops, final int rotation, final String outputDirectory, ResultCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.helperRef = new WeakReference<>(helper);
            this.photoUri = photoUri;
            this.cropArea = cropArea;
            this.cropPoints = crops;
            this.rotation = rotation;
            this.outputDir = outputDirectory;
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            Context context = contextRef.get();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("処理中");
            progressDialog.setMessage("しばらくお待ちください。");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... params) {
            Context ctx = contextRef.get();
            ExternalCameraHelper helper = helperRef.get();
            String savedFilePath = null;

            String appCd = AppDataHelper.getUserString("app_Cd");
            // The output size is taken from the app code; it limits the downscale and sizes the
            // canvas in drawWithFilter.
            Rect imageClipArea = ImageUtil.kadaiRect(appCd);
            Bitmap capturedBitmap = null;
            try {

                // The frame's bounding box is turned back by -rotation so it lines up with the
                // stored image, which has no rotation applied.
                Rect imageRectangle = ImageUtil.boundingRect(cropPoints);
                imageRectangle.set(ImageUtil.rotateRect(imageRectangle, rotation * -1));


                // Turning the preview bounds the same way can give negative left or top values.
                // Negating them gives the shift that moves the box back to start at 0, and the
                // frame box gets the same shift.
                Rect targetOffset = ImageUtil.rotateRect(cropArea, rotation * -1);
                int xOffset = targetOffset.left < 0 ? targetOffset.left * -1 : 0;
                int yOffset = targetOffset.top < 0 ? targetOffset.top * -1 : 0;
                // 画像の矩形に座標オフセットの帳尻を合わせる
                imageRectangle.offset(xOffset, yOffset);


                // cropPointsは1/4でデコードした画像上の座標なので、元画像の座標に戻す
                float floatSample = 4.0f;
                // Converts from the quarter-scale preview to full size: a left edge of 120 becomes
                // 480.
                imageRectangle.left = Math.round(imageRectangle.left * floatSample);
                imageRectangle.top = Math.round(imageRectangle.top * floatSample);
                imageRectangle.right = Math.round(imageRectangle.right * floatSample);
                imageRectangle.bottom = Math.round(imageRectangle.bottom * floatSample);

                // 大容量画像でOutOfMemoryErrorとなるのを避けるため、条件によって1/2のサイズでデコードする
                int samplingSize = 1;  // 基本は縮尺なし
                // Only the full image size is read here, so the size estimate below needs no pixel
                // decode.
                Rect originalSizeRect = helper.readBounds(ctx, photoUri, 1);
                // Size in bytes at 4 bytes per pixel: a 4000x3000 image is 48,000,000.
                long rgb888SizeOfOriginal = originalSizeRect.height() * originalSizeRect.width() * 4;
                long rgb888SizeOfExpected = imageClipArea.height() * imageClipArea.width() * 4;

                // 元画像が保存サイズの1.5倍を超え、かつ保存サイズの2倍が使用可能メモリを超える場合に、samplingSizeを2に変更する
                if (rgb888SizeOfOriginal > (rgb888SizeOfExpected * 1.5) && (rgb888SizeOfExpected * 2L) > AppDataHelper.getAvailableMemory()) {
                    // With a 2000x1400 output (11,200,000 bytes), a 48,000,000-byte original
                    // exceeds 1.5 times that. The half-size decode is then used if 22,400,000
                    // bytes exceeds the available memory.
                    samplingSize = 2;
                }

                // Only the frame's bounding box is decoded, at full size or half size.
                capturedBitmap = helper.decodeBitmap(ctx, photoUri, imageRectangle, samplingSize);
                // Marking the bitmap opaque lets later drawing skip alpha blending.
                capturedBitmap.setHasAlpha(false);

                int cropSrcWidth = capturedBitmap.getWidth();
                int cropSrcHeight = capturedBitmap.getHeight();

                // 縮小率の算出（保存サイズより大きい場合のみ縮小）
                float scaleW = imageClipArea.width() < cropSrcWidth ? (float)imageClipArea.width() / cropSrcWidth : 1.0f;
                // The image is only scaled down: an output width of 2000 against a 3000-pixel
                // source gives 0.667, while a 1500-pixel source keeps 1.0.
                float scaleH = imageClipArea.height() < cropSrcHeight ? (float)imageClipArea.height() / cropSrcHeight : 1.0f;

                // ---------- 回転処理 ---------------------------------------------------------

                float degree = rotation;
                // When the helper reports a reversed camera, another 180 degrees is added on top
                // of the user's rotation.
                if (helper.isReversedCamera(ctx)) {
                    degree += 180f;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                matrix.postScale(scaleW, scaleH);

                // The rotation and the downscale are applied in one pass, producing a new bitmap.
                capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight(), matrix, false);

                // ---------- 各種処理 ---------------------------------------------------------
                Rect autoCropRect = ImageUtil.boundingRect(cropPoints);
                // The bounding box in preview coordinates, computed again, serves as the reference
                // for mapping the corners proportionally.
                Point[] translatedPointsCropPoints = new Point[4];
                boolean baseline = false;
                for (int mapIndex = 0; mapIndex < 4; mapIndex++) {
                    // 回転処理等を行っているため、座標は外接矩形に対する比率から求める
                    int cropWidth = cropPoints[mapIndex].x - autoCropRect.left;
                    int cropHeight = cropPoints[mapIndex].y - autoCropRect.top;

                    // Ratios carry the corners across the change in size: with the box at left 100
                    // and width 400, x = 300 gives 0.5, which lands at 600 in a 1200-wide bitmap.
                    float xRatio = (float)cropWidth / autoCropRect.width();
                    float yRatio = (float)cropHeight / autoCropRect.height();

                    int x = Math.round(capturedBitmap.getWidth() * xRatio);
                    int y = Math.round(capturedBitmap.getHeight() * yRatio);

                    // Set once any corner has a ratio strictly between 0.05 and 0.95. A frame
                    // whose corners all sit near the box corners already matches the decoded
                    // region, so no warp is needed.
                    baseline = (baseline || (xRatio > 0.05f && xRatio < 0.95f) || (yRatio > 0.05f && yRatio < 0.95f));

                    Point point = new Point(x, y);
                    translatedPointsCropPoints[mapIndex] = point;
                }

                // 座標が画像の端に張り付いていない場合のみ台形補正を行う
                if (baseline) {
                    // SmartCropper.crop maps the quadrilateral onto a rectangular bitmap,
                    // correcting the perspective.
                    capturedBitmap = SmartCropper.crop(capturedBitmap, translatedPointsCropPoints);
                }

                // ---------- クロップ処理後のキャンバスに描画 -----------------
                capturedBitmap = drawWithFilter(capturedBitmap, imageClipArea, appCd);

                // ---------- ファイルベースの保存処理 -----------------------------
                FileUtil.makeDirs(outputDir);

                // The timestamp gives each output its own name within the directory.
                String filename = AppDataHelper.getTimestamp() + ".png";
                File outgoing = new File(outputDir, filename);
                // The stream is closed in the finally block even if compress throws.
                FileOutputStream output = new FileOutputStream(outgoing);

                try {
                    // Written at quality 100.
                    capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                } finally {
                    output.close();
                }

                // クリーンアップ
                helper.cleanup(ctx);
                // The path is set only after the write and the helper cleanup both succeed, so any
                // earlier failure returns null.
                savedFilePath = outgoing.getAbsolutePath();
            } catch (Exception e) {
                // A null path makes onImageCropped show the retry or return dialog.
                savedFilePath = null;
            } catch(OutOfMemoryError e) {
                // Bitmap生成時のメモリ不足に備える
                AppDataHelper.getAvailableMemory();
            } finally {

                //画像メモリ開放
                if (capturedBitmap != null) {
                    // Runs on both success and failure; the saved file no longer needs the bitmap.
                    capturedBitmap.recycle();
                }

            }
            return savedFilePath;
        }

        /**
         * Stretches the source to exactly the output width W and height H, turns it a quarter
         * turn, and places it inside a black margin on a canvas of (H + 2a) by (W + 2a). The
         * margin a is 3 percent of W. The aspect ratio is not kept.
         */
        public final Bitmap drawWithFilter(Bitmap source, final Rect imageClipArea, final String gradeCode) {
            // 縮尺値
            float beta = (float)imageClipArea.width() / source.getWidth();
            float gamma = (float)imageClipArea.height() / source.getHeight();

            // 保存画像横幅3%の余白
            int allowance = Math.round(imageClipArea.width() * 0.03f);

            // 幅と高さを入れ替え、周囲に余白を付けた保存先Canvasを作成
            Bitmap mergedBitmap = Bitmap.createBitmap(imageClipArea.height() + (allowance * 2) , imageClipArea.width() + (allowance * 2), Bitmap.Config.ARGB_8888);
            // The canvas is marked opaque; the black fill below covers every pixel.
            mergedBitmap.setHasAlpha(false);

            Canvas canvas = new Canvas(mergedBitmap);

            // Filtering and dithering smooth the scaled drawing.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

            // 学年コード"2"以外は、文字を鮮明にさせるためコントラストを上げる
            if (!"2".equals(gradeCode)) {
                ColorMatrix colormat = new ColorMatrix(new float[]{
                    1.3f,  0f,  0f,  0f, -38.399994f,
                    0f, 1.3f,  0f,  0f, -38.399994f,
                    0f,  0f, 1.3f,  0f, -38.399994f,
                    0f,  0f,  0f,  1f, 0f
                });
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colormat);

                paint.setColorFilter(filter);
            }

            // キャンバス全体を黒でマスキング

            canvas.drawColor(Color.BLACK);


            // Pre operations run first: scale to WxH, then turn -90 degrees so (x, y) becomes (y,
            // -x), then translate by (a, W + a). With W = 2000, H = 1400 and a = 60, the scaled
            // corner (2000, 0) becomes (0, -2000) and then (60, 60), so the source's right edge
            // ends up at the top.
            float degree = -90;
            Matrix originalMatrix = new Matrix();
            originalMatrix.preRotate(degree);
            originalMatrix.preScale(beta, gamma);
            originalMatrix.postTranslate(allowance, imageClipArea.width() + allowance);
            canvas.drawBitmap(source, originalMatrix, paint);

            return mergedBitmap;
        }

        @Override
        public void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;

            if (callback != null) {
                callback.onImageCropped(filePath);
            }
        }
    }

    /**
     * Implemented by CaptureListener.CaptureTask; a null path means failure.
     */
    public interface ResultCallback {
        void onImageCropped(String filePath);
    }

    /**
     * Shows the placeholder at once, records the URI and sets busy, then decodes the photo with
     * rotation 0. On success it installs the bitmap and the detected frame, records the rotation,
     * and may show the crop guide. On failure it shows the retry or return dialog.
     */
    public void onPhotoCaptured(Context context, int requestCode, Uri uri) {
        CropImageView cropImg = ((CropImageView) findViewById(R.id.a022_img_photo));
        if (cropImg != null) {
            cropImg.setImageBitmap(getPlaceholderBitmap());
        }
        imageUri = uri;
        busy = true;
        setBusyState(true);
        WeakReference<A022ExternalCameraActivity> activityRef = new WeakReference<>(this);
        WeakReference<Context> contextRef = new WeakReference<>(context);
        WeakReference<Integer> requestCodeRef = new WeakReference<>(Integer.valueOf(requestCode));
        new LoadPhotoTask(context, cameraHelper, uri, 0, new LoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap, int rotation) {
                A022ExternalCameraActivity activity = activityRef.get();
                // A destroyed activity is skipped, so the decoded bitmap is not installed in a
                // dead view.
                if (activity == null) return;

                CropImageView cropImg = ((CropImageView) activity.findViewById(R.id.a022_img_photo));
                cropImg.setImageBitmap(bitmap);
                cropImg.setCropPoints(detectCropPoints(A022ExternalCameraActivity.this, bitmap));

                imageRotation = rotation;

                busy = false;
                setBusyState(false);

                // displayCropGuide is still true only until the user first closes the crop guide.
                if (displayCropGuide) {
                    showGuide(activity, guideCropRes, true);
                }
            }
            @Override
            public void onLoadFailed() {
                busy = false;
                setBusyState(false);

                Context c = contextRef.get();
                Integer rc = requestCodeRef.get();

                // The dialog is shown only if the context and request code are still reachable;
                // either way the buttons are enabled again.
                if (c != null && rc != null) {
                    showLoadFailedDialog(c, rc);
                }
            }
        }).execute();
    }

    /**
     * Used both when the camera returns without RESULT_OK and when decoding fails. The placeholder
     * is put back so OK reports ERR0039, and the user can retry the camera or discard and leave.
     */
    public void showLoadFailedDialog(Context context, int requestCode) {
        ((CropImageView)findViewById(R.id.a022_img_photo)).setImageToCrop(getPlaceholderBitmap());

        WeakReference<A022ExternalCameraActivity> activityRef = new WeakReference<>(this);
        DialogUtil.showAlertWithNegative(
                context,
                // タイトル
                getString(R.string.a022_dialog_load_photo_failed_title),
                // メッセージ文言
                getString(R.string.a022_dialog_load_photo_failed_message),
                // 左側リトライボタン
                getString(R.string.a022_dialog_load_photo_failed_retry),
                // 左側リトライボタンクリック時処理：再度カメラを起動
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        A022ExternalCameraActivity activity = activityRef.get();
                        launchCamera(activity, activity);
                    }
                },
                // 右側ボタン
                getString(R.string.a022_dialog_load_photo_failed_return),
                // 右側ボタンクリック時処理：写真破棄
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        discardPhoto(activityRef.get());
                    }
                }
        );
    }

    /**
     * 指定のBitmapからスマートクロッピング座標を算出する。
     * 検出処理に失敗した場合は端から10%のトリミング座標を返す。
     */
    public static Point[] detectCropPoints(A022ExternalCameraActivity activity, Bitmap bitmap) {
        int bitWidth = bitmap.getWidth();
        int bitHeight = bitmap.getHeight();
        int leftMatch = (int)Math.round(bitWidth * 0.1);
        int topMatch = (int)Math.round(bitHeight * 0.1);
        int rightMatch = (int)Math.round(bitWidth * 0.9);
        int bottomMatch = (int)Math.round(bitHeight * 0.9);

        Point[] display = new Point[] {
            new Point(leftMatch, topMatch),
            new Point(rightMatch, topMatch),
            new Point(rightMatch, bottomMatch),
            new Point(leftMatch, bottomMatch)
        };

        // The scan result is used only if no point is null, the points are not all at image
        // corners, and neither pair of opposite sides is very short.
        Point[] crops = SmartCropper.scan(bitmap);
        boolean edgeDetected = true;
        // edgeDetected stays true only if every point lies within 5 pixels of a left or right edge
        // and of a top or bottom edge, meaning all four sit at the image corners. The test uses
        // the values from before clamping.
        for (Point point : crops) {
            if (point == null) {
                // 座標取得に失敗している場合、スキャン結果を使わない
                return display;
            }

            // 座標チェック。端から5px以内に収まっているか
            edgeDetected = edgeDetected && (point.x <= 5 || point.x >= (bitWidth-5)) && (point.y <= 5 || point.y >= (bitHeight-5));

            // 画像範囲内に補正
            if (point.x > bitWidth) {
                // Points outside the bitmap are clamped to [0, width] and [0, height] so the crop
                // view and CropImageTask get coordinates inside the image.
                point.x = bitWidth;
            } else if (point.x < 0) {
                point.x = 0;
            }
            if (point.y > bitHeight) {
                point.y = bitHeight;
            } else if (point.y < 0) {
                point.y = 0;
            }
        }

        // 全ての座標が端から5px以内の場合は検出失敗扱いでreturn
        if (edgeDetected) {
            return display;
        }

        // Uses the shorter of each pair of opposite sides: on a 750-wide image a top side of 60
        // gives 0.08, which is under 0.1, so the fallback is used.
        float minSideWidth = Math.min(Math.abs(crops[0].x - crops[1].x), Math.abs(crops[2].x - crops[3].x));
        float minSideHeight = Math.min(Math.abs(crops[0].y - crops[3].y), Math.abs(crops[1].y - crops[2].y));
        if ((minSideWidth / bitWidth) < 0.1f || (minSideHeight / bitHeight) < 0.1f) {
            // 極端に狭い領域を座標として採用しない
            return display;
        }

        // The scanned points are returned in SmartCropper's order, after clamping.
        return crops;
    }

    /**
     * クロップ座標を左上の点から始まる順に並べ替える。
     * 座標が不正な場合はnullを返す。
     */
    private Point[] checkCropPoints(CropImageView cropImg, Point[] source) {
        // The view's own validity check rejects the frame first; only frames it accepts are
        // reordered.
        if (!cropImg.checkPoints(source)) {
            // NG内容のPointは受け付けない
            return null;
        }

        // The top-left corner is taken as the point with the smallest x + y, and on a tie the
        // earlier index wins. Points (500,100), (500,800), (100,800), (100,100) sum to 600, 1300,
        // 900 and 200, so index 3 is chosen.
        int minPointXYIndex = 0;
        for (int i = 1; i < source.length; i++) {
            if ((source[i].x + source[i].y) < (source[minPointXYIndex].x + source[minPointXYIndex].y)) {
                minPointXYIndex = i;
            }
        }
        if (minPointXYIndex != 0) {
            // 左上の座標を先頭にして順番を回転
            Point[] sorted = new Point[source.length];
            for (int i = 0; i < source.length; i++) {
                // A cyclic shift keeps the winding order, so the example becomes (100,100),
                // (500,100), (500,800), (100,800).
                sorted[i] = source[(minPointXYIndex+i) % source.length];
            }

            source = sorted;
        }

        return source;
    }
}
