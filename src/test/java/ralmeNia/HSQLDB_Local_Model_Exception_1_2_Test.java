/*
 * Checks that the exception's localized message turns known keys into German text and returns an
 * unknown key unchanged.
 */
package ralmeNia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HSQLDB_Local_Model_Exception_1_2_Test {

	/**
	 * Builds the exception with a null second argument and returns only its localized message, so
	 * each assertion varies just the key.
	 */
	private static String text(String key) {
		return new HSQLDB_Local_Model_Exception_1_2(key, null).getLocalizedMessage();
	}

	@Test
	public void localized_message_from_own_then_parent_bundle_else_key() {
		assertEquals("Problem beim Speichern des Protokoll-Passworts.", text(HSQLDB_Local_Model_Exception_1_2.PROBLEM_BY_SET_PROTOCOLS_PASSWORD_MD));
		assertEquals("Problem beim Öffnen des Mandanten.", text("problem_by_open_mandant"));
		assertEquals("no_such_key", text("no_such_key"));
	}
}
