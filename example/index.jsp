<%@ page session="false" import="mobi.telvono.adrequestor.JSPAdRequestor" %>
<%
	JSPAdRequestor adRequestor = new JSPAdRequestor();
	adRequestor.SetRequest( request );
	adRequestor.SetResponse( response );
	adRequestor.setZone( request.getParameter( "zone" ) );
%>
<html>
<body>
<%= adRequestor.getAd() %>
</body>
</html>
