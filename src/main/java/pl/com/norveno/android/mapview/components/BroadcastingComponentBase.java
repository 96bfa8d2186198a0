/*
 * Gives components a delayed, coalescing way to send local broadcasts. Each intent is placed in a
 * Handler message and sent from handleMessage a few milliseconds later.
 */
package pl.com.norveno.android.mapview.components;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

public abstract class BroadcastingComponentBase
		extends StartableComponentBase
		implements Handler.Callback {
	
	private static final long DEFAULT_DELAY = 10;
	
	protected final LocalBroadcastManager localBroadcastManager;

	private final Handler handler; 
	
	public BroadcastingComponentBase(LocalBroadcastManager localBroadcastManager) {
		this.localBroadcastManager = localBroadcastManager;
		// The Handler binds to the looper of the constructing thread, so the broadcasts are sent
		// on that thread.
		this.handler = new Handler(this);
	}
	
	/**
	 * Wysłanie broadcast zostanie opóźnione; oczekujący komunikat o tym samym
	 * identyfikatorze jest zastępowany nowym.
	 * 
	 * @param broadcastMessageId identyfikator komunikatu
	 * @param broadcastIntent intencja do wysłania
	 */
	protected void broadcastIntent(int broadcastMessageId, Intent broadcastIntent) {
		Message broadcastMessage = Message.obtain(handler, broadcastMessageId, broadcastIntent);
		
		// Removing pending messages with the same id first means only the latest intent survives:
		// two calls with id 5 within 10 ms broadcast only the second one. The message is obtained
		// before the removal without harm, because it is not yet queued.
		handler.removeMessages(broadcastMessageId);
		handler.sendMessageDelayed(broadcastMessage, DEFAULT_DELAY);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		Intent broadastIntent =(Intent) msg.obj;
		localBroadcastManager.sendBroadcast(broadastIntent);
		return true;
	}
	
}
