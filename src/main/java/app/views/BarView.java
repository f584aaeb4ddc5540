package app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * セル位置にバーを表示するためのオーバーレイ
 */
public class BarView extends View {
	// バーを表示するセルの番号
    public int cellIndex;
    public int cellWidth;
    public int height;
    
    public Paint paint;
    
    public BarView(Context context, int cellIndex, int width, int height) {
		super(context);
		
		this.cellIndex = cellIndex;
		this.cellWidth = width;
		this.height = height;

		// 色を設定
       paint = new Paint();
       paint.setARGB(200, 240, 189, 189);
       paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		paint.setStrokeWidth(3);
		
		if (cellIndex == 0){
			canvas.drawRect(0, 10, cellWidth, height, paint);
		} else {
			// Bar covers cell cellIndex from y=10 to height; with cellWidth 100 and cellIndex 2, x runs
			// from 200 to 300.
			canvas.drawRect(cellIndex * cellWidth, 10, cellIndex * cellWidth + cellWidth, height, paint);
		}
	}
}
