package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import interfaces.container.AnswerToCheckPrecondition;
import interfaces.container.Time_;
import interfaces.container.WeekProfileTimeMap;
import java.sql.ResultSet;

/**
 * Model backed by a local HSQLDB database reached through dbloha. Every write method issues its
 * own COMMIT and only then sets have_changes, so the flag turns true only after data was
 * committed. The sanity asserts run only when assertions are enabled with -ea; otherwise the
 * arguments go into the SQL unchecked.
 */
public class HSQLDB_Local_Model extends AbstractModel_2 implements Script_new_Mandant {
	// debugging?
	public static boolean _DEBUG_ = false;

	// attribute ..............................................................

	// the interface to the database
	protected HSQLDB_Local_Handler dbloha;

	// was  there any change in the data ?
	protected boolean have_changes;

	// operations with locks ..................................................

	/**
	 * checks, if the name 'new_name' is already used for a lock
	 * 
	 * @param new_name
	 *            the name to test
	 */
	public AnswerToCheckPrecondition check_new_lockname_precondition(
			String new_name) throws ModelException {
		// Returns 0 when no lock has this name and 3000 when the stored name equals new_name
		// exactly. It returns -1 when the database returned a row whose text still differs from
		// new_name under String.compareTo.
		assert new_name != null;

		// preparation of the query string (single quotes are doubled for SQL)
		String query_str = "SELECT Bezeichnung FROM Schloss WHERE Bezeichnung='"
				+ String.valueOf(new_name).replace("'", "''") + "'";

		// execute the query
		try {
			ResultSet rs = dbloha.query(query_str);
			// Only the first matching row is inspected, so further rows with the same name do not
			// change the answer.
			if (rs.next()) // result set nonempty
			{
				String s = rs.getString(1);
				// compareTo is case-sensitive and compares character by character, so only an
				// identical stored name yields 3000.
				if (s.compareTo(new_name) == 0)
					return new AnswerToCheckPrecondition(3000, null);
				else
					return new AnswerToCheckPrecondition(-1, null);
			} else
				// result set is empty
				return new AnswerToCheckPrecondition(0, null);
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_check_new_lockname", e);
		}
	} // check_new_lockname_precondition

	/**
	 * inserts a new lock into SCHLOSS
	 * 
	 * @param name
	 *            name of the lock
	 * @param amount_memory
	 *            amount of memory of the lock
	 * @param have_time_funktions
	 *            is time functions included?
	 * @param is_ema_kompatible
	 *            is EMA included?
	 */

