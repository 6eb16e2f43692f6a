package example;

import interfaces.Modelable_1_2;

import java.io.File;

import ralmeNia.HSQLDB_Local_Model_1_2;

/**
 * Beispiel: legt einen neuen Mandanten an, fügt zwei Schlösser ein, listet sie, ändert eines
 * und schließt den Mandanten. Mit einer Mandantendatei (und einem Datei-Passwort) als
 * Argumenten öffnet es stattdessen diese Datei und listet ihre Schlösser.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Modelable_1_2 model = new HSQLDB_Local_Model_1_2();
		System.out.println("Model version " + model.get_model_version());
		if(args.length > 0) {
			int ret = model.open_mandant(new File(args[0]), "example", "", args.length > 1 ? args[1] : null);
			if(ret != 0) {
				System.out.println(ret == 2 ? "The file needs a file password." : "Wrong file password.");
				model.close_mandant();
				return;
			}
		} else {
			model.open_new_mandant("Example");
			model.insert_lock("Front door", 511, false, 0, 0, true, false);
			model.insert_lock("Back door", 255, true, 0, 0, false, false);
		}
		for(Object lock : model.get_list_of_locks(false)) {
			System.out.println(lock);
		}
		if(args.length == 0) {
			model.update_lock_properties(1, 2000, false, null, null, null, true);
			System.out.println("Updated: " + model.get_lock(1));
		}
		model.close_mandant();
	}
}
