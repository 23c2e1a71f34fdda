/*
 * Tests how HSQLDB_Local_Model handles persons, access keys and access codes on the Firma mandant
 * from ModelTestBase. Helpers turn the model's lists into name strings, so one assertEquals checks
 * both content and order: persons show name, personal number, medium name and gesperrt for a
 * deactivated medium, while keys and codes show names for a combination of the free, assigned and
 * deactivated flags and a sort mode. Rows for tables no model method fills are written with put
 * before the model reads them. Precondition checks are compared by their numeric answers.
 */
package bririMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import interfaces.container.AccessCode;
import interfaces.container.AccessKey;
import interfaces.container.Lock;
import interfaces.container.Medium;
import interfaces.container.Person;
import interfaces.container.PersonGroup;
import interfaces.container.PersonMajorGroup;
import interfaces.container.Person_Lock_Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Jobs 8, 9 and 10: persons, access keys and access codes. */
public class PersonKeyCodeTest extends ModelTestBase {

	/**
	 * Both media share id 1 and differ only in type, 2 for the key and 4 for the code, matching
	 * the two rows inserted by three_persons.
	 */
	static final Medium KEY = new Medium(1, "Schluessel", type(2), null);
	static final Medium CODE = new Medium(1, "Code", type(4), null);

	List<String> persons() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object o : model.get_list_of_persons()) {
			Person p = (Person) o;
			// An empty personal number adds nothing, a present one adds a space and the number;
			// Zett's medium name comes back as a single space, which gives 'Zett P3' followed by
			// two spaces.
			names.add(p.name + (p.personal_nr.isEmpty() ? "" : " " + p.personal_nr) + " " + p.medium.name
					+ (p.medium_deactivated ? " gesperrt" : ""));
		}
		return names;
	}

	List<String> keys(boolean free, boolean assigned, boolean deactivated, int sort_by) throws Exception {
		List<String> names = new ArrayList<String>();
		// sort_by is passed as a byte; the tests use modes 1, 2, 10, 11 and 20 and check the
		// orders they produce.
		for (Object o : model.get_list_of_access_keys(free, assigned, deactivated, (byte) sort_by)) {
			names.add(((AccessKey) o).name);
		}
		return names;
	}

	List<String> codes(boolean free, boolean assigned, boolean deactivated, int sort_by) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object o : model.get_list_of_access_codes(free, assigned, deactivated, (byte) sort_by)) {
			names.add(((AccessCode) o).name);
		}
		return names;
	}

	/** Muster (key, P1), Anders (code), Zett (no medium, P3). */
	void three_persons() throws Exception {
		// Inner number 1,2,3 identifies the key; the same two 5-byte arrays are reused for every
		// key in these tests.
		model.insert_key("Schluessel", bytes(1, 2, 3), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1), type(2));
		model.insert_code("Code", "1234", true);
		model.insert_person("Muster", "Max", "P1", KEY);
		model.insert_person("Anders", "Anna", "", CODE);
		model.insert_person("Zett", "Zoe", "P3", NO_MEDIUM);
	}

	int answer(String name, String code) throws Exception {
		// Returns only the numeric answer of the precondition check, which is 0 when name and code
		// are free.
		return model.check_new_code_precondition(name, code).get_answer();
	}

	@Test
	public void persons_are_inserted_listed_and_changed() throws Exception {
		assertEquals(0, model.check_new_person_precondition("Muster", "Max", "P1").get_answer());
		three_persons();
		// 2000 follows a repeated name and first name, 2001 a repeated personal number; a repeated
		// surname with a blank number is no conflict.
		assertEquals(2000, model.check_new_person_precondition("Muster", "Max", "P9").get_answer());
		assertEquals(2001, model.check_new_person_precondition("Muster", "Moritz", "P1").get_answer());
		assertEquals(0, model.check_new_person_precondition("Muster", "Moritz", "").get_answer());
		assertEquals(3, model.mandant_have_persons());
		// The list is ordered by name: Anders, Muster, Zett.
		assertEquals(Arrays.asList("Anders Code", "Muster P1 Schluessel", "Zett P3  "), persons());

		// Person ids follow insertion order, Muster 1, Anders 2, Zett 3; setting an empty number
		// removes it from the listing.
		model.rename_person(3, "Abel", "Zoe");
		model.set_new_personal_number(2, "P2");
		model.set_new_personal_number(1, "P9");
		model.set_new_personal_number(3, "");
		assertEquals(Arrays.asList("Abel  ", "Anders P2 Code", "Muster P9 Schluessel"), persons());
	}

	@Test
	public void each_person_filter_narrows_the_list() throws Exception {
		three_persons();
		// The extra rows give each filter a different person: Zett holds the combi code, Anders is
		// in group IT and Muster in department Einkauf.
		model.insert_key("Kombischluessel", bytes(9, 9, 9), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1), type(3));
		put("INSERT INTO KombiCode_Schluessel VALUES(null, ?)", "Kombi-Schluessel");
		put("INSERT INTO Kombi_Code VALUES(null, ?, ?, true, 1, ?, 1, ?, ?, ?)", "Kombi", "777", "Kombi-Schluessel",
				bytes(9, 9, 8), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1));
		put("INSERT INTO Person_Kombi_Code_Zuordnung VALUES(3, 1)");
		put("INSERT INTO PersonenGruppenGruppe VALUES(null, ?)", "Firma");
		put("INSERT INTO Personengruppe VALUES(null, ?, 1)", "IT");
		put("INSERT INTO Person_PG_Zuordnung VALUES(2, 1)");
		put("INSERT INTO Person_Abteilung VALUES(1, ?)", "Einkauf");

		// Patterns use SQL LIKE with %, and 'm%' and 'muster' both find Muster, so matching
		// ignores case; with the first argument true the conditions narrow together, with false
		// they widen, so P3 or Anders yields two persons.
		model.set_person_filter(true, null, "m%", "muster", null, null);
		assertEquals(Arrays.asList("Muster P1 Schluessel"), persons());
		// The person count follows the active filter.
		assertEquals(1, model.mandant_have_persons());
		model.set_person_filter(false, "P3", null, "Anders", null, null);
		assertEquals(Arrays.asList("Anders Code", "Zett P3  "), persons());
		// These last two arguments select Anders, the only person put into group 1.
		model.set_person_filter(true, null, null, null, "true", "1");
		assertEquals(Arrays.asList("Anders Code"), persons());
		// The longer forms add medium patterns: 'cod%' finds the code holder, 'kombi-%' finds Zett
		// through the combi code's key name, and Einkauf finds Muster by department.
		model.set_person_filter(true, null, null, null, "cod%", null, null);
		assertEquals(Arrays.asList("Anders Code"), persons());
		model.set_person_filter(true, null, null, null, "kombi-%", null, null, null, null, null, null, null, null, null);
		assertEquals(Arrays.asList("Zett P3  "), persons());
		model.set_person_filter(true, null, null, null, null, null, null, "Einkauf", null, null, null, null, null, null);
		assertEquals(Arrays.asList("Muster P1 Schluessel"), persons());
		// All-null filters list every person again.
		model.set_person_filter(true, null, null, null, null, null);
		assertEquals(3, model.mandant_have_persons());
	}

	@Test
	public void media_are_assigned_and_revoked() throws Exception {
		three_persons();
		// get_persons_medium returns the medium with its type, or null for a person without one.
		assertEquals("Schluessel", model.get_persons_medium(1).name);
		assertEquals(4, model.get_persons_medium(2).get_type().get());
		assertNull(model.get_persons_medium(3));

		model.insert_key("Zweiter", bytes(1, 2, 4), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1), type(3));
		model.insert_lock("Tor", 255, false, false, false);
		model.insert_person_lock_permission(3,
				new Person_Lock_Permission((byte) 1, 0, 1, "Tor", false, 0, 0, false, false, false));
		// After a lock has received its data, giving a medium to a person with a permission on it
		// marks the lock's data modified again.
		model.set_lock_have_data_recived(1);
		model.assign_medium_to_person(new Medium(2, "Zweiter", type(3), null), 3);
		assertEquals(3, model.get_persons_medium(3).get_type().get());
		// get_key_owners_id gives the owner's person id, and -1 once the key is free.
		assertEquals(3, model.get_key_owners_id(2));
		assertTrue(model.get_lock(1).datas_are_modified);

		model.revoke_persons_medium(3);
		assertNull(model.get_persons_medium(3));
		assertEquals(-1, model.get_key_owners_id(2));
		// Revoking a second time, or assigning the id 0 medium, is refused with a
		// HSQLDB_Local_Model_Exception carrying the problem key.
		try {
			model.revoke_persons_medium(3);
			fail();
		} catch (HSQLDB_Local_Model_Exception e) {
			assertEquals("problem_by_medium_revoking", e.getMessage());
		}
		try {
			model.assign_medium_to_person(NO_MEDIUM, 3);
			fail();
		} catch (HSQLDB_Local_Model_Exception e) {
			assertEquals("problem_by_medium_assigning", e.getMessage());
		}
	}

	@Test
	public void deleting_a_person_takes_its_assignments_and_recounts_its_locks() throws Exception {
		three_persons();
		model.insert_lock("Tor", 255, true, false, false);
		model.insert_weekprofile("Woche");
		model.insert_person_lock_permission(1,
				new Person_Lock_Permission((byte) 1, 0, 1, "Tor", true, 1, 0, false, true, false));
		// Tor counts one week profile in use, from Muster's permission with profile 1.
		assertEquals(1, model.get_lock(1).weekprofiles);

		// delete_person removes the permission, lowers the bond and week profile counters back to
		// 0 and frees Muster's key.
		model.delete_person(1);
		Lock lock = model.get_lock(1);
		assertEquals(0, lock.bonds);
		assertEquals(0, lock.weekprofiles);
		assertEquals(-1, model.get_key_owners_id(1));
		assertEquals(Arrays.asList("Anders Code", "Zett P3  "), persons());
	}

	@Test
	public void persons_groups_are_read_from_their_tables() throws Exception {
		three_persons();
		// Major groups get ids 1 Firma and 2 Extern, groups 1 Verwaltung and 2 IT both under
		// Firma, and Anders, person 2, joins IT.
		put("INSERT INTO PersonenGruppenGruppe VALUES(null, ?)", "Firma");
		put("INSERT INTO PersonenGruppenGruppe VALUES(null, ?)", "Extern");
		put("INSERT INTO Personengruppe VALUES(null, ?, 1)", "Verwaltung");
		put("INSERT INTO Personengruppe VALUES(null, ?, 1)", "IT");
		put("INSERT INTO Person_PG_Zuordnung VALUES(2, 2)");

		// get_group takes a person id and prefixes the group with its major group; Muster has no
		// group and gets null.
		assertEquals("Firma: IT", model.get_group(2).name);
		assertNull(model.get_group(1));
		// Major groups come back ordered by name, and so do the groups of major group 1, so IT
		// precedes Verwaltung.
		List<?> majors = model.get_list_of_personMajorGroups();
		assertEquals(Arrays.asList("Extern", "Firma"),
				Arrays.asList(((PersonMajorGroup) majors.get(0)).name, ((PersonMajorGroup) majors.get(1)).name));
		List<?> groups = model.get_list_of_persongroups(1);
		assertEquals("IT", ((PersonGroup) groups.get(0)).name);
		assertEquals(2, groups.size());
	}

	@Test
	public void access_keys_are_checked_listed_and_changed() throws Exception {
		byte[] nr = bytes(1, 2, 3);
		// Keys get ids 1 B, 2 A and 3 C; the master key M is neither counted by mandant_have_keys
		// nor listed.
		model.insert_key("B", nr, bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1), type(2));
		model.insert_key("A", bytes(1, 2, 4), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1), type(3));
		model.insert_key("C", bytes(1, 2, 5), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1), type(3));
		model.insert_master_key("M", bytes(1, 2, 6), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1), type(2));
		model.insert_person("Muster", "Max", "", new Medium(1, "B", type(2), null));
		model.insert_person("Anders", "Anna", "", new Medium(3, "C", type(3), null));
		// Deactivating C while Anders holds it leaves it both assigned and deactivated.
		model.key_set_deactivated(3, new Date());

		// A known inner number answers 1000 and returns the existing key as object; a taken name
		// answers 1004.
		assertEquals(1000, model.check_new_key_precondition(nr).get_answer());
		assertEquals("B", ((AccessKey) model.check_new_key_precondition(nr).object).name);
		assertEquals(0, model.check_new_key_precondition(bytes(9, 9, 9)).get_answer());
		assertEquals(1004, model.check_new_keyname_precondition("A").get_answer());
		assertEquals(0, model.check_new_keyname_precondition("D").get_answer());
		assertEquals(3, model.mandant_have_keys());
		assertEquals(2, model.get_key_id(bytes(1, 2, 4)));
		assertEquals(-1, model.get_key_id(bytes(9, 9, 9)));
		assertEquals(1, model.get_key_owners_id(1));
		assertEquals(-1, model.get_key_owners_id(2));

		// The flags pick free A, assigned B and deactivated C, where C counts only as deactivated
		// although Anders holds it; mode 1 sorts by name, and modes 2, 10 and 11 give the orders
		// checked below.
		assertEquals(Arrays.asList("A", "B", "C"), keys(true, true, true, 1));
		assertEquals("B", keys(true, true, true, 2).get(0));
		assertEquals(Arrays.asList("A", "C", "B"), keys(true, true, true, 10));
		assertEquals(Arrays.asList("C"), keys(true, true, true, 11).subList(2, 3));
		assertEquals(Arrays.asList("A"), keys(true, false, false, 1));
		assertEquals(Arrays.asList("A", "C"), keys(true, false, true, 1));
		assertEquals(Arrays.asList("A", "B"), keys(true, true, false, 1));
		assertEquals(Arrays.asList("B"), keys(false, true, false, 1));
		assertEquals(Arrays.asList("B", "C"), keys(false, true, true, 1));
		assertEquals(Arrays.asList("C"), keys(false, false, true, 1));
		assertEquals(Arrays.asList(), keys(false, false, false, 1));
		assertEquals(Arrays.asList("Anders C gesperrt", "Muster B"), persons());

		// Reactivating C moves it back to the assigned keys.
		model.key_set_deactivated(3, null);
		assertEquals(Arrays.asList("B", "C"), keys(false, true, false, 1));
		model.rename_key(2, "Z");
		assertEquals(Arrays.asList("B", "C", "Z"), keys(true, true, true, 1));
		// Deleting key 1 frees its inner number, so the check answers 0 again.
		model.delete_key(1);
		assertEquals(2, model.mandant_have_keys());
		assertEquals(0, model.check_new_key_precondition(nr).get_answer());

		// a check that fails is no "no such key"
		model.close_mandant();
		assert_fails("problem_by_check_new_key", () -> model.check_new_key_precondition(nr));
	}

	@Test
	public void code_precondition_gives_each_answer() throws Exception {
		// Code ids are 1 Vier with 1234 and 2 Fuenf with 99887; a taken name gives 1004, an equal
		// number 1000, and 12 or 123456, prefix or extension of 1234, give 1001.
		model.insert_code("Vier", "1234", true);
		model.insert_code("Fuenf", "99887", false);
		assertEquals(0, answer("Neu", "5555"));
		assertEquals(1004, answer("Vier", "5555"));
		assertEquals(1000, answer("Neu", "1234"));
		assertEquals(1001, answer("Neu", "12"));
		assertEquals(1001, answer("Neu", "123456"));

		// A deleted code keeps its number on record: its name is free again, but the same number
		// gives 1002 and a prefix of it 1003.
		model.delete_code(2);
		assertEquals(0, answer("Fuenf", "5555"));
		assertEquals(1002, answer("Neu", "99887"));
		assertEquals(1003, answer("Neu", "998"));

		// A combi code 777 put into its table gives 1005 for the same number and 1006 for its
		// prefix 77, while the longer 7777 is accepted.
		put("INSERT INTO Kombi_Code VALUES(null, ?, ?, true, null, ?, 2, ?, ?, ?)", "Kombi", "777", "K",
				bytes(9, 9, 8), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1));
		assertEquals(1005, answer("Neu", "777"));
		assertEquals(1006, answer("Neu", "77"));
		assertEquals(0, answer("Neu", "7777"));
	}

	@Test
	public void codes_are_listed_changed_deleted_and_reincarnated() throws Exception {
		// Code ids are 1 B, 2 A and 3 C; C is held by Anders and then deactivated.
		model.insert_code("B", "1234", true);
		model.insert_code("A", "99887", false);
		model.insert_code("C", "111", true);
		model.insert_person("Muster", "Max", "", new Medium(1, "B", type(4), null));
		model.insert_person("Anders", "Anna", "", new Medium(3, "C", type(4), null));
		model.code_set_deactivated(3, new Date());

		assertEquals(3, model.mandant_have_codes());
		assertEquals(2, model.get_code_id("99887"));
		assertEquals(-1, model.get_code_id("5"));
		assertEquals(2, model.get_code_owners_id(3));
		assertEquals(-1, model.get_code_owners_id(2));
		assertEquals(Arrays.asList("Anders C gesperrt", "Muster B"), persons());

		assertEquals(Arrays.asList("A", "B", "C"), codes(true, true, true, 1));
		// Mode 20 reverses the name order, while modes 10 and 11 give the same orders as for keys.
		assertEquals(Arrays.asList("C", "B", "A"), codes(true, true, true, 20));
		assertEquals(Arrays.asList("C"), codes(true, true, true, 11).subList(2, 3));
		assertEquals(Arrays.asList("A", "C", "B"), codes(true, true, true, 10));
		assertEquals(Arrays.asList("A"), codes(true, false, false, 1));
		assertEquals(Arrays.asList("A", "C"), codes(true, false, true, 1));
		assertEquals(Arrays.asList("A", "B"), codes(true, true, false, 1));
		assertEquals(Arrays.asList("B"), codes(false, true, false, 1));
		assertEquals(Arrays.asList("B", "C"), codes(false, true, true, 1));
		assertEquals(Arrays.asList("C"), codes(false, false, true, 1));
		assertEquals(Arrays.asList(), codes(false, false, false, 1));
		// A Shared_Code row for code 2 removes A from the lists.
		put("INSERT INTO Shared_Code VALUES(2)");
		assertEquals(Arrays.asList("B", "C"), codes(true, true, true, 1));

		model.code_set_deactivated(3, null);
		assertEquals(Arrays.asList("B", "C"), codes(false, true, false, 1));
		// The rename check looks at names only: B is taken, D is free.
		assertEquals(1004, model.check_rename_code_precondition("B").get_answer());
		assertEquals(0, model.check_rename_code_precondition("D").get_answer());
		model.rename_code(1, "D");
		assertEquals(Arrays.asList("C", "D"), codes(true, true, true, 1));

		// After delete_code the code has no owner and leaves the count, yet get_code_id still
		// finds 1234 and the name D is free; reincarnate_code brings id 1 back under a new name,
		// and its number counts as taken again.
		model.delete_code(1);
		assertEquals(2, model.mandant_have_codes());
		assertEquals(-1, model.get_code_owners_id(1));
		assertEquals(1, model.get_code_id("1234"));
		assertEquals(0, model.check_rename_code_precondition("D").get_answer());
		model.reincarnate_code(1, "E", true);
		assertEquals(Arrays.asList("C", "E"), codes(true, true, true, 1));
		assertEquals(1000, answer("X", "1234"));
	}
}
