/*
 * Draws a semi-transparent green guide frame with corner marks, sized and centered from the device
 * size, the button area height and the stored app_Cd value. The constructor picks one of three
 * layout paths by app_Cd ("2", "3", or anything else). Each fills the shared frame, mark
 * rectangles, triangle paths and paints. onDraw only reads those fields and checks app_Cd again to
 * choose between big marks, small marks and triangles. Rectangles are shifted by
 * offsetForStatusBar before drawing, while triangle paths are drawn as computed. getGuideRectF
 * hands out the frame rectangle unshifted.
 */
package app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import app.rate.AppEnumUtils;

import app.fft.FftMath;

import app.kadai.scan.AppDataHelper;

/**
 * ガイド枠カスタムビュー
 *
 * ガイド枠は端末の中央に寄せる
 */
@Deprecated
public class GuideOverlayView extends View {
	/**
	 * Frame edges in pixels, written by whichever layout path the constructor took; layoutDefault
	 * briefly uses frameBottom to hold the frame height before turning it into an edge.
	 */
	public int frameLeft;
	public int frameTop;
	public int frameRight;
	public int frameBottom;
	public Path triangleTopLeft;
	public Path triangleTopRight;
	public Path triangleBottom;
	public RectF frame;
	public RectF smallTopLeft;
	public RectF smallTopRight;
	public RectF smallBottomLeft;
	public RectF cornerTopLeft;
	public RectF cornerTopRight;
	public RectF cornerBottomLeft;
	/**
	 * strokePaint outlines the frame and markPaint draws the marks; layoutType2 and layoutType3
	 * replace markPaint with a copy of strokePaint, so this initial instance is styled only by the
	 * default branch.
	 */
	public Paint strokePaint = new Paint();
	public Paint markPaint = new Paint();
	/**
	 * Set before any layout runs, because every layout path picks stroke widths from it.
	 */
	public float density;

	/**
	 * app_Cd is read again on every draw and has to match the value seen at construction: the
	 * small-mark rectangles are built only by the default branch, and the triangle paths only for
	 * "2" and "3".
	 */
	@Override
	public void onDraw(Canvas canvas) {

		//ガイド枠
		canvas.drawRoundRect(offsetForStatusBar(frame), 0, 0, strokePaint);

		//アプリ区分が0の場合
		if("0".equals(AppDataHelper .getUserString("app_Cd"))){
			//大きいマーク
			canvas.drawRoundRect(offsetForStatusBar(cornerTopLeft), 0, 0, markPaint);
			canvas.drawRoundRect(offsetForStatusBar(cornerTopRight), 0, 0, markPaint);
			canvas.drawRoundRect(offsetForStatusBar(cornerBottomLeft), 0, 0, markPaint);
		}

		//アプリ区分が2または3の場合は三角マーク
		if("2".equals(AppDataHelper .getUserString("app_Cd")) || "3".equals(AppDataHelper .getUserString("app_Cd"))){
			//左上
			triangleTopLeft.close();
			// Triangles are drawn at their computed positions, without the 24-pixel shift that
			// offsetForStatusBar may apply to the rectangles.
			canvas.drawPath(triangleTopLeft, markPaint);
			//右上
			triangleTopRight.close();
        	canvas.drawPath(triangleTopRight, markPaint);
			//左下
        	triangleBottom.close();
        	canvas.drawPath(triangleBottom, markPaint);
		}else{
			//小さいマーク
			canvas.drawRoundRect(offsetForStatusBar(smallTopLeft), 0, 0, markPaint);
			canvas.drawRoundRect(offsetForStatusBar(smallTopRight), 0, 0, markPaint);
			canvas.drawRoundRect(offsetForStatusBar(smallBottomLeft), 0, 0, markPaint);
		}
	}

