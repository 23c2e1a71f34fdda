/*
 * Tests a watchdog that cleans a shared temp folder on a background thread. The first test places
 * a live mandant among leftovers, starts the watchdog, and checks what is gone after about 2 s and
 * again 30 s later. It then saves and reopens the mandant to show its data survived. The second
 * test points the watchdog at a folder that does not exist and counts the log records from its
 * thread.
 */
package bririMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 15: the watchdog keeps a live mandant and removes everything else in the temp folder. */
public class TempDirWatchdogTest extends ModelTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * mkdir's result is ignored, so a directory that already exists is simply reused.
	 */
	File dir(File temp, String name) {
		File d = new File(temp, name);
		d.mkdir();
		return d;
	}

	@Test
	public void keeps_live_mandants_and_removes_the_rest() throws Exception {
		model.insert_lock("Tor", 255, false, false, false);
		File live = model.mandant_temp_dir;
		File temp = live.getParentFile();

		// a crashed mandant: its heartbeat (the long at offset 8) never changes
		File crashed = dir(temp, "skm1crashed.tmp");
		DataOutputStream lck = new DataOutputStream(new FileOutputStream(new File(crashed, "mandant_db.lck")));
		lck.writeLong(0);
		lck.writeLong(42);
		lck.close();
		File old_without_lock = dir(temp, "skm2old.tmp");
		// Backdated 6 s so this one counts as old, while the young directory below keeps the
		// current time.
		old_without_lock.setLastModified(System.currentTimeMillis() - 6000);
		File young_without_lock = dir(temp, "skm3young.tmp");
		File other_dir = dir(temp, "other");
		Files.write(new File(other_dir, "x").toPath(), new byte[] { 1 });
		File stray = new File(temp, "stray.txt");
		Files.write(stray.toPath(), new byte[] { 1 });

		TempDir_WD wd = new TempDir_WD(temp);
		wd.go();
		try {
			Thread.sleep(2000);
			assertFalse(old_without_lock.exists() || other_dir.exists() || stray.exists());
			assertTrue(young_without_lock.exists() && crashed.exists() && live.exists());

			// the second round, 30 s later
			Thread.sleep(30000);
			assertFalse(crashed.exists());
			assertTrue(live.exists());
		} finally {
			// Done in finally so the background thread is interrupted even when an assertion
			// fails.
			wd.my_thread.interrupt();
		}

		model.insert_lock("Keller", 511, false, false, false);
		File f = folder.newFile("firma.sec");
		model.mandant_save_as(f);
		model.close_mandant();
		assertEquals(0, model.open_mandant(f, "sa", "", null));
		// Two locks, one from before the rounds and one after, show the live mandant's data was
		// left intact.
		assertEquals(2, model.mandant_have_locks());
	}

	@Test
	public void a_failed_round_waits_like_any_other() throws Exception {
		// a temp folder that is missing cannot be listed
		final TempDir_WD wd = new TempDir_WD(new File(folder.getRoot(), "missing"));
		final AtomicInteger logged = new AtomicInteger();
		Handler counter = new Handler() {
			public void publish(LogRecord record) {
				// Counting only the watchdog thread's records keeps logging from other threads out
				// of the count.
				if (record.getLongThreadID() == wd.my_thread.getId()) {
					logged.incrementAndGet();
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(TempDir_WD.class.getName());
		logger.addHandler(counter);
		wd.go();
		try {
			Thread.sleep(1000);
			// One record after 1 s means the failed round logged once and then waited rather than
			// retrying at once.
			assertEquals(1, logged.get());
		} finally {
			wd.my_thread.interrupt();
			logger.removeHandler(counter);
		}
	}
}
