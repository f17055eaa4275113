/*
 * Fills the inherited client address, user agent and cookie state from an incoming servlet
 * request, then fetches the ad and passes the ad server's Set-Cookie header to the servlet
 * response. SetRequest and SetResponse need to be called before getAd, which uses the stored
 * response and the connection opened by the inherited fetch.
 */
package mobi.telvono.adrequestor;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPAdRequestor extends JAdRequestor {
	
	private static final long serialVersionUID = 2439474950279565881L;
	
	private HttpServletRequest httpServletRequest;
	private HttpServletResponse httpServletResponse;
	
	public void SetRequest( HttpServletRequest inHttpServletRequest ) {
		try {
			httpServletRequest = inHttpServletRequest;
			// The client address comes from X-Forwarded-For, then Client-IP, then the socket's
			// remote address, and an empty header counts as absent.
			String ip = inHttpServletRequest.getHeader("X-Forwarded-For");
			if (ip==null || ip.equals("")) {
				ip = inHttpServletRequest.getHeader("Client-IP"); 
		    }
			if (ip==null || ip.equals("") ) {
				ip = inHttpServletRequest.getRemoteAddr();
		    }
			if ( ip != null ) {
				// Encoded because the value goes into the query string of the request template.
				ipAddress = URLEncoder.encode(ip,"UTF-8");
			}
			
			// The phone agent sent by Opera Mini takes precedence over the ordinary User-Agent
			// header.
			String userAgent = inHttpServletRequest.getHeader("X-OperaMini-Phone-UA");
			if (userAgent==null || userAgent.equals("") ) {
				userAgent = inHttpServletRequest.getHeader("User-Agent");
		    }
			if ( userAgent != null ) {
				this.userAgent = URLEncoder.encode(userAgent,"UTF-8");
			}
			
			String state = inHttpServletRequest.getHeader("Cookie");
			if (state != null && !state.equals("")) {
				// The site's session cookie stays with the site: it is not sent on to the ad server.
				String session = inHttpServletRequest.getServletContext().getSessionCookieConfig().getName();
				// Example: "a=1; JSESSIONID=x; b=2" becomes "a=1; b=2", and "JSESSIONID=x; a=1"
				// first becomes "; a=1", which replaceFirst trims to "a=1".
				setAdState(state.replaceAll("(^|;)\\s*" + Pattern.quote(session != null ? session : "JSESSIONID") + "=[^;]*", "").replaceFirst("^;\\s*", ""));
			}
		} catch (Exception e ) {
			//Ignore
		}
	}
	
	public void SetResponse( HttpServletResponse inHttpServletResponse) {
		httpServletResponse = inHttpServletResponse;
	}
	
	// Fetches the ad and passes the ad server's cookie on to the client.
	@Override
	public String getAd( ) {
		
		PrintWriter browser = null;
		try {
			browser = this.httpServletResponse.getWriter();
			
			String ad = super.getAd();		
			
			// This needs to run after super.getAd(), because the header is read from the
			// connection that call opened.
			httpServletResponse.addHeader("Set-Cookie", httpConnection.getHeaderField("Set-Cookie"));
			
			return ad;
		} catch (IOException e) {
			return "";
		}
	}
}
