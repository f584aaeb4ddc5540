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
    public int i;
    public int cellWidth;
    public int height;
    
    public Paint pp;
    
    public BarView(Context context, int i, int width, int height) {
		super(context);
		
		this.i = i;
		this.cellWidth = width;
		this.height = height;

		// 色を設定
       pp = new Paint();
       pp.setARGB(200, 240, 189, 189);
       pp.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		pp.setStrokeWidth(3);
		
		if (i == 0){
			canvas.drawRect(0, 10, cellWidth, height, pp);
		} else {
			// Bar covers cell i from y=10 to height; with cellWidth 100 and i 2, x runs from 200
			// to 300.
			canvas.drawRect(i * cellWidth, 10, i * cellWidth + cellWidth, height, pp);
		}
	}
}
