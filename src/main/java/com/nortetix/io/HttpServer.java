/*
 * Serves one accepted socket as a single HTTP/1.1 exchange. The request is parsed lazily: the
 * first call to getHeaders or getParameters (directly or through getMethod, getPath, getUsername
 * and the like) runs readRequest. That reads the request line and headers into headerMap, and
 * query-string and body fields into parameterMap. A response is built by setting status, mime
 * type, length, custom headers and a body stream, then calling sendResponse. sendResponse writes
 * the header once through getOutputStream, copies the body and closes the socket.
 * sendMissingResponse and sendNoResponse instead write fixed replies straight to the socket.
 */
package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpServer {
    
    private static final Logger log = Logger.getLogger(HttpServer.class.getName());

    private Socket theSocket;
    /**
     * Holds the parsed request line under the synthetic keys method, request, path and protocol,
     * alongside the request headers with lower-cased names; it stays null until readRequest has
     * run.
     */
    private Map<String,String> headerMap = null;
    /**
     * Null doubles as the "request not read yet" flag in readRequest. readHeaders assigns it
     * before it can throw, so a malformed request is not parsed a second time.
     */
    private Map<String, String> parameterMap = null;
    /**
     * Zero means readRequest leaves the socket's read timeout untouched.
     */
    private int timeout = 0;
    private String responseHeader = null;
    private String mimeType;
    private InputStream responseStream;
    /**
     * Zero or less means the default header gets no Content-Length line.
     */
    private long contentLength = 0;
    private BufferedInputStream in = null;
    private Map<String, String> customResponseHeaders;
    /**
     * setStatusCode replaces this with the bare number, so code 404 yields the status line
     * "HTTP/1.1 404" with no reason text.
     */
    private String statusMessage = "200 OK";
    /**
     * Ensures the header bytes reach the socket only once, however often getOutputStream is
     * called.
     */
    private boolean headersWritten;

    public HttpServer(Socket input) {
        theSocket = input;
    }

    public void setTimeout(int milliseconds) {
        timeout = milliseconds;
    }

    public Map getParameters() {
        readRequest();
        return parameterMap;
    }

    public Map<String, String> getHeaders() {
        readRequest();
        return headerMap;
    }

    /**
     * Reads the lower-cased "authorization" key because readHeaders lower-cases every header name.
     * An absent header gives "", while a decoded value that starts with ':' gives null.
     */
    public String getUsername() {
        return usernameAndPasswordForEncodedAuthHeader(getHeaders().get("authorization"))[0];
    }

    public String getPassword() {
        return usernameAndPasswordForEncodedAuthHeader(getHeaders().get("authorization"))[1];
    }

    // note that this ignores the content length
    public BufferedInputStream getInputStream() throws IOException {
        if (in == null) {
            in = new BufferedInputStream(theSocket.getInputStream());
        }
        return in;
    }

    public void setMimeType (String mimeType) {
        this.mimeType = mimeType;
    }
    
    public void setResponseStream(InputStream responseStream) {
        this.responseStream = responseStream;
    }
    
    public void setContentLength(long contentLength) {        
        this.contentLength = contentLength;
    }
    
    /**
     * getBytes uses the platform default charset, and the content length is the byte count, not
     * the character count, so the two can differ for non-ASCII text.
     */
    public void setResponseString (String responseString) {
        if (responseString == null) {
            responseString = "";
        }
        byte[] responseBytes = responseString.getBytes();
        setResponseStream(new ByteArrayInputStream(responseBytes));
        setContentLength(responseBytes.length);
    }

    /**
     * The header is produced inside getOutputStream, so every setter must run before this call.
     * The finally blocks close the body stream and the socket even when copying fails.
     */
    public void sendResponse() throws IOException {
        try (OutputStream out = getOutputStream()){
            if (responseStream != null) {
                try {
                    IOUtils.writeInputToOutput(responseStream, out, 65536); 
                } finally {
                    responseStream.close();
                }
            }
        } finally {
            close();
        }
    }

    /**
     * Writes a fixed 404 header that ignores statusMessage, the custom headers and any full header
     * set earlier.
     */
    public void sendMissingResponse() throws IOException {
        OutputStream out = null;
        try {
            out = theSocket.getOutputStream();
            String missingMessage = "HTTP/1.1 404 NotFound\r\nConnection: close\r\nContent-Type: text/html; charset=iso-8859-1\r\nContent-Length: 0\r\n\r\n";
            out.write(missingMessage.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
            close();
        }
    }

    public void sendNoResponse() throws IOException {
        OutputStream out = null;
        try {
            out = theSocket.getOutputStream();
            String missingMessage = "HTTP/1.1 204 No Response\r\nContent-Length: 0\r\n\r\n";
            out.write(missingMessage.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
            close();
        }
    }

    /**
     * Closing the socket also closes the streams obtained from it, so nothing further can be read
     * or written afterwards.
     */
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
        theSocket.close();
    }

    /**
     * A caller that writes the body itself must obtain the stream here, so the header goes out
     * first. Later calls return the raw socket stream without writing the header again.
     */
    public OutputStream getOutputStream() throws IOException {
        OutputStream out = theSocket.getOutputStream();
        if (!headersWritten) {
            out.write(responseHeader().getBytes());
            headersWritten = true;
        }
        return out;
    }

    public void closeSocket() throws IOException {
        theSocket.close();
    }

    /**
     * The string is written verbatim in place of the default header, so it must include the status
     * line and the closing blank line, as main does.
     */
    public void setFullResponseHeader(String header) {
        responseHeader = header;
    }
    /**
     * Keys are stored exactly as given. defaultResponseHeader looks up "Content-Length" and
     * "Content-Type" with that exact casing when deciding whether to skip its own lines.
     */
    public void setResponseHeader(String headerKey, String headerValue) {
        if (customResponseHeaders == null) {
            customResponseHeaders = new HashMap<>();
        }
        customResponseHeaders.put(headerKey, headerValue);
    }

    public String getMethod() {
        return getHeaders().get("method");
    }

    public String getPath() {
        return getHeaders().get("path");
    }

    public String getRequest() {
        return getHeaders().get("request");
    }

    public String getProtocol() {
        return getHeaders().get("protocol");
    }

    private String responseHeader () {
        if (responseHeader != null) {
            return responseHeader;
        } else {
            return defaultResponseHeader();
        }
    }
    
    /**
     * With contentLength 5, no mime type and no custom headers, this builds "HTTP/1.1 200
     * OK\r\nContent-Length: 5\r\nContent-Type: text/html\r\n\r\n". Custom headers follow in
     * HashMap iteration order, which is unspecified.
     */
    private String defaultResponseHeader () {
        StringBuilder response = new StringBuilder();
        response.append("HTTP/1.1 " + statusMessage + "\r\n");
        if (getCustomResponseHeader("Content-Length") == null && contentLength > 0) {
            response.append("Content-Length: "+contentLength+"\r\n");
        }
        if (getCustomResponseHeader("Content-Type") == null) {
            response.append("Content-Type: "+mimeType()+"\r\n");
        }
        if (customResponseHeaders != null) {
            for (Map.Entry<String, String> entry : customResponseHeaders.entrySet()) {
                String eachKey = entry.getKey();
                String eachValue = entry.getValue();
                response.append(eachKey+": "+eachValue+"\r\n");
            }
        }
        response.append("\r\n");
        return response.toString();
    }

    public void setStatusCode (int code) {
        statusMessage = String.valueOf(code);
    }

    private Object getCustomResponseHeader(String key) {
        if (customResponseHeaders == null) {
            return null;
        }
        return customResponseHeaders.get(key);
    }

    private String mimeType() {
        if (mimeType != null) {
            return mimeType;
        } else {
            return "text/html";
        }
    }

    /**
     * Exceptions are logged rather than thrown. If the failure happens before readHeaders assigns
     * the maps, they stay null and the next accessor call tries to read again.
     */
    private void readRequest() {
        if (parameterMap == null) {
            if (customResponseHeaders == null) {
                customResponseHeaders = new HashMap<>();
            }
            try {
                if (timeout != 0) {
                    // A blocked read then ends with SocketTimeoutException, which is an
                    // InterruptedIOException and so lands in the second catch.
                    theSocket.setSoTimeout(timeout);
                }
                in = new BufferedInputStream(theSocket.getInputStream());
                readHeaders(in);
            } catch (SocketException err) { 
                log.log(Level.WARNING, "Timed out waiting for socket!", err);
            } catch (InterruptedIOException err) {
                log.log(Level.WARNING, "Interrupted while waiting for socket!", err);
            } catch (IOException err) {
                log.log(Level.WARNING, "IOException while waiting for socket!", err);
            }
        }
    }

    /**
     * For the request line "GET /a?x=1 HTTP/1.1", this stores method GET, request /a?x=1, protocol
     * HTTP/1.1 and path /a, and puts x=1 into the parameters.
     */
    private void readHeaders (BufferedInputStream stream) throws IOException {
        headerMap = new HashMap<>();
        parameterMap = new HashMap<>();
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(600);
        byte[] delimiter = "\r\n\r\n".getBytes();
        // Reads from the socket with the blank-line terminator as the delimiter, so that the body
        // bytes stay in the stream for the content-length read below.
        IOUtils.writeInputToOutput(stream, headerBytes, delimiter);
        // InputStreamReader without a charset decodes the header bytes with the platform default.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new ByteArrayInputStream(headerBytes.toByteArray())
                )
        );
        String firstLine = reader.readLine();
        // A connection that sends nothing gives a null first line. Mapping it to "" makes the
        // method check below throw "No method specified".
        if (firstLine == null) {
            firstLine = "";
        }
        StringTokenizer st = new StringTokenizer(firstLine, " ");
        if (!st.hasMoreTokens()) {
            throw new IOException("No method specified in HTTP request: " + firstLine);
        }
        headerMap.put("method", st.nextToken());
        
        if (!st.hasMoreTokens()) {
            throw new IOException("No path specified in HTTP request: " + firstLine);
        }
        String request = st.nextToken();
        headerMap.put("request", request);
        
        if (!st.hasMoreTokens()) {
            throw new IOException("No protocol specified in HTTP request: " + firstLine);
        }    
        headerMap.put("protocol", st.nextToken());
                
        int marker;
        if ((marker = request.indexOf('?')) == -1) {
            headerMap.put("path",request);
        } else {
            headerMap.put("path",request.substring(0, marker));
            String queryString = request.substring(marker + 1);
            addStringToParameterMap(queryString);
        }
        String eachKey = null;
        String eachLine;
        // Header parsing stops at the first empty line or at the end of the buffered header bytes.
        while ((eachLine = reader.readLine()) != null && eachLine.length() > 0) {
            try {
                // A line starting with a tab continues the previous header; its text, minus the
                // tab, is appended to the earlier value.
                if (eachLine.startsWith("\t")) {
                    String partialValue = headerMap.get(eachKey);
                    headerMap.put(eachKey, partialValue + eachLine.substring(1));
                } else {
                    // A line without a colon gives marker -1. substring(0, -1) then throws
                    // StringIndexOutOfBoundsException, which the catch logs before skipping the
                    // line.
                    marker = eachLine.indexOf(':');
                    // Names are trimmed and lower-cased, and a repeated header keeps only its last
                    // value.
                    eachKey = eachLine.substring(0, marker).trim().toLowerCase();
                    String eachValue = eachLine.substring(marker + 1).trim();
                    headerMap.put(eachKey, eachValue);
                }
            } catch (StringIndexOutOfBoundsException e) {
                log.warning(e.toString() + " while reading this line: " + eachLine);
            }
        }
        String contentLengthString = headerMap.get("content-length");
        if (contentLengthString != null) {
            // The regex admits 1 to 10 digits only, so "-5" or "+5" become -1 and are rejected.
            // 9999999999 passes the regex but exceeds Integer.MAX_VALUE and is rejected too.
            long bodyLength = contentLengthString.matches("\\d{1,10}") ? Long.parseLong(contentLengthString) : -1;
            if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE) {
                throw new IOException("Invalid content length in HTTP request: " + contentLengthString);
            }
            // The body is always decoded as UTF-8 and parsed as form fields, whatever the content
            // type. It is added after the query string, so a body field overwrites a query field
            // with the same key.
            String postString = new String(IOUtils.inputStreamAsBytes(stream, (int) bodyLength), "UTF-8");
            addStringToParameterMap(postString);
        }
    }

    /**
     * StringTokenizer skips empty pieces, so "a&&b=" yields a→"" and b→"". Only the first '='
     * splits a piece, so "a=b=c" yields a→"b=c".
     */
    private void addStringToParameterMap(String queryString) {
        StringTokenizer st = new StringTokenizer(queryString, "&");
        while (st.hasMoreElements()) {
            String argument = (String) st.nextElement();
            int marker;
            String eachKey;
            String eachValue;
            if ((marker = argument.indexOf('=')) == -1) {
                eachKey = IOUtils.decode(argument);
                eachValue = "";
            } else {
                eachKey = IOUtils.decode(argument.substring(0, marker));
                eachValue = IOUtils.decode(argument.substring(marker + 1));
            }
            parameterMap.put(eachKey, eachValue);
        }
    }
    
    /**
     * Accepts a single connection on port 4060, answers it with a bare 204 header and exits.
     */
    public static void main (String[] args) throws Exception {
        int whichPort = 4060;
        try (ServerSocket serverSocket = new ServerSocket(whichPort)) {
            HttpServer server = new HttpServer(serverSocket.accept());
            server.setFullResponseHeader("HTTP/1.1 204 No Response\r\n\r\n");
            server.sendResponse();
        }
    }

    /**
     * Takes the text after the first space as Base64. A decoded "user:pa:ss" gives username "user"
     * and password "pa:ss", and a decoded "user" gives password null. A null header, or one with
     * no space, gives two empty strings.
     */
    public static String[] usernameAndPasswordForEncodedAuthHeader (String encodedAuth) {
        if (encodedAuth == null || encodedAuth.indexOf(' ') == -1) {
            return new String[] {"",""};
        }
        encodedAuth = encodedAuth.substring(encodedAuth.indexOf(' ') + 1);
        // new String without a charset decodes the credentials with the platform default.
        String decodedAuth = new String(IOUtils.base64Decode(encodedAuth));

        String username = null;
        String password = null;
        StringTokenizer st = new StringTokenizer(decodedAuth, ":");
        // StringTokenizer skips a leading delimiter, so its first token would be the password;
        // this branch leaves username null instead. A decoded value of just ":" has no tokens and
        // gives null for both.
        if (decodedAuth.startsWith(":")) {
            if (st.hasMoreElements()) {
                password = decodedAuth.substring(decodedAuth.indexOf(':') + 1);
            }
        } else {
            if (st.hasMoreElements()) {
                username = st.nextToken();
            }

            if (st.hasMoreElements()) {
                password = decodedAuth.substring(decodedAuth.indexOf(':') + 1);
            }
        }
        return new String[] {username,password};
    }
}
