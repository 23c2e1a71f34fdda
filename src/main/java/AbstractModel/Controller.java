package AbstractModel;

import java.io.File;

/**
 * The caller's controller, as the model calls it: it keeps the lock on the mandant file and knows
 * the application's version.
 */
public interface Controller {

	/** Releases the lock on the current mandant file. */
	void remove_mandantfiles_lock();

	void set_readonly_mode(boolean readonly);

	/** Locks the given mandant file for this application. */
	void lock_mandantfile(File mandant_file);

	/** @return two numbers, "a.b" */
	String get_application_version();

	/** @return one number */
	String get_application_revision();
}
