/*
 * Drives the mandant life cycle of HSQLDB_Local_Model on a fresh model from ModelTestBase, which
 * opens a new mandant named Firma before each test and closes it after. The helper saved fills
 * that mandant with a lock, a property and a file password, then writes it with mandant_save_as,
 * and several tests close and reopen the written file to see what came back. Further checks cover
 * the header bytes of the saved file, the calls recorded on the controller, refusals of foreign,
 * damaged and newer files, the database login retry, models sharing one mandant, and the handler's
 * script and dump helpers.
 */
package bririMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import interfaces.container.Lock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 to 4, 16 and 17: new, save, open, close, properties, the handler, a second model. */
public class MandantTest extends ModelTestBase {

	/**
	 * TemporaryFolder gives each test its own directory for the .sec files and deletes it
	 * afterwards, so files saved by different tests never meet.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Expected parent of a mandant's working folder; the tests compare against it and count its
	 * entries to see that failed opens leave no folder behind.
	 */
	File temp_dir() {
		return new File(System.getProperty("user.home"), ".skm/temp");
	}

	/**
	 * Works on the already open Firma mandant: adds one lock, sets farbe=blau and the given file
	 * password (null keeps the default), and writes firma.sec; the mandant stays open afterwards,
	 * now bound to that file.
	 */
	File saved(String password) throws Exception {
		model.insert_lock("Tor", 255, true, false, false);
		model.set_mandant_property("farbe", "blau");
		model.set_mandants_password(password);
		File f = folder.newFile("firma.sec");
		model.mandant_save_as(f);
		return f;
	}

	@Test
	public void new_mandant_lives_in_its_temp_folder() throws Exception {
		File dir = model.mandant_temp_dir;
		assertEquals(temp_dir(), dir.getParentFile());
		// The working folder is named skm…tmp and holds the properties file and the database lock
		// file while the mandant is open.
		assertTrue(dir.getName().startsWith("skm") && dir.getName().endsWith(".tmp"));
		assertTrue(new File(dir, "mandant.properties").exists());
		assertTrue(new File(dir, "mandant_db.lck").exists());
		// A fresh mandant is open, new and already changed; a save clears the last two flags, as
		// the next test shows.
		assertTrue(model.mandant_is_opened() && model.mandant_is_new() && model.mandant_have_changes());
		assertEquals("Firma", model.getMandantName());
		assertEquals("1.0", model.get_model_version());
		assertEquals(0, model.mandant_have_locks());
		// A model holds one mandant at a time, so a second open_new_mandant fails with
		// one_db_is_already_open.
		assert_fails("one_db_is_already_open", () -> model.open_new_mandant("Zweite"));
	}

