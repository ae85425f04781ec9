/*
 * Shadows ResultReceiver.send for Robolectric tests: reflection reaches the receiver's private
 * mHandler and its protected onReceiveResult, so the result is queued on that handler's looper, or
 * delivered at once when there is none.
 */
package it.daltavex;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Delivers a ResultReceiver's result through its Handler, as Android does; Robolectric's own
 * shadow calls onReceiveResult on the sending thread.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {
	@RealObject
	private ResultReceiver real;

	@Implementation
	protected void send(final int resultCode, final Bundle resultData) {
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				// Reflection is needed because onReceiveResult is protected and this class is
				// outside android.os.
				ReflectionHelpers.callInstanceMethod(ResultReceiver.class, real, "onReceiveResult",
						ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
			}
		};
		Handler h = ReflectionHelpers.getField(real, "mHandler");
		// With no handler the result arrives before send returns.
		if (h != null)
			h.post(deliver);
		else
			deliver.run();
	}
}
