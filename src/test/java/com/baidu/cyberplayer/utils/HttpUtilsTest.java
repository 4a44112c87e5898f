/*
 * Checks the HTTP helpers: header lookup in a raw response, HTTP date formatting of a GMT
 * calendar, and the URL path, port and server-address rules.
 */
package com.baidu.cyberplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class HttpUtilsTest {
    @Test
    public void headerValueIsFoundByUpperCaseNameAndBadLinesAreSkipped() {
        String headers = "HTTP/1.1 200 OK\r\nno colon here\r\nContent-Type : text/xml \r\nST: upnp:rootdevice\r\n\r\nX: body";
        // The name matches "Content-Type" regardless of case, the spaces around colon and value
        // are trimmed, and the line without a colon is skipped.
        assertEquals("text/xml", HttpHeader.findHeaderValue(headers, "CONTENT-TYPE"));
        // "X" appears only after the blank line that ends the headers, so it counts as body and is
        // not found.
        assertEquals("", HttpHeader.findHeaderValue(headers, "X"));
        assertFalse(new HttpHeader("no colon").hasName());
    }

    @Test
    public void dateIsWrittenInHttpForm() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 7, 8, 9);
        assertEquals("Tue, 05 Mar 2024 07:08:09 GMT", new HttpDateFormat(c).toHttpDate());
        // Calendar months run from 0 to 11, so 12 has no name.
        assertEquals("", HttpDateFormat.getMonthName(12));
    }

    @Test
    public void urlPathAndPortRules() {
        // A trailing slash is dropped from the path.
        assertEquals("/a/b?x=1", UrlUtils.getPathWithQuery("http://h:81/a/b?x=1")); assertEquals("/a/b", UrlUtils.getPath("http://h/a/b/", false));
        // A relative path gains a leading slash.
        assertEquals("/a/b", UrlUtils.getPath("a/b", false));
        assertEquals(80, UrlUtils.getPort("http://h/a"));
        // With no port, or no parsable URL at all, the port falls back to 80.
        assertEquals(80, UrlUtils.getPort("not a url"));
        // Scheme, host and port come from the first URL and path and query from the second; the
        // next line shows port 80 written out when the first URL has none.
        assertEquals("http://h:8080/p?q=2", UrlUtils.getServerUrl("http://h:8080/x", "http://other/p?q=2"));
        assertEquals("http://h:80/p", UrlUtils.getServerUrl("http://h/x", "http://other/p"));
    }
}
