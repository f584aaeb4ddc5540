// Stand-in for the native SmartCropper library's CropImageView: pure Java, only the members A022 uses.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import me.pqpo.smartcropperlib.SmartCropper;

/**
 * 画像と、その上でドラッグできる四隅（TL, TR, BR, BL、画像の座標）のトリミング枠を表示する ImageView。
 */
public class CropImageView extends ImageView {

    private static final float TOUCH_RADIUS_DP = 32f;

    private Point[] cropPoints;
    private int dragIndex = -1;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.parseColor("#0096FF"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    /** 画像を設定し、SmartCropper.scan で検出した四隅を枠にする */
    public void setImageToCrop(Bitmap bmp) {
        setImageBitmap(bmp);
        // A null bitmap skips the scan in this stub. The library passes the bitmap to
        // SmartCropper.scan, which throws on null, and it scans only while auto scan is enabled.
        setCropPoints(bmp == null ? null : SmartCropper.scan(bmp));
    }

    /** 表示中の画像（BitmapDrawable でなければ null） */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** 枠の四隅を設定する。不正な点なら画像全体を枠にする */
    public void setCropPoints(Point[] cropPoints) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            // With no drawable this stub clears the points, whereas the library logs a warning and
            // returns, leaving the previous points in place.
            this.cropPoints = null;
        } else if (!checkPoints(cropPoints)) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            this.cropPoints = new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
        } else {
            this.cropPoints = cropPoints;
        }
        invalidate();
    }

    public Point[] getCropPoints() {
        return cropPoints;
    }

    /** 4 点がそろっているか */
    public boolean checkPoints(Point[] points) {
        if (points == null || points.length != 4) return false;
        for (Point p : points) {
            if (p == null) return false;
        }
        return true;
    }

    /** 枠が凸四角形（辺が交差せず、内角がすべて 180 度未満）か */
    public boolean canRightCrop() {
        if (!checkPoints(cropPoints)) return false;
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            Point a = cropPoints[i], b = cropPoints[(i + 1) % 4], c = cropPoints[(i + 2) % 4];
            long cross = (long) (b.x - a.x) * (c.y - b.y) - (long) (b.y - a.y) * (c.x - b.x);
            if (cross == 0) return false;
            int s = cross > 0 ? 1 : -1;
            if (sign == 0) sign = s;
            else if (s != sign) return false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!checkPoints(cropPoints) || getDrawable() == null) return;
        float[] pts = toView();
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int i = 1; i < 4; i++) path.lineTo(pts[i * 2], pts[i * 2 + 1]);
        path.close();
        canvas.drawPath(path, linePaint);
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], 8 * density, pointPaint);
            canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], 8 * density, linePaint);
        }
    }

    /** 四隅の近くを押すとその点をつかみ、指の位置（画像の範囲内）へ動かす。つかんでいる間は true */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || !checkPoints(cropPoints)) return false;
        switch (event.getActionMasked()) {
            // Only the four corners can be grabbed in this stub, whereas the library can also drag
            // edge midpoints and shows a magnifier while dragging.
            case MotionEvent.ACTION_DOWN:
                dragIndex = -1;
                float[] pts = toView();
                float best = TOUCH_RADIUS_DP * density;
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(event.getX() - pts[i * 2], event.getY() - pts[i * 2 + 1]);
                    if (d <= best) {
                        best = d;
                        dragIndex = i;
                    }
                }
                return dragIndex >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex < 0) return false;
                Matrix inverse = new Matrix();
                if (!viewMatrix().invert(inverse)) return false;
                float[] p = {event.getX(), event.getY()};
                inverse.mapPoints(p);
                int x = Math.max(0, Math.min(bitmap.getWidth(), Math.round(p[0])));
                int y = Math.max(0, Math.min(bitmap.getHeight(), Math.round(p[1])));
                cropPoints[dragIndex] = new Point(x, y);
                invalidate();
                return true;
            default:
                dragIndex = -1;
                return false;
        }
    }

    /** 画像の座標からビューの座標への変換 */
    private Matrix viewMatrix() {
        Matrix matrix = new Matrix(getImageMatrix());
        Drawable drawable = getDrawable();
        Bitmap bitmap = getBitmap();
        if (drawable != null && bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // 画像の画素からDrawableの大きさ（密度で拡縮）へ
            matrix.preScale((float) drawable.getIntrinsicWidth() / bitmap.getWidth(), (float) drawable.getIntrinsicHeight() / bitmap.getHeight());
        }
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        return matrix;
    }

    private float[] toView() {
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) {
            pts[i * 2] = cropPoints[i].x;
            pts[i * 2 + 1] = cropPoints[i].y;
        }
        viewMatrix().mapPoints(pts);
        return pts;
    }
}
