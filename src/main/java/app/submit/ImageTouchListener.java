/*
 * Handles touches on a TouchImageView (pinch zoom, one-finger panning and tap detection), keeping
 * all state in the image's own fields. The first touch while onImageViewTouchListener is set fades
 * out the zoom hint on ViewImageActivity and clears that listener, so the fade happens once. Every
 * event then goes to the scale detector, and drags move imageMatrix within fixTranslation's
 * limits. The matrix is applied and redrawn at the end, and returning true keeps later events of
 * the gesture coming here.
 */
package app.submit;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.ViewImageActivity;
import jp.ne.norvivel.chui.akapen.camera.business.TouchImageView;

public class ImageTouchListener implements View.OnTouchListener {

	public final TouchImageView image;

	public ImageTouchListener( TouchImageView image ) {
		this.image = image;
	}

	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		if ( this.image.onImageViewTouchListener != null ) {
			// The listener must be a ViewImageActivity; the cast throws otherwise.
			ViewImageActivity activity = (ViewImageActivity) this.image.onImageViewTouchListener;
			ImageView imgZoom =
				(ImageView) activity.findViewById( R.id.imgZoom );
			AlphaAnimation anim = new AlphaAnimation( 1.0F, 0.0F );
			anim.setDuration( 500 );         //500ms
			imgZoom.startAnimation( anim );
			imgZoom.setVisibility( View.INVISIBLE );
			activity.imageView.onImageViewTouchListener = null;
		}
		//スケール処理
		this.image.scaleDetector.onTouchEvent( event );
		//ドラッグ処理
		PointF curPoint = new PointF( event.getX(), event.getY() );
		switch ( event.getActionMasked() ) {
			case MotionEvent.ACTION_DOWN:
				this.image.lastTouchPoint.set( curPoint );
				this.image.startTouchPoint.set( this.image.lastTouchPoint );
				// touchMode 1 marks a one-finger drag; 0 stops panning.
				this.image.touchMode = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				if ( this.image.touchMode == 1 ) {
					float transDiffX = curPoint.x - this.image.lastTouchPoint.x;
					float transDiffY = curPoint.y - this.image.lastTouchPoint.y;
					// An axis is locked when the scaled content fits the view: content 800 wide at
					// scale 1.0 in a 1080 view gives no horizontal move.
					if ( this.image.contentWidth * this.image.currentScale
							<= this.image.viewWidth ) {
						transDiffX = 0;
					}
					if ( this.image.contentHeight * this.image.currentScale
							<= this.image.viewHeight ) {
						transDiffY = 0;
					}
					this.image.imageMatrix.postTranslate( transDiffX, transDiffY );
					this.image.fixTranslation();
					this.image.lastTouchPoint.set( curPoint.x, curPoint.y );
				}
				break;
			case MotionEvent.ACTION_UP:
				this.image.touchMode = 0;
				// Movement under 3 px on both axes counts as a tap: start (100, 200) and end (102,
				// 201) give deltas 2 and 1, so performClick runs.
				int deltaX = (int) Math.abs( curPoint.x - this.image.startTouchPoint.x );
				int deltaY = (int) Math.abs( curPoint.y - this.image.startTouchPoint.y );
				if ( deltaX < 3 && deltaY < 3 ) {
					this.image.performClick();
				}
				break;
			// Lifting one of two fingers ends the drag, so panning resumes only at the next
			// ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
				this.image.touchMode = 0;
				break;
		}
		this.image.setImageMatrix( this.image.imageMatrix );
		this.image.invalidate();
		return true;
	}

}
