/*
 * Shared setup for the model tests: each test gets a fresh HSQLDB_Local_Model wired to a
 * RecordingController and a new mandant named Firma, which is closed again after the test. Helpers
 * build byte arrays and medium types, write rows straight into the open mandant's database over
 * JDBC, and check that a call fails with a ModelException whose message is an expected key.
 */
package bririMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import AbstractModel.Controller;
import exceptions.ModelException;
import interfaces.container.Medium;
import interfaces.container.MediumType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Opens a new mandant the way the caller does, with a controller that records what the model asks
 * of it, and closes it after each test.
 */
public abstract class ModelTestBase {

	/** The caller's controller: records the model's calls. */
	static class RecordingController implements Controller {
		/**
		 * Each call the model makes is appended in order, so tests can check which calls happened
		 * and in what sequence.
		 */
		final List<String> calls = new ArrayList<String>();

		public void remove_mandantfiles_lock() {
			calls.add("remove_mandantfiles_lock");
		}

		public void set_readonly_mode(boolean readonly) {
			calls.add("set_readonly_mode " + readonly);
		}

		public void lock_mandantfile(File mandant_file) {
			calls.add("lock_mandantfile " + mandant_file.getName());
		}

		/**
		 * Fixed version and revision; a saved mandant file stores them in its header.
		 */
		public String get_application_version() {
			return "2.3";
		}

		public String get_application_revision() {
			return "284";
		}
	}

	/**
	 * Medium with id 0, given to persons who get no medium.
	 */
	static final Medium NO_MEDIUM = new Medium(0, " ", new MediumType((byte) 1), null);

	RecordingController controller;
	HSQLDB_Local_Model model;

	@Before
	public void open_new_mandant() throws Exception {
		// new_model also replaces the controller field, so a test that calls it again checks the
		// calls on the new controller.
		model = new_model();
		model.open_new_mandant("Firma");
	}

	@After
	public void close_mandant() throws Exception {
		model.close_mandant();
	}

	HSQLDB_Local_Model new_model() throws Exception {
		controller = new RecordingController();
		HSQLDB_Local_Model m = new HSQLDB_Local_Model();
		// Set before open_new_mandant so the model can call back to the controller while opening
		// and saving.
		m.my_controll = controller;
		return m;
	}

	/** Puts a row into a table that no method of the model writes. */
	void put(String sql, Object... values) throws Exception {
		// Connects straight to the working copy's database as sa with an empty password, so it
		// relies on the mandant being open under that login.
		Connection c = DriverManager.getConnection("jdbc:hsqldb:" + model.mandant_temp_dir.getPath() + "/mandant_db",
				"sa", "");
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameters are 1-based, hence i + 1.
			ps.setObject(i + 1, values[i]);
		}
		ps.executeUpdate();
		ps.close();
		c.close();
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values above 127 wrap as the cast does, so 200 becomes -56.
			b[i] = (byte) values[i];
		}
		return b;
	}

	static MediumType type(int t) {
		return new MediumType((byte) t);
	}

	/**
	 * The AssertionError from fail() is no Exception and passes through the catch; any exception
	 * caught must be a ModelException whose message is exactly the key.
	 */
	static void assert_fails(String key, ThrowingRunnable r) {
		try {
			r.run();
			fail("expected " + key);
		} catch (Exception e) {
			assertTrue(e instanceof ModelException);
			assertEquals(key, e.getMessage());
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}
}
