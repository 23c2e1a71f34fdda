package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import interfaces.container.Lock;
import interfaces.container.Person_Lock_Permission;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Local model that keeps person-to-lock permissions, their week and lock-day profile bindings, and
 * the per-lock counters in step. Each writing method ends with an explicit COMMIT and sends
 * ROLLBACK on any failure.
 */
public class HSQLDB_Local_Model
	extends
		AbstractModel_2
	implements
		Script_new_Mandant {
	
	public static boolean _DEBUG_ = false;
	protected HSQLDB_Local_Handler dbloha;
	/**
	 * Set only after a COMMIT has succeeded, never on a failed or rolled-back change.
	 */
	protected boolean have_changes;

	public void insert_person_lock_permission (int person_ID, Person_Lock_Permission permission)
			throws ModelException {
		assert person_ID > 0;
		assert permission != null;
		String set_permission;
		String inc_permissions_counter;
		String set_permissions_wp, set_permissions_ldp;
		String set_lock_wp_counter, set_lock_jp_counter;
		//erzeuge sql fuer Anweisung im Handler
		set_permissions_wp = null;
		set_lock_wp_counter = null;
		set_permissions_ldp = null;
		set_lock_jp_counter = null;
		set_permission = "INSERT INTO Person_Schloss_Zuordnung VALUES(null, "
				+ person_ID + ","
				+ permission.get_lock_id() + ","
				+ permission.is_permanennt() + ")";
		inc_permissions_counter = "UPDATE Schloss "
				+ "SET hat_Verknuepfungen = hat_Verknuepfungen + 1,"
				+ " datas_are_modified=true, datas_are_loaded=false " 
				+ "WHERE ID=" + permission.get_lock_id();
		if (permission.have_timeFunctions()) {
			if (permission.get_week_profile_id() > 0) {
				// The profile binding finds its parent row by a subselect on person and lock. So
				// it must run after set_permission. If the same person already holds this lock,
				// the subselect yields more than one ID and the insert fails, which rolls back the
				// whole method.
				set_permissions_wp = "INSERT INTO Person_Schloss_Wochenprofil "
						+ "VALUES("
						+ "SELECT ID FROM Person_Schloss_Zuordnung "
						+ "WHERE Person_ID=" + person_ID + " "
						+ "AND Schloss_ID=" + permission.get_lock_id()
						+ ", "
						+ permission.get_week_profile_id() + ")";
				// Recounted rather than incremented. It counts the distinct week profiles over all
				// permissions of the lock. Example: two persons bound to profile 3 and one to
				// profile 5 give hat_Wochenprofile = 2. It must run after the binding insert so
				// the new row is counted.
				set_lock_wp_counter = "UPDATE Schloesser_mit_ZF "
						+ "SET hat_Wochenprofile = (SELECT"
						+ " COUNT(DISTINCT Wochenprofil_ID) FROM "
						+ "Person_Schloss_Wochenprofil WHERE "
						+ "Person_Schloss_ID IN (SELECT ID "
						+ "FROM Person_Schloss_Zuordnung "
						+ "WHERE Schloss_ID=" + permission.get_lock_id()
						+ ")) "
						+ "WHERE ID=" + permission.get_lock_id();
			}
			if (permission.get_lockdays_profile_id() > 0) {
				set_permissions_ldp = "INSERT INTO Person_Schloss_Sperrtagesprofil "
						+ "VALUES("
						+ "SELECT ID FROM Person_Schloss_Zuordnung "
						+ "WHERE Person_ID=" + person_ID + " "
						+ "AND Schloss_ID=" + permission.get_lock_id()
						+ ", "
						+ permission.get_lockdays_profile_id() + ")";
				set_lock_jp_counter = "UPDATE Schloesser_mit_ZF "
						+ "SET hat_Sperrtagesprofile = (SELECT"
						+ " COUNT(DISTINCT Sperrtagesprofil_ID) FROM "
						+ "Person_Schloss_Sperrtagesprofil WHERE "
						+ "Person_Schloss_ID IN (SELECT ID "
						+ "FROM Person_Schloss_Zuordnung "
						+ "WHERE Schloss_ID=" + permission.get_lock_id()
						+ ")) "
						+ "WHERE ID=" + permission.get_lock_id();
			}
		}
		// Built before any statement runs and thrown on a -1 result. The catch below rolls back
		// and wraps it once more, so the cause chain has two levels.
		HSQLDB_Local_Model_Exception my_exception = 
			new HSQLDB_Local_Model_Exception(
					"problem_by_insert_person_lock_permission",
					new Exception(
						"HSQLDB_Local_Model.insert_person_lock_permission"
						+ "(person_ID:"
						+ person_ID
						+ " permission:"
						+ permission
						+ ")"));
		//abarbeiten
		try {
			//i_ins(Person_ID,Schloss_ID)
			int ret = dbloha.update(set_permission);
			// A result of -1 from the handler is treated as failure. Any other count, including 0
			// rows, counts as success.
			if (ret == -1) {
				throw my_exception;
			} //end if
			//i_ins(hat_Verknuepfungen + 1)
			ret = dbloha.update(inc_permissions_counter);
			if (ret == -1) {
				throw my_exception;
			} //end if
			if (permission.have_timeFunctions()) {
				if (permission.get_week_profile_id() > 0) {
					ret = dbloha.update(set_permissions_wp);
					if (ret == -1) {
						throw my_exception;
					} //end if
					ret = dbloha.update(set_lock_wp_counter);
					if (ret == -1) {
						throw my_exception;
					} //end if
				} //end if
				if (permission.get_lockdays_profile_id() > 0) {
					ret = dbloha.update(set_permissions_ldp);
					if (ret == -1) {
						throw my_exception;
					} //end if
					ret = dbloha.update(set_lock_jp_counter);
					if (ret == -1) {
						throw my_exception;
					} //end if
				} //end if
			} //end if
			// Nothing above is committed until here. A failure at any earlier step leaves every
			// statement of this call to the ROLLBACK.
			ret = dbloha.update("COMMIT");
			if (ret == -1) {
				throw my_exception;
			} //end if
			have_changes = true;
		}
		catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} //end try
			catch (Exception ee) {
				// If ROLLBACK itself fails, its exception is thrown instead of the original cause
				// e.
				throw
				new HSQLDB_Local_Model_Exception(
					"problem_by_insert_person_lock_permission",
					ee);
			} //end catch
			throw
			new HSQLDB_Local_Model_Exception(
				"problem_by_insert_person_lock_permission",
				e);
		} //end catch
	} //end insert_person_lock_permission

	public void update_person_lock_permission (Person_Lock_Permission permission)
			throws ModelException {
		assert permission != null;
		assert permission.get_id() > 0;
		String set_permanent, del_wp, set_wp, upd_wp,
			set_lock_wp_counter, del_jp, set_jp, upd_jp,
			set_lock_jp_counter, find_old_wp, find_old_jp;
		//exception fuer fehler
		HSQLDB_Local_Model_Exception my_exception = 
			new HSQLDB_Local_Model_Exception(
					"problem_by_updating_person_lock_permission",
					new Exception(
						"HSQLDB_Local_Model.update_person_lock_permission"
						+ "(permission:"
						+ permission
						+ ")"));
		//abarbeiten
		try {
			//nachricht an model das sich die daten veraendert haben
			String notify_lock = "UPDATE Schloss "
				+ "SET datas_are_modified=true, datas_are_loaded=false "
				+ "WHERE ID=" + permission.get_lock_id();
			// The lock is flagged as modified and not loaded even when nothing below really
			// changes.
			int ret = dbloha.update(notify_lock);
			if (ret == -1) {
				throw my_exception;
			} //end if
			//neues permanent flag setzen
			set_permanent = "UPDATE Person_Schloss_Zuordnung "
				+ "SET Permanent=" + permission.is_permanennt() + " "
				+ "WHERE ID=" + permission.get_id();
			ret = dbloha.update(set_permanent);
			if (ret == -1) {
				throw my_exception;
			} //end if
			// Without time functions the existing profile bindings are left untouched.
			if (permission.have_timeFunctions()) {
				//erst mal auf existenz der wochen/sperrtagesprofil verknuepfung checken
				int old_wp = 0;
				find_old_wp = "SELECT Wochenprofil_ID "
						+ "FROM Person_Schloss_Wochenprofil "
						+ "WHERE Person_Schloss_ID=" + permission.get_id();
				ResultSet rs = dbloha.query(find_old_wp);
				if (rs.next()) {
					// Stays 0 when no binding row exists. If there are several rows, only the
					// first is read.
					old_wp = rs.getInt(1);
				} //end if
				//kein alt aber neu
				boolean wp_changed = false;
				// Only three cases write: add when there was none, delete when the new ID is below
				// 1, or replace when both IDs differ. Equal IDs write nothing and skip the
				// recount.
				if (old_wp < 1 && permission.get_week_profile_id() > 0) {
					set_wp = "INSERT INTO Person_Schloss_Wochenprofil VALUES("
						+ permission.get_id() + ", "
						+ permission.get_week_profile_id() + ")";
					ret = dbloha.update(set_wp);
					if (ret == -1) {
						throw my_exception;
					} //end if
					wp_changed = true;
				} //end if
				//alt aber neu null
				else if (old_wp > 0 && permission.get_week_profile_id() < 1) {
					del_wp = "DELETE FROM Person_Schloss_Wochenprofil "
						+ "WHERE Person_Schloss_ID=" + permission.get_id();
					ret = dbloha.update(del_wp);
					if (ret == -1) {
						throw my_exception;
					} //end if
					wp_changed = true;
				} //end else if
				//beides id aber unterschiedlich
				else if (old_wp != permission.get_week_profile_id()) {
					upd_wp = "UPDATE Person_Schloss_Wochenprofil "
						+ "SET Wochenprofil_ID=" + permission.get_week_profile_id() + " "
						+ "WHERE Person_Schloss_ID=" + permission.get_id();
					ret = dbloha.update(upd_wp);
					if (ret == -1) {
						throw my_exception;
					} //end if
					wp_changed = true;
				} //end else if
				//bei updates die veraendert wurden muss der zaehler ran
				if (wp_changed) {
					set_lock_wp_counter = "UPDATE Schloesser_mit_ZF "
							+ "SET hat_Wochenprofile = (SELECT"
							+ " COUNT(DISTINCT Wochenprofil_ID) FROM "
							+ "Person_Schloss_Wochenprofil WHERE "
							+ "Person_Schloss_ID IN (SELECT ID "
							+ "FROM Person_Schloss_Zuordnung "
							+ "WHERE Schloss_ID=" + permission.get_lock_id()
							+ ")) "
							+ "WHERE ID=" + permission.get_lock_id();
					ret = dbloha.update(set_lock_wp_counter);
					if (ret == -1) {
						throw my_exception;
					} //end if
				} //end if
				//jetzt gleiches spiel fuer das sperrtagesprofil
				int old_jp = 0;
				find_old_jp = "SELECT Sperrtagesprofil_ID "
						+ "FROM Person_Schloss_Sperrtagesprofil "
						+ "WHERE Person_Schloss_ID=" + permission.get_id();
				rs = dbloha.query(find_old_jp);
				if (rs.next()) {
					old_jp = rs.getInt(1);
				} //end if
				boolean jp_changed = false;
				//kein alt aber neu
				if (old_jp < 1 && permission.get_lockdays_profile_id() > 0) {
					set_jp = "INSERT INTO Person_Schloss_Sperrtagesprofil VALUES("
						+ permission.get_id() + ", "
						+ permission.get_lockdays_profile_id() + ")";
					ret = dbloha.update(set_jp);
					if (ret == -1) {
						throw my_exception;
					} //end if
					jp_changed = true;
				} //end if
				//alt aber neu not exists
				else if (old_jp > 0 && permission.get_lockdays_profile_id() < 1) {
					del_jp = "DELETE FROM Person_Schloss_Sperrtagesprofil "
						+ "WHERE Person_Schloss_ID=" + permission.get_id();
					ret = dbloha.update(del_jp);
					if (ret == -1) {
						throw my_exception;
					} //end if
					jp_changed = true;
				} //end else if
				//beides id aber unterschiedlich
				else if (old_jp != permission.get_lockdays_profile_id()) {
					upd_jp = "UPDATE Person_Schloss_Sperrtagesprofil "
						+ "SET Sperrtagesprofil_ID=" + permission.get_lockdays_profile_id() + " "
						+ "WHERE Person_Schloss_ID=" + permission.get_id();
					ret = dbloha.update(upd_jp);
					if (ret == -1) {
						throw my_exception;
					} //end if
					jp_changed = true;
				} //end else if
				//bei updates die veraendert wurden muss der zaehler ran
				if (jp_changed) {
					set_lock_jp_counter = "UPDATE Schloesser_mit_ZF "
							+ "SET hat_Sperrtagesprofile = (SELECT"
							+ " COUNT(DISTINCT Sperrtagesprofil_ID) FROM "
							+ "Person_Schloss_Sperrtagesprofil WHERE "
							+ "Person_Schloss_ID IN (SELECT ID "
							+ "FROM Person_Schloss_Zuordnung "
							+ "WHERE Schloss_ID=" + permission.get_lock_id()
							+ ")) "
							+ "WHERE ID=" + permission.get_lock_id();
					ret = dbloha.update(set_lock_jp_counter);
					if (ret == -1) {
						throw my_exception;
					} //end if
				} //end if
			} //end if
			//abschliessen
			ret = dbloha.update("COMMIT");
			if (ret == -1) {
				throw my_exception;
			} //end if
			have_changes = true;
		}
		catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} //end try
			catch (Exception ee) {
				throw
				new HSQLDB_Local_Model_Exception(
					"problem_by_updating_person_lock_permission",
					ee);
			} //end catch
			throw
			new HSQLDB_Local_Model_Exception(
				"problem_by_updating_person_lock_permission",
				e);
		} //end catch
	} //end update_person_lock_permission

	public Lock get_lock (int lock_id)
			throws ModelException {
		String query_str;
		int Schloss_ID,Schloss_Nr,Bezeichnung,MemGroesse,
				hat_Verknuepfungen,SZF_ID,
				hat_Wochenprofile,hat_Sperrtagesprofile,Prg_Schluessel,
				ist_EMA_kompatibel,Multirow,initialized,
				datas_are_modified,datas_are_loaded;
		// With no locks in the mandant, the query is skipped and null is returned.
		if (mandant_have_locks() > 0) {
			//hole das schloss mit seinem speicher, programmierschluessel und zeitfunktionen
			query_str = "SELECT S.ID, "
					+ "S.Nummer, S.Bezeichnung, SP.Groesse, "
					+ "S.hat_Verknuepfungen, SZF.ID, SZF.hat_Wochenprofile, "
					+ "SZF.hat_Sperrtagesprofile, S.ist_EMA_kompatibel, "
					+ "PSS.Schluessel_ID, S.Multirow, S.initialized, "
					+ "S.datas_are_modified, S.datas_are_loaded "
					+ "FROM Schloss AS S, "
					+ "Schloss_Speicher AS SP "
					+ "LEFT JOIN ProgrammierSchluessel_Schloss AS PSS "
					+ "ON S.ID=PSS.Schloss_ID "
					+ "LEFT JOIN Schloesser_mit_ZF AS SZF "
					+ "ON S.ID=SZF.ID "
					+ "WHERE S.Speichergroesse=SP.Groesse AND "
					+ "S.ID=" + lock_id;
			if (_DEBUG_) System.out.println(query_str);
			try {
				ResultSet rs = dbloha.query(query_str);
				//spaltennummern im ergebnis
				Schloss_ID = 1;
				Schloss_Nr = 2;
				Bezeichnung = 3;
				MemGroesse = 4;
				hat_Verknuepfungen = 5;
				SZF_ID = 6;
				hat_Wochenprofile = 7;
				hat_Sperrtagesprofile = 8;
				ist_EMA_kompatibel = 9;
				Prg_Schluessel = 10;
				Multirow = 11;
				initialized = 12;
				datas_are_modified = 13;
				datas_are_loaded = 14;
				// No row for lock_id gives null, not an exception.
				if (rs.next() == false) {
					return null;
				} //end if
				//erzeuge schloss
				return new Lock(
						rs.getInt(Schloss_ID),
						rs.getBytes(Schloss_Nr),
						rs.getString(Bezeichnung),
						rs.getInt(MemGroesse), 
						rs.getInt(hat_Verknuepfungen),
						(rs.getInt(SZF_ID) > 0), 
						rs.getInt(hat_Wochenprofile),
						rs.getInt(hat_Sperrtagesprofile),
						rs.getBoolean(ist_EMA_kompatibel),
						rs.getInt(Prg_Schluessel),
						rs.getBoolean(Multirow), 
						rs.getBoolean(initialized),
						rs.getBoolean(datas_are_modified),
						rs.getBoolean(datas_are_loaded));
			} //end try
			catch (Exception e) {
				throw new HSQLDB_Local_Model_Exception("problem_by_get_lock", e);
			} //end catch
		} //end if
		//keine schlosser im mandanten vorhanden
		return null;
	} //end get_lock

    public void delete_person_lock_permission (Person_Lock_Permission permission)
		throws ModelException {
		assert permission != null;
		assert permission.get_id() > 0;
		String del_permission;
		String dec_permissions_counter;
		String del_wp_binding;
		String set_lock_wp_counter;
		String del_jp_binding;
		String set_lock_jp_counter;
		//exception fuer fehler
		HSQLDB_Local_Model_Exception my_exception = 
			new HSQLDB_Local_Model_Exception(
					"problem_by_delete_person_lock_permission",
					new Exception(
						"HSQLDB_Local_Model.delete_person_lock_permission"
						+ "(permission:"
						+ permission
						+ ")"));
		//abarbeiten
		try {
			//d_del(Verknuepfung_ID)
			del_permission = "DELETE FROM Person_Schloss_Zuordnung "
				+ "WHERE ID=" + permission.get_id();
			// The permission row is deleted before the recounts below. The subselect over
			// Person_Schloss_Zuordnung then no longer reaches this permission's bindings.
			int ret = dbloha.update(del_permission);
			if (ret == -1) {
				throw my_exception;
			} //end if
			//d_ins(hat_Verknuepfungen - 1)
			dec_permissions_counter = "UPDATE Schloss "
				+ "SET hat_Verknuepfungen = hat_Verknuepfungen - 1,"
				+ " datas_are_modified=true, datas_are_loaded=false " 
				+ "WHERE ID=" + permission.get_lock_id();
			ret = dbloha.update(dec_permissions_counter);
			if (ret == -1) {
				throw my_exception;
			} //end if
			// Bindings are removed and recounted only when the permission has time functions.
			if (permission.have_timeFunctions()) {
				//d_del(Wochenprofil-Verknuepfung)
				del_wp_binding = "DELETE FROM Person_Schloss_Wochenprofil "
					+ "WHERE Person_Schloss_ID=" + permission.get_id();
				ret = dbloha.update(del_wp_binding);
				if (ret == -1) {
					throw my_exception;
				} //end if
				//hat_Wochenprofile neu zaehlen
				set_lock_wp_counter = "UPDATE Schloesser_mit_ZF "
						+ "SET hat_Wochenprofile = (SELECT"
						+ " COUNT(DISTINCT Wochenprofil_ID) FROM "
						+ "Person_Schloss_Wochenprofil WHERE "
						+ "Person_Schloss_ID IN (SELECT ID "
						+ "FROM Person_Schloss_Zuordnung "
						+ "WHERE Schloss_ID=" + permission.get_lock_id()
						+ ")) "
						+ "WHERE ID=" + permission.get_lock_id();
				ret = dbloha.update(set_lock_wp_counter);
				if (ret == -1) {
					throw my_exception;
				} //end if
				//d_del(Sperrtagesverknuepfung)
				del_jp_binding = "DELETE FROM Person_Schloss_Sperrtagesprofil "
					+ "WHERE Person_Schloss_ID=" + permission.get_id();
				ret = dbloha.update(del_jp_binding); 
				if (ret == -1) {
					throw my_exception;
				} //end if
				//hat_Sperrtagesprofile neu zaehlen
				set_lock_jp_counter = "UPDATE Schloesser_mit_ZF "
						+ "SET hat_Sperrtagesprofile = (SELECT"
						+ " COUNT(DISTINCT Sperrtagesprofil_ID) FROM "
						+ "Person_Schloss_Sperrtagesprofil WHERE "
						+ "Person_Schloss_ID IN (SELECT ID "
						+ "FROM Person_Schloss_Zuordnung "
						+ "WHERE Schloss_ID=" + permission.get_lock_id()
						+ ")) "
						+ "WHERE ID=" + permission.get_lock_id();
				ret = dbloha.update(set_lock_jp_counter);
				if (ret == -1) {
					throw my_exception;
				} //end if
			} //end if
			ret = dbloha.update("COMMIT");
			if (ret == -1) {
				throw my_exception;
			} //end if
			have_changes = true;
		}
		catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} //end try
			catch (Exception ee) {
				throw
				new HSQLDB_Local_Model_Exception(
					"problem_by_delete_person_lock_permission",
					ee);
			} //end catch
			throw
			new HSQLDB_Local_Model_Exception(
				"problem_by_delete_person_lock_permission",
				e);
		} //end catch
	} //end delete_person_lock_permission
    
    //verwaltet die schlosser die mehrfach die selbe adresse verwenden
    //als arraylist wird eine liste mit allen schlossbezeichnungen
    //geliefert die keine adresse mehr halten
    /*
	 * Sucht nach allen Schloessern deren Adresse mehrfach vorkommt.
	 * In den Eintraegen dieser Schloesser (ausser dem mit der
	 * kleinsten ID) wird dann die Nummer 0000 eingetragen.
	 */
    public ArrayList handle_multiple_lockadress_usage ()
    		throws ModelException {
			// '0000' marks a lock without an address. Such locks are left out here, so locks reset
			// below are never grouped again.
			String query_str = "SELECT Nummer, ID FROM Schloss "
					+ "WHERE Nummer<>'0000' ORDER BY Nummer";
			String reject_str = "UPDATE Schloss "
					+ "SET Nummer='0000', "
					+ "initialized=false, "
					+ "datas_are_modified=true, "
					+ "datas_are_loaded=false "
					+ "WHERE ID=";
			String reject_str2 = "DELETE FROM ProgrammierSchluessel_Schloss "
					+ "WHERE Schloss_ID=";
			// Keyed by the string form of the number. byte[] uses identity for equals and
			// hashCode, so raw arrays would never collide.
			Hashtable ht = new Hashtable();
			ArrayList locks_to_reject = new ArrayList();
			ArrayList list_to_return = new ArrayList();
			try {
				ResultSet rs = dbloha.query(query_str);
				//alle durchgehen
				while (rs.next()) {
					byte[] nr = rs.getBytes(1);
					Object o = ht.get(bytes_to_string(nr));
					if (_DEBUG_) {
						System.out.println(bytes_to_string(nr) 
								+ " " + rs.getInt(2));
					} //end if
					if (o == null) {
						ArrayList list = new ArrayList();
						list.add(new Integer(rs.getInt(2)));
						ht.put(bytes_to_string(nr), list);
					} //end if
					else {
						ArrayList list = (ArrayList) o;
						list.add(new Integer(rs.getInt(2)));
					} //end else
				} //end while
				//alle ermittelten adressen durchgehen
				Enumeration e = ht.keys();
				while (e.hasMoreElements()) {
					//liste zu der adresse
					ArrayList list = (ArrayList) ht.get(e.nextElement());
					//mann adressen droppen: eine ID muessen wir wenigstens behalten
					if (list.size() > 1) {
						// Integer IDs sort ascending, so the smallest ID is kept. Example: IDs 7,
						// 3 and 12 share a number; 3 keeps it, and 7 and 12 are reset.
						Collections.sort(list);
						for (int i = 1; i < list.size(); i++) {
							locks_to_reject.add(list.get(i));
						} //end for
					} //end if
				} //end while
				//wir haben eine liste an schloss_ids, jetzt "droppen"
				if (locks_to_reject.size() > 0) {
					for (int i = 0; i < locks_to_reject.size(); i++) {
						//schloss_id
						int lock_id = ((Integer)locks_to_reject.get(i)).intValue();
						//drop update vom schloss (dann auch gleich abspeichern in der liste)
						int ret = 
							dbloha.update(reject_str + lock_id);
						if (ret == -1) {
							throw new HSQLDB_Local_Model_Exception(
								"problem_by_handle_multiple_lockadress_usage",
								null);
						} //end if
						//drop update von verknuepfungen
						ret = 
							dbloha.update(reject_str2 + lock_id);
						if (ret == -1) {
							throw new HSQLDB_Local_Model_Exception(
								"problem_by_handle_multiple_lockadress_usage",
								null);
						} //end if
						// Reads the lock again after the reset. Only its number and flags have
						// changed, so the name is still there.
						list_to_return.add(get_lock(lock_id).get_name());
					} //end for
				} //end if
			} //end try
			catch (Exception e) {
				// This method issues no COMMIT of its own. On failure, ROLLBACK undoes the resets
				// made so far.
				try {
					dbloha.update("ROLLBACK");
				} //end try
				catch (Exception ee) {
					throw new HSQLDB_Local_Model_Exception(
							"problem_by_handle_multiple_lockadress_usage",
							ee);
				} //end catch
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_handle_multiple_lockadress_usage",
						e);
			} //end catch
			if (list_to_return.size() > 1) {
				// Names are returned sorted. An empty list means no address was used more than
				// once.
				Collections.sort(list_to_return);
			} //end if
			return list_to_return;
    } //end handle_multiple_lockadress_usage

	/**
	 * Takes the controller and base path from another model before _init, so _init sees them set.
	 */
	protected void init (HSQLDB_Local_Model model) {
		this.my_controll = model.my_controll;
		this.stammpfad = model.stammpfad;
		_init(model);
	} //end init

}/*end HSQLDB_Local_Model*/
