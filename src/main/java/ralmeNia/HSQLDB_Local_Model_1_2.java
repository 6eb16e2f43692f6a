/*
 * Loads, upgrades and edits a locally stored database of locks and settings, in the 1.2 model
 * format. open_mandant reads the file header to learn which model version wrote the file. Files
 * from versions 1.0 and 1.1 are opened through the older model classes and then upgraded step by
 * step up to 1.2. Newer files are refused, and 1.2 files are decrypted, unzipped and opened
 * directly. The lock methods read and write the Schloss table and its binding tables through the
 * shared dbloha handle. Each successful write commits and sets have_changes.
 */
package ralmeNia;

import exceptions.ModelException;

import interfaces.Modelable_1_2;
import interfaces.container.Lock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import model_with_HSQLDB.HSQLDB_Local_Model;
import model_with_HSQLDB.HSQLDB_Local_Model_Exception;

import model_with_HSQLDB_1_1.HSQLDB_Local_Model_1_1;
import model_with_HSQLDB_1_1.HSQLDB_Local_Model_Exception_1_1;

public class HSQLDB_Local_Model_1_2 extends HSQLDB_Local_Model_1_1 implements Modelable_1_2, Script_new_Mandant_1_2 {

    public static final String ID = "$Id: HSQLDB_Local_Model_1_2.java 282 2012-07-25 18:45:37Z devuser $";
    public static final String HEAD_URL = "$HeadURL: file:///home/devuser/shared/T4-2/devuser/SVN_Repository/SVN_1_4/SKM/trunk/NBP/SKM/src/de/example/SKM/lib/ralmeNia/ralmeNia/HSQLDB_Local_Model_1_2.java $";
    public static final String REVISION = "$Rev: 282 $";
    /**
     * Returned by get_model_version. open_mandant splits it at the dot into major 1 and minor 2,
     * to spot files written by a newer model.
     */
    public static final String VERSION = "1.2";

    /*
     * Public Methoden anfang
     */
    /**
     * Konstruktor der Klasse.
     *
     * @throws java.lang.RuntimeException
     * @throws java.net.MalformedURLException
     * @throws exceptions.ModelException
     */
    public HSQLDB_Local_Model_1_2() throws RuntimeException, MalformedURLException, ModelException {
	super();
    }
    
    /**
     * The result must be "major.minor" with numeric parts, because open_mandant parses exactly the
     * first two tokens with Integer.parseInt.
     */
    public String get_model_version() {
	return VERSION;
    }
    
    public void open_new_mandant(String name) throws ModelException {
	// Creates a new database with the 1.2 creation script constant, so new files get the
	// AutoZeitFunktions and Protokollpasswort tables from the start.
	_open_new_mandant(name, SCR_NEW_MANDANT_1_2);
    }
    
