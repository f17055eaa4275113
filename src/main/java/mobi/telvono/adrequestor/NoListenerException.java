package mobi.telvono.adrequestor;

/**
 * Thrown when an ad request or a timeout task has no listener.
 */
public class NoListenerException extends Exception {

	private static final long serialVersionUID = -8533077695904621513L;

}
