package mobi.telvono.adrequestor;

/**
 * This is called from the Timer's thread, so implementations must synchronize with the requesting
 * thread.
 */
interface TimerListener {
	/** Should notify the class that contains the timer, and alert the user that there was an error.
	 * 
	 */
	public void timerExpired();
}
