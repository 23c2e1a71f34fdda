package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import interfaces.container.AnswerToCheckPrecondition;
import interfaces.container.LoadableCode;
import interfaces.container.LoadableKey;
import interfaces.container.Lock;
import interfaces.container.LockNumber;
import interfaces.container.LocksPermission;
import interfaces.container.MasterKey;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Local model backed by HSQLDB. Every write here follows the same pattern: run the statement, then
 * COMMIT, then set have_changes. On failure a ROLLBACK is attempted and the error is wrapped in
 * HSQLDB_Local_Model_Exception.
 */
public class HSQLDB_Local_Model extends AbstractModel_2 implements Script_new_Mandant
{
	/*******************************************/
	/*                                         */
	/* DEBUGING:                               */
	/*                                         */
	/*******************************************/
	public static boolean _DEBUG_ = false;



	/*******************************************/
	/*                                         */
	/* INSTATNZVARIABLEN:                      */
	/*                                         */
	/*******************************************/
	/** Das Handler-Objekt der Datenbankverbindung.<br />
	 *
	 */
	protected HSQLDB_Local_Handler dbloha;

	/** Wird gesetzt, sobald Daten in der Datenbank ge&auml;ndert wurden.
	 */
	protected boolean have_changes;



    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>1. Erfasst alle Schl&ouml;sser aus der lokalen Datenbank, die keinem Programmierschl&uuml;ssel zugeordnet sind.</dd>
	 * <dd>2. Alle diese Schl&ouml;sser werden dem ersten Schl&uuml;ssel aus der Master-Gruppe des Mandanten zugeordnet.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>1. Datenbank muss ge&ouml;ffnet sein.<br />
	 * <i>(kein expliziter Test auf 'Daten-Verbindung'!)</i></dd>
	 * <dt><b>Nachbedingungen</b></dt>
	 * <dd>1. Der erste Schl&uuml;ssel aus der Master-Gruppe des Mandanten ist den Schl&ouml;ssern, die nirgends
	 * zugeordnet waren, zugeordnet worden.<br />
	 * <i>(Keine Pr&uuml;fung der Vorraussetzungen, d.h. wenn Vorraussetzungen nicht gegeben sind kann
	 * Model ExceptionRAISED werden)</i></dd>
	 * </dl>
	 */
	public void auto_bind_masterkeys_to_locks() throws ModelException
	{
		// Zunächst alle Schlösser holen, danach die mit Programmierschlüssel entfernen
		ArrayList locks_list = get_list_of_locks(false);
		// The loop runs backwards so that remove(i) only shifts elements already visited. Counting
		// forward would skip the element that follows each removal.
		for(int i = locks_list.size()-1; i > -1; i--)
		{
			// Schloss hat bereits einen Programmierschlüssel und wird entfernt
			if(((Lock)locks_list.get(i)).get_prog_key_id() > 0) locks_list.remove(i);
		}
		// When every lock already has a programming key, the method returns before any master key
		// lookup or database write, and have_changes stays unchanged.
		if(locks_list.size() == 0) return;
		// hole den ersten Schlüssel aus der Mastergruppe des Mandanten
		ArrayList masterkeys = get_list_of_master_keys((byte)40);
		// The master key list for group 40 must hold at least one entry. If it is empty, get(0)
		// throws IndexOutOfBoundsException outside the try block, so it is not wrapped or rolled
		// back.
		int masterkey_id = ((MasterKey)masterkeys.get(0)).get_id();
		// Bau Fehler-Objekt das im Ernstfall dem ModelException angehängt wird
		HSQLDB_Local_Model_Exception my_exception = new HSQLDB_Local_Model_Exception("problem_by_auto_bind_masterkeys_to_locks",
				new Exception("HSQLDB_Local_Model.auto_bind_masterkeys_to_locks()"));
		// Baue den SQL-Ausdruck
		String bind_str = "INSERT INTO ProgrammierSchluessel_Schloss VALUES(";
		// COMMIT is issued only after the last insert has run. Any failure in the loop falls into
		// the ROLLBACK branch below, so have_changes is only set when every insert passed.
		try
		{
			for(int i = 0; i < locks_list.size(); i++)
			{
				// The VALUES list has no column names, so it relies on the table's column order:
				// lock id first, then key id. For lock 7 and master key 3 the statement reads
				// "INSERT INTO ProgrammierSchluessel_Schloss VALUES(7,3)".
				int ret = dbloha.update(bind_str + ((Lock)locks_list.get(i)).get_ID() + "," + masterkey_id + ")");
				// update returning -1 counts as failure. The prebuilt my_exception is caught just
				// below and becomes the cause of the exception rethrown there.
				if(ret == -1) throw my_exception;
			}
			dbloha.update("COMMIT");
			// Model darauf Hinweisen, dass Änderungen an den Daten vorgenommen wurden
			have_changes = true;
		}
		// Catcht einen aufgetretenen Fehler ...
		catch(Exception e)
		{
			// If the ROLLBACK itself fails, that second error is thrown and the original exception
			// e is not passed on.
			try
			{
				dbloha.update("ROLLBACK");
			}
			catch(Exception ee)
			{
				throw new HSQLDB_Local_Model_Exception("problem_by_auto_bind_masterkeys_to_locks", ee);
			}
			// ... und wirft ihn damit er außen von Controller verarbeitet werden kann
			throw new HSQLDB_Local_Model_Exception("problem_by_auto_bind_masterkeys_to_locks", e);
		}
	}



