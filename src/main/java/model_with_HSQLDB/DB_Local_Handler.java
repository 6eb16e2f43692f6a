package model_with_HSQLDB;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Verbindung zur HSQLDB-Datenbank eines Mandanten (in-process, Datei "mandant" im Verzeichnis).
 */
public class DB_Local_Handler {

	private final Connection conn;

	/**
	 * Öffnet die Datenbank "mandant" im Verzeichnis dir als SA, ohne Autocommit.
	 */
	public DB_Local_Handler(File dir) throws SQLException {
		conn = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(dir, "mandant").getAbsolutePath(), "SA", "");
		conn.setAutoCommit(false);
	}

	public ResultSet query(String sql) throws SQLException {
		return conn.createStatement().executeQuery(sql);
	}

	/**
	 * Führt eine Änderung aus; values werden als Parameter gebunden.
	 * @return die Anzahl der Zeilen, oder -1, wenn die Anweisung fehlschlägt
	 */
	public int update(String sql, Object... values) {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		} catch (SQLException e) {
			return -1;
		}
	}

	/**
	 * Führt die Anweisungen nacheinander aus; bricht beim ersten Fehler ab.
	 */
	public void runScript(String[] script) throws SQLException {
		try (Statement st = conn.createStatement()) {
			for (String sql : script) {
				st.execute(sql);
			}
		}
	}

	public void shutdown() throws SQLException {
		try (Statement st = conn.createStatement()) {
			st.execute("SHUTDOWN");
		}
		conn.close();
	}
}
