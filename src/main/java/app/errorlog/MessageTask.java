/*
 * Posts one message, built from the owner's what, arg1 and arg2, to a Handler on the shared
 * ErrorLogger.looper with the owner's callback. The first thread to find no looper creates it
 * under the class lock, then blocks in Looper.loop() serving the queue.
 */
package app.errorlog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageTask implements Runnable {

	public final ErrorLogger owner;

	public MessageTask(final ErrorLogger owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Looper loop = ErrorLogger.looper;

		boolean processQueue = false;
		
		if (loop == null) {
			synchronized (ErrorLogger.class) {
				if (ErrorLogger.looper == null) {
					Looper.prepare();
					ErrorLogger.looper = Looper.myLooper();
					processQueue = true;
				}
			}
		}

		final Handler handler = new Handler(ErrorLogger.looper,
				this.owner.handlerCallback);

		Message msg = handler.obtainMessage(this.owner.what, this.owner.arg1,
				this.owner.arg2);

		handler.sendMessage(msg);
		if (processQueue)
			Looper.loop();
	}
}
