package exceptions;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Oberklasse aller Ausnahmen des Models. Die Message ist ein Schlüssel
 * (z.B. problem_by_get_lock), dessen Text im ResourceBundle steht.
 */
public class ModelException extends Exception {

	/**
	 * Konstruktor
	 * @param message Kurzbezeichnung der Exception
	 * @param cause Ausnahme
	 */
	public ModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Liefert das ResourceBundle mit dem Basisnamen localPropFileName als Properties.
	 */
	protected Properties getProperties(String localPropFileName, Locale locale) {
		Properties properties = new Properties();
		ResourceBundle rb = ResourceBundle.getBundle(localPropFileName, locale);
		for (String key : rb.keySet()) {
			properties.setProperty(key, rb.getString(key));
		}
		return properties;
	}

	/**
	 * Basisname des ResourceBundles dieser Klasse
	 */
	protected String getPropertiesPath() {
		return "exceptions.ModelException";
	}

	/**
	 * Der Text zum Schlüssel, oder der Schlüssel selbst, wenn kein Text vorhanden ist.
	 */
	@Override
	public String getLocalizedMessage() {
		return getProperties(getPropertiesPath(), Locale.getDefault()).getProperty(getMessage(), getMessage());
	}
}
