/*
 * Converts loose address strings into java.net.URL objects and compares or classifies hosts.
 * convertToURL is the shared parser: stripToHostname returns its host, and isSameHost parses both
 * inputs with it before comparing them as text and, if asked, by DNS lookup. Input with a scheme
 * goes to the URL constructor; otherwise host, optional port and trailing path are split out by
 * hand. isRawAddress checks for a dotted four-part numeric address.
 */
package com.nortetix.util;

import com.nortetix.shared.StringUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;

public class UrlUtil {
    public static boolean isSameHost(String hostname1, String hostname2, boolean attemptDnsResolution) {
        String host1 = convertToURL(hostname1, false).getHost();
        String host2 = convertToURL(hostname2, false).getHost();
        // The loopback literal is folded into localhost so both spellings match in the text
        // comparison and take the getLocalHost branch below.
        if ("127.0.0.1".equalsIgnoreCase(host1)) {
            host1 = "localhost";
        }
        if ("127.0.0.1".equalsIgnoreCase(host2)) {
            host2 = "localhost";
        }
        if (host1.equalsIgnoreCase(host2)) {
            return true;
        }
        else if (attemptDnsResolution) {

            try {
                InetAddress host1Address;
                // localhost is compared using the machine's own address from getLocalHost rather
                // than by resolving the name.
                if ("localhost".equalsIgnoreCase(host1)) {
                    host1Address = InetAddress.getLocalHost();
                }
                else {
                    host1Address = InetAddress.getByName(host1);
                }
                InetAddress host2Address;
                if ("localhost".equalsIgnoreCase(host2)) {
                    host2Address = InetAddress.getLocalHost();
                }
                else {
                    host2Address = InetAddress.getByName(host2);
                }
                return host1Address.equals(host2Address);
            }
            catch (UnknownHostException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }

    public static @NotNull String stripToHostname(@NotNull String address) {
        return convertToURL(address, false).getHost();
    }

    public static @NotNull URL convertToURL(String address, boolean ssl) {
        try {
            // Only this branch keeps a given scheme; without one, the scheme comes from ssl or the
            // port.
            if (address.contains("://")) {
                return new URL(address);
            }
            else {
                String queryString = "";
                // Everything from the first slash on becomes the URL file part, so a:8080/x?y=1
                // yields host a, port 8080 and file /x?y=1.
                int mark = address.indexOf('/');
                if (mark != -1) {
                    queryString = address.substring(mark);
                }
                String hostname;
                String hostNoContext = (mark == -1 ? address : address.substring(0, mark));
                int portIndex = -1;
                // Process IPv6 address, which may be wrapped in brackets if it contains a port number.
                if (hostNoContext.startsWith("[")) {
                    // An IPv6 address.
                    int markK = hostNoContext.indexOf("]");
                    if (markK == -1) {
                        throw new MalformedURLException("Hostname contains a [, but no corresponding ]");
                    }
                    // The host keeps its brackets and portIndex points just past the closing
                    // bracket, so [::1]:80 gives host [::1] and port 80.
                    portIndex = markK + 1;
                    hostname = hostNoContext.substring(0, portIndex);
                }
                else if (StringUtils.patternCount(hostNoContext, ":") > 1) {
                    // An IPv6 address without a port number specified.
                    hostname = hostNoContext;
                }
                else {
                    // An IPv4 address (with port number potentially included)
                    portIndex = hostNoContext.indexOf(':');
                    if (portIndex == -1) {
                        hostname = hostNoContext;
                    }
                    else {
                        hostname = hostNoContext.substring(0, portIndex);
                    }
                }
                int portNo = -1;
                if (portIndex != -1) {
                    // A trailing colon with nothing after it, as in host:, leaves the port at -1,
                    // the URL default; non-numeric text after the colon raises
                    // NumberFormatException, wrapped below.
                    if (hostNoContext.length() > portIndex + 1 && hostNoContext.charAt(portIndex) == ':') {
                        portNo = Integer.parseInt(hostNoContext.substring(portIndex + 1));
                        // When a port is given, guess from it whether SSL is used: any port number whose last three digits are 443 is taken as an SSL port.
                        ssl = (portNo % 1000 == 443);
                    }
                }
                // A parsed port overrides the ssl argument: example.com:8443 becomes https even
                // when ssl is false, and example.com:80 becomes http even when ssl is true.
                String protocol = (ssl ? "https" : "http");
                return new URL(protocol, hostname, portNo, queryString);
            }
        }
        catch (NumberFormatException e) {
            throw new RuntimeException("This address contained an invalid value for the port number: " + address, e);
        }
        catch (MalformedURLException e) {
            throw new RuntimeException("Cannot convert " + address + " to a valid URL", e);
        }
    }

    public static boolean isRawAddress(String address) {
        boolean ret = false;
        // split drops trailing empty strings, so 1.2.3.4. still gives four parts, while an empty
        // middle part as in 1..3.4 fails parseInt and returns false.
        String[] parts = address.split("\\.");
        if (parts.length == 4) {
            ret = true;
            try {
                for (String part : parts) {
                    int k = Integer.parseInt(part);
                    if (k < 0 || k > 255) {
                        ret = false;
                        break;
                    }
                }
            }
            catch (NumberFormatException e) {
                ret = false;
            }
        }
        return ret;
    }
}
