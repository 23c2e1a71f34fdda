/*
 * Tests week profiles, lock-day profiles and person permissions on locks in HSQLDB_Local_Model, on
 * the Firma mandant from ModelTestBase. The helper locks_persons_profiles sets up two locks, one
 * person with a key, one with a code and three profiles, and permission builds a
 * Person_Lock_Permission for lock Tor. Most checks go through the three counters each lock keeps
 * (bonds, week profiles and lock-day profiles), which inserting, updating and deleting permissions
 * keep in step, and through the lists the model hands a lock for loading.
 */
package bririMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import exceptions.ModelException;
import interfaces.container.LoadableCode;
import interfaces.container.LoadableKey;
import interfaces.container.Lock;
import interfaces.container.LockDaysDate;
import interfaces.container.LockDaysProfile;
import interfaces.container.LocksPermission;
import interfaces.container.Lock_Persons_Permission;
import interfaces.container.Medium;
import interfaces.container.Person_Lock_Permission;
import interfaces.container.Time_;
import interfaces.container.WeekProfile;
import interfaces.container.WeekProfileTimeMap;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Jobs 12, 13 and 14: week profiles, lock-day profiles and permissions. */
public class ProfilePermissionTest extends ModelTestBase {

	/**
	 * Builds a permission on Tor with time functions; id 0 when inserting, the stored id when
	 * updating or deleting.
	 */
	static Person_Lock_Permission permission(int id, int lock_id, int week_profile, int lockdays_profile,
			boolean permanent) {
		return new Person_Lock_Permission((byte) 1, id, lock_id, "Tor", true, week_profile, lockdays_profile, false,
				false, permanent);
	}

	String counters(int lock_id) throws Exception {
		Lock lock = model.get_lock(lock_id);
		// Joins bonds, week-profile and lock-day-profile counters, as in '2 2 1'.
		return lock.bonds + " " + lock.weekprofiles + " " + lock.lockdaysprofiles;
	}

	/** Tor (time functions) and Haus; Muster with a key, Anders with a code; two week profiles and a lock-day profile. */
	void locks_persons_profiles() throws Exception {
		// Tor is lock 1 and Haus lock 2; Muster is person 1 with key 1, Anders person 2 with code
		// 1; week profiles Woche 1 and Nacht 2, lock-day profile Ferien 1.
		model.insert_lock("Tor", 255, true, false, false);
		model.insert_lock("Haus", 511, false, true, false);
		model.insert_key("Schluessel", bytes(1, 2, 3), bytes(1, 2, 3, 4, 5), bytes(5, 4, 3, 2, 1), type(2));
		model.insert_code("Code", "1234", true);
		model.insert_person("Muster", "Max", "", new Medium(1, "Schluessel", type(2), null));
		model.insert_person("Anders", "Anna", "", new Medium(1, "Code", type(4), null));
		model.insert_weekprofile("Woche");
		model.insert_weekprofile("Nacht");
		model.insert_lockdaysprofile("Ferien");
	}

	@Test
	public void week_profiles_keep_their_time_map() throws Exception {
		assertEquals(0, model.check_new_weekprofilename_precondition("Woche").get_answer());
		model.insert_weekprofile("Woche");
		model.insert_weekprofile("Abend");
		// A taken week profile name answers 5000.
		assertEquals(5000, model.check_new_weekprofilename_precondition("Woche").get_answer());
		model.rename_weekprofile(2, "Nacht");
		assertEquals(2, model.mandant_have_weekprofiles());
		// Profiles are listed by name, so the renamed Nacht precedes Woche.
		assertEquals("Nacht", ((WeekProfile) model.get_list_of_weekprofiles().get(0)).name);

		WeekProfileTimeMap map = new WeekProfileTimeMap();
		map.set_time(new Time_(7, 30), 0, 0, true);
		map.set_time(new Time_(12, 0), 0, 0, false);
		map.set_time(new Time_(13, 0), 0, 1, true);
		map.set_time(new Time_(18, 15), 0, 1, false);
		map.set_time(new Time_(8, 0), 6, 1, true);
		map.set_time(new Time_(9, 5), 6, 1, false);
		model.set_timemap_for_weekprofile(1, map);
		// Day 0 gets two slots and day 6 one; comparing toString checks the whole map.
		assertEquals(map.toString(), model.get_timemap_for_weekprofile(1).toString());

		// A null time clears an entry, so the second save has to remove the day 0 entries, not
		// only add day 3.
		map.set_time(null, 0, 0, true);
		map.set_time(null, 0, 0, false);
		map.set_time(null, 0, 1, true);
		map.set_time(null, 0, 1, false);
		map.set_time(new Time_(10, 0), 3, 0, true);
		map.set_time(new Time_(11, 0), 3, 0, false);
		model.set_timemap_for_weekprofile(1, map);
		WeekProfileTimeMap read = model.get_timemap_for_weekprofile(1);
		assertEquals(map.toString(), read.toString());
		assertNull(read.get_time(0, 0, true));
		// 9:05 is read back with 5 minutes.
		assertEquals(5, read.get_time(6, 1, false).get_minutes());
	}