    @Override
    public int open_mandant(File f, String username, String password, String file_password) throws ModelException {
	// Vorbedingungen
	if(f == null) {
	    // file_password is not checked here, because null is valid and leads to the return value 2
	    // for encrypted files.
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_open_mandant", new Exception("f must be != null"));
	}
	if(username == null) {
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_open_mandant", new Exception("username must be != null"));
	}
	if(password == null) {
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_open_mandant", new Exception("password must be != null"));
	}
	
	// Aktuelles Mandat schließen
	close_mandant();
	
	// Klassenvariablen setzen
	dbfile = f;

	// Stored before the header is read, because the older models opened below get the same
	// password passed on.
	this.file_password = file_password;

	// lokale Variablen
	byte[] buffer = new byte[4096];
	// Used by make_tmp_dir, but only after the header checks have passed. Refused or upgraded
	// files never create the temporary directory.
	String pfad = get_temp_path() + sep;
	
	FileInputStream finp_stream = null;

	if(_DEBUG_) System.out.println(f.getAbsolutePath());

	/* Simple check for mandant-file-format.
	 * If file is not ok, throws Exeption. */
	check_file_format(f, buffer);
	
	try {
	    finp_stream = new FileInputStream(f);
	    finp_stream.skip(3);
	    // The header starts 3 bytes into the file. Buffer bytes 0..28 hold the creator name,
	    // 29..48 hold five version ints, and byte 49 holds the encryption flag. The stream is left
	    // 84 bytes in for decrypt_files.
	    finp_stream.read(buffer, 0, 81);

	    // String zum Serialisierungsdatum feststellen: (29-1-3)+1 -->29
	    String creator_engine = new String(buffer, 0, 29, "US-ASCII");
	    // Die Versionsnummern bestimmen
	    byte[] tmp_byte = new byte[4];
	    // Reads bytes 29..48 as five 4-byte values. Index 2 is the major model version, index 3
	    // the minor and index 4 the build, as the checks below use them.
	    ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 28+1, 5*4);
        for(int i = 0; i < 5; i++) {
            bais.read(tmp_byte);
            this.mandant_creator_version[i] = bytearr_to_int(tmp_byte);
        }
        bais.close();

        // Import von Mandaten vor Modellversion 1.0 ist nicht implementiert
        if(mandant_creator_version[2] < 1) {
            // A file with major version 0, such as 0.9, is refused with a localized message. The
            // version is formatted as "a.b.c.d (Build e)" and the text comes from the 1.1 model's
            // resource bundle.
            finp_stream.close();
            Object[] messageArguments = {mandant_creator_version[0]+"."+mandant_creator_version[1]
                        +"."+mandant_creator_version[2]+"."+mandant_creator_version[3]+" (Build "
                        +mandant_creator_version[4]+") "};
	        // The language comes from the application property, else from the JVM's user.language,
	        // else "de".
	        Locale locale = new java.util.Locale(my_controll.getSKMProperty("language", System.getProperty("user.language", "de")));
	        ResourceBundle rb = ResourceBundle.getBundle("model_with_HSQLDB_1_1/HSQLDB_Local_Model_1_1", locale);
	        MessageFormat formatter = new MessageFormat(rb.getString("exception.no_import_implemented.text"));
	        formatter.setLocale(locale);
            throw new HSQLDB_Local_Model_Exception_1_1("problem_by_open_mandant",
                    new Exception(formatter.format(messageArguments)));
        }

        // Import eines Mandats der Modellversion 1.0
        if(mandant_creator_version[2] == 1 && mandant_creator_version[3] == 0) {
            // The stream is closed because the older model reopens the file itself. Only when that
            // open returns 0 is the state handed over with init and the structure upgraded through
            // both restructure steps.
            finp_stream.close();
            HSQLDB_Local_Model hlm = new HSQLDB_Local_Model(this);
            int ret_value = hlm.open_mandant(f, username, password, file_password);
            if(ret_value == 0) {
                // Handle multiple lock-addresse usage
                locks_to_readress = hlm.handle_multiple_lockadress_usage();
                
                init(hlm);
                restruct_DB_from_1_0_to_1_1();
                restruct_DB_from_1_1_to_1_2();
            }
            return ret_value;
        }
        
        // Import eines Mandats der Modellversion 1.1
        locks_to_readress = null;
        // A 1.1 file needs only the last restructure step, and no lock readdressing.
        if(mandant_creator_version[2] == 1 && mandant_creator_version[3] == 1) {
            finp_stream.close();
            HSQLDB_Local_Model_1_1 hlm = new HSQLDB_Local_Model_1_1(this);
            int ret_value = hlm.open_mandant(f, username, password, file_password);
            if(ret_value == 0) {
                locks_to_readress = null;
                init(hlm);
                restruct_DB_from_1_1_to_1_2();
            }
            return ret_value;
        }

        // Eigene Modellversion bestimmen
        int major, minor;
        // Example: for a file written as 1.3, major 1 equals 1 and minor 2 < 3, so it is refused.
        // A 1.2 file passes and goes on to decryption.
        StringTokenizer st = new StringTokenizer(get_model_version(), ".");
        major = Integer.parseInt(st.nextToken());
        minor = Integer.parseInt(st.nextToken());
        /* Falls das Mandat mit einer neueren Version erstellt wurde,
         * wird eine Fehlermeldung geworfen
         */
        if ( (major < mandant_creator_version[2]) || (major == mandant_creator_version[2] && minor < mandant_creator_version[3]) ) {
            // Das Mandat wurde mit einer neueren Version erstellt!
            finp_stream.close();
            // Splitting at spaces and rejoining with one space collapses the padding in the fixed
            // 29-byte name. A padded "Base Edition" thus becomes exactly "Base Edition ", which is
            // then dropped from the message.
            st = new StringTokenizer(creator_engine, " ", false);
            creator_engine = "";
            while(st.hasMoreTokens()) {
                creator_engine += st.nextToken() + " ";
            }
            if(creator_engine.equals("Base Edition ")) creator_engine = "";
            throw new ModelException("mandants_version_is_newer_as_model", new Exception(" EXAMPLE Key Manager " + creator_engine + " "
                    + mandant_creator_version[0] + "." + mandant_creator_version[1] + "." + mandant_creator_version[2] + "." + mandant_creator_version[3]
                    + " (Build " + mandant_creator_version[4] + ") " ));
        }
        
	} catch (Exception e) {
	    // ModelException subtypes thrown above keep their type. Only other failures, such as I/O
	    // errors on the header, are wrapped.
	    if(e instanceof HSQLDB_Local_Model_Exception) throw (HSQLDB_Local_Model_Exception) e;
	    if(e instanceof ModelException) throw (ModelException) e;
	    else throw new HSQLDB_Local_Model_Exception_1_1("problem_by_open_mandant", e);
	}
	// Wenn das File verschlüsselt ist und kein Passwort angegeben wurde, das Entschlüsselungsflag zurückgeben
	if(buffer[49] > 0 && file_password == null) {
	    // The stream opened in the try block is still open on this path, so it is closed before
	    // returning 2. This tells the caller to ask for the file password.
	    try {
		finp_stream.close();
	    } catch (Exception e) {
		throw make_exception("problem_by_open_mandant", e);
	    }
	    return 2;
	}
	
	int ret_val;
	File temp_zipped_file = null;
	
	
	// TEMPORÄRES VERZEICHNIS ANLEGEN
	make_tmp_dir(pfad);
	    
	try {
	    // The decrypted but still zipped content goes into a temporary "dat" file inside
	    // mandant_temp_dir. That file is deleted once it has been unpacked.
	    temp_zipped_file = File.createTempFile("dat", null, new File(mandant_temp_dir.getAbsolutePath()));
	} catch (Exception e) {
	    throw make_exception("problem_by_open_mandant", e);
	}
	    // decrypt_files gets the header buffer and the open stream, still 84 bytes in. A non-zero
	    // result is returned as is, without unzipping.
	    ret_val = decrypt_files(buffer, finp_stream, temp_zipped_file);
	    if(ret_val != 0) {
		return ret_val;
	    }
	    
	    // Falls alles OK, jetzt das Mandat entarchivieren
	    try {
		    unzip_files(temp_zipped_file);
		    // The delete only runs after a successful unzip. If unzip_files throws, the zipped
		    // file stays in the temporary directory.
		    temp_zipped_file.delete();
	    } catch (Exception e) {
		    throw make_exception("problem_by_mandant_inflating", e);
	    }
	   
