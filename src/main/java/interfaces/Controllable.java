package interfaces;

/**
 * Liefert dem Model die Einstellungen des Programms.
 */
public interface Controllable {

	/**
	 * @return der Wert der Einstellung key, oder default_value, wenn sie nicht gesetzt ist
	 */
	String getSKMProperty(String key, String default_value);
}
