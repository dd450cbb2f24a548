/*
 * Checks that OfflineModel.checkRegistration(true) refuses a cached license whose key has no
 * record of an online check.
 */
package com.nortetix.license.client.network;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.util.PropertiesHolder;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineModelTest {
    @Test
    void keyNeverCheckedOnlineIsRefusedWhenTheNetworkIsRequired(@TempDir Path dir) throws Exception {
        Registration reg = new Registration(5, 5, "5.0", (short) 77, new Date(1_600_000_000_000L), null);
        reg.setInfo("Acme", "C-NOT-A-KEY");
        reg.setCachedLicense(new License(999999, (short) 77, (short) 5, License.ENTERPRISE_VARIANT, 0, Long.MAX_VALUE,
                Long.MAX_VALUE, "C-NOT-A-KEY", "Acme"));
        // The seventh argument is true here and false in the online model test.
        LicenseParams params = new LicenseParams(reg, null, false, null, 30, false, true, false);
        // The properties file does not exist yet in the temp folder, so no earlier online check is
        // on record.
        OfflineModel model = new OfflineModel(params, new PropertiesHolder(dir.resolve("license.properties").toFile(), false));
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class, () -> model.checkRegistration(true));
        assertTrue(e.getMessage().contains("never been checked with the license server"));
    }
}
