package model_with_HSQLDB_1_1;

import model_with_HSQLDB.HSQLDB_Local_Model_Exception;

/**
 * Klasse für die Model-HSQLDB-Ausnahme, Version 1.1
 */
public class HSQLDB_Local_Model_Exception_1_1 extends HSQLDB_Local_Model_Exception {

	/**
	 * Konstruktor
	 * @param message Kurzbezeichnung der Exception
	 * @param cause Ausnahme
	 */
	public HSQLDB_Local_Model_Exception_1_1(String message, Throwable cause) {
		super(message, cause);
	}
}
