package model_with_HSQLDB;

import exceptions.ModelException;

/**
 * Klasse für die Model-HSQLDB-Ausnahme, Version 1.0
 */
public class HSQLDB_Local_Model_Exception extends ModelException {

	/**
	 * Konstruktor
	 * @param message Kurzbezeichnung der Exception
	 * @param cause Ausnahme
	 */
	public HSQLDB_Local_Model_Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
