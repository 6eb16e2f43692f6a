/*
 * Contract between callers and the model: a mandant is opened with open_new_mandant or
 * open_mandant, then worked on through the lock and protocol-password methods, and released with
 * close_mandant. The tests drive it through HSQLDB_Local_Model_1_2.
 */
package interfaces;

import exceptions.ModelException;
import interfaces.container.Lock;

import java.io.File;
import java.util.ArrayList;

/**
 * Schnittstelle des Models, Version 1.2
 */
public interface Modelable_1_2 {

	String get_model_version();

	void open_new_mandant(String name) throws ModelException;

	/**
	 * @return 0 geöffnet, 2 Datei-Passwort nötig, 3 falsches Datei-Passwort
	 */
	int open_mandant(File f, String username, String password, String file_password) throws ModelException;

	void close_mandant() throws ModelException;

	Lock get_lock(int lock_id) throws ModelException;

	/**
	 * The tests expect name order, or, with changes_first true, the modified locks ahead of the
	 * rest.
	 */
	ArrayList get_list_of_locks(boolean changes_first) throws ModelException;

	/**
	 * The tests expect this five-argument overload, and the five-argument update_lock_properties,
	 * to throw with the message key Depricated.
	 */
	void insert_lock(String name, int amount_memory, boolean have_time_funktions, boolean is_ema_kompatible, boolean multirow) throws ModelException;

	void insert_lock(String name, int amount_memory, boolean have_time_funktions, int auto_week_profile_id,
			int auto_lockdays_profile_id, boolean is_ema_kompatible, boolean multirow) throws ModelException;

	void update_lock_properties(int lock_id, Integer amount_memory, Boolean EMA_kompatible, Boolean have_timefunktions, Boolean multirow) throws ModelException;

	void update_lock_properties(int lock_id, Integer amount_memory, Boolean EMA_kompatible, Boolean have_timefunktions,
			Integer auto_week_profile_id, Integer auto_lockdays_profile_id, Boolean multirow) throws ModelException;

	void set_state_of_locks_data(int lock_id, boolean modified, boolean loaded) throws ModelException;

	/**
	 * Null while no digest is stored; the tests store 20-byte digests.
	 */
	byte[] get_md_for_protocols_password() throws ModelException;

	void set_protocols_password_md(byte[] passwords_md) throws ModelException;
}
