/*
 * Tests JSPAdRequestor, which takes the visitor's address and user agent from a servlet request
 * and relays cookies between the visitor and the ad server. The requestor is a Mockito spy so its
 * calls to its own setAdState can be verified. The request is a mock, so any header not stubbed
 * reads as null.
 */
package mobi.telvono.adrequestor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.ServletContext;
import javax.servlet.SessionCookieConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class JSPAdRequestorTest {

	private final HttpServletRequest request = mock( HttpServletRequest.class );
	private final JSPAdRequestor requestor = spy( new JSPAdRequestor() );

	@Test
	public void setRequestPrefersForwardedAddressAndOperaMiniAgent() {
		when( request.getRemoteAddr() ).thenReturn( "10.0.0.1" );
		when( request.getHeader( "User-Agent" ) ).thenReturn( "Nokia 6300" );
		requestor.SetRequest( request );
		assertEquals( "10.0.0.1", requestor.ipAddress );
		assertEquals( "Nokia+6300", requestor.getUserAgent() );

		// An empty X-Forwarded-For is passed over for Client-IP. The Opera Mini header wins over
		// User-Agent, with "/" encoded as %2F.
		when( request.getHeader( "X-Forwarded-For" ) ).thenReturn( "" );
		when( request.getHeader( "Client-IP" ) ).thenReturn( "10.0.0.2" );
		when( request.getHeader( "X-OperaMini-Phone-UA" ) ).thenReturn( "Opera/Mini" );
		requestor.SetRequest( request );
		assertEquals( "10.0.0.2", requestor.ipAddress );
		assertEquals( "Opera%2FMini", requestor.getUserAgent() );

		// A non-empty X-Forwarded-For now takes precedence over Client-IP.
		when( request.getHeader( "X-Forwarded-For" ) ).thenReturn( "10.0.0.3" );
		requestor.SetRequest( request );
		assertEquals( "10.0.0.3", requestor.ipAddress );
	}

	@Test
	public void getAdPassesCookiesBetweenVisitorAndAdServer() throws Exception {
		// This test has no after-test hook, so the finally block stops the server.
		HttpServer server = JAdRequestorTest.serve( 0 );
		try {
			// The whole comma-separated list ends up in the address unchanged, as the assertion
			// below shows.
			when( request.getHeader( "X-Forwarded-For" ) ).thenReturn( "10.0.0.7, 10.0.0.8" );
			when( request.getHeader( "User-Agent" ) ).thenReturn( "Nokia6300" );
			// Only "views=2" reaches setAdState, so the JSESSIONID cookie is left out of the ad
			// state.
			when( request.getHeader( "Cookie" ) ).thenReturn( "JSESSIONID=1; views=2" );
			ServletContext context = mock( ServletContext.class );
			when( request.getServletContext() ).thenReturn( context );
			// Stubbed so that a lookup of the session cookie config returns a mock rather than
			// null.
			when( context.getSessionCookieConfig() ).thenReturn( mock( SessionCookieConfig.class ) );
			HttpServletResponse response = mock( HttpServletResponse.class );
			requestor.SetRequest( request );
			requestor.SetResponse( response );
			requestor.setZone( "5" );
			String ad = requestor.getAd();
			assertTrue( ad, ad.contains( "zone 5, address 10.0.0.7, 10.0.0.8, agent Nokia6300; views 2" ) );
			verify( requestor ).setAdState( "views=2" );
			// The server's Set-Cookie, with views counted up from 2 to 3, is copied onto the
			// visitor's response.
			verify( response ).addHeader( "Set-Cookie", "views=3; Path=/" );
		} finally {
			server.stop( 0 );
		}
	}
}
