package model_with_HSQLDB;

import exceptions.ModelException;

import interfaces.Controllable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.StringTokenizer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Model version 1.0: hält einen Mandanten in einer HSQLDB-Datenbank in einem temporären Verzeichnis.
 */
public class HSQLDB_Local_Model {

	public static final String VERSION = "1.0";

	protected static final boolean _DEBUG_ = false;
	protected final String sep = File.separator;

	/* Daten des geöffneten Mandanten */
	protected File dbfile;
	protected String file_password;
	protected int[] mandant_creator_version = new int[5];
	protected File mandant_temp_dir;
	protected DB_Local_Handler dbloha;
	protected String lock_filter = null;
	protected boolean have_changes;
	protected boolean isNew;
	protected ArrayList locks_to_readress;

	/**
	 * Einstellungen des Programms; ohne Programm die System-Properties (z.B. -Dlanguage=en)
	 */
	protected Controllable my_controll = new Controllable() {
		public String getSKMProperty(String key, String default_value) {
			return System.getProperty(key, default_value);
		}
	};

	public HSQLDB_Local_Model() {
	}

	/**
	 * Übernimmt die Einstellungen des aufrufenden Models.
	 */
	public HSQLDB_Local_Model(HSQLDB_Local_Model model) {
		my_controll = model.my_controll;
	}

	public String get_model_version() {
		return VERSION;
	}