	public void insert_lock(String name, int amount_memory,
			boolean have_time_funktions, boolean is_ema_kompatible,
			boolean multirow) throws ModelException {
		// sanity
		assert name != null;
		// The name must be non-empty. In the statement below its single quotes are doubled, e.g.
		// Hall 'A' becomes the literal 'Hall ''A'''. The booleans are concatenated as the SQL
		// literals true and false.
		assert name.length() > 0;
		// Memory size is limited to the three values 255, 511 and 2000; update_lock_properties
		// accepts the same set.
		assert amount_memory == 255 || amount_memory == 511
				|| amount_memory == 2000;

		// prepare Exception in case an error occurs
		HSQLDB_Local_Model_Exception my_exception = new HSQLDB_Local_Model_Exception(
				"problem_by_insert_new_lock", new Exception(
						"HSQLDB_Local_Model.insert_lock(" + "name:" + name
								+ ", " + "amount_memory:" + amount_memory + ", "
								+ "have_time_funktions:"
								+ have_time_funktions + ", "
								+ "is_ema_kompatible:" + is_ema_kompatible
								+ ", " + "multirow:" + multirow + ")"));

		// statement for inserting new row
		String insert_lock = "INSERT INTO Schloss VALUES(null"
				+ ", '0000', '" + String.valueOf(name).replace("'", "''") + "', " + amount_memory + ", 0, "
				+ is_ema_kompatible + ", " + multirow + ", false, false, false)";

		// statement for inserting row in Schloesser_mit_ZF
		String lock_have_tf = "INSERT INTO Schloesser_mit_ZF VALUES(IDENTITY(), 0, 0)";

		int ret;
		try {
			// insert into Schloss
			ret = dbloha.update(insert_lock);
			// A return of -1 from dbloha.update is treated as failure. my_exception is caught by
			// the catch below, which rolls back and wraps it again, so callers receive it as the
			// cause of a second HSQLDB_Local_Model_Exception.
			if (ret == -1)
				throw my_exception;

			// insert in Schloesser_mit_ZF if necessary
			if (have_time_funktions) {
				// IDENTITY() yields the last identity value generated in this session, here the ID
				// just given to the new Schloss row. This insert must therefore follow the Schloss
				// insert directly, with no other identity-generating statement in between.
				ret = dbloha.update(lock_have_tf);
				if (ret == -1) {
					// Undoes the uncommitted Schloss row, so a lock requested with time functions
					// is not kept without its Schloesser_mit_ZF row.
					dbloha.update("ROLLBACK");
					throw my_exception;
				}
			}

			// insertion was successful
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			// If the rollback itself fails, its exception is thrown instead and e is not reported.
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_insert_new_lock", ee);
			}
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_insert_new_lock", e);
		}
	} // insert_lock

	/**
	 * deletes a lock
	 * 
	 * @param lock_id
	 *            ID of the lock to delete
	 */
	public void delete_lock(int lock_id) throws ModelException {
		// sanity
		assert lock_id > 0;

		// statement for deleting from Schloss
		String expression = "DELETE FROM Schloss WHERE ID=" + lock_id;

		try {
			// deletion on database
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_lock_deletion", new Exception(
								"HSQLDB_Local_Model.delete_lock(" + "lock_id:"
										+ lock_id + ")"));
			}

			// commit
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_lock_deletion", e);
		}
	} // delete_lock

	/**
	 * renames a lock
	 * 
	 * @param lock_id
	 *            ID of the lock to rename
	 * @param new_lockname
	 *            new name of the lock
	 */
	public void rename_lock(int lock_id, String new_lockname)
			throws ModelException {
		// sanity
		assert lock_id > 0;
		assert new_lockname != null;
		assert new_lockname.length() > 0;

		// statement for changing name in Schloss
		String expression = "UPDATE Schloss SET Bezeichnung='" + String.valueOf(new_lockname).replace("'", "''")
				+ "' WHERE ID=" + lock_id;

		try {
			// renaming on database
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_lock_renaming", new Exception(
								"HSQLDB_Local_Model.rename_lock(" + "lock_id:"
										+ lock_id + ", " + "new_lockname:"
										+ new_lockname + ")"));
			}

			// commit
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_lock_renaming", e);
		}
	} // rename_lock

	/**
	 * updates the properties of a lock
	 * 
	 * @param lock_id
	 *            ID of the lock to update
	 * @param amount_memory
	 *            new amount memory value (null = no changes)
	 * @param EMA_kompatible
	 *            new EMA_kompatible value (null = no changes)
	 * @param have_timefunktions
	 *            new have_timefunktions value (null = no changes)
	 * @param multirow
	 *            new multirow value (null = no changes)
	 */

	public void update_lock_properties(int lock_id, Integer amount_memory,
			Boolean EMA_kompatible, Boolean have_timefunktions,
			Boolean multirow) throws ModelException {
		// sanity
		assert lock_id > 0;
		// A null argument leaves that property unchanged. A memory size, if given, must be 255,
		// 511 or 2000.
		assert amount_memory == null || amount_memory.intValue() == 255
				|| amount_memory.intValue() == 511
				|| amount_memory.intValue() == 2000;
		// At least one property must be given, otherwise no statement would be built.
		assert amount_memory != null || EMA_kompatible != null
				|| have_timefunktions != null || multirow != null;

		// statements for data manipulation
		String expression = null, time_funktions = null, delete_ema_bindings = null, delete_wp_bindings = null, delete_ld_bindings = null;

		// exception string
		String exception_str = "HSQLDB_Local_Model.update_lock_properties("
				+ "lock_id:" + lock_id + ", " + "amount_memory:"
				+ (amount_memory != null ? amount_memory.toString() : "<null>")
				+ ", " + "EMA_kompatible:"
				+ (EMA_kompatible != null ? EMA_kompatible.toString()
						: "<null>") + ", " + "have_timefunktions:"
				+ (have_timefunktions != null ? have_timefunktions.toString()
						: "<null>") + ", " + "multirow:"
				+ (multirow != null ? multirow.toString() : "<null>") + ")";

		if (_DEBUG_)
			System.out.println(exception_str);

		// statement for changing Schloss table
		if (amount_memory != null || EMA_kompatible != null || multirow != null) {
			// Builds a comma-separated SET list from the non-null Schloss columns. For example,
			// memory 511 and multirow true give "Speichergroesse=511, MultiRow=true".
			if (amount_memory != null)
				expression = "Speichergroesse=" + amount_memory.intValue();
			if (EMA_kompatible != null) {
				if (expression != null)
					expression += ", ";
				else
					expression = "";
				expression += "ist_EMA_kompatibel=" + EMA_kompatible.booleanValue();
			}
			if (multirow != null) {
				if (expression != null)
					expression += ", ";
				else
					expression = "";
				expression += "MultiRow=" + multirow.booleanValue();
			}
			expression = "UPDATE Schloss SET " + expression + " WHERE ID="
					+ lock_id;
		} // amount_memory != null || EMA_kompatible != null || multirow
			// !=null

		if (EMA_kompatible != null && EMA_kompatible == false)
			delete_ema_bindings = "DELETE FROM Schloss_AE_Zuordnung WHERE Schloss_ID="
					+ lock_id;
		// statements for changing Schloesser_mit_ZF table
		if (have_timefunktions != null) {
			// Switching time functions on adds a Schloesser_mit_ZF row keyed by this lock_id.
			// Switching them off removes that row and also the week-profile and lock-day
			// assignments of every person-lock assignment of this lock.
			if (have_timefunktions)
				time_funktions = "INSERT INTO Schloesser_mit_ZF VALUES("
						+ lock_id + ", 0, 0)";
			else {
				time_funktions = "DELETE FROM Schloesser_mit_ZF WHERE ID="
						+ lock_id;
				delete_wp_bindings = "DELETE FROM Person_Schloss_Wochenprofil WHERE Person_Schloss_ID IN "
						+ "(SELECT ID FROM Person_Schloss_Zuordnung WHERE Schloss_ID="
						+ lock_id + ")";
				delete_ld_bindings = "DELETE FROM Person_Schloss_Sperrtagesprofil WHERE Person_Schloss_ID IN "
						+ "(SELECT ID FROM Person_Schloss_Zuordnung WHERE Schloss_ID="
						+ lock_id + ")";
			}
		}

		// Each statement group below is executed and committed on its own, in this order: Schloss
		// columns, EMA assignments, time-function row, profile assignments. An exception in a
		// later group leaves the earlier groups committed.
		if (expression != null) {
			try {
				int ret = dbloha.update(expression);
				if (ret == -1) {
					throw new HSQLDB_Local_Model_Exception(
							"problem_by_update_lock_properties", new Exception(
									exception_str));
				}
				dbloha.update("COMMIT");
				have_changes = true;
			} catch (Exception e) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_update_lock_properties", e);
			}
		}
		// Set only when EMA_kompatible is explicitly false; it removes all Schloss_AE_Zuordnung
		// rows of this lock.
		if (delete_ema_bindings != null) {
			try {
				int ret = dbloha.update(delete_ema_bindings);
				if (ret == -1) {
					throw new HSQLDB_Local_Model_Exception(
							"problem_by_update_lock_properties", new Exception(
									exception_str));
				}
				dbloha.update("COMMIT");
				have_changes = true;
			} catch (Exception e) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_update_lock_properties", e);
			}
		}
		if (time_funktions != null) {
			try {
				int ret = dbloha.update(time_funktions);
				if (ret == -1) {
					throw new HSQLDB_Local_Model_Exception(
							"problem_by_update_lock_properties", new Exception(
									exception_str));
				}
				dbloha.update("COMMIT");
				have_changes = true;
			} catch (Exception e) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_update_lock_properties", e);
			}
		}
		// delete_ld_bindings is always set together with delete_wp_bindings, so it is non-null
		// inside this block.
		if (delete_wp_bindings != null) {
			try {
				// deletion from Person_Schloss_Wochenprofil
				int ret = dbloha.update(delete_wp_bindings);
				if (ret == -1) {
					throw new HSQLDB_Local_Model_Exception(
							"problem_by_update_lock_properties", new Exception(
									exception_str));
				}

				// deletion from Person_Schloss_Sperrtagesprofil
				ret = dbloha.update(delete_ld_bindings);
				if (ret == -1) {
					throw new HSQLDB_Local_Model_Exception(
							"problem_by_update_lock_properties", new Exception(
									exception_str));
				}

				dbloha.update("COMMIT");
				have_changes = true;
			} catch (Exception e) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_update_lock_properties", e);
			}
		}
	} // update_lock_properties

	/**
	 * checks, if the name 'new_name' is already used for a lock group
	 * 
	 * @param new_name
	 *            the name to test
	 * @throws ModelException
	 */
	public AnswerToCheckPrecondition check_new_lockgroupname_precondition(
			String new_name) throws ModelException {
		// Same contract as the lock name check, with 4000 meaning the group name is taken.
		assert new_name != null;

		// preparation of the query string (single quotes are doubled for SQL)
		String query_str = "SELECT Name FROM Schlossgruppen WHERE Name='"
				+ String.valueOf(new_name).replace("'", "''") + "'";

		// execute the query
		try {
			ResultSet rs = dbloha.query(query_str);
			if (rs.next()) // result set nonempty
			{
				String s = rs.getString(1);
				if (s.compareTo(new_name) == 0)
					return new AnswerToCheckPrecondition(4000, null);
				else
					return new AnswerToCheckPrecondition(-1, null);
			} else
				// result set is empty
				return new AnswerToCheckPrecondition(0, null);
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_check_new_lockgroupname", e);
		}
	} // check_new_lockgroupname_precondition

	/**
	 * inserts a new lock group
	 * 
	 * @param lockgroup_name
	 *            new name of the lock group
	 * @param major_lockgroup_id
	 *            connects new lock group with major lock group id
	 */
	public void insert_lockgroup(String lockgroup_name, int major_lockgroup_id)
			throws ModelException {
		// sanity
		assert lockgroup_name != null;
		assert lockgroup_name.length() > 0;
		// The new group is linked to major_lockgroup_id through IDENTITY(), which must still hold
		// the ID of the Schlossgruppen row inserted just before. Both inserts are committed
		// together or rolled back together.
		assert major_lockgroup_id > 0;

		// statement for inserting into Schlossgruppen
		String expression = "INSERT INTO Schlossgruppen VALUES(null, '"
				+ String.valueOf(lockgroup_name).replace("'", "''") + "')";

		// statement for inserting into Gebaeude_Schlossgruppen_Zuordnung
		String expression2 = "INSERT INTO Gebaeude_Schlossgruppen_Zuordnung VALUES(IDENTITY(), "
				+ major_lockgroup_id + ")";

		try {
			// inserting into Schlossgruppen
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_insert_new_lockgroup", new Exception(
								"HSQLDB_Local_Model.insert_lockgroup("
										+ "lockgroup_name:" + lockgroup_name
										+ ", " + "major_lockgroup_id:"
										+ major_lockgroup_id + ")"));
			}

			// inserting into Gebaeude_Schlossgruppen_Zuordnung
			ret = dbloha.update(expression2);
			if (ret == -1) {
				dbloha.update("ROLLBACK");
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_insert_new_lockgroup", new Exception(
								"HSQLDB_Local_Model.insert_lockgroup("
										+ "lockgroup_name:" + lockgroup_name
										+ ", " + "major_lockgroup_id:"
										+ major_lockgroup_id + ")"));
			}

			// insertion was successful, do commit
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_insert_new_lockgroup", ee);
			}
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_insert_new_lockgroup", e);
		}
	} // insert_lockgroup

	/**
	 * renames a 
	 * lock group
	 * 
	 * @param lockgroup_id
	 *            ID of the lock group to rename
	 * @param new_name
	 *            new name of the lock group
	 */
	public void rename_lockgroup(int lockgroup_id, String new_name)
			throws ModelException {
		// sanity
		assert new_name != null;
		assert new_name.length() > 0;
		assert lockgroup_id > 0;

		// statement for changing name in Schlossgruppen
		String expression = "UPDATE Schlossgruppen SET Name='" + String.valueOf(new_name).replace("'", "''")
				+ "' WHERE ID=" + lockgroup_id;

		try {
			// renaming
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_lockgroup_renaming", new Exception(
								"HSQLDB_Local_Model.rename_lockgroup("
										+ "lockgroup_id:" + lockgroup_id + ", "
										+ "new_name:" + new_name + ")"));
			}

			// commit it
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_lockgroup_renaming", ee);
			}
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_lockgroup_renaming", e);
		}
	} // rename_lockgroup
	
	/**
	 * delete a
	 * lock group
	 * 
	 * @param lockgroup_id
	 *            ID of the lock group to delete
	 */
	public void delete_lockgroup(int lockgroup_id)
			throws ModelException {
		// sanity
		assert lockgroup_id > 0;

		// statement for deleting from Schlossgruppen
		String expression = "DELETE FROM Schlossgruppen WHERE ID=" + lockgroup_id;

		try {
			// deleting 
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_lockgroup_deletion", new Exception(
								"HSQLDB_Local_Model.delete_lockgroup("
										+ "lockgroup_id:" + lockgroup_id + ")"));
			}

			// commit it
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_lockgroup_deletion", ee);
			}
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_lockgroup_deletion", e);
		}
	} // delete_lockgroup

	
	/**
	 * is lock member of lock group?
	 * 
	 * @param lockgroup_id
	 * @param lock_id
	 * @return true if lock is member of lockgroup
	 */
	public boolean lock_is_member_of_lockgroup(int lockgroup_id, int lock_id)
			throws ModelException {
		// sanity
		assert lockgroup_id > 0;
		assert lock_id > 0;

		// preparation of the query string
		String query_str = "SELECT Schloss_ID FROM Schlossgruppe WHERE Schloss_ID="
				+ lock_id + " AND SchlossGr_ID=" + lockgroup_id;

		// execute the query
		try {
			ResultSet rs = dbloha.query(query_str);
			// Membership means at least one Schlossgruppe row pairs this lock with this group.
			if (!rs.next()) // result set empty
				return false;
			return true;

		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_executing_lock_is_member_of_lockgroup", e);
		}
	} // lock_is_member_of_lockgroup

	/**
	 * adds a lock to a lock group
	 * 
	 * @param lockgroup_id
	 *            lock group ID
	 * @param lock_id
	 *            lock ID
	 */
	public void add_member_to_lockgroup(int lockgroup_id, int lock_id)
			throws ModelException {
		// sanity
		assert lockgroup_id > 0;
		// Inserts a pairing row with a generated ID without testing whether the pairing already
		// exists; lock_is_member_of_lockgroup answers that question.
		assert lock_id > 0;

		// statement for inserting into Schlossgruppe
		String expression = "INSERT INTO Schlossgruppe VALUES(null, "
				+ lock_id + ", " + lockgroup_id + ")";

		try {
			// inserting
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_add_member_to_lockgroup", new Exception(
								"HSQLDB_Local_Model.add_member_to_lockgroup("
										+ "lockgroup_id:" + lockgroup_id + ", "
										+ "lock_id:" + lock_id + ")"));
			}

			// commit it
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_add_member_to_lockgroup", ee);
			}
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_add_member_to_lockgroup", e);
		}
	} // add_member_to_lockgroup
	
	
	/**
	 * removes a lock from a lock group
	 * 
	 * @param lockgroup_id
	 *            lock group ID
	 * @param lock_id
	 *            lock ID
	 */
	public void delete_member_from_lockgroup(int lockgroup_id, int lock_id)
			throws ModelException {
		// sanity
		assert lockgroup_id > 0;
		assert lock_id > 0;

		// statement
		String expression = "DELETE FROM Schlossgruppe WHERE Schloss_ID="
				+ lock_id + " AND SchlossGr_ID="
				+ lockgroup_id;

		try {
			// deleting 
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_delete_member_from_lockgroup",
						new Exception(
								"HSQLDB_Local_Model.delete_member_from_lockgroup("
										+ "lockgroup_id:" + lockgroup_id + ", "
										+ "lock_id:" + lock_id + ")"));
			}

			// commit it
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_delete_member_from_lockgroup", ee);
			}
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_delete_member_from_lockgroup", e);
		}
	} // delete_member_from_lockgroup

	// operations with week profiles

	/**
	 * reads the time map of a week profile
	 * 
	 * @param weekprofile_id
	 *            The ID of the week profile
	 * @return time map of week profile
	 */
	public WeekProfileTimeMap get_timemap_for_weekprofile(
			int weekprofile_id) throws ModelException {
		// sanity
		assert weekprofile_id > 0;

		// prepare query string for all week days
		String query_begin = "SELECT Zutritt_von1, Zutritt_bis1, Zutritt_von2, Zutritt_bis2 "
				+ "FROM Wochenprofiltag WHERE WochenProfil_ID="
				+ weekprofile_id
				+ " AND Wochentag_ID=";

		// create week profile time map
		WeekProfileTimeMap wptimemap = new WeekProfileTimeMap();

		// work through all week days
		try {
			// Wochentag_ID runs from 1 to 7 and is stored at day index i - 1, that is 0 to 6. A
			// day without a row leaves that day unset in the map.
			for (int i = 1; i < 8; ++i) {
				// full query string
				String query_str = query_begin + i;
				// execute query
				ResultSet rs = dbloha.query(query_str);

				// there should be only one line, to be on the safe side I get
				// the
				// eventual first line anyway
				if (rs.next()) {
					int temp;
					// build up time from first value
					Time_ from1;
					Time_ to1;

					// Times are stored as integers in the form hhmm and split by division. For
					// example, 730 gives 7:30 and 1815 gives 18:15.
					temp = rs.getInt(1);
					// Only the start column is tested for NULL. The end column is read with
					// getInt, which yields 0 for SQL NULL, i.e. 0:00.
					if (!rs.wasNull()) {
						if (_DEBUG_)
							System.out.println(temp);
						from1 = new Time_(temp / 100, temp % 100);
						temp = rs.getInt(2);
						if (_DEBUG_)
							System.out.println(temp);
						to1 = new Time_(temp / 100, temp % 100);
					} else
						from1 = to1 = null;

					// build up time from second value
					Time_ from2;
					Time_ to2;
					temp = rs.getInt(3);
					if (_DEBUG_)
						System.out.println(temp);
					// The second interval is tested on its own, so a day may carry slot 1 without
					// slot 0.
					if (!rs.wasNull()) {
						from2 = new Time_(temp / 100, temp % 100);
						temp = rs.getInt(4);
						if (_DEBUG_)
							System.out.println(temp);
						to2 = new Time_(temp / 100, temp % 100);
					} else
						from2 = to2 = null;

					// insert into week profile time map
					if (from1 != null) {
						// Slot 0 holds the first interval and slot 1 the second. true marks the
						// start time and false the end time.
						wptimemap.set_time(from1, i - 1, 0, true);
						wptimemap.set_time(to1, i - 1, 0, false);
					}
					if (from2 != null) {
						wptimemap.set_time(from2, i - 1, 1, true);
						wptimemap.set_time(to2, i - 1, 1, false);
					}
				} // if (rs.next())
			} // for

			// return time map
			return wptimemap;

		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_get_timemap_for_weekprofile", e);
		}
	} // get_timemap_for_weekprofile

	/**
	 * checks, if the name 'new_name' is already used for a week profile
	 * 
	 * @param new_name
	 *            the name to test
	 * @return AnswerToCheckPrecondition-object with information about
	 *         precondition
	 */
	public AnswerToCheckPrecondition check_new_weekprofilename_precondition(
			String new_name) throws ModelException {
		// Same contract as the lock name check, with 5000 meaning the week profile name is taken.
		assert new_name != null;

		// preparation of the query string (single quotes are doubled for SQL)
		String query_str = "SELECT Bezeichnung FROM Wochenprofil WHERE Bezeichnung="
				+ "'" + String.valueOf(new_name).replace("'", "''") + "'";

		// execute the query
		try {
			ResultSet rs = dbloha.query(query_str);
			if (rs.next()) // result set nonempty
			{
				String s = rs.getString(1);
				if (s.compareTo(new_name) == 0)
					return new AnswerToCheckPrecondition(5000, null);
				else
					return new AnswerToCheckPrecondition(-1, null);
			} else
				// result set is empty
				return new AnswerToCheckPrecondition(0, null);
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_check_new_weekprofile_name", e);
		}
	}

	/**
	 * renames a week profile
	 * 
	 * @param weekprofile_id
	 *            ID of the week profile to rename
	 * @param new_name
	 *            new name of the week profile
	 */
	public void rename_weekprofile(int weekprofile_id, String new_name)
			throws ModelException {
		// sanity
		assert new_name != null;
		assert new_name.length() > 0;
		assert weekprofile_id > 0;

		// statement for renaming in database
		String expression = "UPDATE Wochenprofil SET Bezeichnung='" + String.valueOf(new_name).replace("'", "''")
				+ "' WHERE ID=" + weekprofile_id;

		try {
			// renaming on database
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_weekprofile_renaming", new Exception(
								"HSQLDB_Local_Model.rename_weekprofile("
										+ "weekprofile_id:" + weekprofile_id
										+ ", " + "new_name:" + new_name + ")"));
			}

			// do commit
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_weekprofile_renaming", ee);
			}
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_weekprofile_renaming", e);
		}
	} // rename_weekprofile

	/**
	 * creates new week profile in database
	 * 
	 * @param weekprofile_name
	 *            name of the week profile
	 */
	public void insert_weekprofile(String weekprofile_name) throws ModelException {
		// sanity
		assert weekprofile_name != null;

		// statement for inserting into Wochenprofil
		String expression = "INSERT INTO Wochenprofil VALUES(null, '"
				+ String.valueOf(weekprofile_name).replace("'", "''") + "')";
		// Unlike rename_weekprofile, no assertion here rejects an empty name.
		if (_DEBUG_)
			System.out.println(expression);

		try {
			// insertion
			int ret = dbloha.update(expression);
			if (ret == -1) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_insert_new_weekprofile", new Exception(
								"HSQLDB_Local_Model.insert_weekprofile("
										+ "weekprofile_name:"
										+ weekprofile_name + ")"));
			}

			// do commit
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
			try {
				dbloha.update("ROLLBACK");
			} catch (Exception ee) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_insert_new_weekprofile", ee);
			}
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_insert_new_weekprofile", e);
		}
	} // insert_weekprofile

}
