/*
 * Checks how Registration.checkLicense refuses a license, with a message for each cause. The
 * causes are a key that does not decode, an unsupported key type, a demo whose time ran out, and
 * an error stored on the registration. A cached license is refused when it has expired, names
 * another product or is disabled. A demo passes until its timeout.
 */
package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class RegistrationTest {
	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	static Registration registration() {
		// Product code 77, which the cached licenses below either match or differ from.
		return new Registration(5, 5, "5.0", (short) 77, new Date(1_600_000_000_000L), new Date(1_700_000_000_000L));
	}

	static License license(short productCode, byte variant, long expirationDate) {
		// Its key string equals the key given to setInfo wherever this license is cached.
		return new License(999999, productCode, (short) 5, variant, 0, expirationDate, Long.MAX_VALUE, "C-NOT-A-KEY", "Acme");
	}

	private static String refusal(Registration reg) {
		// Fails the test unless checkLicense throws, and returns the exception's message.
		return assertThrows(InvalidLicenseException.class, reg::checkLicense).getMessage();
	}

	@Test
	void keysThatDoNotDecodeAreRefusedWithTheirOwnMessage() {
		Registration reg = registration();
		// A wrong length and wrong characters both end in the same general message.
		reg.setInfo("Acme", "CAAAAAAAAAAAAAAAAAAAAAA");
		assertEquals("Invalid license string.", refusal(reg));
		reg.setInfo("Acme", "C0189");
		assertEquals("Invalid license string.", refusal(reg));
		// an unknown algorithm letter keeps its own message (it was wrapped into "Invalid license string.")
		reg.setInfo("Acme", "XAAAAAAAAAAAAAAAAAAAAAA");
		assertTrue(refusal(reg).startsWith("This license type is not supported."));
		assertFalse(reg.isDemo());
		assertFalse(reg.isNetworkLicenseCheckRequired());
	}

	@Test
	void demoPassesUntilItsTimeRunsOut() throws Exception {
		Registration reg = registration();
		// No name and an empty key make the registration a demo.
		reg.setInfo(null, "");
		assertTrue(reg.isDemo());
		reg.setDemoTimeoutMillis(300);
		// Within 300 ms the demo passes with the demo variant; after 400 ms it is refused.
		reg.checkLicense();
		assertEquals(License.DEMO_VARIANT, reg.getLicense().getVariant());
		Thread.sleep(400);
		assertTrue(refusal(reg).contains("demo period has run out"));
	}

	@Test
	void cachedLicenseIsRefusedWhenExpiredForAnotherProductOrDisabled() {
		Registration reg = registration();
		reg.setInfo("Acme", "C-NOT-A-KEY");
		// This license expired one day ago.
		reg.setCachedLicense(license((short) 77, License.ENTERPRISE_VARIANT, System.currentTimeMillis() - DAY));
		assertTrue(refusal(reg).contains("expired"));
		// Product 78 against the registration's 77.
		reg.setCachedLicense(license((short) 78, License.ENTERPRISE_VARIANT, Long.MAX_VALUE));
		assertTrue(refusal(reg).contains("another product"));
		// Each setCachedLicense replaces the previous license.
		reg.setCachedLicense(license((short) 77, License.BLACKLISTED_VARIANT, Long.MAX_VALUE));
		assertTrue(refusal(reg).contains("disabled"));
	}

	@Test
	void storedErrorIsThrownUntilTheRegistrationChanges() {
		Registration reg = registration();
		InvalidLicenseException error = new InvalidLicenseException("Too many users", (License) null);
		reg.storeLicenseError(error);
		// The stored error is thrown as the very same object.
		assertSame(error, assertThrows(InvalidLicenseException.class, reg::checkLicense));
		// setInfo returns true only when the values change; the change also clears the stored
		// error, so the key's own refusal follows.
		assertTrue(reg.setInfo("Acme", "CAAAAAAAAAAAAAAAAAAAAAA"));
		assertFalse(reg.setInfo("Acme", "CAAAAAAAAAAAAAAAAAAAAAA"));
		assertEquals("Invalid license string.", refusal(reg));
	}
}
