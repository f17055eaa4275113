/*
 * Tests JAdRequestor against a local HTTP ad server that runs on a free port and answers after a
 * chosen delay. Each test first calls serve, which repoints the static request template at that
 * server, and keeps the server in the field so the after-test method can stop it. The anonymous
 * listener appends one entry per callback to a thread-safe list. The async tests check that list
 * as soon as getAdHtmlAsync returns. The getAd tests check that ad state travels as a cookie and
 * that failures come back as message text.
 */
package mobi.telvono.adrequestor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import adserver.AdServer;

public class JAdRequestorTest {

	private HttpServer server;

	/** What the listener was told: the ad's HTML, "failed" or "timeout". */
	private final List<String> heard = new CopyOnWriteArrayList<>();

	/**
	 * Every requestor built by requestor() shares this listener, so one request should leave
	 * exactly one entry in heard.
	 */
	private final AdRequestListener listener = new AdRequestListener() {
		public void adFetched( String html ) { heard.add( html ); }
		public void adFailed() { heard.add( "failed" ); }
		public void adTimeout() { heard.add( "timeout" ); }
	};

	/** Starts the stand-in ad server and points the requestor at it. */
	static HttpServer serve( long delay ) throws IOException {
		HttpServer server = AdServer.start( 0, delay );
		// REQUEST_TEMPLATE is static, so this repoints every JAdRequestor created afterwards.
		// JSPAdRequestorTest relies on that too. Port 0 let the system pick the port, which is
		// read back here.
		JAdRequestor.REQUEST_TEMPLATE = "http://localhost:" + server.getAddress().getPort() + JAdRequestor.PATH + "?" + JAdRequestor.QUERYSTRING;
		return server;
	}

	private JAdRequestor requestor() {
		JAdRequestor requestor = new JAdRequestor();
		requestor.setZone( "7" );
		requestor.setIpAddress( "1.2.3.4" );
		requestor.setUserAgent( "Nokia" );
		requestor.setAdRequestListener( listener );
		return requestor;
	}

	@After
	public void stop() {
		server.stop( 0 );
	}

	@Test
	public void asyncTellsListenerTheAd() throws Exception {
		server = serve( 0 );
		requestor().getAdHtmlAsync();
		assertEquals( 1, heard.size() );
		assertTrue( heard.get( 0 ), heard.get( 0 ).contains( "zone 7, address 1.2.3.4, agent Nokia;" ) );
	}

	@Test( expected = NoListenerException.class )
	public void asyncWithoutListenerThrows() throws Exception {
		server = serve( 0 );
		new JAdRequestor().getAdHtmlAsync();
	}

	@Test
	public void asyncTellsListenerOfFailure() throws Exception {
		server = serve( 0 );
		// Stopping the server before the request makes the connection fail, so only the failure
		// callback should fire.
		server.stop( 0 );
		requestor().getAdHtmlAsync();
		assertEquals( Arrays.asList( "failed" ), heard );
	}

	@Test
	public void slowServerTellsListenerOfTimeoutOnly() throws Exception {
		// The server waits 1000 ms against a 100 ms timeout, so the read times out. The list
		// equality shows no fetch callback follows, and the elapsed-time check shows the call does
		// not wait for the late answer.
		server = serve( 1000 );
		JAdRequestor requestor = requestor();
		requestor.setTimeout( 100 );
		long start = System.currentTimeMillis();
		requestor.getAdHtmlAsync();
		assertEquals( Arrays.asList( "timeout" ), heard );
		assertTrue( "the call waits no longer than the timeout", System.currentTimeMillis() - start < 1000 );
	}

	@Test
	public void getAdSendsAdStateAsCookie() throws Exception {
		server = serve( 0 );
		JAdRequestor requestor = requestor();
		String ad = requestor.getAd();
		// No cookie has been sent yet, so the server counts views 0. After setAdState("views=4")
		// it reads 4 from the Cookie header.
		assertTrue( ad, ad.contains( "zone 7, address 1.2.3.4, agent Nokia; views 0" ) );
		requestor.setAdState( "views=4" );
		assertTrue( requestor.getAd().contains( "views 4" ) );
	}

	@Test
	public void getAdReturnsErrorMessage() throws Exception {
		server = serve( 1000 );
		JAdRequestor requestor = requestor();
		requestor.setTimeout( 100 );
		assertEquals( "Read timed out", requestor.getAd() );
		server.stop( 0 );
		// With the server gone, the connection is refused and that message is returned instead of
		// HTML.
		assertEquals( "Connection refused", requestor.getAd() );
	}
}
