/*
 * Drives an HSQLDB_Local_Model through the lock side of a mandant: inserting, changing, filtering
 * and deleting locks, their transfer flags, lock groups, programming keys and lock numbers. Each
 * test starts with no locks, so IDs count from 1 in insert order. Helpers read lock names from a
 * list, set the lock filter with only the tested slots filled, and insert programming keys that
 * differ in one byte.
 */
package bririMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import exceptions.NotFullImplementedException;
import interfaces.container.Lock;
import interfaces.container.LockGroup;
import interfaces.container.LockMajorGroup;
import interfaces.container.LockNumber;
import interfaces.container.MasterKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 5, 6, 7 and 11: locks, their state, lock groups, programming keys and lock numbers. */
public class LockTest extends ModelTestBase {

	/**
	 * TemporaryFolder supplies files for saving mandants and deletes them when the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	List<String> names(List<?> locks) {
		List<String> names = new ArrayList<String>();
		for (Object o : locks) {
			names.add(((Lock) o).get_name());
		}
		return names;
	}

	List<String> listed() throws Exception {
		return names(model.get_list_of_locks(false));
	}

	/**
	 * Fills only the first flag and the name, time-function, programming-key, initialized and
	 * group slots of the twelve arguments; the other six are null.
	 */
	void filter(String name, Boolean timefunctions, Boolean prog_key, Boolean initialized, String group) {
		model.set_lock_filter(true, null, name, null, timefunctions, null, prog_key, null, initialized, null, null, group);
	}

	/**
	 * Every key gets inner number 1, 2, last, random number 1 to 5, reply 6 to 10 and type 2, so
	 * two keys differ only in last.
	 */
	void insert_master_key(String name, int last) throws Exception {
		model.insert_master_key(name, bytes(1, 2, last), bytes(1, 2, 3, 4, 5), bytes(6, 7, 8, 9, 10), type(2));
	}

	@Test
	public void locks_are_inserted_changed_listed_and_deleted() throws Exception {
		// The name check answers 0 while no lock is called Tor and 3000 once one is.
		assertEquals(0, model.check_new_lockname_precondition("Tor").get_answer());
		model.insert_lock("Tor", 255, true, false, false);
		model.insert_lock("Keller", 511, false, true, true);
		assertEquals(3000, model.check_new_lockname_precondition("Tor").get_answer());
		assertEquals(2, model.mandant_have_locks());
		// The list is sorted by name, Keller before Tor, not by insert order.
		assertEquals(Arrays.asList("Keller", "Tor"), listed());

		int tor = model.get_lock_id("Tor");
		assertEquals(0, model.get_lock_id("Dach"));
		Lock lock = model.get_lock(tor);
		// A new lock has number 0000 until a programming key numbers it.
		assertArrayEquals(bytes(0, 0), lock.number);
		assertTrue(lock.have_timefunctions && !lock.ema_compatible && lock.memory == 255);

		model.update_lock_properties(tor, 2000, true, false, true);
		lock = model.get_lock(tor);
		assertTrue(!lock.have_timefunctions && lock.ema_compatible && lock.multirow && lock.memory == 2000);
		model.update_lock_properties(tor, null, null, true, null);
		assertTrue(model.get_lock(tor).have_timefunctions);

		model.rename_lock(tor, "Haupttor");
		assertEquals(tor, model.get_lock_id("Haupttor"));
		insert_master_key("M", 3);
		model.assign_masterkey_to_lock(1, tor, new LockNumber(bytes(0, 1)));
		model.insert_lockgroup("Gruppe", 1);
		model.add_member_to_lockgroup(1, tor);
		// Deleting a lock that is bound and grouped removes it from the list, from the group and
		// from the key's count of assigned locks.
		model.delete_lock(tor);
		assertEquals(Arrays.asList("Keller"), listed());
		assertNull(model.get_lock(tor));
		assertFalse(model.lock_is_member_of_lockgroup(1, tor));
		assertEquals(0, ((MasterKey) model.get_list_of_master_keys((byte) 1).get(0)).assigned_locks);
	}

	@Test
	public void modified_locks_are_listed_first() throws Exception {
		model.insert_lock("A", 255, false, false, false);
		model.insert_lock("B", 255, false, false, false);
		model.insert_lock("C", 255, false, false, false);
		model.insert_person("Muster", "Max", "", NO_MEDIUM);
		model.insert_person_lock_permission(1, new interfaces.container.Person_Lock_Permission((byte) 1, 0,
				model.get_lock_id("B"), "B", false, 0, 0, false, false, false));
		// With true the modified lock B comes first, then the rest by name; with false the order
		// is by name alone.
		assertEquals(Arrays.asList("B", "A", "C"), names(model.get_list_of_locks(true)));
		assertEquals(Arrays.asList("A", "B", "C"), listed());
	}

