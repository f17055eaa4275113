package mobi.telvono.adrequestor;

import java.util.TimerTask;

/**
 * Timer task that calls its listener's timerExpired when the delay elapses; construction rejects a
 * null listener.
 */
class TimeoutTask extends TimerTask {

	TimerListener timerListener;
	
	public TimeoutTask( TimerListener tl ) throws NoListenerException {
		if ( tl == null ) {
			throw new NoListenerException();
		}
		timerListener = tl;
	}
	
	@Override
	public void run() {
		timerListener.timerExpired();
	}

}
