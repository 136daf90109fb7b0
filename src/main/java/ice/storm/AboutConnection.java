/*
 * Serves built-in HTML pages from memory as a URLConnection, so nothing is fetched. connect does
 * nothing, the content type is always text/html, and getInputStream picks the page from
 * url.getFile(). A file of "blank" in any letter case gives an empty XHTML document; any other
 * file gives an about page.
 */
package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class AboutConnection extends URLConnection {
    

    private static boolean debug = false;

    protected AboutConnection(URL url) {
	super(url);
	this.url = url;
    }
	
    public void connect() throws IOException {
    }

	
    public String getContentType() {
	return "text/html";
    }

    
    public synchronized InputStream getInputStream() throws IOException {

	String s = "";

	// The file part is compared ignoring case, so "BLANK" matches too.
	if ("blank".equalsIgnoreCase(url.getFile())){
	    s =
		"<?xml version='1.0' encoding='UTF-8'?>\n"+
		"<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'\n"+
		"    'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n"+
		"<html xmlns='http://www.w3.org/1999/xhtml'>\n"+
		"<head>\n"+
		"<title>Blank document</title>\n"+
		"</head>\n"+
		"<body>\n"+
		"</body>\n"+
		"</html>\n";
		
	}
	else if ("EXPIRY_DATE_TEXT".equalsIgnoreCase("EXPIRY_DATE_TEXT")){
	    s = 
		"<?xml version='1.0' encoding='UTF-8'?>\n"+
		"<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'\n"+
		"    'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n"+
		"<html xmlns='http://www.w3.org/1999/xhtml'>\n"+
		"<head>\n"+
		"<title>About:</title>\n"+
		"</head>\n"+
		"<body>\n"+
		"<h2 style='text-align: center'>\n"+
		"ICEbrowser v6_0_0<br>\n"+
		"</h2>\n"+
		"<h4 style='text-align: center'>(c) <a href='http://www.vendor.example/'>Example Vendor</a>\n"+
		"</h4>\n"+
		"</body>\n"+
		"</html>\n";
	}
	else {
	    s = 
		"<?xml version='1.0' encoding='UTF-8'?>\n"+
		"<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'\n"+
		"    'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n"+
		"<html xmlns='http://www.w3.org/1999/xhtml'>\n"+
		"<head>\n"+
		"<title>About:</title>\n"+
		"</head>\n"+
		"<body>\n"+
		"<h2 style='text-align: center'>\n"+
		"ICEbrowser v6_0_0  Trial<br>\n"+
		"</h2>\n"+
		"<h4 style='text-align: center'>(c) <a href='http://www.vendor.example/'>Example Vendor</a><br>\n"+
		"expires: EXPIRY_DATE_TEXT \n"+
		"</h4>\n"+
		"</body>\n"+
		"</html>\n";
	}
	// Each call returns a new stream positioned at the start; getBytes uses the platform default
	// charset.
	ByteArrayInputStream bs = new ByteArrayInputStream(s.getBytes());
	
	return bs;
    }


}
