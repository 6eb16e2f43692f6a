/*
 * Tests the lock and protocol-password methods of HSQLDB_Local_Model_1_2 on a freshly created
 * mandant. Each test opens a new mandant named Mandant A with one week profile and one lockdays
 * profile, and closes it afterwards. Calls go through Modelable_1_2, while direct SQL through
 * dbloha prepares rows the interface cannot create.
 */
package model_with_HSQLDB;

import static org.junit.Assert.*;

import exceptions.ModelException;
import interfaces.Modelable_1_2;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ralmeNia.HSQLDB_Local_Model_1_2;

/**
 * The lock methods of model 1.2 on a new mandant.
 */
public class Model_1_2_Test {

	private HSQLDB_Local_Model_1_2 model;
	/**
	 * Same object as model: the interface reference exercises the public contract, and the class
	 * reference reaches the protected dbloha and mandant_temp_dir from this package.
	 */
	private Modelable_1_2 modelable;

	@Before
	public void open() throws Exception {
		model = new HSQLDB_Local_Model_1_2();
		modelable = model;
		modelable.open_new_mandant("Mandant A");
		// profiles 1 of each kind, for the automatic bindings
		model.dbloha.update("INSERT INTO Wochenprofil VALUES(null, 'WP')");
		// The tests pass 1 as profile id, expecting these rows to get it.
		model.dbloha.update("INSERT INTO Sperrtagesprofil VALUES(null, 'SP')");
	}

	@After
	public void close() throws Exception {
		modelable.close_mandant();
	}