	/**
	 * Fährt die Datenbank herunter und löscht das temporäre Verzeichnis.
	 */
	public void close_mandant() throws ModelException {
		try {
			if(dbloha != null) dbloha.shutdown();
			if(mandant_temp_dir != null) {
				try (Stream<Path> files = Files.walk(mandant_temp_dir.toPath())) {
					files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_close_mandant", e);
		} finally {
			dbloha = null;
			mandant_temp_dir = null;
			dbfile = null;
			file_password = null;
			have_changes = false;
			isNew = false;
		}
	}

	/**
	 * Öffnet die Datei f eines Mandanten dieser Modellversion.
	 * @return 0 geöffnet, 2 Datei-Passwort nötig, 3 falsches Datei-Passwort
	 */
	public int open_mandant(File f, String username, String password, String file_password) throws ModelException {
		// Vorbedingungen
		if(f == null || username == null || password == null) {
			throw new HSQLDB_Local_Model_Exception("problem_by_open_mandant", new Exception("f, username and password must be != null"));
		}
		close_mandant();
		dbfile = f;
		this.file_password = file_password;

		byte[] buffer = new byte[4096];
		check_file_format(f, buffer);
		try {
			FileInputStream finp_stream = new FileInputStream(f);
			finp_stream.skip(3);
			finp_stream.read(buffer, 0, 81);
			for(int i = 0; i < 5; i++) {
				mandant_creator_version[i] = bytearr_to_int(Arrays.copyOfRange(buffer, 29 + 4 * i, 33 + 4 * i));
			}
			// Mandanten einer neueren Modellversion ablehnen
			StringTokenizer st = new StringTokenizer(get_model_version(), ".");
			int major = Integer.parseInt(st.nextToken());
			int minor = Integer.parseInt(st.nextToken());
			if(major < mandant_creator_version[2] || (major == mandant_creator_version[2] && minor < mandant_creator_version[3])) {
				finp_stream.close();
				throw new HSQLDB_Local_Model_Exception("mandants_version_is_newer_as_model", new Exception(
						mandant_creator_version[2] + "." + mandant_creator_version[3]));
			}
			if(buffer[49] > 0 && file_password == null) {
				finp_stream.close();
				return 2;
			}
			make_tmp_dir(get_temp_path() + sep);
			File temp_zipped_file = File.createTempFile("dat", null, mandant_temp_dir);
			int ret_val = decrypt_files(buffer, finp_stream, temp_zipped_file);
			if(ret_val != 0) return ret_val;
			unzip_files(temp_zipped_file);
			temp_zipped_file.delete();
		} catch (ModelException e) {
			throw e;
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_open_mandant", e);
		}
		return _open_mandant();
	}

	/**
	 * Übernimmt den Mandanten, den hlm geöffnet hat.
	 */
	protected void init(HSQLDB_Local_Model hlm) {
		dbloha = hlm.dbloha;
		mandant_temp_dir = hlm.mandant_temp_dir;
		mandant_creator_version = hlm.mandant_creator_version;
	}

	/**
	 * @return die IDs (Integer) der Schlösser, deren Adresse ein Schloss mit kleinerer ID schon hat
	 */
	public ArrayList handle_multiple_lockadress_usage() throws ModelException {
		ArrayList lock_ids = new ArrayList();
		try {
			ResultSet rs = dbloha.query("SELECT S.ID FROM Schloss AS S WHERE S.Nummer<>X'0000' AND EXISTS "
					+ "(SELECT * FROM Schloss AS T WHERE T.Nummer=S.Nummer AND T.ID<S.ID) ORDER BY S.ID");
			while(rs.next()) {
				lock_ids.add(rs.getInt(1));
			}
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_handle_multiple_lockadress_usage", e);
		}
		return lock_ids;
	}

	/**
	 * Legt einen neuen Mandanten mit dem Skript script an und speichert seinen Namen.
	 */
	protected void _open_new_mandant(String name, String[] script) throws ModelException {
		close_mandant();
		make_tmp_dir(get_temp_path() + sep);
		try {
			_open_mandant();
			dbloha.runScript(script);
			if(dbloha.update("INSERT INTO Mandant VALUES(?)", name) == -1) {
				throw new Exception("name=" + name + "; must be != null and <= 64 characters");
			}
			dbloha.update("COMMIT");
		} catch (Exception e) {
			close_mandant();
			throw new HSQLDB_Local_Model_Exception("problem_by_open_new_mandant", e);
		}
		isNew = true;
	}

	protected String get_temp_path() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Legt unter pfad ein neues Verzeichnis für den Mandanten an (mandant_temp_dir).
	 */
	protected void make_tmp_dir(String pfad) throws ModelException {
		try {
			mandant_temp_dir = Files.createTempDirectory(Paths.get(pfad), "mandant").toFile();
		} catch (IOException e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_make_tmp_dir", e);
		}
	}

	/**
	 * Prüft die Kennung "MDT" am Anfang der Datei und ihre Mindestlänge (84 Bytes Kopf).
	 */
	protected void check_file_format(File f, byte[] buffer) throws ModelException {
		try (FileInputStream in = new FileInputStream(f)) {
			if(f.length() < 84 || in.read(buffer, 0, 3) != 3 || !new String(buffer, 0, 3, "US-ASCII").equals("MDT")) {
				throw new HSQLDB_Local_Model_Exception("wrong_file_format", new Exception(f.getAbsolutePath()));
			}
		} catch (IOException e) {
			throw new HSQLDB_Local_Model_Exception("wrong_file_format", e);
		}
	}

	/**
	 * @return die Zahl aus den Bytes, höchstwertiges zuerst
	 */
	protected int bytearr_to_int(byte[] b) {
		return ByteBuffer.wrap(b).getInt();
	}

	/**
	 * Liest den Rest der Mandantendatei, entschlüsselt ihn, wenn der Kopf es angibt,
	 * und schreibt das Zip nach out.
	 * @return 0, oder 3, wenn das Datei-Passwort nicht passt
	 */
	protected int decrypt_files(byte[] header, FileInputStream rest, File out) throws ModelException {
		try (rest; FileOutputStream fos = new FileOutputStream(out)) {
			byte[] data = rest.readAllBytes();
			if(header[49] > 0) {
				Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
				cipher.init(Cipher.DECRYPT_MODE,
						SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(file_password.toCharArray())),
						new PBEParameterSpec(Arrays.copyOfRange(header, 50, 58), 1000));
				try {
					data = cipher.doFinal(data);
				} catch (BadPaddingException e) {
					return 3;
				}
			}
			fos.write(data);
			return 0;
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_decrypt_files", e);
		}
	}

	/**
	 * Entpackt die Datenbankdateien aus zip nach mandant_temp_dir.
	 */
	protected void unzip_files(File zip) throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
			for(ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
				Files.copy(zin, new File(mandant_temp_dir, entry.getName()).toPath());
			}
		}
	}

	/**
	 * Öffnet die Datenbank in mandant_temp_dir.
	 * @return 0
	 */
	protected int _open_mandant() throws ModelException {
		try {
			dbloha = new DB_Local_Handler(mandant_temp_dir);
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_open_mandant", e);
		}
		return 0;
	}

	/**
	 * Setzt Schloss.hat_Verknuepfungen auf die Anzahl der Zuordnungen jedes Schlosses.
	 */
	protected void recalculate_sa_relations_counters() throws ModelException {
		if(dbloha.update("UPDATE Schloss SET hat_Verknuepfungen=(SELECT COUNT(*) FROM Person_Schloss_Zuordnung AS PSZ "
				+ "WHERE PSZ.Schloss_ID=Schloss.ID)") == -1 || dbloha.update("COMMIT") == -1) {
			dbloha.update("ROLLBACK");
			throw new HSQLDB_Local_Model_Exception("problem_by_recalculate_sa_relations_counters", null);
		}
	}

	/**
	 * @return die Anzahl der Schlösser
	 */
	protected int mandant_have_locks() throws ModelException {
		try {
			ResultSet rs = dbloha.query("SELECT COUNT(*) FROM Schloss");
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_locks", e);
		}
	}

	/**
	 * @return die Bytes als Hex-Text, zwei Kleinbuchstaben/Ziffern je Byte
	 */
	protected String bytes_to_string(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
}
