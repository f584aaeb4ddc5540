package app.camera.callback;

public interface CameraEventListener
	{
  public abstract void showMessage( String msg);
  public abstract void setOnCameraActivatedListener( CameraActivatedListener l);
	/**
	 * Called on the main thread once the preview camera is up and delivers frames.
	 */
	public interface CameraActivatedListener
		{
		void onCameraActivated();
		}
	}
