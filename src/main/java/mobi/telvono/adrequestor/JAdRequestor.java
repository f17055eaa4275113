package mobi.telvono.adrequestor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Timer;

/**
 * Fetches one ad over HTTP, either blocking (getAd) or through listener callbacks
 * (getAdHtmlAsync). A Timer runs for timeout ms alongside each fetch. A non-null url means the
 * request is still unanswered, and whichever path answers first clears it under this object's
 * lock.
 */
public class JAdRequestor implements TimerListener, Serializable {
	
	protected final static long serialVersionUID = -2893552795090808544L;
	
	protected static String PROTOCOL				= "http";
	protected static String SERVER				= System.getProperty( "adrequestor.server", "wap.adhost.example" );
	protected static String PATH 				= "/AdDelivery/delivery.do";
	/**
	 * MessageFormat fills {0} zone, {1} ipaddress and {2} agent without encoding them, and a null
	 * userAgent appears as "null".
	 */
	protected static String QUERYSTRING			= "medium=web&zone={0}&ipaddress={1}&agent={2}";

	/**
	 * Built once when the class loads, so later changes to SERVER or the other parts do not reach
	 * it.
	 */
	protected static String REQUEST_TEMPLATE		= PROTOCOL + "://" + SERVER + PATH + "?" + QUERYSTRING;

	/**
	 * In milliseconds; used both for the Timer and for the socket connect and read timeouts.
	 */
	protected static long DEFAULT_TIMEOUT		= 15000L;
	
	protected String zone;
	protected String ipAddress;	
	protected long timeout;
	
	protected AdRequestListener adListener;
	
	protected URL url;
	
	protected HttpURLConnection httpConnection;	
	protected InputStream inputStream;
	
	protected Timer timer;
	
	protected String userAgent;
	
	private String adState;
	
	
	public JAdRequestor() {
		url			= null;
		zone        = "";
		ipAddress   = "";		
		timeout     = DEFAULT_TIMEOUT;
		// An empty adState means no Cookie header is sent.
		adState		= "";
	}
	
	public void setZone( String inZone ) {
		zone = inZone;
	}
	
	public void setTimeout( long inTimeout ) {
		timeout = inTimeout;
	}

	public void setIpAddress( String inIpAddress ) { 
		ipAddress = inIpAddress; 
	}
	
	public void setAdRequestListener( AdRequestListener listener ) {
		adListener = listener;
	}
	
	/** This function will verify the listener and request an ad from the ad service.
	 * 	It uses java.util.Timer to set up a timeout action to handle issues when the ad
	 * 	isn't served in a timely fashion, and will make sure that the listener is notified
	 * 	of the returning ad.
	 * 
	 * 	The notification of the listener should always indicate to the listener what HTML
	 * 	is to be displayed to the user.  To notify of an error, the listener will still
	 * 	receive the adFailed() or adTimeout() function, in which the HTML is likely to be
	 * 	an empty string (or some default value specified somehow) so that there is an empty 
	 * 	ad for the user.
	 * 
	 * @throws NoListenerException
	 */
	public void getAdHtmlAsync() throws NoListenerException {
		
		if ( adListener == null ) {
			throw new NoListenerException();
		}
		
		try {
			url = new URL( MessageFormat.format( REQUEST_TEMPLATE, zone, ipAddress, userAgent ) );		
			timer = new Timer( );
			// Scheduled before connecting, so the timer covers connect and read together. A
			// negative timeout makes schedule throw, which ends in adFailed.
			timer.schedule( new TimeoutTask( this ), timeout );
			httpConnection = (HttpURLConnection) url.openConnection();
			// setConnectTimeout takes an int, so the value is clamped; for example, 3000000000
			// becomes 2147483647.
			httpConnection.setConnectTimeout( (int) Math.min( timeout, Integer.MAX_VALUE ) );
			httpConnection.setReadTimeout( (int) Math.min( timeout, Integer.MAX_VALUE ) );
			inputStream = httpConnection.getInputStream();		
		    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		    int i;
			while ( ( i = inputStream.read() ) > -1 ) {
				byteArray.write( i );
			}
			timer.cancel();
			inputStream.close();
			// After a timeout the listener has already been told; it gets no second answer.
			synchronized ( this ) {
				if ( url != null ) {
					url = null;
					// toString() decodes with the platform default charset.
					adListener.adFetched( byteArray.toString() );
				}
			}
		} catch (SocketTimeoutException e) {
			// The server is slower than the timeout, as when the timer expires.
			timerExpired();
		} catch (Exception e) {
			/*	Any failure (bad URL, connection error, read error) ends up here.
			 *	A timeout clears url in timerExpired(), which has already notified
			 *	the listener, so adFailed() is only sent when url is still set.
			 */
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e1) {}
			synchronized ( this ) {
				if ( url != null ) {
					url = null;
					timer.cancel();
					adListener.adFailed();
				}
			}
		}
	}
	
	public void setAdState(String state) {
		adState = state;
	}
	
	/**
	 * Blocking fetch. On any failure it returns the exception's message, which may be null,
	 * instead of throwing. The timer can still send adTimeout to a set listener.
	 */
	public String getAd() {
		
		try {
			url = new URL( MessageFormat.format( REQUEST_TEMPLATE, zone, ipAddress, userAgent ) );
			int bytesRead = 0;				
			//set timer
			timer = new Timer( );
			timer.schedule( new TimeoutTask( this ), timeout );
			
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setConnectTimeout( (int) Math.min( timeout, Integer.MAX_VALUE ) );
			httpConnection.setReadTimeout( (int) Math.min( timeout, Integer.MAX_VALUE ) );
			
			// This must come before getContentLength(), which connects; request properties cannot
			// be added after that.
			if (!adState.equals(""))
				httpConnection.addRequestProperty("Cookie", adState);
			
			// This is -1 when the length is unknown, and the stream is then read to its end.
			int contentLength = httpConnection.getContentLength();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			
			inputStream = httpConnection.getInputStream();
			
			int count;
			// The read stops at contentLength. For 10000 bytes, the chunks are 4096, 4096 and
			// 1808.
			while ((contentLength < 0 || bytesRead < contentLength)
					&& (count = inputStream.read(buffer, 0, contentLength < 0 ? buffer.length : Math.min(buffer.length, contentLength - bytesRead))) != -1) {
				data.write(buffer, 0, count);
				bytesRead += count;
			}
			timer.cancel();		
			
			inputStream.close();		
			return data.toString();
		} catch (Exception e) {
			if ( url != null ) {
				timer.cancel();
			}
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e1) {}
			return e.getMessage();
		}
	}
	
	/**
	 * Closing the stream unblocks the reading thread. Its read then fails, but url is already
	 * null, so it sends no adFailed.
	 */
	@Override
	public synchronized void timerExpired() {
		// Connection doesn't seem to close, or it takes too long.
		timer.cancel();
		if ( url == null ) {
			// The ad has already been answered.
			return;
		}
		if ( inputStream != null ) {
			try {
				url = null;
				inputStream.close();
			} catch (Exception e1) {
				// Probably there was no connection at all, so the close operation threw an exception.
			}
		}
		// Cleared even when no stream was open, so a later answer is dropped.
		if ( url != null ) {
			url = null;
		}
		if ( adListener != null ) {
			adListener.adTimeout();
		}
	}

	public void setUserAgent(String agent) {
		userAgent = agent;
	}

	public String getUserAgent() {
		return userAgent;
	}

}