	@Test
	public void save_as_writes_the_file_and_open_reads_it_back() throws Exception {
		File f = saved("geheim");
		// save_as releases any earlier file lock, clears read-only mode and then locks the new
		// file, in this order.
		assertEquals(Arrays.asList("remove_mandantfiles_lock", "set_readonly_mode false", "lock_mandantfile firma.sec"),
				controller.calls);
		assertFalse(model.mandant_have_changes() || model.mandant_is_new());
		// After save_as the mandant is named after the file, without the .sec ending.
		assertEquals("firma", model.getMandantName());

		byte[] data = Files.readAllBytes(f.toPath());
		assertEquals("SKMBase Edition", new String(data, 0, 15, "US-ASCII"));
		// a.b from the controller, the model's 1.0, the controller's revision; little-endian
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, (byte) 284, 1, 0, 0 },
				Arrays.copyOfRange(data, 32, 52));
		// Worked out for the block above: 2.3 becomes two 4-byte ints 2 and 3, 1.0 becomes 1 and
		// 0, and revision 284 = 0x11C is stored as 0x1C, 0x01, 0, 0, where 0x1C is what (byte) 284
		// gives; byte 52 is 1 here because a file password was set, and 0 after saving with null.
		assertEquals(1, data[52]);

		File dir = model.mandant_temp_dir;
		// Closing deletes the working folder, and releasing the file lock is the last controller
		// call.
		model.close_mandant();
		assertFalse(dir.exists());
		assertEquals("remove_mandantfiles_lock", controller.calls.get(controller.calls.size() - 1));

		// Counting entries before the failing opens shows that they remove any working folder they
		// started.
		int folders = temp_dir().list().length;
		// A password-protected file answers 2 when no file password is given and 3 for a wrong
		// one.
		assertEquals(2, model.open_mandant(f, "sa", "", null));
		assertEquals(3, model.open_mandant(f, "sa", "", "falsch"));
		assertEquals(folders, temp_dir().list().length);

		// With the right password the lock, the property and the password itself come back from
		// the file.
		assertEquals(0, model.open_mandant(f, "sa", "", "geheim"));
		assertEquals("firma", model.getMandantName());
		assertEquals("Tor", ((Lock) model.get_list_of_locks(false).get(0)).get_name());
		assertEquals("blau", model.get_mandant_property("farbe", null));
		assertEquals("geheim", model.get_mandants_password());
	}

	@Test
	public void save_writes_changes_under_the_default_password() throws Exception {
		File f = saved(null);
		assertEquals(0, Files.readAllBytes(f.toPath())[52]);
		model.insert_lock("Keller", 511, false, false, false);
		model.set_mandant_property("farbe", "rot");
		assertTrue(model.mandant_have_changes());
		// mandant_save writes to the file chosen by the earlier save_as and clears the changed
		// flag; the reopen then sees both locks and the new value.
		model.mandant_save();
		assertFalse(model.mandant_have_changes());
		model.close_mandant();

		// With the default password a null file password opens the file, where a protected file
		// answered 2.
		assertEquals(0, model.open_mandant(f, "sa", "", null));
		assertEquals(2, model.mandant_have_locks());
		assertEquals("rot", model.get_mandant_property("farbe", null));
	}

	@Test
	public void set_mandant_property_marks_changes_only_when_the_value_changes() throws Exception {
		saved(null);
		// Setting the value already stored, or removing a key that is absent, changes nothing, so
		// the saved mandant stays unchanged.
		model.set_mandant_property("farbe", "blau");
		model.set_mandant_property("leer", null);
		assertFalse(model.mandant_have_changes());
		// A null value removes the key, after which the lookup returns the default passed to it.
		model.set_mandant_property("farbe", null);
		assertTrue(model.mandant_have_changes());
		assertEquals("weg", model.get_mandant_property("farbe", "weg"));
	}

	@Test
	public void open_refuses_other_corrupt_and_newer_files() throws Exception {
		// The damaged and the newer file both start from a valid save, so each refusal has exactly
		// one cause.
		File f = saved(null);
		model.close_mandant();
		File other = folder.newFile("other.sec");
		Files.write(other.toPath(), "not a mandant".getBytes());
		// A file without the leading marker is refused with file_isnt_skm_mandant.
		assert_fails("file_isnt_skm_mandant", () -> model.open_mandant(other, "sa", "", null));

		// Flipping the lowest bit of the last byte leaves the header intact, so the
		// mandantfile_is_corrupt refusal comes from a check over the content.
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.seek(raf.length() - 1);
		int last = raf.read();
		raf.seek(raf.length() - 1);
		raf.write(last ^ 1);
		raf.close();
		assert_fails("mandantfile_is_corrupt", () -> model.open_mandant(f, "sa", "", null));

		// A model reporting version 1.1 writes a file that the 1.0 model refuses as newer; the
		// controller is set by hand because new_model is not used here.
		HSQLDB_Local_Model newer = new HSQLDB_Local_Model() {
			public String get_model_version() {
				return "1.1";
			}
		};
		newer.my_controll = controller;
		newer.open_new_mandant("Neu");
		File n = folder.newFile("neu.sec");
		newer.mandant_save_as(n);
		newer.close_mandant();
		assert_fails("mandants_version_is_newer_as_model", () -> model.open_mandant(n, "sa", "", null));
	}

	/** A new mandant starts with the login its database is made with, and with no file password. */
	void new_mandant_is_saved_and_opened(String name) throws Exception {
		model.open_new_mandant(name);
		assertNull(model.get_mandants_password());
		File n = folder.newFile(name + ".sec");
		model.mandant_save_as(n);
		model.close_mandant();
		assertEquals(0, model.open_mandant(n, "sa", "", null));
	}

	@Test
	public void a_denied_database_is_opened_by_retry_connect() throws Exception {
		File f = saved("geheim");
		// Changing the database password inside the mandant and saving it makes the next open with
		// an empty database password fail at the login rather than at the file password.
		model.dbloha.update("SET PASSWORD 'dbpw'");
		model.mandant_save();
		model.close_mandant();

		// A fresh model and controller rule out anything kept from the earlier open.
		model = new_model();
		// Answer 1 means the file password matched but the database refused the login; the mandant
		// stays closed until retry_connect is given the database password.
		assertEquals(1, model.open_mandant(f, "sa", "", "geheim"));
		assertFalse(model.mandant_is_opened());
		assertFalse(model.retry_connect("sa", "falsch"));
		assertTrue(model.retry_connect("sa", "dbpw"));
		assertEquals(1, model.mandant_have_locks());
		assertEquals("blau", model.get_mandant_property("farbe", null));

		File copy = folder.newFile("kopie.sec");
		model.mandant_save_as(copy);
		model.close_mandant();
		new_mandant_is_saved_and_opened("Epsilon");
		// The copy saved after the retry keeps the database password, so it opens directly when
		// dbpw is passed.
		assertEquals(0, model.open_mandant(copy, "sa", "dbpw", "geheim"));

		// A wrong file password gives 3 here as well, and a new mandant can still be created,
		// saved and reopened afterwards.
		assertEquals(3, model.open_mandant(f, "sa", "", "falsch"));
		new_mandant_is_saved_and_opened("Delta");
	}

	@Test
	public void a_second_model_works_on_the_same_mandant() throws Exception {
		// The copy constructor shares the first model's open mandant, so a lock inserted through
		// the second model is counted by the first.
		HSQLDB_Local_Model second = new HSQLDB_Local_Model(model);
		second.insert_lock("Tor", 255, false, false, false);
		assertEquals(1, model.mandant_have_locks());
		assertEquals("Firma", second.getMandantName());

		HSQLDB_Local_Model third = new HSQLDB_Local_Model();
		// init(model) does the same for a model built empty, and also takes over the controller.
		third.init(model);
		assertTrue(third.mandant_is_opened());
		assertEquals(controller, third.my_controll);
		assertEquals(1, third.get_lock_id("Tor"));
	}

	@Test
	public void run_script_names_the_failing_row() throws Exception {
		HSQLDB_Local_Handler handler = model.dbloha;
		// The statements run as one batch; the message names the 1-based row of the failing
		// statement, here row 2, the insert into a table that does not exist.
		try {
			handler.runScript(new String[] { "INSERT INTO Gebaeude VALUES(null, 'A')",
					"INSERT INTO Nirgends VALUES(1)", "INSERT INTO Gebaeude VALUES(null, 'B')" });
			fail();
		} catch (HSQLDB_Local_Model_Exception e) {
			assertEquals("problem by executeBatch(): error at row 2", e.getMessage());
		}

		// while another thread is inside query or update, a script waits for it
		Thread script = new Thread() {
			public void run() {
				try {
					handler.runScript(new String[] { "INSERT INTO Gebaeude VALUES(null, 'C')" });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// Holding the handler's monitor takes the place of a running query or update: the script
		// thread reaching BLOCKED shows that runScript synchronizes on the same handler; the loop
		// also ends if the thread dies, so a crash fails the assert instead of hanging.
		synchronized (handler) {
			script.start();
			while (script.getState() != Thread.State.BLOCKED && script.isAlive()) {
				Thread.sleep(10);
			}
			assertEquals(Thread.State.BLOCKED, script.getState());
		}
		// Once the monitor is released the script completes, and its row C shows up in the list of
		// lock major groups.
		script.join();
		assertTrue(model.get_list_of_lockMajorGroups().toString().contains("name=C]"));
	}

	@Test
	public void dump_prints_each_row() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for an autoflushing buffer and restored in finally, so a failing
		// dump cannot leave later output captured.
		System.setOut(new PrintStream(buffer, true));
		try {
			HSQLDB_Local_Handler.dump(model.dbloha.query("SELECT Groesse FROM Schloss_Speicher ORDER BY Groesse"));
		} finally {
			System.setOut(out);
		}
		// dump prints one line per row, each value followed by two spaces; splitting on \R accepts
		// any line ending.
		assertEquals(Arrays.asList("255  ", "511  ", "2000  "), Arrays.asList(buffer.toString().split("\\R")));
	}

	@Test
	public void close_without_a_mandant_does_nothing() throws Exception {
		// The first close ends the mandant opened by the setup; the second must make no controller
		// calls, and the @After close then also runs on a closed model.
		model.close_mandant();
		controller.calls.clear();
		model.close_mandant();
		assertTrue(controller.calls.isEmpty());
	}
}
