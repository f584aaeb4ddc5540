/*
 * Image helpers for the scan flow: loading a sampled bitmap into an ImageView, sizing a frame
 * inside a camera preview, rotating a rectangle about the origin, and returning fixed page bounds
 * per code. fitSize and kadaiRect accept only the codes "0" to "4" and throw
 * IllegalArgumentException for anything else.
 */
package app.kadai.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;
import android.widget.ImageView;

import app.rate.AppEnumUtils;

import java.io.File;

public class ImageUtil {

    /**
     * Returns true only when the file exists and is shown. rate is the decode sample size, so 2
     * halves both width and height. A missing file, an exception or an OutOfMemoryError each end
     * in false.
     */
    public static boolean loadImageInto(String filePath, ImageView imageView, int rate){
        try {
            Bitmap bmp = null;
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = rate;
                    bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath(),opt);
                    Matrix matrix = new Matrix();
                    float degrees = 0;
                    matrix.preRotate(degrees);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                    // Any bitmap held in the view's drawing cache is recycled before the new
                    // bitmap is set.
                    if (imageView.getDrawingCache() != null) {
                        imageView.getDrawingCache().recycle();
                    }
                    imageView.setImageBitmap(bmp);
                    return true;
                } catch (OutOfMemoryError e) {
                    throw new Exception(e);
                } catch (Exception ex) {
                    bmp.recycle();
                    throw new Exception(ex);
                }
            } else {
                return false;
            }
        }catch (Exception ex){
            ex.getMessage();
        }
        return false;
    }

    /**
     * The preview is first inset by a margin of min(width/16, height/32) on each side: a 1080×1920
     * preview gives min(68, 60) = 60, leaving 960×1800. That area is then fitted to the device
     * type's aspect and scaled from preview to camera coordinates.
     */
    public static Size fitSize(String kozaCode, Size cameraSize, Size previewSize){
        int cornerSize =
                Math.min(
                        Math.round(previewSize.getWidth() / 16f),
                        Math.round(previewSize.getHeight() / 32f));

        int width, height;
        width = previewSize.getWidth() - cornerSize * 2;
        height = previewSize.getHeight() - cornerSize * 2;

        int deviceType;
        // Codes "0" to "4" map to device types 1 to 5.
        switch (kozaCode) {
            case "0":
                deviceType = 1;
                break;

            case "1":
                deviceType = 2;
                break;

            case "2":
                deviceType = 3;
                break;

            case "3":
                deviceType = 4;
                break;

            case "4":
                deviceType = 5;
                break;

            default:
                throw new IllegalArgumentException("Unknown kozaCode : " + kozaCode);
        }

        // The smaller of the two scales keeps the box inside the area at the looked-up aspect.
        // dialogHeight supplies the width term and dialogWidth the height term.
        float scale1 = Math.min((float)width / AppEnumUtils.dialogHeight(deviceType), (float)height / AppEnumUtils.dialogWidth(deviceType));
        width = Math.round(AppEnumUtils.dialogHeight(deviceType) * scale1);
        height = Math.round(AppEnumUtils.dialogWidth(deviceType) * scale1);

        // The smaller axis ratio keeps the box inside the camera frame when the preview and camera
        // aspects differ.
        float scale2 = Math.min((float)cameraSize.getWidth() / previewSize.getWidth(), (float)cameraSize.getHeight() / previewSize.getHeight());
        width = Math.round(width * scale2);
        height = Math.round(height * scale2);

        return new Size(width, height);
    }

    /**
     * Rotates all four corners about (0,0) and returns their bounding box. For example,
     * (0,0,10,20) at 90° moves the corners to (0,0), (0,10), (-20,10) and (-20,0), giving
     * (-20,0,0,10).
     */
    public static Rect rotateRect(Rect rect, int rotateDegree) {
        Point startPoint = new Point(0,0);
        Point p1 = new Point(rect.left, rect.top);
        Point p2 = new Point(rect.right, rect.top);
        Point p3 = new Point(rect.right, rect.bottom);
        Point p4 = new Point(rect.left, rect.bottom);

        p1 = rotatePoint(startPoint, p1, rotateDegree);
        p2 = rotatePoint(startPoint, p2, rotateDegree);
        p3 = rotatePoint(startPoint, p3, rotateDegree);
        p4 = rotatePoint(startPoint, p4, rotateDegree);

        return boundingRect(new Point[]{p1, p2, p3, p4});
    }

    /**
     * This is the standard rotation matrix; with y pointing down, as on screen, a positive angle
     * turns clockwise. Results are rounded to the nearest int.
     */
    public static Point rotatePoint(Point startPoint, Point targetPoint, int rotateDegree) {
        double radians =  Math.PI * rotateDegree / 180.0;
        double X = Math.cos(radians)*(targetPoint.x - startPoint.x) + Math.sin(radians) * -1.0*(targetPoint.y - startPoint.y) + startPoint.x;
        double Y = Math.sin(radians)*(targetPoint.x - startPoint.x) + Math.cos(radians) * (targetPoint.y - startPoint.y) + startPoint.y;
        return new Point((int)Math.round(X), (int)Math.round(Y));
    }

    public static Rect boundingRect(Point[] points) {
        // Starts as a zero-size rect at the first point and grows it with union. An empty array
        // throws ArrayIndexOutOfBoundsException.
        Rect result = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            result.union(points[i].x, points[i].y);
        }

        return result;
    }

    /**
     * Fixed page bounds per code; codes "0" and "4" share the same size.
     */
    public static Rect kadaiRect(String kadaiCode) {
        switch (kadaiCode) {
            case "0":
                return new Rect(0, 0, 1654, 2307);

            case "1":
                return new Rect(0, 0, 1598, 2291);

            case "2":
                return new Rect(0, 0, 2042, 3172);

            case "3":
                return new Rect(0, 0, 2032, 2878);

            case "4":
                return new Rect(0, 0, 1654, 2307);

            default:
                throw new IllegalArgumentException("Kadai Code is missing value. : " + kadaiCode);
        }
    }
}