	@Test
	public void deleting_a_week_profile_marks_and_counts_down_its_locks() throws Exception {
		locks_persons_profiles();
		// Muster's permission on Tor uses week profile 2; deleting that profile sets the
		// permission's profile to 0, lowers Tor's counter and, since Tor had received its data,
		// marks it modified.
		model.insert_person_lock_permission(1, permission(0, 1, 2, 0, false));
		model.set_lock_have_data_recived(1);
		model.delete_weekprofile(2);
		assertEquals(1, model.mandant_have_weekprofiles());
		Lock lock = model.get_lock(1);
		assertEquals(0, lock.weekprofiles);
		assertTrue(lock.datas_are_modified);
		assertEquals(0, ((Lock_Persons_Permission) model.get_lock_persons_permissions(1).get(0)).week_profile_id);
	}

	@Test
	public void lock_day_profiles_keep_their_dates() throws Exception {
		assertEquals(0, model.check_new_lockdays_profilename_precondition("Feiertage").get_answer());
		model.insert_lockdaysprofile("Feiertage");
		assertEquals(6000, model.check_new_lockdays_profilename_precondition("Feiertage").get_answer());
		model.rename_lockdaysprofile(1, "Ferien");
		assertEquals(1, model.mandant_have_lockdayprofiles());
		assertEquals("Ferien", ((LockDaysProfile) model.get_list_of_lockdayprofiles().get(0)).name);

		// Date ids follow insertion, so the update addresses the first date and the delete the
		// second.
		model.insert_lockdaysprofiles_date(1, new LockDaysDate(0, 2026, 12, 24, "Heiligabend"));
		model.insert_lockdaysprofiles_date(1, new LockDaysDate(0, 2027, 1, 1, "Neujahr"));
		model.update_lockdaysprofiles_date(new LockDaysDate(1, 2026, 12, 25, "Weihnachten"));
		model.delete_lockdaysprofiles_date(2);
		List<?> dates = model.get_dateslist_for_lockdaysprofile(1);
		assertEquals("[LockDaysDate[id=1, date=2026-12-25, description=Weihnachten]]", dates.toString());

		model.delete_lockdaysprofile(1);
		assertEquals(0, model.mandant_have_lockdayprofiles());
		// Deleting the profile also removes its dates.
		assertEquals(0, model.get_dateslist_for_lockdaysprofile(1).size());

		// a read that fails is no empty list
		model.close_mandant();
		assert_fails("problem_by_get_dateslist_for_lockdaysprofile", () -> model.get_dateslist_for_lockdaysprofile(1));
	}

	@Test
	public void permissions_are_inserted_updated_and_deleted() throws Exception {
		locks_persons_profiles();
		model.insert_person_lock_permission(1, permission(0, 1, 1, 1, false));
		model.insert_person_lock_permission(2, permission(0, 1, 2, 0, false));
		model.insert_person_lock_permission(1, new Person_Lock_Permission((byte) 1, 0, 2, "Haus", false, 0, 0,
				true, true, true));
		// Two permissions on Tor and one on Haus: Tor counts 2 bonds, 2 week profiles and 1
		// lock-day profile, Haus 1 bond.
		assertEquals("2 2 1", counters(1));
		assertEquals("1 0 0", counters(2));

		List<?> of_person = model.get_person_locks_permissions(1);
		// A second read gives the same list.
		assertEquals(of_person.toString(), model.get_person_locks_permissions(1).toString());
		// A person's permissions come back with Haus before Tor.
		Person_Lock_Permission haus = (Person_Lock_Permission) of_person.get(0);
		Person_Lock_Permission tor = (Person_Lock_Permission) of_person.get(1);
		assertEquals("Haus", haus.lock_name);
		assertTrue(haus.permanent && haus.permanentable && haus.ema_compatible && !haus.have_timefunctions);
		assertEquals(1, tor.week_profile_id);
		assertEquals(1, tor.lockdays_profile_id);
		assertTrue(tor.have_timefunctions && !tor.permanent);

		List<?> at_lock = model.get_lock_persons_permissions(1);
		// At the lock, Anders (person 2) comes before Muster (person 1).
		assertEquals(2, ((Lock_Persons_Permission) at_lock.get(0)).person_id);
		assertEquals(false, ((Lock_Persons_Permission) at_lock.get(0)).permanentable);
		assertEquals(1, ((Lock_Persons_Permission) at_lock.get(1)).person_id);

		// The profile counters count distinct profiles in use: before, Muster uses 1 and Anders 2,
		// giving 2; after moving Muster to 2 with no lock-day profile only profile 2 remains,
		// giving '2 1 0'.
		model.update_person_lock_permission(permission(tor.id, 1, 2, 0, true));
		assertEquals("2 1 0", counters(1));
		Lock_Persons_Permission updated = (Lock_Persons_Permission) model.get_lock_persons_permissions(1).get(1);
		assertTrue(updated.permanent);
		assertEquals(2, updated.week_profile_id);
		assertEquals(0, updated.lockdays_profile_id);
		// Week profile 0 and lock-day profile 1 give '2 1 1': Anders' profile 2 and Ferien.
		model.update_person_lock_permission(permission(tor.id, 1, 0, 1, true));
		assertEquals("2 1 1", counters(1));

		// Deleting Muster's permission leaves Anders' with profile 2: 1 bond, 1 week profile, no
		// lock-day profile.
		model.delete_person_lock_permission(permission(tor.id, 1, 0, 1, true));
		assertEquals("1 1 0", counters(1));
		assertEquals(1, model.get_lock_persons_permissions(1).size());
	}

