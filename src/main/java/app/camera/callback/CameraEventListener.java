package app.camera.callback;

public interface CameraEventListener
	{
  public abstract void showMessage( String msg);
  public abstract void setOnCameraActivatedListener( CameraActivatedListener l);
	/**
	 * Declares no methods, so any type can implement it.
	 */
	public interface CameraActivatedListener
		{
		}
	}
