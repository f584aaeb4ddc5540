/*
 * Draws up to three magenta outlined rectangles over the camera view from the numbers in values,
 * while CameraFinder.enabled is set. The first value's text form picks which rectangles appear.
 * Each rectangle reads its own group of four values: indices 1–4, 5–8 and 9–12. x positions are
 * measured from the right edge as width minus the value.
 */
package app.camera.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

/**
 * Draws up to three rectangles described by the values list.
 */
public class OverlayView extends View {
	public Paint paint;
	public int width;
	/**
	 * Set by callers; with the third flag on, it must hold at least 13 entries.
	 */
	public ArrayList<Double> values;
	public char flags[];

	public OverlayView(Context context, int width, int height, int mode) {
		super(context);
		paint = new Paint();
		try {
			paint.setStyle( Paint.Style.STROKE );
			paint.setStrokeWidth( 5.0F );
			paint.setColor( Color.argb( 255, 255, 0, 255 ) );
			this.width = width;
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if( CameraFinder.enabled ) {
            if ( values != null && !values.get( 0 ).equals( 0 ) ) {
                // the characters of the first value switch each rectangle on ('1') or off
                flags = values.get( 0 ).toString().toCharArray();

                // A first value of 101.0 reads as "101.0", so the first and third rectangles are
                // drawn. For the first rectangle, width 1000 and values 100, 50, 40, 200 give x
                // from 950 to 750 and y from 140 to 180. The third value of a group is therefore
                // both the y offset and the height.
                if ( flags[0] == '1' ) {
                    canvas.drawRect( width - values.get( 2 ).floatValue(),
                            values.get( 1 ).floatValue() + values.get( 3 ).floatValue(),
                            width - (values.get( 2 ).floatValue() + values.get( 4 ).floatValue()),
                            values.get( 1 ).floatValue() + 2 * values.get( 3 ).floatValue(), paint );
                }
                if ( flags[1] == '1' ) {
                    canvas.drawRect( width - values.get( 6 ).floatValue(),
                            values.get( 5 ).floatValue() + values.get( 7 ).floatValue(),
                            width - (values.get( 6 ).floatValue() + values.get( 8 ).floatValue()),
                            values.get( 5 ).floatValue() + 2 * values.get( 7 ).floatValue(), paint );
                }
                if ( flags[2] == '1' ) {
                    canvas.drawRect( width - values.get( 10 ).floatValue(),
                            values.get( 9 ).floatValue() + values.get( 11 ).floatValue(),
                            width - (values.get( 10 ).floatValue() + values.get( 12 ).floatValue()),
                            values.get( 9 ).floatValue() + 2 * values.get( 11 ).floatValue(), paint );
                }
            }
        }
	}
}
