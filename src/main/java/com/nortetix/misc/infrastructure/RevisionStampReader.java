/*
 * Reads build-stamp properties whose values carry version-control keyword markers such as "$Rev:
 * 1234 $", and returns the text between each marker and its closing delimiter. Each getter cuts
 * its value with substring and turns a missing or malformed value into a logged warning and a
 * default. getShortInfo combines the revision and the deploy date into one line.
 */
package com.nortetix.misc.infrastructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

public class RevisionStampReader {
    private static final Logger log = Logger.getLogger(RevisionStampReader.class.getName());
    private final Properties props = new Properties();

    public RevisionStampReader(File propertyFile) throws IOException {
        InputStream stream = new FileInputStream(propertyFile);
        try {
            readStream (stream);
        } finally {
            stream.close();
        }
    }

    /**
     * The caller keeps ownership of the stream, because Properties.load leaves it open.
     */
    public RevisionStampReader(InputStream propertyStream) throws IOException {
            readStream (propertyStream);
    }

    private void readStream (InputStream stream) throws IOException{
        props.load(stream);
    }

    public Integer getRevisionNumber (){
        String result = props.getProperty("build.rev", "");
        result = result.trim();
        try {
            // For "$Rev: 1234 $" this keeps "1234". A missing property becomes "", lastIndexOf
            // returns -1, substring throws and 0 is returned. Non-numeric text between the markers
            // still reaches Integer.valueOf and its NumberFormatException.
            result = result.substring("$Rev: ".length(), result.lastIndexOf(" $"));
        } catch (StringIndexOutOfBoundsException e){
            log.warning("Could not read the revision number for value '" + result + "'");
            return new Integer(0);
        }
        return Integer.valueOf(result.trim());
    }

    public String getHeadUrl(){
        String result = props.getProperty("build.headUrl", "");
        try {
            // With a single '$', lastIndexOf finds the leading one at index 0, before the start
            // index, so the value is treated as unreadable.
            return result.substring("$HeadURL:".length(), result.lastIndexOf("$")).trim();
        } catch (StringIndexOutOfBoundsException e){
            log.warning("Could not read the HeadURL for value '" + result + "'");
            return "";
        }
    }

    public String getIpAddress (){
        return props.getProperty("build.ip");
    }

    public Date getDeployDate(){
        String result = props.getProperty("build.timestamp", "");
        try {
            // Keeps the text between "$Date: " and the first '(' and parses it as date, time and
            // numeric zone offset. Unlike the other getters, text that cuts cleanly but does not
            // parse ends in a RuntimeException.
            result = result.substring("$Date: ".length(), result.indexOf("(")).trim();
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(result);
        } catch (ParseException e){
            throw new RuntimeException(e);
        } catch (StringIndexOutOfBoundsException e){
            log.warning("Could not read the date for value '" + result + "'");
            return null;
        }
        
    }

    public String getAuthor(){
        String result = props.getProperty("build.author", "");
        try {
            return result.substring("$Author:".length(), result.lastIndexOf("$")).trim();
        } catch (StringIndexOutOfBoundsException e){
            log.warning("Could not read the author for value '" + result + "'");
            return "";
        }
    }

    public String getShortInfo(){
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
        Date deployDate = getDeployDate();

        return "Revision " + getRevisionNumber() + ", deployed on " + (deployDate == null ? "an unknown date" : format.format (deployDate));
    }
}