	/**
	 * Reads the first column of the first row; it is meant for COUNT queries, which return exactly
	 * one row.
	 */
	static int count(HSQLDB_Local_Model model, String sql) throws Exception {
		ResultSet rs = model.dbloha.query(sql);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void new_mandant_is_empty_and_named() throws Exception {
		assertEquals("1.2", modelable.get_model_version());
		assertTrue(model.mandant_temp_dir.isDirectory());
		assertEquals(1, count(model, "SELECT COUNT(*) FROM Mandant WHERE Name='Mandant A'"));
		assertTrue(modelable.get_list_of_locks(false).isEmpty());
		// 65 characters exceed the 64 that the mandant name is limited to.
		assertThrows(ModelException.class, () -> modelable.open_new_mandant("x".repeat(65)));
	}

	@Test
	public void insert_lock_binds_profiles_and_marks_modified() throws Exception {
		modelable.insert_lock("Door", 511, true, 1, 1, true, false);
		String lock = modelable.get_lock(1).toString();
		assertTrue(lock, lock.contains("name=Door, amount_memory=511"));
		assertTrue(lock, lock.contains("have_timefunktions=true"));
		assertTrue(lock, lock.contains("auto_week_profile_id=1, auto_lockdays_profile_id=1, ema_kompatible=true"));
		assertTrue(lock, lock.contains("datas_are_modified=true"));
		// an unknown profile leaves no lock behind
		assertThrows(ModelException.class, () -> modelable.insert_lock("Gate", 255, true, 7, 0, false, false));
		assertEquals(1, modelable.get_list_of_locks(false).size());
	}

	@Test
	public void get_lock_is_null_for_an_unknown_id() throws Exception {
		modelable.insert_lock("Door", 255, false, 0, 0, false, false);
		// A new lock has the zero address, printed 0000.
		assertTrue(modelable.get_lock(1).toString().startsWith("Lock[id=1, number=0000, name=Door"));
		// An unknown id yields null, whereas id 0 is refused with an exception.
		assertNull(modelable.get_lock(2));
	}

	@Test
	public void list_of_locks_by_name_or_changes_first() throws Exception {
		modelable.insert_lock("B", 255, false, 0, 0, false, false);
		modelable.insert_lock("C", 255, false, 0, 0, false, false);
		modelable.insert_lock("A", 255, false, 0, 0, false, false);
		modelable.set_state_of_locks_data(2, true, false);
		// By name, A is 3, B is 1 and C is 2; with changes first, the modified lock 2 leads and
		// the rest keep name order.
		assertEquals("[3, 1, 2]", ids(modelable.get_list_of_locks(false)));
		assertEquals("[2, 3, 1]", ids(modelable.get_list_of_locks(true)));
	}

	private static String ids(ArrayList locks) {
		ArrayList<String> ids = new ArrayList<>();
		// Keeps only the digits after Lock[id=, so lists compare as id strings.
		for(Object lock : locks) ids.add(lock.toString().replaceAll("Lock\\[id=(\\d+),.*", "$1"));
		return ids.toString();
	}

	@Test
	public void update_lock_properties() throws Exception {
		modelable.insert_lock("Door", 255, true, 1, 0, true, false);
		// A binding row (lock 1, 5); the count check below expects it gone.
		model.dbloha.update("INSERT INTO Schloss_AE_Zuordnung VALUES(1, 5)");
		model.dbloha.update("COMMIT");
		// Loaded is set first so that the later check can see it cleared.
		modelable.set_state_of_locks_data(1, false, true);

		// memory, EMA off (its bindings gone) and multirow
		modelable.update_lock_properties(1, 2000, false, null, null, null, true);
		String lock = modelable.get_lock(1).toString();
		assertTrue(lock, lock.contains("amount_memory=2000"));
		// Switching EMA off also resets programming_key_id to 0.
		assertTrue(lock, lock.contains("ema_kompatible=false, programming_key_id=0, multirow=true"));
		assertEquals(0, count(model, "SELECT COUNT(*) FROM Schloss_AE_Zuordnung"));

		// a profile rebound on a lock with time functions marks it modified and not loaded
		modelable.update_lock_properties(1, null, null, null, 0, 1, null);
		lock = modelable.get_lock(1).toString();
		assertTrue(lock, lock.contains("auto_week_profile_id=0, auto_lockdays_profile_id=1"));
		assertTrue(lock, lock.endsWith("datas_are_modified=true, datas_are_loaded=false]"));

		// time functions off, and on again with a profile
		modelable.update_lock_properties(1, null, null, false, null, null, null);
		lock = modelable.get_lock(1).toString();
		assertTrue(lock, lock.contains("have_timefunktions=false"));
		// Switching time functions off is expected to reset both profile ids to 0.
		assertTrue(lock, lock.contains("auto_week_profile_id=0, auto_lockdays_profile_id=0"));
		// The tests treat a null argument as no change; here only time functions and the week
		// profile are set.
		modelable.update_lock_properties(1, null, null, true, 1, null, null);
		assertEquals(1, modelable.get_lock(1).get_auto_week_profile_id());
	}

	@Test
	public void set_state_of_locks_data() throws Exception {
		modelable.insert_lock("Door", 255, false, 0, 0, false, false);
		modelable.set_state_of_locks_data(1, true, false);
		// The two flags are stored independently, as given.
		assertTrue(modelable.get_lock(1).toString().endsWith("datas_are_modified=true, datas_are_loaded=false]"));
		modelable.set_state_of_locks_data(1, false, true);
		assertTrue(modelable.get_lock(1).toString().endsWith("datas_are_modified=false, datas_are_loaded=true]"));
	}

	@Test
	public void protocols_password_md() throws Exception {
		// A new mandant has no digest; setting null removes a stored one again.
		assertNull(modelable.get_md_for_protocols_password());
		byte[] md = new byte[20];
		md[0] = (byte) 0xab;
		md[19] = 7;
		modelable.set_protocols_password_md(md);
		assertArrayEquals(md, modelable.get_md_for_protocols_password());
		modelable.set_protocols_password_md(null);
		assertNull(modelable.get_md_for_protocols_password());
	}

	@Test
	public void close_mandant_removes_the_temporary_folder() throws Exception {
		File dir = model.mandant_temp_dir;
		modelable.close_mandant();
		// close_mandant deletes the temporary folder and drops the database handler.
		assertFalse(dir.exists());
		assertNull(model.dbloha);
	}

	@Test
	public void refused_values() throws Exception {
		// insert_lock
		assertThrows(ModelException.class, () -> modelable.insert_lock("", 255, false, 0, 0, false, false));
		assertThrows(ModelException.class, () -> modelable.insert_lock("x".repeat(65), 255, false, 0, 0, false, false));
		// 256 is refused, while 255, 511 and 2000 are accepted elsewhere.
		assertThrows(ModelException.class, () -> modelable.insert_lock("Door", 256, false, 0, 0, false, false));
		assertThrows(ModelException.class, () -> modelable.insert_lock("Door", 255, true, -1, 0, false, false));
		assertThrows(ModelException.class, () -> modelable.insert_lock("Door", 255, true, 0, -1, false, false));
		// The overloads without profile ids are expected to fail with the message key Depricated.
		assertEquals("Depricated", assertThrows(ModelException.class,
				() -> modelable.insert_lock("Door", 255, false, false, false)).getMessage());
		// None of the refused inserts may leave a lock behind.
		assertTrue(modelable.get_list_of_locks(false).isEmpty());
		// update_lock_properties, get_lock, set_state_of_locks_data, set_protocols_password_md
		modelable.insert_lock("Door", 255, false, 0, 0, false, false);
		assertThrows(ModelException.class, () -> modelable.update_lock_properties(1, 100, null, null, null, null, null));
		assertEquals("Depricated", assertThrows(ModelException.class,
				() -> modelable.update_lock_properties(1, 511, null, null, null)).getMessage());
		// The refused updates leave the stored memory at 255.
		assertTrue(modelable.get_lock(1).toString().contains("amount_memory=255"));
		assertThrows(ModelException.class, () -> modelable.get_lock(0));
		assertThrows(ModelException.class, () -> modelable.set_state_of_locks_data(0, true, true));
		// 19 bytes are refused, while 20-byte digests are accepted elsewhere.
		assertThrows(ModelException.class, () -> modelable.set_protocols_password_md(new byte[19]));
	}
}
