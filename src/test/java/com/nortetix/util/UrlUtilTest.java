/*
 * Checks UrlUtil. It turns host strings into URLs, strips a URL to its host, compares hosts, and
 * tests for dotted IPv4 addresses.
 */
package com.nortetix.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UrlUtilTest {
    @Test
    void turnsAddressesIntoUrls() {
        // In these cases port 8443 gives https and port 8080 gives http, whatever the flag.
        // Without a port, true gives https and false gives http.
        assertEquals("https://host:8443/app", UrlUtil.convertToURL("host:8443/app", false).toString());
        assertEquals("http://host:8080", UrlUtil.convertToURL("host:8080", true).toString());
        assertEquals("https://host/app", UrlUtil.convertToURL("host/app", true).toString());
        // IPv6 hosts keep their brackets, and a bare IPv6 address gets brackets added.
        assertEquals("http://[::1]:8080/x", UrlUtil.convertToURL("[::1]:8080/x", false).toString());
        assertEquals("http://[fe80::1]", UrlUtil.convertToURL("fe80::1", false).toString());
        // An explicit scheme is kept as given.
        assertEquals("ftp://host/a", UrlUtil.convertToURL("ftp://host/a", false).toString());
        // A port that is not a number makes the call throw.
        assertThrows(RuntimeException.class, () -> UrlUtil.convertToURL("host:port", false));
        assertEquals("host", UrlUtil.stripToHostname("https://host:1/x"));
        assertTrue(UrlUtil.isSameHost("127.0.0.1:80", "LOCALHOST/x", false));
        assertFalse(UrlUtil.isSameHost("a.example", "b.example", false));
        // Four numeric parts are needed, each at most 255.
        assertTrue(UrlUtil.isRawAddress("10.0.0.255"));
        assertFalse(UrlUtil.isRawAddress("10.0.0.256"));
        assertFalse(UrlUtil.isRawAddress("a.b.c.d"));
    }
}