	@Test
	public void the_lock_filter_narrows_the_list() throws Exception {
		model.insert_lock("Tor", 255, true, false, false);
		model.insert_lock("Tuer", 255, false, false, false);
		model.insert_lock("Keller", 255, false, false, false);
		insert_master_key("M", 3);
		model.assign_masterkey_to_lock(1, model.get_lock_id("Keller"), new LockNumber(bytes(0, 1)));
		model.set_lock_is_initialized(model.get_lock_id("Tuer"));
		model.insert_lockgroup("Gruppe", 1);
		model.add_member_to_lockgroup(1, model.get_lock_id("Tor"));

		// The name filter takes % as wildcard and matches Tor and Tuer despite the lower-case t.
		filter("t%", null, null, null, null);
		assertEquals(Arrays.asList("Tor", "Tuer"), listed());
		filter(null, true, null, null, null);
		assertEquals(Arrays.asList("Tor"), listed());
		filter(null, false, null, null, null);
		assertEquals(Arrays.asList("Keller", "Tuer"), listed());
		filter(null, null, true, null, null);
		assertEquals(Arrays.asList("Keller"), listed());
		filter(null, null, null, true, null);
		assertEquals(Arrays.asList("Tuer"), listed());
		// The group filter is the lock group ID as text: group 1 holds only Tor.
		filter(null, null, null, null, "1");
		assertEquals(Arrays.asList("Tor"), listed());
		// With false the conditions are joined by or: Keller matches the name, Tor the time
		// functions.
		model.set_lock_filter(false, null, "Keller", null, true, null, null, null, null, null, null, null);
		assertEquals(Arrays.asList("Keller", "Tor"), listed());
		filter(null, null, null, null, null);
		assertEquals(3, listed().size());
		try {
			// A value in the fourth slot, here 255, throws NotFullImplementedException.
			model.set_lock_filter(true, null, null, "255", null, null, null, null, null, null, null, null);
			fail();
		} catch (NotFullImplementedException e) {
		}
	}

	@Test
	public void lock_state_flags_follow_the_data_transfer() throws Exception {
		model.insert_lock("Tor", 255, false, false, false);
		model.set_lock_is_initialized(1);
		model.set_locks_data_is_loaded(1);
		Lock lock = model.get_lock(1);
		assertTrue(lock.initialized && lock.datas_are_loaded);
		model.set_lock_have_data_recived(1);
		lock = model.get_lock(1);
		assertTrue(lock.initialized && !lock.datas_are_loaded && !lock.datas_are_modified);
	}

	@Test
	public void a_lock_is_found_by_its_address() throws Exception {
		model.insert_lock("Tor", 255, false, false, false);
		insert_master_key("M", 3);
		model.assign_masterkey_to_lock(1, 1, new LockNumber(bytes(0, 5)));
		// The address has 15 bytes: the two-byte lock number, the bound key's three-byte inner
		// number, then its five-byte random and reply numbers; a wrong lock number or inner-number
		// byte gives -1.
		assertEquals(1, model.get_lock_id(bytes(0, 5, 1, 2, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)));
		assertEquals(-1, model.get_lock_id(bytes(0, 6, 1, 2, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)));
		assertEquals(-1, model.get_lock_id(bytes(0, 5, 1, 2, 4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)));
	}

	@Test
	public void locks_sharing_a_number_keep_it_only_at_the_lowest_id() throws Exception {
		model.insert_lock("Erstes", 255, false, false, false);
		model.insert_lock("Zweites", 255, false, false, false);
		model.insert_lock("Drittes", 255, false, false, false);
		model.insert_lock("Anderes", 255, false, false, false);
		insert_master_key("M", 3);
		// Binds the locks to key 1; then locks 1 to 3 share number 0007 and lock 4 gets 0008.
		model.auto_bind_masterkeys_to_locks();
		for (int id = 1; id <= 3; id++) {
			model.set_lock_nr(id, new LockNumber(bytes(0, 7)));
			model.set_lock_is_initialized(id);
		}
		model.set_lock_nr(4, new LockNumber(bytes(0, 8)));
		model.mandant_save_as(folder.newFile("vorher.sec"));
		// Only the lowest ID, Erstes, keeps the shared number; the others are reset and their
		// names returned, while Anderes is untouched.
		assertEquals(Arrays.asList("Drittes", "Zweites"), model.handle_multiple_lockadress_usage());
		assertTrue(model.mandant_have_changes());
		File f = folder.newFile("firma.sec");
		model.mandant_save_as(f);
		// Reopening the saved file, which open_mandant answers with 0, shows the reset was stored.
		assertEquals(0, model.open_mandant(f, "sa", "", null));

		Lock kept = model.get_lock(1);
		Lock reset = model.get_lock(2);
		assertArrayEquals(bytes(0, 7), kept.number);
		assertTrue(kept.initialized && kept.prog_key_id == 1);
		assertArrayEquals(bytes(0, 0), reset.number);
		// A reset lock gets number 0000, loses initialized and its key, and is marked modified.
		assertTrue(!reset.initialized && reset.datas_are_modified && reset.prog_key_id == 0);
		assertEquals(Arrays.asList(), model.handle_multiple_lockadress_usage());
	}