	   // Opens the unpacked database files. Its return value becomes the result, unless the
	   // counter recalculation below fails.
	   ret_val = _open_mandant();
	   
	   // Bei Mandaten vor Build 187 die Zähler der Schloss-Zuordnungen neu berechnen
	   if(ret_val == 0 && mandant_creator_version[4] < 187) {
	       // Files whose header build number is below 187 get their lock-assignment counters
	       // recomputed after opening. On failure the database is closed, so the caller never
	       // holds a half-fixed file.
	       try {
		   recalculate_sa_relations_counters();
	       } catch (ModelException e) {
		   close_mandant();
		   throw e;
	       }
	   }
	   
	   return ret_val;
    }
    
    /**
     * Returns null when no lock has this ID or the database has no locks. Otherwise it returns one
     * Lock built from the joined lock, memory-size, time-function, programming-key and
     * profile-binding rows.
     */
    public Lock get_lock(int lock_id) throws ModelException {
	// IDs start at 1, so 0 and negative values are refused before any query.
	if(lock_id < 1) throw new HSQLDB_Local_Model_Exception_1_2("problem_by_get_lock", new Exception("lock_id must be > 0"));
	
	// Skipping the query when there are no locks makes an empty database return null without
	// touching the joins.
	if(mandant_have_locks() > 0) {
	    // The LEFT JOINs return SQL NULL for missing optional rows. With JDBC getInt this reads as
	    // 0, so an SZF.ID of 0 means no time functions, and profile or key IDs of 0 mean no
	    // binding.
	    String query_str =
		    "SELECT S.ID, S.Nummer, S.Bezeichnung, SP.Groesse, S.hat_Verknuepfungen, SZF.ID, "
		    + "SZF.hat_Wochenprofile, SZF.hat_Sperrtagesprofile, AZF_WP.WP_ID, AZF_SP.SP_ID, S.ist_EMA_kompatibel, "
		    + "PSS.Schluessel_ID, S.Multirow, S.initialized, S.datas_are_modified, S.datas_are_loaded "
		    + "FROM Schloss AS S, Schloss_Speicher AS SP "
		    + "LEFT JOIN ProgrammierSchluessel_Schloss AS PSS ON S.ID=PSS.Schloss_ID "
		    + "LEFT JOIN Schloesser_mit_ZF AS SZF ON S.ID=SZF.ID "
		    + "LEFT JOIN AutoZeitFunktions_WP AS AZF_WP ON S.ID=AZF_WP.Schloss_ID "
		    + "LEFT JOIN AutoZeitFunktions_SP AS AZF_SP ON S.ID=AZF_SP.Schloss_ID "
		    + "WHERE S.Speichergroesse=SP.Groesse AND S.ID="
		    + lock_id;
	    
	    if(_DEBUG_) System.out.println(query_str);
	    
	    try {

		ResultSet rs = dbloha.query(query_str);

		// The constants are the 1-based column positions of the SELECT list above. They must be
		// kept in step with it when columns are added or moved.
		int Schloss_ID = 1;
		int Schloss_Nr = 2;
		int Bezeichnung = 3;
		int MemGroesse = 4;
		int hat_Verknuepfungen = 5;
		int SZF_ID = 6;
		int hat_Wochenprofile = 7;
		int hat_Sperrtagesprofile = 8;
		int AZF_WP_ID = 9;
		int AZF_SP_ID = 10;
		int ist_EMA_kompatibel = 11;
		int Prg_Schluessel = 12;
		int Multirow = 13;
		int initialized = 14;
		int datas_are_modified = 15;
		int datas_are_loaded = 16;
		
		// S.ID is the key of Schloss, so at most the first row is used. An extra binding row for
		// the same lock would not be read.
		if (rs.next() ) {
		    return new Lock(rs.getInt(Schloss_ID), rs.getBytes(Schloss_Nr), rs.getString(Bezeichnung),
			    rs.getInt(MemGroesse), rs.getInt(hat_Verknuepfungen), (rs.getInt(SZF_ID) > 0),
			    rs.getInt(hat_Wochenprofile), rs.getInt(hat_Sperrtagesprofile), rs.getInt(AZF_WP_ID),
			    rs.getInt(AZF_SP_ID), rs.getBoolean(ist_EMA_kompatibel), rs.getInt(Prg_Schluessel),
			    rs.getBoolean(Multirow), rs.getBoolean(initialized), rs.getBoolean(datas_are_modified),
			    rs.getBoolean(datas_are_loaded)
		    );
		} else {
		    // Lock nicht vorhanden
		    return null;
		}
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception_1_2("problem_by_get_lock", e);
	    } 
	    
	}
	// Also reached when mandant_have_locks() reports no locks. Callers cannot tell this apart from
	// an unknown ID.
	return null;
    }

    /**
     * Returns an empty list, never null, when there are no locks. Rows are ordered by name,
     * optionally with modified locks first.
     */
    public ArrayList get_list_of_locks(boolean changes_first) throws ModelException {
	// Liste mit allen Schlössern erstellen
	ArrayList locks = new ArrayList();

	if(mandant_have_locks() > 0) {
	    // lock_filter, when set, is appended after " AND" as extra SQL and narrows the list for
	    // all callers until it changes.
	    String query_str =
		    "SELECT S.ID, S.Nummer, S.Bezeichnung, SP.Groesse, S.hat_Verknuepfungen, SZF.ID, "
		    + "SZF.hat_Wochenprofile, SZF.hat_Sperrtagesprofile, AZF_WP.WP_ID, AZF_SP.SP_ID, S.ist_EMA_kompatibel, "
		    + "PSS.Schluessel_ID, S.Multirow, S.initialized, S.datas_are_modified, S.datas_are_loaded "
		    + "FROM Schloss AS S, Schloss_Speicher AS SP "
		    + "LEFT JOIN ProgrammierSchluessel_Schloss AS PSS ON S.ID=PSS.Schloss_ID "
		    + "LEFT JOIN Schloesser_mit_ZF AS SZF ON S.ID=SZF.ID "
		    + "LEFT JOIN AutoZeitFunktions_WP AS AZF_WP ON S.ID=AZF_WP.Schloss_ID "
		    + "LEFT JOIN AutoZeitFunktions_SP AS AZF_SP ON S.ID=AZF_SP.Schloss_ID "
		    + "WHERE S.Speichergroesse=SP.Groesse "
		    + (lock_filter != null ? (" AND" + lock_filter + " ") : "")
		    + "ORDER BY ";
	    // NOT turns modified rows into false, which sorts before true. Modified locks therefore
	    // come first, each group ordered by name.
	    if(changes_first) query_str += "NOT S.datas_are_modified, ";
	    query_str += "S.Bezeichnung";

	    if(_DEBUG_) System.out.println(query_str);

	    try {
		// Uses the same column layout as get_lock. The constants below must match the SELECT list.
		ResultSet rs = dbloha.query(query_str);

		int Schloss_ID = 1;
		int Schloss_Nr = 2;
		int Bezeichnung = 3;
		int MemGroesse = 4;
		int hat_Verknuepfungen = 5;
		int SZF_ID = 6;
		int hat_Wochenprofile = 7;
		int hat_Sperrtagesprofile = 8;
		int AZF_WP_ID = 9;
		int AZF_SP_ID = 10;
		int ist_EMA_kompatibel = 11;
		int Prg_Schluessel = 12;
		int Multirow = 13;
		int initialized = 14;
		int datas_are_modified = 15;
		int datas_are_loaded = 16;

		while (rs.next()) {
		    locks.add(new Lock(rs.getInt(Schloss_ID), rs.getBytes(Schloss_Nr), rs.getString(Bezeichnung),
			    rs.getInt(MemGroesse), rs.getInt(hat_Verknuepfungen), (rs.getInt(SZF_ID) > 0),
			    rs.getInt(hat_Wochenprofile), rs.getInt(hat_Sperrtagesprofile), rs.getInt(AZF_WP_ID),
			    rs.getInt(AZF_SP_ID), rs.getBoolean(ist_EMA_kompatibel), rs.getInt(Prg_Schluessel),
			    rs.getBoolean(Multirow), rs.getBoolean(initialized), rs.getBoolean(datas_are_modified),
			    rs.getBoolean(datas_are_loaded)
		    ));
		}
		// Debug output of each Lock, via its toString.
		if(_DEBUG_) {
		    for(Iterator it = locks.iterator(); it.hasNext();) {
			System.out.println(it.next());
		    }
		}
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception_1_2("problem_by_get_list_of_locks", e);
	    }

	}
	if(_DEBUG_) System.out.println("****************");
	return locks;
    }

    public void insert_lock(String name, int amount_memory, boolean have_time_funktions, boolean is_ema_kompatible, boolean multirow) throws ModelException {
        // The older signature without profile IDs always fails. Callers must use the overload that
        // takes auto_week_profile_id and auto_lockdays_profile_id.
        throw new ModelException("Depricated", null);
    }

    /**
     * A profile ID of 0 means no binding. The profile IDs are only stored when have_time_funktions
     * is true, otherwise they are ignored. New locks start with number '0000' and with
     * initialized, modified and loaded all false.
     */
    public void insert_lock(String name, int amount_memory, boolean have_time_funktions, int auto_week_profile_id, 
            int auto_lockdays_profile_id, boolean is_ema_kompatible, boolean multirow) throws ModelException {
	// Vorbedingungen
	if(name == null) throw new HSQLDB_Local_Model_Exception_1_2("problem_by_insert_new_lock", new Exception("name must be != null"));
	// Names must have 1 to 64 characters, so an empty name fails here.
	if( ! (name.length() != 0 && name.length() <= 64) ) {
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_insert_new_lock", new Exception("name.length()=" + name.length() + "; must be > 0 and <= 64"));
	}
	// Only these three memory sizes are accepted. The Schloss_Speicher join in the queries keeps
	// only locks whose size has a matching row.
	if(amount_memory != 255 && amount_memory != 511 && amount_memory != 2000) throw new HSQLDB_Local_Model_Exception_1_2("problem_by_insert_new_lock", new Exception("amount_memory=" + amount_memory + "; must be 255, 511 or 2000"));
	if(auto_week_profile_id < 0) throw new HSQLDB_Local_Model_Exception_1_2("problem_by_insert_new_lock", new Exception("auto_week_profile_id="
                + auto_week_profile_id + " ;must be >= 0"));
	if(auto_lockdays_profile_id < 0) throw new HSQLDB_Local_Model_Exception_1_2("problem_by_insert_new_lock", new Exception("auto_lockdays_profile_id="
                + auto_lockdays_profile_id + " ;must be >= 0"));

	// Built in advance so that every failed step reports the full argument list.
	HSQLDB_Local_Model_Exception_1_2 my_exception = new HSQLDB_Local_Model_Exception_1_2("problem_by_insert_new_lock", new Exception(
		"HSQLDB_Local_Model.insert_lock(name:" + name + ", amount_memory:" + amount_memory + ", have_time_funktions:" + have_time_funktions
                + ", auto_week_profile_id:" + auto_week_profile_id + ", auto_lockdays_profile_id: "
                + auto_lockdays_profile_id + ", is_ema_kompatible:" + is_ema_kompatible + ", multirow:" + multirow + ")"));

	// Hochkommas im Namen für das SQL-Literal verdoppeln
	String insert_lock = "INSERT INTO Schloss VALUES(null, '0000', '" + name.replace("'", "''") + "', " + amount_memory + ", 0, " + is_ema_kompatible
                + ", " + multirow + ", false, false, false)";
	// The three IDENTITY() inserts and the UPDATE of datas_are_modified rely on IDENTITY() still
	// holding the ID of the Schloss row inserted just before. No insert into another identity
	// table may be placed between them.
	String lock_have_tf = "INSERT INTO Schloesser_mit_ZF VALUES(IDENTITY(), 0, 0)";
        // The profile IDs are inserted as is. A value that names no profile fails on the foreign
        // key and triggers the rollback.
        String set_auto_wp = "INSERT INTO AutoZeitFunktions_WP VALUES(IDENTITY(), " + auto_week_profile_id + ")";
        String set_auto_lp = "INSERT INTO AutoZeitFunktions_SP VALUES(IDENTITY(), " + auto_lockdays_profile_id + ")";

	try {
	    // Lock anlegen
	    int ret = dbloha.update(insert_lock);
	    // dbloha.update returns -1 on failure, which is turned into my_exception. The catch block
	    // below then rolls back again and wraps it.
	    if(ret == -1) throw my_exception;

	    // Wenn das Flag gesetzt muss noch ein Eintrag in Schloesser_mit_ZF angelegt werden
	    if(have_time_funktions) {
                // The Schloesser_mit_ZF row must exist before the profile bindings, because
                // AutoZeitFunktions_WP and _SP reference its ID.
                ret = dbloha.update(lock_have_tf);
                if(ret == -1) {
                    dbloha.update("ROLLBACK");
                    throw my_exception;
                }
                if(auto_week_profile_id > 0) {
                    // Wochenprofil binden
                    ret = dbloha.update(set_auto_wp);
                    if(ret == -1) {
                        dbloha.update("ROLLBACK");
                        throw my_exception;
                    }
                }
                if(auto_lockdays_profile_id > 0) {
                    // Sperrtagesprofil binden
                    ret = dbloha.update(set_auto_lp);
                    if(ret == -1) {
                        dbloha.update("ROLLBACK");
                        throw my_exception;
                    }
                }
                // Example: with week profile 4 and lockdays profile 0, only the week binding is
                // inserted, and the new lock is still marked as modified.
                if(auto_week_profile_id > 0 || auto_lockdays_profile_id > 0) {
                    // Schlossdaten als geändert markieren
                    ret = dbloha.update("UPDATE Schloss SET datas_are_modified=true WHERE ID=IDENTITY()");
                    if(ret == -1) {
                        dbloha.update("ROLLBACK");
                        throw my_exception;
                    }
                }
            }		

	    // One COMMIT covers all inserts of this lock, so a failure at any step leaves no partial
	    // lock after the ROLLBACK.
	    ret = dbloha.update("COMMIT");
	    have_changes = true;
	} catch (Exception e) {
		try {
			dbloha.update("ROLLBACK");
		} catch (Exception ee) {
			// If the rollback itself fails, its error is reported instead of the original cause.
			throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_lock", ee);
		}
		throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_lock", e);
	}
        
    }

    public void update_lock_properties(int lock_id, Integer amount_memory, Boolean EMA_kompatible, Boolean have_timefunktions, Boolean multirow) throws ModelException {
        // The older signature without profile IDs always fails. Use the overload with
        // auto_week_profile_id and auto_lockdays_profile_id.
        throw new ModelException("Depricated", null);
    }
    
    /**
     * A null argument leaves that property unchanged. Each resulting SQL statement is run and
     * committed on its own, so a failure midway leaves the earlier steps saved.
     */
    public void update_lock_properties(int lock_id, Integer amount_memory, Boolean EMA_kompatible, Boolean have_timefunktions,
            Integer auto_week_profile_id, Integer auto_lockdays_profile_id, Boolean multirow) throws ModelException {
	// VoBe's
	if(lock_id < 1) throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception("lock_id=" + lock_id + "; must be > 0"));
	if(amount_memory != null) {
	    if(amount_memory != 255 && amount_memory != 511 && amount_memory != 2000)
		throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception("amount_memory ="
                        + amount_memory + "; must be null, 255, 511 or 2000"));
	}
	// Only checked when assertions are enabled. Otherwise a call with all nulls does nothing and
	// writes nothing.
	assert (amount_memory != null || EMA_kompatible != null || have_timefunktions != null || multirow != null|| auto_week_profile_id != null || auto_lockdays_profile_id != null);

	// Sql-strings vorbereiten
	String expression = null, time_funktions = null, delete_ema_bindings = null, delete_wp_bindings = null,
                delete_ld_bindings = null, set_auto_wp = null, delete_auto_wp = null, set_auto_lp = null, delete_auto_lp = null;

	// Used both as debug output and as the message of every failure below, with null values shown
	// as "<null>".
	String exception_str = "HSQLDB_Local_Model.update_lock_properties(lock_id:" + lock_id + ", amount_memory:" + (amount_memory != null ? amount_memory.toString() : "<null>")
		+ ", EMA_kompatible:" + (EMA_kompatible != null ? EMA_kompatible.toString() : "<null>")
                + ", have_timefunktions:" + (have_timefunktions != null ? have_timefunktions.toString() : "<null>")
                + ", auto_week_profile_id:" + (auto_week_profile_id != null ? auto_week_profile_id.toString() : "<null>")
                + ", auto_lockdays_profile_id:" + (auto_lockdays_profile_id != null ? auto_lockdays_profile_id.toString() : "<null>")
                + ", multirow:" + (multirow != null ? multirow.toString() : "<null>") + ")";
	
	if(_DEBUG_) System.out.println(exception_str);

	// Collects the Schloss column changes into one UPDATE. Example: memory 511 and multirow true
	// give "UPDATE Schloss SET Speichergroesse=511, MultiRow=true WHERE ID=7".
	if(amount_memory != null || EMA_kompatible != null || multirow != null) {
	    if(amount_memory != null) {
		expression = "Speichergroesse=" + amount_memory.intValue();
	    }
	    if(EMA_kompatible != null) {
                if(expression != null) expression += ", ";
                else expression = "";
                expression += "ist_EMA_kompatibel=" + EMA_kompatible.booleanValue();
	    }
	    if(multirow != null) {
                if(expression != null) expression += ", ";
                else expression = "";
                expression += "MultiRow=" + multirow.booleanValue();
	    }
	    expression = "UPDATE Schloss SET " + expression + " WHERE ID=" + lock_id;
	}
	// Turning EMA compatibility off also removes all of the lock's Schloss_AE_Zuordnung rows.
	// Turning it on adds none.
	if(EMA_kompatible != null && EMA_kompatible == false) {
	    delete_ema_bindings = "DELETE FROM Schloss_AE_Zuordnung WHERE Schloss_ID=" + lock_id;
	}
	
	if(have_timefunktions != null) {
            // Enabling time functions inserts a new Schloesser_mit_ZF row, so this fails with -1
            // if the lock already has one. Profile IDs of 0 or null bind nothing.
            if(have_timefunktions) {
                // Neu hinzufügen
                time_funktions = "INSERT INTO Schloesser_mit_ZF VALUES(" + lock_id + ", 0, 0)";
                // Wochen- und Sperrtagesprofile binden
                if(auto_week_profile_id != null && auto_week_profile_id > 0) {
                    set_auto_wp = "INSERT INTO AutoZeitFunktions_WP VALUES(" + lock_id + ", " + auto_week_profile_id + ")";
                }
                if(auto_lockdays_profile_id != null && auto_lockdays_profile_id > 0) {
                    set_auto_lp = "INSERT INTO AutoZeitFunktions_SP VALUES(" + lock_id + ", " + auto_lockdays_profile_id + ")";
                }

            } else {
                // Löschen
                time_funktions = "DELETE FROM Schloesser_mit_ZF WHERE ID=" + lock_id;
                // Alle Zuordnungen zu Wochen und Sperrtagenprofilen müssen gelöscht werden
                delete_wp_bindings = "DELETE FROM Person_Schloss_Wochenprofil WHERE Person_Schloss_ID "
                        + "IN (SELECT ID FROM Person_Schloss_Zuordnung WHERE Schloss_ID=" + lock_id + ")";
                // Both person-schedule deletes are run and committed together in the
                // delete_wp_bindings step below.
                delete_ld_bindings = "DELETE FROM Person_Schloss_Sperrtagesprofil WHERE Person_Schloss_ID "
                        + "IN (SELECT ID FROM Person_Schloss_Zuordnung WHERE Schloss_ID=" + lock_id + ")";
                // Binding löschen
                delete_auto_wp = "DELETE FROM AutoZeitFunktions_WP WHERE Schloss_ID=" + lock_id;
                // Also covered by the ON DELETE CASCADE on Schloesser_mit_ZF in the 1.2 script.
                // Still, the explicit deletes are what mark the bindings as changed at the end.
                delete_auto_lp = "DELETE FROM AutoZeitFunktions_SP WHERE Schloss_ID=" + lock_id;
            }
        } else {
            // With have_timefunktions null, the current lock is read, and profile bindings can
            // only change if it already has time functions. Otherwise the profile IDs are ignored.
            Lock l = get_lock(lock_id);
            if(l == null) throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
            // Have lock time funktions?
            if(l.has_timefunktions()) {
                // Now use week profile?
                if(auto_week_profile_id != null) {
                    // Is bindet were used
                    if(l.get_auto_week_profile_id() > 0) {
                        // Example: the lock is bound to week profile 3. Passing 5 deletes that
                        // binding and inserts 5, passing 0 only deletes it, and null leaves it
                        // alone.
                        if(auto_week_profile_id > 0) {
                            // Update refrenced week profile id
                            delete_auto_wp = "DELETE FROM AutoZeitFunktions_WP WHERE Schloss_ID=" + lock_id;
                            set_auto_wp = "INSERT INTO AutoZeitFunktions_WP VALUES(" + lock_id + ", " + auto_week_profile_id + ")";
                        } else {
                            // Do not use auto week profile anymore
                            delete_auto_wp = "DELETE FROM AutoZeitFunktions_WP WHERE Schloss_ID=" + lock_id;
                        }
                    } else {
                        // Was not used befor
                        if(auto_week_profile_id > 0) {
                            // Set binde to week profile
                            set_auto_wp = "INSERT INTO AutoZeitFunktions_WP VALUES(" + lock_id + ", " + auto_week_profile_id + ")";
                        }
                    }
                }
                if(auto_lockdays_profile_id != null) {
                    // Same rules as for the week profile, applied to the lockdays binding in
                    // AutoZeitFunktions_SP.
                    if(l.get_auto_lockdays_profile_id() > 0) {
                        if(auto_lockdays_profile_id > 0) {
                            // Update refrenced lock_days profile id
                            delete_auto_lp = "DELETE FROM AutoZeitFunktions_SP WHERE Schloss_ID=" + lock_id;
                            set_auto_lp = "INSERT INTO AutoZeitFunktions_SP VALUES(" + lock_id + ", " + auto_lockdays_profile_id + ")";
                        } else {
                            // Do not use lock_days profile anymore
                            delete_auto_lp = "DELETE FROM AutoZeitFunktions_SP WHERE Schloss_ID=" + lock_id;
                        }
                    } else {
                        // Was not used befor
                        if(auto_lockdays_profile_id > 0) {
                            // Set binde to lock_days profile
                            set_auto_lp = "INSERT INTO AutoZeitFunktions_SP VALUES(" + lock_id + ", " + auto_lockdays_profile_id + ")";
                        }
                    }
                }
            }
        }

	// The statements run in a fixed order: column update, EMA delete, time functions, person
	// bindings, auto-binding deletes, then auto-binding inserts.
	if(expression != null) {
	    try {
		int ret = dbloha.update(expression);
		if(ret == -1) {
		    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
		}
		ret = dbloha.update("COMMIT");
		have_changes = true;
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", e);
	    }
	}
	// Runs after the Schloss update, so a failure here leaves the new EMA flag already committed.
	if(delete_ema_bindings != null) {
	    try {
		int ret = dbloha.update(delete_ema_bindings);
		if(ret == -1) {
		    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
		}
		ret = dbloha.update("COMMIT");
		have_changes = true;
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", e);
	    }
	}
	// Runs before the auto-binding inserts below, which need this Schloesser_mit_ZF row to exist
	// when time functions are switched on.
	if(time_funktions != null) {
	    try {
		int ret = dbloha.update(time_funktions);
		if(ret == -1) {
		    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
		}
		ret = dbloha.update("COMMIT");
		have_changes = true;
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", e);
	    }
	}
	// delete_ld_bindings is always set together with delete_wp_bindings, so running it without its
	// own null check is valid.
	if(delete_wp_bindings != null) {
	    try {
		int ret = dbloha.update(delete_wp_bindings);
		if(ret == -1) {
		    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
		}
                ret = dbloha.update(delete_ld_bindings);
                if(ret == -1) {
                    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
                }
		ret = dbloha.update("COMMIT");
		have_changes = true;
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", e);
	    }
	}
        if(delete_auto_wp != null) {
            try {
                int ret = dbloha.update(delete_auto_wp);
                if(ret == -1) {
                    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
                }
                ret = dbloha.update("COMMIT");
                have_changes = true;
            } catch (Exception e) {
                throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", e);
            }
        }
        if(delete_auto_lp != null) {
            try {
                int ret = dbloha.update(delete_auto_lp);
                if(ret == -1) {
                    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
                }
                ret = dbloha.update("COMMIT");
                have_changes = true;
            } catch (Exception e) {
                throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", e);
            }
        }
        // Inserts into AutoZeitFunktions_WP/_SP must come after the Schloesser_mit_ZF insert
        // (time_funktions), because their Schloss_ID refers to it. They must also come after the
        // deletes delete_auto_wp and delete_auto_lp, because Schloss_ID is their primary key.
        if(set_auto_wp != null) {
            try {
                int ret = dbloha.update(set_auto_wp);
                if(ret == -1) {
                    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
                }
                ret = dbloha.update("COMMIT");
                have_changes = true;
            } catch (Exception e) {
                throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", e);
            }
        }
        if(set_auto_lp != null) {
            try {
                int ret = dbloha.update(set_auto_lp);
                if(ret == -1) {
                    throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", new Exception(exception_str));
                }
                ret = dbloha.update("COMMIT");
                have_changes = true;
            } catch (Exception e) {
                throw new HSQLDB_Local_Model_Exception("problem_by_update_lock_properties", e);
            }
        }
        // Any change to a profile binding marks the lock's data as modified and not loaded.
        // Column-only changes leave these flags as they are.
        if( delete_auto_wp != null || delete_auto_lp != null || set_auto_wp != null || set_auto_lp != null) {
            /* Bei geänderten Profilbindungen die Schlossdaten als geändert
             * und nicht geladen markieren
             */
            set_state_of_locks_data(lock_id, true, false);
        }
    }
    
    /**
     * Writes both flags in one UPDATE. It does not check that the lock exists, so an unknown ID
     * updates no rows.
     */
    public void set_state_of_locks_data(int lock_id, boolean modified, boolean loaded) throws ModelException {
	if(lock_id < 1) throw new HSQLDB_Local_Model_Exception_1_2("problem_by_set_locks_data_is_loaded", new Exception(
			"lock_id=" + lock_id + "; must be > 0"));

	try {
	    // Boolean values are written as the SQL literals true and false.
	    int ret = dbloha.update("UPDATE Schloss SET datas_are_loaded=" + loaded
                    + ", datas_are_modified=" + modified + " WHERE ID=" + lock_id);
	    if(ret == -1) throw new HSQLDB_Local_Model_Exception("problem_by_set_locks_data_is_loaded", new Exception(
		    "HSQLDB_Local_Model.set_locks_data_is_loaded(lock_id: " + lock_id + ")"));

	    ret = dbloha.update("COMMIT");
	    have_changes = true;

	} catch (Exception e) {
	    try {
		dbloha.update("ROLLBACK");
	    } catch (Exception ee) {
		throw new HSQLDB_Local_Model_Exception_1_2("problem_by_set_locks_data_is_loaded", ee);
	    }
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_set_locks_data_is_loaded", e);
	}
    }
    
    /**
     * Returns the stored 20-byte checksum, or null when the table is empty. Only the first column
     * of the first row is read.
     */
    public byte[] get_md_for_protocols_password() throws ModelException {
	byte[] md = null;
	
	String query_str = "SELECT * FROM Protokollpasswort";
	
	try {
	    ResultSet rs = dbloha.query(query_str);
	    
	    if(rs.next()) {
		md = rs.getBytes(1);
	    }
	    return md;
	} catch (Exception e) {
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_get_md_for_protocols_password", e);
	}
    }
    
    /**
     * Null clears the protocol password. Any other value must be exactly 20 bytes, matching the
     * BINARY(20) column of Protokollpasswort.
     */
    public void set_protocols_password_md(byte[] passwords_md) throws ModelException {
	if(passwords_md != null && passwords_md.length != 20) {
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_set_protocols_password_md", new Exception(
			"passwords_md.length=" + passwords_md.length + "; must be 20"));
	}
	
	try {
	    int ret;
	    
	    // alten Eintrag löschen
	    ret = dbloha.update("DELETE FROM Protokollpasswort");
	    if(ret == -1) throw new HSQLDB_Local_Model_Exception_1_2("problem_by_set_protocols_password_md", new Exception(
		    "problem by deleting old password for protocols"));
	    
	    if(passwords_md != null) {
		// The bytes are written as a string literal through bytes_to_string. The DELETE and INSERT
		// are committed by one COMMIT.
		ret = dbloha.update("INSERT INTO Protokollpasswort VALUES('" + bytes_to_string(passwords_md) + "')");
		if(ret == -1) throw new HSQLDB_Local_Model_Exception_1_2("problem_by_set_protocols_password_md", new Exception(
			"problem by insert new password for protocols"));
	    }

	    ret = dbloha.update("COMMIT");
	    have_changes = true;

	} catch (Exception e) {
	    try {
		dbloha.update("ROLLBACK");
	    } catch (Exception ee) {
		throw new HSQLDB_Local_Model_Exception_1_2("problem_by_set_protocols_password_md", ee);
	    }
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_set_protocols_password_md", e);
	}
    }


    /*
     * --------------------------------------------------------------
     * 		      Methoden anfang
     * --------------------------------------------------------------
     */

    /**
     * Passt die Datenbankstruktur eines Mandats von Version 1.1 an Version 1.2 an.
     * 
     * @throws exceptions.ModelException
     * @see restruct_DB_from_1_0_to_1_1()
     */
    protected void restruct_DB_from_1_1_to_1_2() throws ModelException
    {
	// Called only after an older model has opened the file. On failure it rolls back and closes
	// the database, so a half-upgraded database is never left open.
	try {
	    dbloha.runScript(SCR_RESTRUCT_DB_FROM_1_1_to_1_2);
	} catch (Exception e) {
	    try {
		dbloha.update("ROLLBACK");	
	    } catch (Exception ee) {
		throw new HSQLDB_Local_Model_Exception_1_2("problem_by_restruct_db_from_1_1_to_1_2", ee);
		}
	    close_mandant();
	    throw new HSQLDB_Local_Model_Exception_1_2("problem_by_restruct_db_from_1_1_to_1_2", e);
	}
	
	// Without any problems reconstructed db
	have_changes = true;
	// have_changes and isNew mark the upgraded database as changed, so it is treated as unsaved.
	isNew = true;
    }

    /**
     * @meaning:		Erzeugt eine HSQLDB_Local_Model_Exception_1_2 mit der entsprechenden Message
     *			@param:		String kind_of_exception, Exception caused_by
     *			@return:		ModelException
     */
    private ModelException make_exception(String kind_of_exception, Exception caused_by) {
	// Wraps a cause in the 1.2 model's exception type under the given message key.
	return new HSQLDB_Local_Model_Exception_1_2(kind_of_exception, caused_by);
    }

    /* - DATENBANK KONSTANTEN anfang - */
    /**
     * Update scripts
     * - Table AutoZeitFunktions_WP
     * - Table AutoZeitFunktions_SP
     * - Table Protokollpasswort
     */
    private static final String[] SCR_RESTRUCT_DB_FROM_1_1_to_1_2 = {
	"DROP TABLE AutoZeitFunktions_WP;",
	"CREATE TABLE AutoZeitFunktions_WP("
            + "Schloss_ID INT PRIMARY KEY,"
            + "WP_ID INT NOT NULL,"
            + "FOREIGN KEY (Schloss_ID) REFERENCES Schloesser_mit_ZF(ID) ON DELETE CASCADE,"
            + "FOREIGN KEY (WP_ID) REFERENCES Wochenprofil(ID) ON DELETE CASCADE"
            + ");",
	"CREATE TABLE AutoZeitFunktions_SP("
            + "Schloss_ID INT PRIMARY KEY,"
            + "SP_ID INT NOT NULL,"
            + "FOREIGN KEY (Schloss_ID) REFERENCES Schloesser_mit_ZF(ID) ON DELETE CASCADE,"
            + "FOREIGN KEY (SP_ID) REFERENCES Sperrtagesprofil(ID) ON DELETE CASCADE"
            + ");",
	"CREATE TABLE Protokollpasswort(Prueffsumme BINARY(20));",
	"COMMIT;",
	"CHECKPOINT;"
    };
    
}
