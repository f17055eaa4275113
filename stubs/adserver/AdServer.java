/*	Stand-in for the remote ad service, which can't be reached here: not the real ad server.
 *	It answers GET /AdDelivery/delivery.do with a small ad naming the zone, address and agent
 *	it was asked for, and keeps the ad state as a view count in the cookie "views".
 *	Start: java stubs/adserver/AdServer.java PORT [DELAY_MS]
 */
package adserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class AdServer {

	/** Starts the stand-in on the port (0 for any free one), answering each request after delay milliseconds. */
	public static HttpServer start( int port, long delay ) throws IOException {
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/AdDelivery/delivery.do", exchange -> {
			try {
				Thread.sleep( delay );
			} catch ( InterruptedException e ) {
				// Answer at once.
			}
			Map<String, String> query = pairs( exchange.getRequestURI().getRawQuery(), "&" );
			Map<String, String> cookies = pairs( exchange.getRequestHeaders().getFirst( "Cookie" ), ";" );
			int views = Integer.parseInt( cookies.getOrDefault( "views", "0" ) );
			String ad = "<div class=\"ad\">Ad for zone " + query.get( "zone" ) + ", address " + query.get( "ipaddress" )
					+ ", agent " + query.get( "agent" ) + "; views " + views + "</div>";
			byte[] body = ad.getBytes( "UTF-8" );
			exchange.getResponseHeaders().add( "Content-Type", "text/html; charset=UTF-8" );
			exchange.getResponseHeaders().add( "Set-Cookie", "views=" + ( views + 1 ) + "; Path=/" );
			exchange.sendResponseHeaders( 200, body.length );
			try ( OutputStream out = exchange.getResponseBody() ) {
				out.write( body );
			}
		} );
		server.start();
		return server;
	}

	/** Reads the "name=value" pairs of a query or a Cookie header. */
	static Map<String, String> pairs( String text, String separator ) throws UnsupportedEncodingException {
		Map<String, String> pairs = new HashMap<>();
		if ( text != null ) {
			for ( String pair : text.split( separator ) ) {
				String[] nameValue = pair.trim().split( "=", 2 );
				pairs.put( nameValue[0], nameValue.length > 1 ? URLDecoder.decode( nameValue[1], "UTF-8" ) : "" );
			}
		}
		return pairs;
	}

	public static void main( String[] args ) throws IOException {
		start( Integer.parseInt( args[0] ), args.length > 1 ? Long.parseLong( args[1] ) : 0 );
		System.out.println( "Stand-in ad server on http://localhost:" + args[0] + "/AdDelivery/delivery.do" );
	}
}
