/*
 * Shows one image file, whose path arrives in the "pathImage" intent extra, inside a zoomable
 * TouchImageView. onCreate picks one of three layouts from isGooglePlayAvailable and the "app_Cd"
 * user string, then loads the image either through ScanImageLoader or by decoding the file
 * directly. Zoom buttons are wired only in the isGooglePlayAvailable case, and updateZoomButtons
 * refreshes their enabled state after each button press and before each touch is dispatched.
 * onResume shows the dialog built by DialogPeriods unless the previous one is still on screen.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.rate.AppEnumUtils;

import app.submit.HeaderView;

import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogPeriods;
import app.kadai.scan.DialogUtil;
import app.scan.camera.core.main.common.util.ScanImageLoader;

import app.ui.BaseGuardActivity;

import java.io.File;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.TouchImageView;

public class ViewImageActivity extends BaseGuardActivity implements TouchImageView.OnImageViewTouchListener{
	public Context appContext;
	public Bitmap currentBitmap = null;
	public TouchImageView imageView = null;
	public AlertDialog dialog = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The buttons are refreshed before the event is passed on, so they reflect the scale left
		// by earlier events, not by this one.
		if(AppEnumUtils.isGooglePlayAvailable())updateZoomButtons();
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean isNotErrorNotice() {
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();

		int resourceId;
		if(AppEnumUtils.isGooglePlayAvailable()){
			resourceId = R.layout.view_image_chuzemi_device;
		}else{
			if( "2".equals(AppDataHelper.getUserString("app_Cd")) ){
				resourceId = R.layout.view_image_shozemi;
			}else{
				resourceId = R.layout.view_image;
			}
		}
		setContentView(resourceId);
		imageView = (TouchImageView) findViewById(R.id.imgExam);

		((Button)this.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

    	AppConstants.debugFlag=false;
		try {
			AppDataHelper.setHeaderTitle(this);
			new HeaderView(this,AppDataHelper.getUserString("app_Cd"));
			Bundle extras = getIntent().getExtras();

			// Returning here leaves onCreate entirely, so without extras the touch listener and
			// zoom buttons below are never set up.
			if ( extras == null ) return;

			String pathImage = extras.getString("pathImage");
			if ( pathImage != null && !pathImage.equals("") ) {
				File file = new File( pathImage );
				if ( file.exists() ) {
					if(AppEnumUtils.isGooglePlayAvailable()){

						ScanImageLoader.loadFrom(file.getAbsolutePath());
						ScanImageLoader.showIn(imageView);

					}else{
				        BitmapFactory.Options opt = new BitmapFactory.Options();
				        // A sample size of 1 decodes the file at full resolution.
				        opt.inSampleSize = 1;
		                currentBitmap = BitmapFactory.decodeFile( file.getAbsolutePath(), opt );
		                imageView.setImageBitmap( currentBitmap );
					}
					// The view now holds the bitmap, and clearing the field only drops this
					// activity's reference; in the ScanImageLoader branch the field is already
					// null.
					if ( currentBitmap != null ) {
						currentBitmap = null;
					}
				}
			} else {
				// An empty or missing path closes the screen, while a path to a file that does not
				// exist leaves the screen open with no image.
				finish();
			}
		} catch (Exception e) {
			// Any failure above is only printed, and setup below continues with whatever was
			// loaded.
			e.printStackTrace();
		}

		if( "2".equals(AppDataHelper.getUserString("app_Cd")) ){
			imageView.setOnImageViewTouchListener(this);
		}

		if(AppEnumUtils.isGooglePlayAvailable()){
			final ImageButton btnZoomIn = ((ImageButton)this.findViewById(R.id.btnZoomIn));
			final ImageButton btnZoomOut = ((ImageButton)this.findViewById(R.id.btnZoomOut));

			//ズームレベル用外部リソースから読込
			if("3".equals(AppDataHelper.getUserString("app_Cd"))){
				//中模試用
				btnZoomIn.setBackground(getResources().getDrawable(R.drawable.btn_middle_moshi_zoom,appContext.getTheme()));
				btnZoomOut.setBackground(getResources().getDrawable(R.drawable.btn_middle_moshi_minus,appContext.getTheme()));
			}else if("4".equals(AppDataHelper.getUserString("app_Cd"))){
				//４技用
				btnZoomIn.setBackground(getResources().getDrawable(R.drawable.btn_four_skills_zoom,appContext.getTheme()));
				btnZoomOut.setBackground(getResources().getDrawable(R.drawable.btn_four_skills_minus,appContext.getTheme()));
			}

			updateZoomButtons();

			btnZoomIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					imageView.zoomInWithGesture();
					updateZoomButtons();
				}
			});
			btnZoomOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					imageView.zoomOutWithGesture();
					updateZoomButtons();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returning here keeps a dialog that is still showing from having a second one opened over
		// it when the activity resumes again.
		if ( dialog != null && dialog.isShowing() ) {
			return;
		}

		dialog = DialogPeriods.instance.createDialog(this
				,getString(R.string.ok)
				,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
					    dialog.dismiss();
					}
				}
		);
		if ( dialog != null ) {
			dialog.show();
			DialogUtil.applyCallback(dialog);
		}
	}
	/**
	 * Exact float equality works here because TouchImageView's onScale clamps currentScale to
	 * exactly minScale or maxScale at the limits. At maxScale only zoom-in is disabled, at
	 * minScale only zoom-out is disabled, and otherwise both are enabled.
	 */
	public final void updateZoomButtons(){
		float zoom = imageView.getCurrentScale();
		float maxZoom = imageView.getMaxScale();
		float minZoom = imageView.getMinScale();

		ImageButton in = (ImageButton) findViewById(R.id.btnZoomIn);
		ImageButton out = (ImageButton) findViewById(R.id.btnZoomOut);

		if (zoom == maxZoom) {
			in.setEnabled(false);
		} else {
			in.setEnabled(true);
			if (zoom == minZoom) {
				out.setEnabled(false);
				return;
			}
		}
		out.setEnabled(true);
	}
}
