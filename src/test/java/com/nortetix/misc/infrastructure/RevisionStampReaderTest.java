/*
 * Feeds RevisionStampReader a properties text of expanded or unexpanded version-control keywords,
 * and checks the values it extracts and the one-line summary built from them.
 */
package com.nortetix.misc.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class RevisionStampReaderTest {
    private static RevisionStampReader read(String properties) throws Exception {
        return new RevisionStampReader(new ByteArrayInputStream(properties.getBytes()));
    }

    @Test
    void readsTheExpandedKeywords() throws Exception {
        // Each value keeps the "$Keyword: value $" form, and the reader returns only the value
        // part.
        RevisionStampReader reader = read("build.rev=$Rev: 1234 $\nbuild.headUrl=$HeadURL: /repo/trunk/app $\n"
                + "build.timestamp=$Date: 2020-03-04 12:06:07 +0000 (Wed, 04 Mar 2020) $\nbuild.author=$Author: ann $\nbuild.ip=10.0.0.1\n");
        assertEquals(1234, reader.getRevisionNumber());
        assertEquals("/repo/trunk/app", reader.getHeadUrl());
        // The date's +0000 offset is applied, which gives 12:06:07 UTC.
        assertEquals(Instant.parse("2020-03-04T12:06:07Z"), reader.getDeployDate().toInstant());
        assertEquals("ann", reader.getAuthor());
        assertEquals("10.0.0.1", reader.getIpAddress());
        // The default zone is saved so that the finally block can put it back.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the short info gives the local day, which 12:06 UTC is not everywhere
            assertEquals("Revision 1234, deployed on 03/04/20", reader.getShortInfo());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Keywords with no value, plus an $Author whose closing $ is missing, yield revision 0, no
        // date and an empty author.
        RevisionStampReader unexpanded = read("build.rev=$Rev$\nbuild.timestamp=$Date$\nbuild.author=$Author");
        assertEquals(0, unexpanded.getRevisionNumber());
        assertNull(unexpanded.getDeployDate());
        assertEquals("", unexpanded.getAuthor());
        assertEquals("Revision 0, deployed on an unknown date", unexpanded.getShortInfo());
    }
}
