/*
 * Builds mandant files by hand and checks how HSQLDB_Local_Model_1_2 opens them. Each test starts
 * from a fresh two-lock mandant, write snapshots the open database into the MDT container, and
 * open_mandant then replaces the open mandant with the file's contents. The header that write
 * produces is the one open_mandant parses, so both must change together.
 */
package model_with_HSQLDB;

import static org.junit.Assert.*;

import exceptions.ModelException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ralmeNia.HSQLDB_Local_Model_1_2;

/**
 * Opening mandant files of model 1.2, and importing those of 1.0 and 1.1.
 */
public class Mandant_File_Test {

	private HSQLDB_Local_Model_1_2 model;

	@Before
	public void open() throws Exception {
		// Door and Gate get ids 1 and 2, which the tests below address directly.
		model = new HSQLDB_Local_Model_1_2();
		model.open_new_mandant("Mandant A");
		model.insert_lock("Door", 511, false, 0, 0, false, false);
		model.insert_lock("Gate", 255, false, 0, 0, false, false);
	}

	@After
	public void close() throws Exception {
		model.close_mandant();
	}

	/**
	 * Writes the open mandant of m as a mandant file in the format that open_mandant reads. For
	 * model 1.0 and 1.1 the tables of the later versions are dropped first.
	 */
	static File write(HSQLDB_Local_Model m, String creator, int major, int minor, int build, String file_password) throws Exception {
		if(major == 1 && minor < 2) {
			// Drops the tables that later versions added, so the file looks like one written by
			// model 1.0; for minor 1 the table that the 1.1 restructure script creates is put
			// back.
			m.dbloha.runScript(new String[] {"DROP TABLE AutoZeitFunktions_WP", "DROP TABLE AutoZeitFunktions_SP", "DROP TABLE Protokollpasswort"});
			if(minor == 1) m.dbloha.runScript(new String[] {"CREATE TABLE AutoZeitFunktions_WP(Schloss_ID INT NOT NULL, WP_ID INT NOT NULL)"});
		}
		// CHECKPOINT makes HSQLDB write the current data into mandant.script, the file zipped
		// next.
		m.dbloha.runScript(new String[] {"COMMIT", "CHECKPOINT"});
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zout = new ZipOutputStream(zip)) {
			// Only these two files are packed; unzip_files restores them into the new temporary
			// folder, where DB_Local_Handler opens the database named mandant.
			for(String name : new String[] {"mandant.properties", "mandant.script"}) {
				zout.putNextEntry(new ZipEntry(name));
				zout.write(Files.readAllBytes(new File(m.mandant_temp_dir, name).toPath()));
			}
		}
		byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
		byte[] rest = zip.toByteArray();
		if(file_password != null) {
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(
					new PBEKeySpec(file_password.toCharArray())), new PBEParameterSpec(salt, 1000));
			rest = cipher.doFinal(rest);
		}
		ByteBuffer file = ByteBuffer.allocate(84 + rest.length);
		// open_mandant skips 3 bytes and reads 81 into buffer, so buffer[i] is file byte i+3. The
		// creator, padded to 29 chars, fills bytes 3 to 31. The five ints at 32 to 51 become
		// mandant_creator_version [2, 0, major, minor, build]. The flag at 52 is buffer[49], and
		// the salt at 53 to 60 is buffer[50..58]; the rest is zero up to byte 84.
		file.put(("MDT" + String.format("%-29s", creator)).getBytes(StandardCharsets.US_ASCII));
		file.putInt(2).putInt(0).putInt(major).putInt(minor).putInt(build);
		file.put((byte) (file_password != null ? 1 : 0)).put(salt).position(84);
		file.put(rest);
		File f = File.createTempFile("mandant", ".mdt");
		f.deleteOnExit();
		Files.write(f.toPath(), file.array());
		return f;
	}

	@Test
	public void opens_a_1_2_file() throws Exception {
		File f = write(model, "Base Edition", 1, 2, 200, null);
		File old_dir = model.mandant_temp_dir;
		// Opening replaces the mandant: the test expects a new temporary folder and the old one
		// deleted.
		assertEquals(0, model.open_mandant(f, "user", "", null));
		assertNotEquals(old_dir, model.mandant_temp_dir);
		assertFalse(old_dir.exists());
		assertEquals(2, model.get_list_of_locks(false).size());
		assertTrue(model.get_lock(2).toString().contains("name=Gate"));
	}

	@Test
	public void opens_an_encrypted_file_with_its_file_password() throws Exception {
		File f = write(model, "Base Edition", 1, 2, 200, "secret");
		// With the flag byte set, the test expects 2 for no file password, 3 for a wrong one and 0
		// for the right one.
		assertEquals(2, model.open_mandant(f, "user", "", null));
		assertEquals(3, model.open_mandant(f, "user", "", "wrong"));
		assertEquals(0, model.open_mandant(f, "user", "", "secret"));
		assertEquals(2, model.get_list_of_locks(false).size());
	}

	@Test
	public void recounts_lock_relations_before_build_187() throws Exception {
		// Adds a relation for lock 1 without touching its stored counter, so the two files differ
		// only in build: 186 is expected to be recounted to relations=1, and 187 to keep 0.
		model.dbloha.update("INSERT INTO Person_Schloss_Zuordnung VALUES(null, 1, 1)");
		File before = write(model, "Base Edition", 1, 2, 186, null);
		File from = write(model, "Base Edition", 1, 2, 187, null);
		model.open_mandant(before, "user", "", null);
		assertTrue(model.get_lock(1).toString().contains("relations=1"));
		model.open_mandant(from, "user", "", null);
		assertTrue(model.get_lock(1).toString().contains("relations=0"));
	}

	@Test
	public void refuses_files() throws Exception {
		// all files first: a refused file leaves the model closed
		File newer_minor = write(model, "Pro  Edition", 1, 3, 300, null);
		File newer_major = write(model, "Pro  Edition", 2, 0, 300, null);
		File old = write(model, "Base Edition", 0, 9, 100, null);
		File no_mandant = File.createTempFile("mandant", ".txt");
		no_mandant.deleteOnExit();
		Files.write(no_mandant.toPath(), new byte[100]);

		// 100 zero bytes pass the 84-byte minimum but lack the MDT mark.
		assertEquals("wrong_file_format", assertThrows(ModelException.class,
				() -> model.open_mandant(no_mandant, "user", "", null)).getMessage());
		for(File newer : new File[] {newer_minor, newer_major}) {
			ModelException e = assertThrows(ModelException.class, () -> model.open_mandant(newer, "user", "", null));
			assertEquals("mandants_version_is_newer_as_model", e.getMessage());
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().matches(" EXAMPLE Key Manager Pro Edition  2\\.0\\.(1\\.3|2\\.0) \\(Build 300\\) "));
		}
		ModelException e = assertThrows(ModelException.class, () -> model.open_mandant(old, "user", "", null));
		assertEquals("Der Import von Mandanten der Version 2.0.0.9 (Build 100) ist nicht implementiert.", e.getCause().getMessage());

		// A null file, user name or password is refused; the empty password is accepted.
		assertThrows(ModelException.class, () -> model.open_mandant(null, "user", "", null));
		assertThrows(ModelException.class, () -> model.open_mandant(old, null, "", null));
		assertThrows(ModelException.class, () -> model.open_mandant(old, "user", null, null));
	}

	@Test
	public void imports_a_1_0_file() throws Exception {
		// Door and Gate share an address; Hall and Yard have none yet (0000)
		model.dbloha.update("UPDATE Schloss SET Nummer=X'0102'");
		model.insert_lock("Hall", 255, false, 0, 0, false, false);
		model.insert_lock("Yard", 255, false, 0, 0, false, false);
		File f = write(model, "Base Edition", 1, 0, 200, null);
		assertEquals(0, model.open_mandant(f, "user", "", null));
		// handle_multiple_lockadress_usage skips 0000 and lists a lock only if a lower id has the
		// same address, so Gate (2) is listed, while Door (1), Hall and Yard are not.
		assertEquals(Arrays.asList(2), model.locks_to_readress);
		assert_converted_to_1_2();
	}

	@Test
	public void imports_a_1_1_file() throws Exception {
		File f = write(model, "Base Edition", 1, 1, 200, null);
		assertEquals(0, model.open_mandant(f, "user", "", null));
		// A 1.1 file is expected to leave locks_to_readress unset.
		assertNull(model.locks_to_readress);
		assert_converted_to_1_2();
	}

	private void assert_converted_to_1_2() throws Exception {
		assertTrue(model.get_lock(2).toString().contains("name=Gate"));
		int locks = model.get_list_of_locks(false).size();
		// Profiles with id 1 must exist for the profile-bound insert below.
		model.dbloha.update("INSERT INTO Wochenprofil VALUES(null, 'WP')");
		model.dbloha.update("INSERT INTO Sperrtagesprofil VALUES(null, 'SP')");
		model.insert_lock("New", 2000, true, 1, 1, false, false);
		// The new lock is expected to take id locks + 1 and to keep both profile ids.
		assertTrue(model.get_lock(locks + 1).toString().contains("auto_week_profile_id=1, auto_lockdays_profile_id=1"));
		// The protocol-password digest must round-trip on the converted mandant, as it does on a
		// new one.
		model.set_protocols_password_md(new byte[20]);
		assertArrayEquals(new byte[20], model.get_md_for_protocols_password());
	}
}