	@Test
	public void lock_groups_hold_locks_in_a_building() throws Exception {
		List<?> buildings = model.get_list_of_lockMajorGroups();
		// A new mandant starts with one building, which receives the groups.
		assertEquals(1, buildings.size());
		int building = ((LockMajorGroup) buildings.get(0)).id;
		model.insert_lock("Tor", 255, false, false, false);

		assertEquals(0, model.check_new_lockgroupname_precondition("Aussen").get_answer());
		model.insert_lockgroup("Aussen", building);
		// 4000 answers a lock group name already in use.
		assertEquals(4000, model.check_new_lockgroupname_precondition("Aussen").get_answer());
		model.rename_lockgroup(1, "Draussen");
		List<?> groups = model.get_list_of_lockgroups(building);
		assertEquals("Draussen", ((LockGroup) groups.get(0)).name);
		assertEquals(1, model.mandant_have_lockgroups());

		model.add_member_to_lockgroup(1, 1);
		assertTrue(model.lock_is_member_of_lockgroup(1, 1));
		model.delete_member_from_lockgroup(1, 1);
		assertFalse(model.lock_is_member_of_lockgroup(1, 1));
		model.add_member_to_lockgroup(1, 1);
		// Deleting a group also drops its memberships.
		model.delete_lockgroup(1);
		assertEquals(0, model.mandant_have_lockgroups());
		assertFalse(model.lock_is_member_of_lockgroup(1, 1));
	}

	@Test
	public void programming_keys_bind_and_number_locks() throws Exception {
		model.insert_lock("Tor", 255, false, false, false);
		model.insert_lock("Keller", 255, false, false, false);
		insert_master_key("Zweiter", 4);
		insert_master_key("Erster", 3);
		assertEquals(2, model.mandant_have_masterkeys());
		assertEquals(0, model.mandant_have_keys());

		model.assign_masterkey_to_lock(2, 1, new LockNumber(bytes(0, 9)));
		List<?> keys = model.get_list_of_master_keys((byte) 1);
		// The list is sorted by name, so Erster (ID 2, bound to Tor) comes before Zweiter (ID 1).
		assertEquals("Erster", ((MasterKey) keys.get(0)).name);
		assertEquals(1, ((MasterKey) keys.get(0)).assigned_locks);
		assertEquals(0, ((MasterKey) keys.get(1)).assigned_locks);

		// Keller is bound to the key with the fewest locks
		model.auto_bind_masterkeys_to_locks();
		assertEquals(1, model.get_lock(2).prog_key_id);
		// Keller is bound but has no number yet, so it is the only numberless lock of key 1.
		Lock[] numberless = model.get_numberless_locks_for_master(1);
		assertEquals(1, numberless.length);
		assertEquals("Keller", numberless[0].get_name());

		assertEquals(0, model.check_assignation_precondition(2, new LockNumber(bytes(0, 5))).get_answer());
		// 3500 answers a number the key already gives to another lock, here 0009 at Tor.
		assertEquals(3500, model.check_assignation_precondition(2, new LockNumber(bytes(0, 9))).get_answer());
		model.insert_lock("Dach", 255, false, false, false);
		model.assign_masterkey_to_lock(2, 3, new LockNumber(bytes(0, 5)));
		// Used numbers come back as LockNumbers sorted by their hex text, so 0005 precedes 0009
		// although 0009 was given first.
		assertEquals("[0005, 0009]", model.get_used_locknrs_for_master(2).toString());
		assertEquals(0, model.get_numberless_locks_for_master(2).length);

		// deleting a programming key resets its locks
		model.delete_key(2);
		Lock dach = model.get_lock(3);
		assertArrayEquals(bytes(0, 0), dach.number);
		assertEquals(0, dach.prog_key_id);
		assertEquals(1, model.mandant_have_masterkeys());
	}
}