	public GuideOverlayView(Context context, int deviceWidth,
			int deviceHeight, int buttonLayoutHeight, int keyboardHeight) {

		super(context);

		// Any exception from the layout work is printed and swallowed, so the view is still
		// created with whatever fields were assigned before the failure.
		try {
			density = getResources().getDisplayMetrics().density;
			if("2".equals(AppDataHelper .getUserString("app_Cd"))){
				layoutType2(deviceWidth, deviceHeight, buttonLayoutHeight);
			}else if("3".equals(AppDataHelper .getUserString("app_Cd"))){
				layoutType3(deviceWidth, deviceHeight, buttonLayoutHeight);
			}else{

				strokePaint.setStyle(Paint.Style.STROKE);

				// Frame stroke width in the default branch: exactly 2.0 gives 10, below 2 gives 5,
				// and above 2 gives 3 pixels.
				if (density == 2){
					strokePaint.setStrokeWidth(10);
				}else if (density < 2){
					strokePaint.setStrokeWidth(5);
				}else{
					strokePaint.setStrokeWidth(3);
				}

				strokePaint.setARGB(200, 0, 255, 0);

				markPaint.setStyle(Paint.Style.STROKE);
				markPaint.setStrokeWidth(3);
				markPaint.setARGB(200, 0, 255, 0);

				// Both units use integer division; with deviceWidth 1080, largeUnit is 1080/240 =
				// 4 and smallUnit is 4320/960 = 4 (4.5 truncated), giving markLength 28,
				// markMargin 40, markWidth 76 and markThickness 64.
				int largeUnit = deviceWidth / 240;
				int smallUnit = deviceWidth * 4 / 960;

				int markLength = smallUnit * 7;
				int markMargin = largeUnit * 10;
				int markWidth = largeUnit * 19;
				int markThickness = smallUnit * 16;

				// With the same units, the small marks get offset 52, margin 64, length 28 and
				// thickness 16 pixels.
				int smallMarkOffset = smallUnit * 13;
				int smallMarkMargin = largeUnit * 16;
				int smallMarkLength = largeUnit * 7;
				int smallMarkThickness = smallUnit * 4;

				// Must run before the rectangles below are built, since every mark is measured
				// inward from the frame edges it sets.
				layoutDefault(deviceWidth, deviceHeight, buttonLayoutHeight);
				frame = new RectF(frameLeft, frameTop, frameRight, frameBottom);


				//大きいマーク
				cornerTopLeft = new RectF(
                        frameLeft + markMargin, frameTop + markLength,
                        frameLeft + markMargin + markWidth, frameTop + markLength
						+ markThickness);
				// Mirrors the top-left mark, measured from frameRight; the bottom-left mark sits
				// markLength above frameBottom.
				cornerTopRight = new RectF(frameRight - markMargin - markWidth, frameTop + markLength, frameRight
						- markMargin, frameTop + markLength + markThickness);
				cornerBottomLeft = new RectF(frameLeft + markMargin,
						frameBottom - markLength - markThickness, frameLeft
								+ markMargin + markWidth, frameBottom
								- markLength);

				//小さいマーク
				smallTopLeft = new RectF(frameLeft + smallMarkMargin,
						frameTop + smallMarkOffset, frameLeft + smallMarkMargin
								+ smallMarkLength, frameTop + smallMarkOffset
								+ smallMarkThickness);
				smallTopRight = new RectF(frameRight - smallMarkMargin
						- smallMarkLength, frameTop + smallMarkOffset,
						frameRight - smallMarkMargin, frameTop + smallMarkOffset
								+ smallMarkThickness);
				smallBottomLeft = new RectF(frameLeft + smallMarkMargin,
						frameBottom - smallMarkOffset - smallMarkThickness,
						frameLeft + smallMarkMargin + smallMarkLength,
						frameBottom - smallMarkOffset);
			}
			// Asks for a redraw once the fields are filled; postInvalidate may be called from any
			// thread.
			this.postInvalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * アプリ区分0・1用のガイド枠の位置を計算する
	 */
	public final void layoutDefault(int deviceWidth, int deviceHeight, int buttonLayoutHeight)
	{
		//画面の高さからガイド枠の高さを求める
		frameBottom = 297 * 3 * deviceHeight / 1280;
		
		//ボタン領域を除いた高さの中で上下中央に寄せる
		frameTop = (deviceHeight - buttonLayoutHeight - frameBottom) / 2;
		// Up to here frameBottom held the height: with deviceHeight 1920 and buttonLayoutHeight
		// 200, the height is 891*1920/1280 = 1336, frameTop is (1920-200-1336)/2 = 192, and
		// frameBottom becomes 1528.
		frameBottom = frameTop + frameBottom;

		//210:297の比率で横幅を求めて左右中央に寄せる
		frameLeft = (deviceWidth - 210 * (frameBottom - frameTop) / 297) / 2;

		// Width follows 210:297 of the height: 210*1336/297 = 944, so with deviceWidth 1080,
		// frameLeft is (1080-944)/2 = 68.
		frameRight = frameLeft + 210 * (frameBottom - frameTop) / 297;

		//横幅が画面幅の14/16を超える場合は画面幅を基準に計算し直す
		if (frameRight - frameLeft > ((deviceWidth / 16) * 14))
		{
			// Reached in the example because 944 exceeds 1080/16*14 = 938 (the division truncates
			// first). The width becomes 1080*210/297 = 763 and frameLeft (1080-763)/2 = 158. This
			// branch centers vertically in the full deviceHeight, without subtracting
			// buttonLayoutHeight.
			int frameWidth = deviceWidth * 210 / 297;
			frameLeft = (deviceWidth - frameWidth) / 2;
			frameRight = frameWidth + frameLeft;

			// The height is derived from the new horizontal edges through
			// FftMath.scaledDifferenceInt with 297 and 210.
			int frameHeight = FftMath.scaledDifferenceInt(frameRight, frameLeft, 297, 210);

			frameTop = (deviceHeight - frameHeight) / 2;
			frameBottom = frameTop + frameHeight;
		} 
	}

	/**
	 * アプリ区分2用のガイド枠と三角マークを計算する
	 */
	public final void layoutType2(int deviceWidth, int deviceHeight, int buttonLayoutHeight)
	{
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setARGB(200, 0, 255, 0);

		// Density below 2 gives a frame stroke of 5 and marks of 2.5; exactly 2 gives 10 and 5;
		// above 2 gives 10 and 7.
		if (density < 2){
			strokePaint.setStrokeWidth(5);
		}else{
			strokePaint.setStrokeWidth(10);
		}

		// The copy inherits the style and color just set on strokePaint; only its width is then
		// scaled.
		markPaint = new Paint(strokePaint);
		if (density <= 2){
			markPaint.setStrokeWidth(strokePaint.getStrokeWidth()*0.5f);
		}else{
			markPaint.setStrokeWidth(strokePaint.getStrokeWidth()*0.7f);
		}

		int largeUnit = deviceWidth / 240;
		int smallUnit = deviceWidth * 4 / 960;

		int markLength = smallUnit * 7;
		int markMargin = largeUnit * 10;
		int markWidth = largeUnit * 19;
		int markThickness = smallUnit * 16;
		int smallMove = smallUnit * 4;
		int triangleMargin = largeUnit * 4;
		int smallMarkOffset = smallUnit * 23;

		//レイアウト
		int frameHeight = deviceHeight * 3 * 297 / 1280;
		// The height uses the same 891/1280 share of the screen as the default layout, centered
		// above the button area.
		frameTop = (deviceHeight - buttonLayoutHeight - frameHeight) / 2;
		frameBottom = frameHeight + frameTop;
		// The width is derived from the vertical edges through FftMath.scaledDifferenceInt with
		// 192 and 297.
		int frameWidth = FftMath.scaledDifferenceInt(frameBottom, frameTop, 192, 297);
		frameLeft = (deviceWidth - frameWidth) / 2;
		frameRight = frameWidth + frameLeft;

		//横幅が画面幅の14/16を超える場合は画面幅を基準に計算し直す
		if (frameRight - frameLeft > deviceWidth / 16 * 14) {
			frameWidth = deviceWidth * 210 / 297;
			frameLeft = (deviceWidth - frameWidth) / 2;
			frameRight = frameWidth + frameLeft;
			// The fallback height uses the constants 400 and 260, and the frame is centered in the
			// full deviceHeight.
			frameHeight = FftMath.scaledDifferenceInt(frameRight, frameLeft, 400, 260);
			frameTop = (deviceHeight - frameHeight) / 2;
			frameBottom = frameTop + frameHeight;
		}

		frame = new RectF(frameLeft, frameTop, frameRight, frameBottom);


		//大きいマーク
		cornerTopLeft   = new RectF(frameLeft+markMargin, frameTop+markLength + smallMarkOffset, frameLeft+markMargin+markWidth, frameTop+markLength + smallMarkOffset + markThickness);
		// Like the top-left mark, this mark is pushed down by smallMarkOffset (92 pixels when
		// smallUnit is 4) compared with the default layout; the bottom-left mark keeps the default
		// position.
		cornerTopRight = new RectF(frameRight-markMargin-markWidth,frameTop+markLength + smallMarkOffset,frameRight-markMargin, frameTop+markLength + smallMarkOffset + markThickness);
		cornerBottomLeft   = new RectF(frameLeft+markMargin,frameBottom-markLength-markThickness,frameLeft+markMargin+markWidth,frameBottom-markLength);
		
		//小さい三角マーク
		float smallLength = markMargin;
		
		//triangleTopLeft
		float triangleBootomLeft_x = frameLeft+triangleMargin;
		float triangleBootomLeft_y = frameTop+smallMove+smallMarkOffset;

		// The right angle is at the start point, with legs of markMargin running down and right,
		// so the triangle points into the top-left corner; with markMargin 40 this is a 40-pixel
		// right isosceles triangle.
		triangleTopLeft = new Path();
		triangleTopLeft.moveTo(triangleBootomLeft_x, triangleBootomLeft_y);
		triangleTopLeft.lineTo(triangleBootomLeft_x, triangleBootomLeft_y+smallLength);
		triangleTopLeft.lineTo(triangleBootomLeft_x+smallLength, triangleBootomLeft_y);
		triangleTopLeft.close();
		
		//triangleTopRight
		float triangleTopRight_x = frameRight-triangleMargin;
		float triangleTopRight_y = frameTop+smallMove+smallMarkOffset;

		// Mirror of the top-left triangle: the legs run left and down from a corner triangleMargin
		// inside frameRight.
		triangleTopRight = new Path();
		triangleTopRight.moveTo(triangleTopRight_x, triangleTopRight_y);
		triangleTopRight.lineTo(triangleTopRight_x-smallLength, triangleTopRight_y);
		triangleTopRight.lineTo(triangleTopRight_x, triangleTopRight_y+smallLength);
		triangleTopRight.close();
		
		//triangleBottom
		float triangleBootom_x = frameLeft+triangleMargin;
		float triangleBootom_y = frameBottom-smallMove-markMargin;
		

		// The vertices are (x, y), (x+L, y+L) and (x, y+L), so the right angle is at the lower
		// left and the lower edge lands at frameBottom-smallMove.
		triangleBottom = new Path();
		triangleBottom.moveTo(triangleBootom_x, triangleBootom_y);
		triangleBottom.lineTo(triangleBootom_x+smallLength, triangleBootom_y+smallLength);
		triangleBottom.lineTo(triangleBootom_x, triangleBootom_y+smallLength);
		triangleBottom.close();
	}
	
	/**
	 * アプリ区分3用のガイド枠と三角マークを計算する
	 */
	public final void layoutType3(int deviceWidth, int deviceHeight, int buttonLayoutHeight)
	{
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setARGB(200, 0, 255, 0);

		if (density < 2){
			strokePaint.setStrokeWidth(5);
		}else{
			strokePaint.setStrokeWidth(10);
		}
		
		markPaint = new Paint(strokePaint);
		if (density <= 2){
			markPaint.setStrokeWidth(strokePaint.getStrokeWidth()*0.5f);
		}else{
			markPaint.setStrokeWidth(strokePaint.getStrokeWidth()*0.7f);
		}

		int largeUnit = deviceWidth / 240;
		int smallUnit = deviceWidth * 4 / 960;

		int markLength = smallUnit * 7;
		int markMargin = largeUnit * 10;
		int markWidth = largeUnit * 19;
		int markThickness = smallUnit * 16;
		int triangleOffset = smallUnit * 10;
		// 70 smallUnits here against 23 in layoutType2, so the top marks and triangles sit far
		// lower: 280 pixels below frameTop when smallUnit is 4.
		int smallMarkOffset = smallUnit * 70;

		//レイアウト
		int frameHeight = deviceHeight * 3 * 297 / 1280;
		frameTop = (deviceHeight - buttonLayoutHeight - frameHeight) / 2;
		frameBottom = frameHeight + frameTop;
		// The width follows the vertical edges through FftMath.scaledDifferenceInt with 257 and
		// 364.
		int frameWidth = FftMath.scaledDifferenceInt(frameBottom, frameTop, 257, 364);
		frameLeft = (deviceWidth - frameWidth) / 2;
		frameRight = frameWidth + frameLeft;

		//横幅が画面幅の14/16を超える場合は画面幅を基準に計算し直す
		if (frameRight - frameLeft > deviceWidth / 16 * 14) {
			frameWidth = deviceWidth * 257 / 364;
			frameLeft = (deviceWidth - frameWidth) / 2;
			frameRight = frameWidth + frameLeft;
			frameHeight = FftMath.scaledDifferenceInt(frameRight, frameLeft, 364, 257);
			frameTop = (deviceHeight - frameHeight) / 2;
			frameBottom = frameTop + frameHeight;
		}

		frame = new RectF(frameLeft, frameTop, frameRight, frameBottom);
		
		//大きいマーク
		cornerTopLeft   = new RectF(frameLeft+markMargin, frameTop+markLength + smallMarkOffset, frameLeft+markMargin+markWidth, frameTop+markLength + smallMarkOffset + markThickness);
		cornerTopRight = new RectF(frameRight-markMargin-markWidth,frameTop+markLength + smallMarkOffset,frameRight-markMargin, frameTop+markLength + smallMarkOffset + markThickness);
		cornerBottomLeft   = new RectF(frameLeft+markMargin,frameBottom-markLength-markThickness,frameLeft+markMargin+markWidth,frameBottom-markLength);

		//小さい三角マーク
		float smallLength = markMargin;
		
		//triangleTopLeft
		float triangleBootomLeft_x = frameLeft+markMargin;
		float triangleBootomLeft_y = frameTop+triangleOffset+smallMarkOffset;

		triangleTopLeft = new Path();
		triangleTopLeft.moveTo(triangleBootomLeft_x, triangleBootomLeft_y);
		triangleTopLeft.lineTo(triangleBootomLeft_x, triangleBootomLeft_y+smallLength);
		triangleTopLeft.lineTo(triangleBootomLeft_x+smallLength, triangleBootomLeft_y);
		triangleTopLeft.close();
		
		//triangleTopRight
		float triangleTopRight_x = frameRight-markMargin/2;
		float triangleTopRight_y = frameTop+triangleOffset+smallMarkOffset;

		triangleTopRight = new Path();
		triangleTopRight.moveTo(triangleTopRight_x, triangleTopRight_y);
		triangleTopRight.lineTo(triangleTopRight_x-smallLength, triangleTopRight_y);
		triangleTopRight.lineTo(triangleTopRight_x, triangleTopRight_y+smallLength);
		triangleTopRight.close();
		
		//triangleBottom
		float triangleBootom_x = frameLeft+markMargin;
		// The lower edge ends at frameBottom-3*triangleOffset, which is 120 pixels above
		// frameBottom when smallUnit is 4.
		float triangleBootom_y = frameBottom-triangleOffset*3-markMargin;
		

		triangleBottom = new Path();
		triangleBottom.moveTo(triangleBootom_x, triangleBootom_y);
		triangleBottom.lineTo(triangleBootom_x+smallLength, triangleBootom_y+smallLength);
		triangleBottom.lineTo(triangleBootom_x, triangleBootom_y+smallLength);
		triangleBottom.close();
	}

	/**
	 * Returns the frame without the drawing shift; it is null if construction failed before the
	 * frame was built.
	 */
	public RectF getGuideRectF()
        {
		return this.frame;
	}

	//条件に応じて上下方向に24ずらした矩形を返す(矩形は使い回す)
	public RectF rect;
	/**
	 * Copies input into the single shared rect and adds 24 to top and bottom when
	 * AppEnumUtils.isGooglePlayAvailable() returns true; input itself is not changed. The next
	 * call overwrites the result, so each caller must use it first, as onDraw does.
	 */
	public final RectF offsetForStatusBar(RectF input) {
		if (this.rect == null) {
			this.rect = new RectF();
		}
		rect.top = AppEnumUtils.isGooglePlayAvailable() ? input.top + 24 : input.top;
		rect.bottom = AppEnumUtils.isGooglePlayAvailable() ? input.bottom + 24 : input.bottom;
		rect.left = input.left;
		rect.right = input.right;
		return rect;
	}

}