	/**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Pr&uuml;ft, ob eine Schl&uuml;ssel-Schloss-Zuweisung unter Befehl von
	 * assign_masterkey_to_lock/3 statt finden kann.</dd>
	 * </dl>
	 *
	 * @param masterkey_id Interne ID des Schl&uuml;ssels (> 0).
	 * @param new_number Die neue Schlossnummer, die das Schloss anschlie&szlig;end
	 * tragen soll.
	 * @return Beide Bedingungen sind erf&uuml;llt, Werte im Objekt:
	 * <ul>
	 * <li>id: 0</li>
	 * <li>message: null</li>
	 * </ul><br />
	 * Datenbankfehler, Werte im Objekt:
	 * <ul>
	 * <li>id: -1</li>
	 * <li>message: EXCEPTION</li>
	 * </ul><br />
	 * Die Nummer ist bei diesem Schl&uuml;ssel schon vergeben, Werte im Objekt:
	 * <ul>
	 * <li>id: 3500</li>
	 * <li>message: null</li>
	 * </ul>
	 */
	public AnswerToCheckPrecondition check_assignation_precondition(int masterkey_id, LockNumber new_number)
	throws ModelException
	{
		// Asserts only run when assertions are enabled with -ea. Without that, non-positive ids go
		// straight into the SQL text.
		assert masterkey_id > 0;
		assert new_number != null;

		// holt die Schlösser des Schlüssels, die bereits die neue Nummer tragen
		String query_str = "SELECT ID FROM Schloss WHERE ID IN " +
		"(SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss WHERE Schluessel_ID=" + masterkey_id +
		") AND Nummer='" + new_number.toString().replace("'", "''") + "'";
		// Any returned row means the number is already used among this key's locks. Its content is
		// not read.
		try
		{
			ResultSet rs = dbloha.query(query_str);
			// Es gibt schon ein Schloss mit dieser Nummer ...
			if(rs.next()) return new AnswerToCheckPrecondition(3500, null);
		}
		catch(Exception e)
		{
			// Database errors are not thrown from this method. They come back as id -1 with the
			// exception inside the answer, so callers must check the id before assigning.
			e.printStackTrace();
			return new AnswerToCheckPrecondition(-1, e);
		}

		// 0 means the number is free for this key.
		return new AnswerToCheckPrecondition(0, null);
	}



    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Fügt eine Schloss-Schlüssel Zuordnung ein.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>1. Datenbank muss ge&ouml;ffnet sein.<br />
	 * <i>(kein expliziter Test auf 'Daten-Verbindung'!)</i></dd>
	 * <dd>2. Die gegebene Schlossnummer ist eindeutig, das bedeutet sie kommt noch nicht vor
	 * in den Schl&ouml;ssel-Schloss Zuordnungen mit dem Schl&uuml;ssel der im Parameter
	 * &uuml;bergeben wird.</dd>
	 * <dt><b>Daten aktualiesierend</b></dt>
	 * <dd>1. Schl&uuml;ssl-Schl&ouml;sser Zuweisung wird eingef&uuml;gt.</dd>
	 * <dt><b>Nachbedingungen</b></dt>
	 * <dd>1. Schl&uuml;ssel-Schloss Zuordnung wurde eingef&uuml;gt.<br />
	 * <i>(Keine Pr&uuml;fung der Vorraussetzungen, d.h. wenn Vorraussetzungen nicht gegeben sind kann
	 * Model Exception RAISED werden)</i></dd>
	 * </dl>
	 *
	 * @param masterkey_id Interne ID des Schl&uuml;ssels (> 0)
	 * @param lock_id Interne ID des Schlosses (> 0)
	 * @param new_locknumber Die neue Schlossnummer der Schl&uuml;ssel-Schloss Zuordnung,<br />
	 * die zur Zuordnung geh&ouml;rt.
	 *
	 * @throws ModelException Wenn der Datenbank Fehler auftrat
	 */
	public void assign_masterkey_to_lock(int masterkey_id, int lock_id, LockNumber new_locknumber)
	throws ModelException
	{
		assert masterkey_id > 0;
		assert lock_id > 0;
		assert new_locknumber != null;

		// Bau Fehler-Objekt das im Ernstfall dem ModelException angehängt wird
		HSQLDB_Local_Model_Exception my_exception = new HSQLDB_Local_Model_Exception("problem_by_bind_masterkey_to_lock",
				new Exception("HSQLDB_Local_Model.assign_masterkey_to_lock"));
		// Baue den SQL-Ausdruck
		String bind_str = "INSERT INTO ProgrammierSchluessel_Schloss VALUES(" + lock_id + "," + masterkey_id + ")";
		try
		{
			int ret = dbloha.update(bind_str);
			if(ret == -1) throw my_exception;
			// The binding is committed before set_lock_nr runs its own UPDATE and COMMIT. If
			// set_lock_nr fails, the committed binding stays and the lock keeps its previous
			// number.
			dbloha.update("COMMIT");
			// Model darauf Hinweisen, dass Änderungen an den Daten vorgenommen wurden
			have_changes = true;
		}
		// Catcht einen aufgetretenen Fehler ...
		catch(Exception e)
		{
			// Kein Rollback an dieser Stelle
			// ... und wirft ihn damit er außen von Controller verarbeitet werden kann
			e.printStackTrace();
			// This also covers the -1 result above. Because the exception leaves the method here,
			// set_lock_nr is never reached after a failed insert.
			throw new HSQLDB_Local_Model_Exception("problem_by_bind_masterkey_to_lock", e);
		}

		// Vergibt die neue Schlossnummer
		set_lock_nr(lock_id, new_locknumber);
	}



    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Erhoelt die Schlösser, die
	 * dem übergebenen Programmier-Schlüssel zugeordnet sind und
	 * noch keine Schlossnummer haben.<br />
	 * Wenn keine vorhanden, wird ein leeres Array geliefert.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>1. Der Mandant hat mind. 1 Schloss</dd>
	 * </dl>
	 *
	 * @param master_key_id Die ID des Schlüssels, dessen Schlösser
	 * noch keine Schlossnummer haben.
     *
	 * @return Die Schlösser ohne Schlossnummer als Array, sortiert nach Bezeichnung.
     *
	 * @throws ModelException
	 */
	public Lock[] get_numberless_locks_for_master(int master_key_id)
	throws ModelException
	{
		// The list stays empty when the client has no locks, so the result is an empty array,
		// never null.
		ArrayList locks = new ArrayList();

		// Prüft, ob es überhaupt Schlösser gibt, Schlüssel sind egal
		if(mandant_have_locks() > 0)
		{
			// Hole die Schlösser des Schlüssels mit der Nummer '0000'
			String query_str = "SELECT S.ID, S.Nummer, S.Bezeichnung, SP.Groesse, S.hat_Verknuepfungen, " +
			"SZF.ID, SZF.hat_Wochenprofile, SZF.hat_Sperrtagesprofile, S.ist_EMA_kompatibel, " +
			"PSS.Schluessel_ID, S.Multirow, S.initialized, S.datas_are_modified, " +
			"S.datas_are_loaded " +
			"FROM Schloss AS S, Schloss_Speicher AS SP " +
			"LEFT JOIN ProgrammierSchluessel_Schloss AS PSS " +
			"ON S.ID=PSS.Schloss_ID " +
			"LEFT JOIN Schloesser_mit_ZF AS SZF " +
			"ON S.ID=SZF.ID " +
			"WHERE S.Speichergroesse=SP.Groesse " +
			"AND S.ID IN " +
			"(SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss WHERE " +
			"Schluessel_ID=" + master_key_id + ") " +
			"AND S.Nummer='0000' " +
			"ORDER BY S.Bezeichnung";

			if(_DEBUG_) System.out.println(query_str);

			try
			{
				// A lock counts as numberless only when its number is the placeholder '0000'. The
				// inner join on Schloss_Speicher drops locks whose Speichergroesse has no matching
				// row there. The left join on ProgrammierSchluessel_Schloss gives one row per
				// binding, so a lock bound to several keys appears once per binding.
				ResultSet rs = dbloha.query(query_str);
				// Vordefiniert zur besseren Lesbarkeit
				int Schloss_ID = 1;
				// These indexes must follow the column order of the SELECT above. JDBC columns
				// start at 1.
				int Schloss_Nr = 2;
				int Bezeichnung = 3;
				int MemGroesse = 4;
				int hat_Verknuepfungen = 5;
				int SZF_ID = 6;
				int hat_Wochenprofile = 7;
				int hat_Sperrtagesprofile = 8;
				int ist_EMA_kompatibel = 9;
				int Prg_Schluessel = 10;
				int Multirow = 11;
				int initialized = 12;
				int datas_are_modified = 13;
				int datas_are_loaded = 14;
				while(rs.next())
				{
					// SZF.ID is NULL for a lock without an entry in Schloesser_mit_ZF. getInt
					// returns 0 for NULL, so that flag becomes false. The profile columns likewise
					// read 0 when NULL.
					locks.add(new Lock(rs.getInt(Schloss_ID), rs.getBytes(Schloss_Nr), rs.getString(Bezeichnung),
							rs.getInt(MemGroesse), rs.getInt(hat_Verknuepfungen), (rs.getInt(SZF_ID) > 0),
							rs.getInt(hat_Wochenprofile), rs.getInt(hat_Sperrtagesprofile),
							rs.getBoolean(ist_EMA_kompatibel), rs.getInt(Prg_Schluessel),
							rs.getBoolean(Multirow), rs.getBoolean(initialized),
							rs.getBoolean(datas_are_modified), rs.getBoolean(datas_are_loaded)));
				}
				if(_DEBUG_)
				{
					for(Iterator i = locks.iterator(); i.hasNext();) System.out.println(i.next());
					System.out.println("////////////////////");
				}
			}
			catch(Exception e)
			{
				throw new HSQLDB_Local_Model_Exception("problem_by_get_numberless_locks_for_master", e);
			}
		}
		// The array is sized to the list, so toArray fills it in place. In debug mode the order
		// matches what was printed.
		return (Lock[])locks.toArray(new Lock[locks.size()]);
	}



    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Erstellt eine Liste aus den verwendeten Schlossnummern, ausgehend<br />
	 * vom Prg-Schlüssel, sortiert nach Nummern.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>1. Der Mandant besitzt Schlösser</dd>
	 * <dt><b>Nachbedingungen</b></dt>
	 * <dd>1. Es wird eine leere Liste geliefert oder<br />
	 * eine sortierte Liste der verwendeten Schlossnummern des Schlüssels</dd>
	 * </dl>
	 *
	 * @param master_key_id Der Programmier-Schlüssel, zu dessen Schlössern eine
	 * Liste der verwendeten Schlossnummern erstellt wird.
	 *
	 * @return Die Liste der verwendeten Schlossnummern, sortiert von klein
	 * nach gro&szlig;.
	 *
	 * @throws ModelException
	 */
	public ArrayList get_used_locknrs_for_master(int master_key_id)
	throws ModelException
	{
		ArrayList list = new ArrayList();
		// Nummern der Schlösser des Schlüssels, ohne '0000'
		String query_str = "SELECT DISTINCT Nummer FROM Schloss WHERE ID IN " +
		"(SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss WHERE Schluessel_ID=" + master_key_id +
		") AND NOT Nummer='0000'";
		try
		{
			// DISTINCT returns a number used on several locks of the key only once. The
			// placeholder '0000' is excluded, so numberless locks add nothing.
			ResultSet rs = dbloha.query(query_str);
			while(rs.next())
			{
				// bild Locknumber Object
				list.add(new LockNumber(rs.getBytes(1)));
			}
			// Sorting uses LockNumber's natural ordering and happens in memory, because the query
			// has no ORDER BY.
			Collections.sort(list);
			return list;
		}
		catch(Exception e)
		{
			throw new HSQLDB_Local_Model_Exception("problem_by_get_used_locknrs_for_master", e);
		}
	}



    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Setzt die Lockenummer eines Schlosses.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>1. Datenbank muss ge&ouml;ffnet sein.<br />
	 * <i>(kein expliziter Test auf 'Daten-Verbindung'!)</i></dd>
	 * <dt><b>Nachbedingungen</b></dt>
	 * <dd>1. Das Schloss tr&auml;gt die neue Nummer.<br />
	 * <i>(Keine Pr&uuml;fung der Vorraussetzungen, d.h. wenn Vorraussetzungen nicht gegeben sind kann
	 * Model Exception RAISED werden)</i></dd>
	 * </dl>
	 *
	 * @param lock_id Schloss-ID des Schlosses, das modifiziert werden soll (> 0).
	 * @param new_locknumber Eine LockNumber mit der neuen Nummer, die das
	 * Schloss ab nun tragen soll.
	 *
	 * @see {@link interfaces.container.LockNumber}
	 *
	 * @throws exceptions.ModelException Wenn der Datenbankfehler auftrat
	 */
	public void set_lock_nr(int lock_id, LockNumber new_locknumber)
	throws ModelException
	{
		// Single quotes in the number text are doubled so that the value stays one SQL string
		// literal.
		String querry_str = "UPDATE Schloss SET Nummer='" + new_locknumber.toString().replace("'", "''") +
		"' WHERE ID=" + lock_id;
		try
		{
			int ret = dbloha.update(querry_str);
			// Mäßige Weise trotzdem Prüfung der Daten
			if(ret == -1)
				throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_nr",
					new Exception("HSQLDB_Local_Model.set_lock_nr(lock_id: " + lock_id +
					", new_locknummer: " + new_locknumber.toString() + ")"));
			dbloha.update("COMMIT");
			// Model darauf Hinweisen, dass Änderungen an den Daten vorgenommen wurden
			have_changes = true;
		}
		// Catcht einen aufgetretenen Fehler ...
		catch(Exception e)
		{
			try
			{
				// The same ROLLBACK pattern as in auto_bind_masterkeys_to_locks. A failing
				// ROLLBACK replaces the original error.
				dbloha.update("ROLLBACK");
			}
			catch(Exception ee)
			{
				throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_nr", ee);
			}
			// ... und wirft ihn damit er außen von Controller verarbeitet werden kann
			throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_nr", e);
		}
	}



    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Holt, wieviele aktive {@link interfaces.container.Person Person} Schloss-Zuordnungen
	 * es zu einem Schloss per ID gibt, also Codes und Schl&uuml;ssel der Person sind NICHT
	 * gel&ouml;scht.<br />
	 * Es kommt nicht auf die Restriktionen von den resultierenden Permissions an, d.h. Wochenprofile
	 * und Sperrtage.</dd>
	 * <p />
	 * </dl>
	 *
	 * @param lock_id Die ID des Schlosses.
	 * (> 0)<br />
	 * <i>(Format von HSQLDB: INTEGER)</i>
	 * @return Die Anzahl der Permissions bzw. Personen zum Schloss.
	 *
	 * @throws exceptions.ModelException Wenn Fehler bei Datenbankzugriff auftrat.
	 */
	public int get_amount_active_bonds_for_lock(int lock_id)
	throws ModelException 
	{
		assert lock_id > 0;
		
		int answer = 0;
		// Operator grouping matters here. The UNION takes every person with a key unconditionally,
		// while the NOT IN filter on deleted codes applies only to the code branch. Schloss_ID
		// then restricts the outer count. The result counts assignment rows for the lock, not
		// distinct persons.
		String query_str = "SELECT COUNT(Person_ID) FROM Person_Schloss_Zuordnung WHERE " +
			"Person_ID IN " +
				"(SELECT Person_ID FROM Person_Schluessel_Zuordnung UNION " +
				"SELECT Person_ID FROM Person_Code_Zuordnung WHERE " +
				"Code_ID NOT IN " +
					"(SELECT ID FROM Code WHERE Deleted_ON IS NOT NULL)) " +
				"AND Schloss_ID=" + lock_id;
		
		try
		{
			ResultSet rs = dbloha.query(query_str);
			// COUNT always yields exactly one row, with 0 when nothing matches, so the result of
			// next() is not checked.
			rs.next();
			answer = rs.getInt(1);
		}
		catch(Exception e)
		{
			throw new HSQLDB_Local_Model_Exception("problem_by_get_amount_active_bonds_for_lock", e);
		}
		
		return answer;
	}
	
	

    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Hole alle {@link interfaces.container.LocksPermission Permissions},
	 * die an einem Schloss berechtigt sind.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>1. Der Parameter lock_id ist nicht negativ.</dd>
	 * </dl>
	 *
	 * @param lock_id Die ID des Schlosses, an dem die Permissions berechtigt sind.
	 *
	 * @return Die berechtigten Permissions als ArrayList
	 */
	public ArrayList get_permissions_for_lock(int lock_id)
	throws ModelException
	{
		assert lock_id > 0;

		ArrayList permissions = new ArrayList();

		/*
		 * 1. Durch linkes Verbinden der Keys/Codes mit Person-schloss-Zuordnungen
		 *    bekommt man das Wochenprofil. Wenn keins gesetzt ist, ist die Spalte NULL.
		 * 2. Für Codes gibt es eine eigene, gleich aufgebaute Abfrage.
		 * 3. Durch hinzufügen von Sperren des Schlüssels/ Codes.
		 */
		String query_str_for_keys = "SELECT S.Interne_Nummer, S.Zufallszahl, S.Antwort_auf_ZufZahl, " +
		"C.Wochenprofil_ID, E.Sperrtagesprofil_ID, " +
		"F.Permanent, CASE COALESCE(G.Schluessel_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS Deactivated " +
		"FROM Schluessel AS S " +
		"LEFT JOIN " +
			"(SELECT W.Wochenprofil_ID, B.Schluessel_ID FROM Person_Schloss_Wochenprofil AS W " +
			"LEFT JOIN " +
				"(SELECT ID, PSZ.Schluessel_ID FROM Person_Schloss_Zuordnung " +
				"LEFT JOIN" +
					"(SELECT Person_ID, Schluessel_ID FROM Person_Schluessel_Zuordnung) AS PSZ " +
					"ON PSZ.Person_ID=Person_Schloss_Zuordnung.Person_ID " +
					"WHERE Schloss_ID=" + lock_id +
				" AND PSZ.Person_ID IS NOT NULL) AS B " +
			"ON W.Person_Schloss_ID=B.ID " +
			"WHERE  B.ID IS NOT NULL) AS C " +
		"ON S.ID=C.Schluessel_ID " +
		// Der zweite Teil (Sperrtagesprofile)
		"LEFT JOIN " +
			"(SELECT Y.Sperrtagesprofil_ID, D.Schluessel_ID FROM Person_Schloss_Sperrtagesprofil AS Y " +
			"LEFT JOIN " +
				"(SELECT ID, PSZ.Schluessel_ID FROM Person_Schloss_Zuordnung " +
				"LEFT JOIN" +
					"(SELECT Person_ID, Schluessel_ID FROM Person_Schluessel_Zuordnung) AS PSZ " +
					"ON PSZ.Person_ID=Person_Schloss_Zuordnung.Person_ID " +
				"WHERE Schloss_ID=" + lock_id +
				" AND PSZ.Person_ID IS NOT NULL) AS D " +
			"ON Y.Person_Schloss_ID=D.ID " +
			"WHERE  D.ID IS NOT NULL) AS E " +
		"ON S.ID=E.Schluessel_ID " +
		// Der Sperrtagesprofile Teil beendet
		// Der dritte Teil (Permanente Berechtigung)
		"LEFT JOIN " +
			"(SELECT Permanent, PSZ.Schluessel_ID FROM Person_Schloss_Zuordnung " +
			"LEFT JOIN" +
				"(SELECT Person_ID, Schluessel_ID FROM Person_Schluessel_Zuordnung) AS PSZ " +
				"ON PSZ.Person_ID=Person_Schloss_Zuordnung.Person_ID " +
			"WHERE Schloss_ID=" + lock_id +
			" AND PSZ.Person_ID IS NOT NULL) AS F " +
		"ON S.ID=F.Schluessel_ID " +
		// Der vierte Teil (ist Schlüssel deaktiviert)
		"LEFT JOIN " +
			"(SELECT Schluessel_ID FROM Person_Schluessel_Sperre) AS G " +
		"ON S.ID=G.Schluessel_ID " +
		// Der Rest, wo für die geforderten Personen des Schlosses die Keys genommen werden
		"WHERE S.ID IN (SELECT Schluessel_ID FROM Person_Schluessel_Zuordnung WHERE Person_ID IN " +
			"(SELECT Person_ID FROM Person_Schloss_Zuordnung WHERE Schloss_ID=" + lock_id + "))";

		
		String query_str_for_codes = "SELECT S.Code, " +
		"C.Wochenprofil_ID, E.Sperrtagesprofil_ID, " +
		"CASE COALESCE(F.Code_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS Deactivated " +
		"FROM Code AS S " +
		// Der erste Teil (Wochenprofile)
		"LEFT JOIN " +
			"(SELECT W.Wochenprofil_ID, B.Code_ID FROM Person_Schloss_Wochenprofil AS W " +
			"LEFT JOIN " +
				"(SELECT ID, PSZ.Code_ID FROM Person_Schloss_Zuordnung " +
				"LEFT JOIN" +
					"(SELECT Person_ID, Code_ID FROM Person_Code_Zuordnung) AS PSZ " +
					"ON PSZ.Person_ID=Person_Schloss_Zuordnung.Person_ID " +
					"WHERE Schloss_ID=" + lock_id +
				" AND PSZ.Person_ID IS NOT NULL) AS B " +
			"ON W.Person_Schloss_ID=B.ID " +
			"WHERE  B.ID IS NOT NULL) AS C " +
		"ON S.ID=C.Code_ID " +
		// Der zweite Teil (Sperrtagesprofile)
		"LEFT JOIN " +
			"(SELECT Y.Sperrtagesprofil_ID, D.Code_ID FROM Person_Schloss_Sperrtagesprofil AS Y " +
			"LEFT JOIN " +
				"(SELECT ID, PSZ.Code_ID FROM Person_Schloss_Zuordnung " +
				"LEFT JOIN" +
					"(SELECT Person_ID, Code_ID FROM Person_Code_Zuordnung) AS PSZ " +
					"ON PSZ.Person_ID=Person_Schloss_Zuordnung.Person_ID " +
				"WHERE Schloss_ID=" + lock_id +
				" AND PSZ.Person_ID IS NOT NULL) AS D " +
			"ON Y.Person_Schloss_ID=D.ID " +
			"WHERE  D.ID IS NOT NULL) AS E " +
		"ON S.ID=E.Code_ID " +
		// Der Sperrtagesprofile Teil beendet
		// Dritter Teil ist Code deaktiviert
		"LEFT JOIN " +
			"(SELECT Code_ID FROM Person_Code_Sperre) AS F " +
		"ON S.ID=F.Code_ID " +
		// Der Rest, wo für die geforderten Personen des Schlosses die Codes genommen werden
		"WHERE S.ID IN (SELECT Code_ID FROM Person_Code_Zuordnung WHERE Person_ID IN " +
			"(SELECT Person_ID FROM Person_Schloss_Zuordnung WHERE Schloss_ID=" + lock_id + ")) " +
		// Aussortieren von Person_Codes, deren Codes gelöscht sind!
		"AND S.Deleted_on IS NULL";


		// Initialisierenen
		try
		{
			// Column 7 is Deactivated. For a deactivated key, both profile ids are forced to 0. A
			// missing profile also reads as 0, because getInt maps NULL to 0, and a NULL Permanent
			// reads as false. Every matching weekly profile, blocked-day profile or permanent row
			// of the left joins adds a row, so one key can yield several permissions.
			ResultSet rs = dbloha.query(query_str_for_keys);
			// Erzeuge Permission für die Key ...
 			while(rs.next()) permissions.add(new LocksPermission(
				new LoadableKey(rs.getBytes(1), rs.getBytes(2), rs.getBytes(3),
					rs.getBoolean(7)),
				(rs.getBoolean(7) ? 0 : rs.getInt(4)),
				(rs.getBoolean(7) ? 0 : rs.getInt(5)),
				rs.getBoolean(6)));
			
			// ... sowie Permission für die Codes
			rs = dbloha.query(query_str_for_codes);
 			// Codes get the same profile handling, keyed on column 4 (Deactivated). The permanent
 			// flag is always false for codes. Deleted codes were already filtered out in the
 			// query.
 			while(rs.next()) permissions.add(new LocksPermission(
				new LoadableCode(rs.getString(1), false, rs.getBoolean(4)),
				(rs.getBoolean(4) ? 0 : rs.getInt(2)),
				(rs.getBoolean(4) ? 0 : rs.getInt(3)),
				false));
		}
		catch(Exception e)
		{
			throw new HSQLDB_Local_Model_Exception("problem_by_get_permissions_for_lock", e);
		}

		// Gib Permissions zurück
		if(_DEBUG_)
		{
			// Nur für Debugging Stufe ...
			for(int i = 0; i < permissions.size(); i++)
				System.out.println((LocksPermission)permissions.get(i));
			// Both branches return the same list. Debug mode only adds printing.
			return permissions;
		}
		else return permissions;
	}


	/**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Holt alle Personen-IDs, die zum
	 * gegebenen Schloss gehören.</dd>
	 * <p />
	 * </dl>
	 *
	 * @param lock_id Die ID des Schlosses, zu dem alle Personen<br />
	 * ermittelt werden.
	 *
	 * @return Die ID's als Integer Objekte.
	 */
	public ArrayList get_persons_ids_for_lock(int lock_id)
	throws ModelException
	{
		assert lock_id > 0;

		ArrayList permissions = new ArrayList();

		/*
		 * ... und alle zugehörigen Personen in alphabetischer Reihenfolge
		 */
		String query_str_for_keys = "SELECT Person_ID FROM Person_Schloss_Zuordnung " +
		"LEFT JOIN (SELECT ID, Name, Vorname FROM Person) AS P " +
		"ON P.ID=Person_ID " +
		"WHERE Schloss_ID=" + lock_id + " " +
		"ORDER BY Name, Vorname";


		// Initialisierenen und gleich auslesen
		try
		{
			// The left join keeps assignments whose person has no row in Person. Those come back
			// with NULL names, and where they sort depends on the database's NULL ordering.
			// Duplicate assignments of one person give duplicate ids.
			ResultSet rs = dbloha.query(query_str_for_keys);
			// Sammle die Personen-IDs ...
 			while(rs.next()) permissions.add(new Integer(rs.getInt(1)));
		}
		catch(Exception e)
		{
			throw new HSQLDB_Local_Model_Exception("problem_by_get_persons_ids_for_lock", e);
		}

		// Gib Personen-IDs zurück
		return permissions;
	}



    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Setzt, dass ein Schloss initalisiert wurde.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>Datenbank muss ge&ouml;ffnet sein.<br />
	 * <i>(kein expliziter Test auf 'Daten-Verbindung'!)</i></dd>
	 * <dt><b>Nachbedingungen</b></dt>
	 * <dd>1. Die Spalte initialized des Schlosses ist true<br />
	 * <i>(Keine Pr&uuml;fung der Vorraussetzungen, d.h. wenn Vorraussetzungen nicht gegeben sind kann
	 * Model Exception RAISED werden)</i></dd>
	 * </dl>
	 *
	 * @param lock_id Die DB-ID des gefragten Schlosses (> 0).
	 */
	public void set_lock_is_initialized(int lock_id)
	throws ModelException
	{
		try
		{
			// Sets only the initialized flag. The data flags are left as they are.
			int ret = dbloha.update("UPDATE Schloss SET initialized=true WHERE ID=" + lock_id);
			// Mäßige Weise trotzdem Prüfung der Daten
			if(ret == -1) throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_is_initialized",
				new Exception("HSQLDB_Local_Model.set_lock_is_initialized(lock_id: " + lock_id + ")"));
			dbloha.update("COMMIT");
			// Model darauf Hinweisen, dass Änderungen an den Daten vorgenommen wurden
			have_changes = true;
		}
		// Catcht einen aufgetretenen Fehler ...
		catch(Exception e)
		{
			try
			{
				dbloha.update("ROLLBACK");
			}
			catch(Exception ee)
			{
				throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_is_initialized", ee);
			}
			// ... und wirft ihn damit er außen von Controller verarbeitet werden kann
			throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_is_initialized", e);
		}
	}
	
	
	
    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Setzt, dass ein von Model Daten f&uuml;r das Schloss vorliegen.<br />
	 * Die Daten sind noch nicht im System des Schlosses eingespielt, 
	 * der Gegenwert ist {@link #set_lock_have_data_recived/1}.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>Datenbank muss ge&ouml;ffnet sein.<br />
	 * <i>(kein expliziter Test auf 'Daten-Verbindung'!)</i></dd>
	 * <dt><b>Nachbedingungen</b></dt>
	 * <dd>1. Die Spalte datas_are_loaded des Schlosses ist true<br />
	 * <i>(Keine Pr&uuml;fung der Vorraussetzungen, d.h. wenn Vorraussetzungen nicht gegeben sind kann
	 * Model Exception RAISED werden)</i></dd>
	 * </dl>
	 *
	 * @param lock_id Die DB-ID des gefragten Schlosses (> 0).
	 */
	public void set_locks_data_is_loaded(int lock_id)
	throws ModelException
	{
		try
		{
			// Marks that data for the lock has been written by the model.
			// set_lock_have_data_recived clears this flag again.
			int ret = dbloha.update("UPDATE Schloss SET datas_are_loaded=true WHERE ID=" + lock_id);
			// Mäßige Weise trotzdem Prüfung der Daten
			if(ret == -1) throw new HSQLDB_Local_Model_Exception("problem_by_set_locks_data_is_loaded",
				new Exception("HSQLDB_Local_Model.set_locks_data_is_loaded(lock_id: " + lock_id + ")"));
			dbloha.update("COMMIT");
			// Model darauf Hinweisen, dass Änderungen an den Daten vorgenommen wurden
			have_changes = true;
		}
		// Catcht einen aufgetretenen Fehler ...
		catch(Exception e)
		{
			try
			{
				dbloha.update("ROLLBACK");
			}
			catch(Exception ee)
			{
				throw new HSQLDB_Local_Model_Exception("problem_by_set_locks_data_is_loaded", ee);
			}
			// ... und wirft ihn damit er außen von Controller verarbeitet werden kann
			throw new HSQLDB_Local_Model_Exception("problem_by_set_locks_data_is_loaded", e);
		}
	}
	
	
	
    /**
	 * <dl>
	 * <dt><b>Zweck</b></dt>
	 * <dd>Setzt, dass ein Schloss die Daten erhalten hat, die das Model
	 * f&uuml;r es in {@link #set_locks_data_is_loaded/1} geschrieben
	 * hat.</dd>
	 * <dt><b>Vorraussetzungen</b></dt>
	 * <dd>Datenbank muss ge&ouml;ffnet sein.<br />
	 * <i>(kein expliziter Test auf 'Daten-Verbindung'!)</i></dd>
	 * <dt><b>Nachbedingungen</b></dt>
	 * <dd>1. Die Spalte datas_are_loaded des Schlosses ist false<br />
	 * 2. Die Spalte datas_are_modified des Schlosses ist false<br />
	 * <i>(Keine Pr&uuml;fung der Vorraussetzungen, d.h. wenn Vorraussetzungen nicht gegeben sind kann
	 * Model Exception RAISED werden)</i></dd>
	 * </dl>
	 *
	 * @param lock_id Die DB-ID des gefragten Schlosses (> 0).
	 */
	public void set_lock_have_data_recived(int lock_id)
	throws ModelException
	{
		try
		{
			// Both flags are cleared in one statement, so they cannot be left half updated.
			int ret = dbloha.update("UPDATE Schloss SET datas_are_loaded=false, datas_are_modified=false " +
				"WHERE ID=" + lock_id);
			// Mäßige Weise trotzdem Prüfung der Daten
			if(ret == -1) throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_have_data_recived",
				new Exception("HSQLDB_Local_Model.set_lock_have_data_recived(lock_id: " + lock_id + ")"));
			dbloha.update("COMMIT");
			// Model darauf Hinweisen, dass Änderungen an den Daten vorgenommen wurden
			have_changes = true;
		}
		// Catcht einen aufgetretenen Fehler ...
		catch(Exception e)
		{
			try
			{
				dbloha.update("ROLLBACK");
			}
			catch(Exception ee)
			{
				throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_have_data_recived", ee);
			}
			// ... und wirft ihn damit er außen von Controller verarbeitet werden kann
			throw new HSQLDB_Local_Model_Exception("problem_by_set_lock_have_data_recived", e);
		}
	}



	/**
	 * <dt>Zweck</b></dt>
	 * <dd>Verarbeitet die rohe Adresse des Schlosses erzeugt daraus
	 * {@link #bytes_to_string/1} eine DB-Zugriff kompatible Form und
	 * sucht das dazu geh&ouml;rige Schloss in der Datenbank. Hat man es
	 * gefunden, dann gibt diese Routine die interne DB-ID des Schlosses
	 * zur&uuml;ck.</dd>
	 *
	 * @param lock_adress Byte-Reihe der Adresse des Schlosses
	 *
	 * @return Schloss-id, aus der Datenbank des Schlosses
	 * oder -1 wenn nicht vorhanden.
     */
	public int get_lock_id(byte[] lock_adress)
	throws ModelException
	{
		assert lock_adress != null;

		// The address string is cut at fixed offsets: 0-4 is the lock number, 4-10 the internal
		// number, 10-20 the random number and 20-30 the answer. That is 4+6+10+10 = 30 characters.
		// A shorter string makes substring throw StringIndexOutOfBoundsException, and since this
		// happens before the try block, that exception reaches the caller unwrapped.
		String adress_str = bytes_to_string(lock_adress);

		// Interne ID auf Schloess mit gegebener Adresse holen
		String query_str = "SELECT ID FROM Schloss WHERE Nummer='" +
		adress_str.substring(0, 4).replace("'", "''") + "' " +
		"AND ID IN " +
		"(SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss WHERE Schluessel_ID IN " +
		"(SELECT ID FROM ProgrammierSchluessel WHERE ID IN " +
		"(SELECT ID FROM Schluessel WHERE Interne_Nummer='" +
		adress_str.substring(4, 10).replace("'", "''") + "' AND " +
		"Zufallszahl='" + adress_str.substring(10, 20).replace("'", "''") + "' AND " +
		"Antwort_auf_ZufZahl='" + adress_str.substring(20, 30).replace("'", "''") + "' )))";

		try
		{
			// Only the first matching row is used. Not found returns -1, whereas the String
			// overload below returns 0.
			ResultSet rs = dbloha.query(query_str);
			// Wenn nicht existent, wird nur der Fehlerindikator geliefert
			if(!rs.next()) return -1;
			// Wenn es gibt dann wird die DB-ID geliefert
			else return rs.getInt(1);
		}
		catch(Exception e)
		{
			// The converted address string is put into the message so that the failing lookup can
			// be identified.
			throw new HSQLDB_Local_Model_Exception("problem_by_get_lock_id",
				new Exception("HSQLDB_Local_Model.get_lock_id(lock_adress:'" + adress_str + "')", e));
		}
	}



    /**
	 * <dt>Zweck</b></dt>
	 * <dd>Holt zu einem Schlossnamen die Schloss-ID.</dd>
	 *
	 * @param lock_name Name des Schlosses
	 *
	 * @return Schloss-id, aus der Datenbank des Schlosses
	 * oder 0 wenn nicht vorhanden.
     */
	public int get_lock_id(String lock_name)
	throws ModelException
	{
		assert lock_name != null;

		// Holt die ID des Schlosses mit dieser Bezeichnung (Hochkommas werden maskiert)
		String querry_str = "SELECT ID FROM Schloss WHERE " +
		"Bezeichnung='" + String.valueOf(lock_name).replace("'", "''") + "'";

		try
		{
			// Bezeichnung is matched exactly. If several locks share a name, the first row
			// returned wins, and the query sets no order.
			ResultSet rs = dbloha.query(querry_str);
			// DB Test
			if(!rs.next()) return 0;

			return rs.getInt(1);
		}
		catch(Exception e)
		{
			// Database errors also return 0, so callers cannot tell a failed query from an unknown
			// name.
			e.printStackTrace();
			return 0;
		}
	}

}
