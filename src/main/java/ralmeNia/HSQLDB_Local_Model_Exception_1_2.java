package ralmeNia;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import model_with_HSQLDB_1_1.HSQLDB_Local_Model_Exception_1_1;

/**
 * Klasse für die Model-HSQLDB-Ausnahme, Version 1.2
 */

public class HSQLDB_Local_Model_Exception_1_2 
            extends HSQLDB_Local_Model_Exception_1_1 {
    
    /**
     * SVN-Id dieser Datei
     */
    public static final String ID = "$Id: HSQLDB_Local_Model_Exception_1_2.java 208 2007-06-08 19:45:36Z devuser $";
    
    /**
     * Kompletter Pfad zu diesem File im SVN
     */
    public static final String HEAD_URL = "$HeadURL: file:///J:/SVN_Repository/ExampleRepo/trunk/NBP/SKM/src/com/example/SKM/lib/ralmeNia/ralmeNia/HSQLDB_Local_Model_Exception_1_2.java $";
    
    /**
     * Revision
     */
    public static final String REVISION = "$Rev: 208 $";

    /**
     * Ausnahme für den Fall, dass die Migration der Datenstruktur
     * wegen irgendeines Problems von 1.1 nach 1.2 schief gelaufen ist
     */
    public static final String PROBLEM_BY_RESTRUCT_DB_FROM_1_1_TO_1_2 = "problem_by_restruct_db_from_1_1_to_1_2";
    
    /**
     * Ausnahme für den Fall, dass MD vom Protokoll-Passwort nicht generiert werden konnte
     */
    public static final String PROBLEM_BY_GET_MD_FOR_PROTOCOLS_PASSWORD = "problem_by_get_md_for_protocols_password";
    
    /**
     * Problem beim Schreiben des Passwort-MD in die DB
     */
    public static final String PROBLEM_BY_SET_PROTOCOLS_PASSWORD_MD = "problem_by_set_protocols_password_md";
    
    /**
     * Konstruktor
     * @param message Kurzbezeichnung der Exception
     * @param cause Ausnahme
     */
    public HSQLDB_Local_Model_Exception_1_2(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Lädt die Properties der Oberklasse und ergänzt bzw. überschreibt sie
     * mit den Einträgen des eigenen ResourceBundles.
     */
    @Override
    protected Properties getProperties(String localPropFileName, Locale locale) {
        
        // Loads the parent's entries first, using the parent's own path rather than
        // localPropFileName, so that this class's bundle can override them afterwards.
        Properties localProperties = super.getProperties(
                super.getPropertiesPath(), locale);
        
        // getBundle throws MissingResourceException if no bundle exists for this name. If only the
        // locale is missing, it falls back to a more general locale.
        ResourceBundle localProperties_AUSSER_ÜBERGEORDNET = 
            ResourceBundle.getBundle(localPropFileName, locale);
 
        Enumeration<String> keys = localProperties_AUSSER_ÜBERGEORDNET.getKeys();

        String key;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            // Keys present in both sources take the value from this class's bundle, because it is
            // written last. Keys found only in the parent's properties are kept.
            localProperties.setProperty(key,
                    localProperties_AUSSER_ÜBERGEORDNET.getString(key));
        }       
        return localProperties;
    }


    @Override
    protected String getPropertiesPath() {        
        // Base name of this version's ResourceBundle, in dotted package form.
        return "ralmeNia.HSQLDB_Local_Model_Exception_1_2";
    }
}