	@Test
	public void a_lock_loads_the_media_of_its_persons() throws Exception {
		locks_persons_profiles();
		// Muster's permission is permanent with profiles 1 and 1, Anders' uses week profile 2
		// only.
		model.insert_person_lock_permission(1, permission(0, 1, 1, 1, true));
		model.insert_person_lock_permission(2, permission(0, 1, 2, 0, false));
		// The lock's lists hold the profile ids used by its permissions and the person ids, 2
		// before 1.
		assertEquals(Arrays.asList(1, 2), model.get_weekprofiles_for_lock(1));
		assertEquals(Arrays.asList(1), model.get_yearprofiles_for_lock(1));
		assertEquals(2, model.get_amount_active_bonds_for_lock(1));
		assertEquals(Arrays.asList(2, 1), model.get_persons_ids_for_lock(1));

		// Key first, then code, each carrying what the lock needs: the inner number for the key,
		// the digits for the code.
		List<?> loaded = model.get_permissions_for_lock(1);
		LocksPermission key = (LocksPermission) loaded.get(0);
		LocksPermission code = (LocksPermission) loaded.get(1);
		assertArrayEquals(bytes(1, 2, 3), ((LoadableKey) key.medium).inner_number);
		assertEquals("1 1 true", key.week_profile_id + " " + key.lockdays_profile_id + " " + key.permanent);
		assertEquals("1234", ((LoadableCode) code.medium).code);
		assertEquals("2 0 false", code.week_profile_id + " " + code.lockdays_profile_id + " " + code.permanent);

		// With both media deactivated the permissions still load, marked deactivated and with
		// profile ids 0, and the lock's profile lists become empty.
		model.key_set_deactivated(1, new Date());
		model.code_set_deactivated(1, new Date());
		assertEquals(Arrays.asList(), model.get_weekprofiles_for_lock(1));
		assertEquals(Arrays.asList(), model.get_yearprofiles_for_lock(1));
		loaded = model.get_permissions_for_lock(1);
		key = (LocksPermission) loaded.get(0);
		code = (LocksPermission) loaded.get(1);
		assertTrue(((LoadableKey) key.medium).deactivated && ((LoadableCode) code.medium).deactivated);
		assertEquals("0 0 0 0", key.week_profile_id + " " + key.lockdays_profile_id + " " + code.week_profile_id
				+ " " + code.lockdays_profile_id);

		// A deleted code drops its permission from the load list and from the active bond count.
		model.delete_code(1);
		assertEquals(1, model.get_permissions_for_lock(1).size());
		assertEquals(1, model.get_amount_active_bonds_for_lock(1));
	}

	@Test
	public void person_group_permissions_are_read_from_their_tables() throws Exception {
		locks_persons_profiles();
		// Lock group Aussen gets Tor as member; the rows below put Muster into group IT, give IT
		// Haus directly and give it lock group Aussen with week profile 2.
		model.insert_lockgroup("Aussen", 1);
		model.add_member_to_lockgroup(1, 1);
		put("INSERT INTO PersonenGruppenGruppe VALUES(null, ?)", "Firma");
		put("INSERT INTO Personengruppe VALUES(null, ?, 1)", "IT");
		put("INSERT INTO Person_PG_Zuordnung VALUES(1, 1)");
		put("INSERT INTO PersonenGr_Schloss_Zuordnung VALUES(null, 1, 2, true)");
		put("INSERT INTO Personengruppe_Schlossgruppen_Zuordnung VALUES(null, 1, 1, false)");
		put("INSERT INTO Personengruppe_Schlossgruppen_Wochenprofil VALUES(1, 2)");

		List<?> permissions = model.get_persongroup_locks_permissions(1);
		// A second read gives the same list.
		assertEquals(permissions.toString(), model.get_persongroup_locks_permissions(1).toString());
		Person_Lock_Permission group = (Person_Lock_Permission) permissions.get(0);
		Person_Lock_Permission lock = (Person_Lock_Permission) permissions.get(1);
		// The lock-group permission comes first and is shown as 'Aussen (Gebaeude)'; the direct
		// one on Haus follows.
		assertEquals("Aussen (Gebaeude)", group.lock_name);
		assertTrue(group.have_timefunctions && group.permanentable && !group.permanent);
		assertEquals(2, group.week_profile_id);
		assertEquals("Haus", lock.lock_name);
		assertTrue(lock.permanent && lock.ema_compatible && !lock.have_timefunctions);

		try {
			model.get_lockgroup_persons_permissions(1);
			fail();
		} catch (ModelException e) {
			assertTrue(e.getCause() instanceof UnsupportedOperationException);
		}
	}
}
