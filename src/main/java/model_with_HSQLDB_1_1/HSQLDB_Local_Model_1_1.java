package model_with_HSQLDB_1_1;

import exceptions.ModelException;

import model_with_HSQLDB.HSQLDB_Local_Model;

/**
 * Model version 1.1: Mandanten mit der Tabelle AutoZeitFunktions_WP.
 */
public class HSQLDB_Local_Model_1_1 extends HSQLDB_Local_Model {

	public static final String VERSION = "1.1";

	public HSQLDB_Local_Model_1_1() {
	}

	/**
	 * Übernimmt die Einstellungen des aufrufenden Models.
	 */
	public HSQLDB_Local_Model_1_1(HSQLDB_Local_Model model) {
		super(model);
	}

	@Override
	public String get_model_version() {
		return VERSION;
	}

	/**
	 * Passt die Datenbankstruktur eines Mandats von Version 1.0 an Version 1.1 an.
	 */
	protected void restruct_DB_from_1_0_to_1_1() throws ModelException {
		// Bei einem Fehler wird zurückgerollt und der Mandant geschlossen
		try {
			dbloha.runScript(SCR_RESTRUCT_DB_FROM_1_0_to_1_1);
		} catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception_1_1("problem_by_restruct_db_from_1_0_to_1_1", ee);
			}
			close_mandant();
			throw new HSQLDB_Local_Model_Exception_1_1("problem_by_restruct_db_from_1_0_to_1_1", e);
		}
		have_changes = true;
		isNew = true;
	}

	/**
	 * Update script: Table AutoZeitFunktions_WP
	 */
	private static final String[] SCR_RESTRUCT_DB_FROM_1_0_to_1_1 = {
		"CREATE TABLE AutoZeitFunktions_WP(Schloss_ID INT NOT NULL, WP_ID INT NOT NULL);",
		"COMMIT;",
		"CHECKPOINT;"
	};
}
