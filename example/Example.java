import AbstractModel.Controller;
import bririMex.HSQLDB_Local_Model;
import interfaces.container.Medium;
import interfaces.container.MediumType;

import java.io.File;

/**
 * The caller's part: a controller that hands itself to the model, builds a mandant with a lock and
 * a person, saves it to a file with a password and opens that file again.
 *
 * Arguments: the mandant file to write, its password.
 */
public class Example implements Controller {

	public void remove_mandantfiles_lock() {
		System.out.println("controller: mandant file unlocked");
	}

	public void set_readonly_mode(boolean readonly) {
		System.out.println("controller: read-only " + readonly);
	}

	public void lock_mandantfile(File mandant_file) {
		System.out.println("controller: locked " + mandant_file);
	}

	public String get_application_version() {
		return "1.0";
	}

	public String get_application_revision() {
		return "1";
	}

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		String password = args[1];

		HSQLDB_Local_Model model = new HSQLDB_Local_Model();
		model.my_controll = new Example();
		model.open_new_mandant("Example");
		model.insert_lock("Front door", 255, true, false, false);
		model.insert_person("Doe", "Jane", "1001", new Medium(0, " ", new MediumType((byte) 1), null));
		list(model);
		model.set_mandants_password(password);
		model.mandant_save_as(file);
		model.close_mandant();

		System.out.println("open_mandant: " + model.open_mandant(file, "sa", "", password));
		list(model);
		model.close_mandant();
		// the model's temp-folder watchdog keeps the JVM alive
		System.exit(0);
	}

	static void list(HSQLDB_Local_Model model) throws Exception {
		System.out.println("locks:   " + model.get_list_of_locks(false));
		System.out.println("persons: " + model.get_list_of_persons());
	}
}
