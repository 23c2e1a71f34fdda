package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;

import interfaces.MediumTypable;
import interfaces.container.AnswerToCheckPrecondition;
import interfaces.container.MasterKey;
import interfaces.container.Medium;
import interfaces.container.MediumType;
import interfaces.container.Person;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

// Database operations for master keys, persons, personal numbers and medium assignments.
public class HSQLDB_Local_Model extends AbstractModel_2
                                implements Script_new_Mandant {
    /**
     * When true, statements and result lists are printed to standard output. The flag is static,
     * so it applies to every instance at once.
     */
    public static boolean _DEBUG_ = false;
    protected HSQLDB_Local_Handler dbloha;
    /**
     * Set to true after each successful COMMIT in this class and never reset here.
     */
    protected boolean have_changes;

    public ArrayList get_list_of_master_keys(byte sort_by)
                                              throws ModelException {
        // sort_by must be 1 (by name), 2 (by stored key type) or 40 (by number of assigned locks).
        // The asserts only run when assertions are enabled, and no other value adds an ORDER BY
        // column.
        assert (sort_by == 1) ||
               sort_by == 2 ||
               sort_by == 40;
        ArrayList list = new ArrayList();

        // The LEFT JOIN keeps keys that have no lock rows. For them Assigned_Locks is SQL NULL,
        // which getInt(7) reads as 0. Subquery D gives one row per key with its lock count, so a
        // key with three ProgrammierSchluessel_Schloss rows gets Assigned_Locks 3. Only IDs listed
        // in ProgrammierSchluessel are returned.
        String query_str =
            "SELECT S.ID, S.Name, S.Schluessel_Art, S.Interne_Nummer, " +
                   "S.Zufallszahl, S.Antwort_auf_ZufZahl, D.Assigned_Locks " +
            "FROM Schluessel AS S " +
                 "LEFT JOIN (SELECT DISTINCT A.Schluessel_ID, " +
                                            "(SELECT COUNT (B.Schluessel_ID) " +
                                            "FROM ProgrammierSchluessel_Schloss AS B " +
                                            "WHERE A.Schluessel_ID=B.Schluessel_ID) " +
                                            "AS Assigned_Locks " +
                            "FROM ProgrammierSchluessel_Schloss AS A) AS D " +
                 "ON S.ID=D.Schluessel_ID " +
            "WHERE S.ID IN (SELECT ID FROM ProgrammierSchluessel) ";

        query_str += "ORDER BY ";
        if (sort_by == 1) {
            query_str += "S.Name";
        } else if (sort_by == 2) {
            query_str += "S.Schluessel_Art";
        } else if (sort_by == 40) {
            query_str += "D.Assigned_Locks";
        }

        try {
            MediumType mt;
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                // stored key type 1 maps to medium type 2, stored key type 2 to medium type 3
                if (rs.getInt(3) == 1) {
                    mt = new MediumType((byte) 2);
                } else if (rs.getInt(3) == 2) {
                    mt = new MediumType((byte) 3);
                } else {
                    // A stored type other than 1 or 2 yields medium type 0.
                    mt = new MediumType((byte) 0);
                }
                list.add(
                    new MasterKey(
                        rs.getInt(1), // id
                        rs.getString(2), // name
                        mt, // mediumtype
                        rs.getBytes(4), // inner_number
                        rs.getBytes(5), // random_number
                        rs.getBytes(6), // replay_to_random_number
                        rs.getInt(7), //number_of_assigned_locks
                        null));
            }
        } catch (Exception e) {
            // Query errors are printed and not rethrown, so the caller gets an empty or partial
            // list instead of an exception.
            e.printStackTrace();
        }

        if (_DEBUG_) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                System.out.println(it.next());
            }
            System.out.println("************");
        }
        return(list);
    }

    public void insert_master_key(String name,
                                  byte[] inner_number,
                                  byte[] random_nr,
                                  byte[] replay_to_random_nr,
                                  MediumTypable type)
            throws ModelException {
        assert name != null;
        assert inner_number != null;
        assert random_nr != null;
        assert replay_to_random_nr != null;
        assert type != null;

        // Single quotes in the name are doubled, so O'Neil becomes 'O''Neil'. For Schluessel_Art,
        // medium type 2 is stored as 1 and any other type as 2. This is the reverse of the mapping
        // in get_list_of_master_keys, so a type 3 key reads back as type 3.
        String expression =
            "INSERT INTO Schluessel " +
            "VALUES(null, " + // ID
                   "'" + String.valueOf(name).replace("'", "''") + "', " + // Name
                   "'" + bytes_to_string(inner_number) + "', " + // Interne_Nummer
                   "'" + bytes_to_string(random_nr) + "', " + // Zufallszahl
                   "'" + bytes_to_string(replay_to_random_nr) + "', " + // Antwort_auf_ZufZahl
                   (((type.get() == 2)?
                        1 :
                        2)) + // Schluessel_Art
            ")";
        // IDENTITY() returns the last identity value generated in this session. This statement
        // must therefore run right after the Schluessel insert, with no other identity-generating
        // insert in between, so that the new key is registered as a programming key.
        String expression2 =
            "INSERT INTO ProgrammierSchluessel " +
            "VALUES(IDENTITY())";
        if (_DEBUG_) System.out.println(expression);
        try {
            int ret = dbloha.update(expression);
            // A return value of -1 from update is treated as a failed statement.
            if (ret == -1)
                throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_masterkey",
                                                        new Exception("HSQLDB_Local_Model.insert_key(name:" + name +
                                                                      ", inner_nr:" + bytes_to_string(inner_number) +
                                                                      ", random_nr:" + bytes_to_string(random_nr) +
                                                                      ", replay_to_rn:" + bytes_to_string(replay_to_random_nr) +
                                                                      ", medium_type:" + type +
                                                                       ")"));

            ret = dbloha.update(expression2);
            if (ret == -1) {
                dbloha.update("ROLLBACK");
                throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_masterkey",
                                                        new Exception("HSQLDB_Local_Model.insert_key(name:" + name +
                                                                      ", inner_nr:" + bytes_to_string(inner_number) +
                                                                      ", random_nr:" + bytes_to_string(random_nr) +
                                                                      ", replay_to_rn:" + bytes_to_string(replay_to_random_nr) +
                                                                      ", medium_type:" + type +
                                                                       ")"));
            }

            // Both inserts are committed together, so a key never ends up in Schluessel without
            // its ProgrammierSchluessel row.
            dbloha.update("COMMIT");
            have_changes = true;
        } catch (Exception e) {
            // Every failure above, including the exceptions thrown on -1, ends here and is rolled
            // back. If the rollback itself fails, the rollback's exception is the one thrown.
            try { dbloha.update("ROLLBACK"); }
            catch (Exception ee) {
                throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_masterkey",
                                                        ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_masterkey",
                                                    e);
        }
    }

    /**
     * Returns the number of programming keys. It also returns 0 when the query fails, because the
     * exception is only printed.
     */
    public int mandant_have_masterkeys() throws ModelException {
        int answer = 0;
        try {
            ResultSet rs;
            rs = dbloha.query("SELECT COUNT(ID) FROM ProgrammierSchluessel");
            rs.next();
            answer = rs.getInt(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(answer);
    }

    /**
     * The name is checked first. The personal number is checked only when the name is free and the
     * number is not empty, because an empty string means "no personal number". Answer code 0 means
     * no conflict, 2000 means the name is taken and 2001 means the personal number is taken.
     */
    public AnswerToCheckPrecondition check_new_person_precondition(
        String name, String vorname, String personal_nr
    ) throws ModelException
    {
        assert personal_nr != null;
        AnswerToCheckPrecondition answer =
            check_new_person_name_precondition(name, vorname);
        if ((answer.get_answer() == 0) &&
            (!personal_nr.equals(""))
        )
            return(check_new_personal_nr_precondition(personal_nr));
        else
            return(answer);
    }

    public AnswerToCheckPrecondition check_new_person_name_precondition(
        String name, String vorname)
        throws ModelException
    {
        assert name != null;
        assert vorname != null;

        // The LEFT JOIN also finds persons without a personal number. Only the first matching row
        // is used.
        String query_str_name =
            "SELECT P.ID, N.PersonalNummer, P.Name, P.Vorname " +
            "FROM Person AS P " +
                 "LEFT JOIN PersonalNummer AS N " +
                 "ON P.ID=N.Person_ID " +
            "WHERE P.Name='" + String.valueOf(name).replace("'", "''") +
            "' AND P.Vorname='" + String.valueOf(vorname).replace("'", "''") + "'";

        try {
            ResultSet rs = dbloha.query(query_str_name);
            if (rs.next()) {
                // A missing personal number becomes "". The medium is a placeholder with id 0 and
                // type 1.
                Person p = new Person(
                    rs.getInt(1), // test_id
                    (rs.getString(2) == null)? "" : rs.getString(2), // pers_nr
                    rs.getString(3), // name
                    rs.getString(4), // vorname
                    new Medium(0,
                               "",
                               new MediumType((byte) 1),
                               null),
                    false,
                    true);
                return(
                    new AnswerToCheckPrecondition(
                        2000,
                        p));
            } else {
                return(
                    new AnswerToCheckPrecondition(
                        0,
                        null));
            }
        } catch (Exception e) {
            throw new HSQLDB_Local_Model_Exception(
                    "problem_by_check_new_person_name_precondition",
                    e);
        }
    }

    public AnswerToCheckPrecondition check_new_personal_nr_precondition(
        String personal_nr)
        throws ModelException
    {
        assert personal_nr != null;

        String query_str_pers_nr =
            "SELECT P.ID, N.PersonalNummer, P.Name, P.Vorname " +
            "FROM Person AS P " +
                 "LEFT JOIN PersonalNummer AS N " +
                 "ON P.ID=N.Person_ID " +
            "WHERE N.PersonalNummer IS NOT NULL " +
                  "AND N.PersonalNummer='" + String.valueOf(personal_nr).replace("'", "''") + "'";

        try {
            ResultSet rs = dbloha.query(query_str_pers_nr);
            if (rs.next()) {
                Person p = new Person(
                    rs.getInt(1), // test_id
                    rs.getString(2), // pers_nr
                    rs.getString(3), // name
                    rs.getString(4), // vorname
                    new Medium(0,
                               " ",
                               new MediumType((byte) 1),
                               null),
                    false,
                    true);
                return(
                    new AnswerToCheckPrecondition(
                        2001,
                        p));
            } else {
                return(
                    new AnswerToCheckPrecondition(
                        0,
                        null));
            }
        } catch (Exception e) {
            throw new HSQLDB_Local_Model_Exception(
                    "problem_by_check_new_person_nr_precondition",
                    e);
        }
    }

    public void insert_person(String name,
                              String forename,
                              String personal_nr,
                              Medium medium)
        throws ModelException
    {
        assert name != null;
        assert forename != null;
        assert personal_nr != null;
        assert medium != null;

        String expression =
             "INSERT INTO Person " +
             "VALUES(null, " + // ID
                    "'" + String.valueOf(name).replace("'", "''") + "', " + // Name
                    "'" + String.valueOf(forename).replace("'", "''") + "', " + // Vorname
                    "true, " +
                    "true" +
            ")";
        // This insert and expression3 both rely on IDENTITY() still returning the ID of the Person
        // row just inserted. No statement that generates an identity may run between them.
        String expression2 =
             "INSERT INTO PersonalNummer " +
             "VALUES(IDENTITY(), " + // Person_ID
                    "'" + String.valueOf(personal_nr).replace("'", "''") + "'" + // PersonalNummer
            ")";
        String expression3 = null;
        // Type 1 creates no assignment. Types 2 and 3 (keys) go to Person_Schluessel_Zuordnung,
        // and type 4 goes to Person_Code_Zuordnung. Any other type leaves expression3 null, so no
        // assignment is inserted.
        if (medium.get_type().get() != 1) {
            switch (medium.get_type().get()) {
                case 2 :
                case 3 : {
                    expression3 =
                        "INSERT INTO Person_Schluessel_Zuordnung " +
                        "VALUES(IDENTITY(), " +
                               medium.get_id() +
                        ")";
                } break;
                case 4 : {
                    expression3 =
                        "INSERT INTO Person_Code_Zuordnung " +
                        "VALUES(IDENTITY(), " +
                               medium.get_id() +
                        ")";
                } break;
            }
        }

        try {
            int ret = dbloha.update(expression);
            if (ret == -1)
                throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_person",
                                                        new Exception("HSQLDB_Local_Model.insert_person(name:" + name +
                                                                      ", forename:" + forename +
                                                                      ", personal_nr:" + personal_nr +
                                                                      ", access_medium:" + medium
                                                                ));
            // An empty personal number creates no PersonalNummer row, which matches how
            // set_new_personal_number treats "".
            if (personal_nr.length() > 0) {
                ret = dbloha.update(expression2);
                if (ret == -1) {
                    dbloha.update("ROLLBACK");
                    throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_person",
                                                            new Exception("HSQLDB_Local_Model.insert_person(name:" + name +
                                                                          ", forename:" + forename +
                                                                          ", personal_nr:" + personal_nr +
                                                                          ", access_medium:" + medium
                                                                    ));
                }
            }

            if (expression3 != null) {
                ret = dbloha.update(expression3);
                if (ret == -1) {
                    dbloha.update("ROLLBACK");
                    throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_person",
                                                            new Exception("HSQLDB_Local_Model.insert_person(name:" + name +
                                                                          ", forename:" + forename +
                                                                          ", personal_nr:" + personal_nr +
                                                                          ", access_medium:" + medium
                                                                    ));
                }
            }

            // Person, personal number and medium assignment are committed as one unit.
            dbloha.update("COMMIT");
            have_changes = true;
        } catch (Exception e) {
            try { dbloha.update("ROLLBACK"); }
            catch (Exception ee) {
                throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_person",
                                                        ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_person",
                                                    e);
        }
    }

    public void delete_person(int person_id)
        throws ModelException
    {
        assert person_id > 0;
        // Built once up front so that every step returning -1 can throw the same exception.
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception(
                    "problem_by_person_deletion",
                    new Exception("HSQLDB_Local_Model.delete_person(" +
                                  "person_id:" + person_id + ")"));

        try {
            //
            // 1. Suche alle Schlösser, die dieser Person zugeordnet sind
            //
            String locks_to_update =
                "SELECT Schloss_ID " +
                "FROM Person_Schloss_Zuordnung " +
                "WHERE Person_ID=" + person_id;
            ResultSet rs;
            int ret;
            // The lock IDs are read before the Person row is deleted, because step 3.1 still needs
            // them afterwards.
            rs = dbloha.query(locks_to_update);
            ArrayList list = new ArrayList();
            while (rs.next()) {
                list.add(new Integer(rs.getInt(1)));
            }
            rs.close();

            //
            // 2. teile den noch zugeordneten Schlössern mit, dass am
            //    ihren Datensatz etwas getan wird
            //
            if (list.size() > 0) {
                // This runs before the delete because its subquery selects the person's rows in
                // Person_Schloss_Zuordnung. Each matching lock is decremented once, even if the
                // person is assigned to it more than once.
                String notify_locks =
                    "UPDATE Schloss " +
                    "SET datas_are_modified = true, " +
                    "datas_are_loaded = false, " +
                    "hat_Verknuepfungen = hat_Verknuepfungen - 1 " +
                    "WHERE ID IN (" + locks_to_update + ")";
                ret = dbloha.update(notify_locks);
                if (ret == -1)
                    throw my_exception;
            }

            //
            // 3. Lösche Person
            //
            String delete =
                "DELETE FROM Person " +
                "WHERE ID=" + person_id;
            ret = dbloha.update(delete);
            if (ret == -1)
                throw my_exception;

            //
            // 3.1 mit jedem der Schlösser, an denen die Person zugeordnet war,
            //     muß nun noch folgendes gemacht werden:
            //     setze die Zähler auf:
            //     - hat_Wochenprofile
            //     - hat_Sperrtagesprofile
            //     neu
            //
            if (list != null) {
                // The counters are recomputed from the rows that remain, not decremented, so this
                // must run after step 3. For example, weekly profile IDs 5, 5 and 8 left on a lock
                // give hat_Wochenprofile = 2.
                for (int i=0; i < list.size(); i++) {
                    String lock_id =
                       list.get(i).toString();
                    String set_lock_wp_counter =
                        "UPDATE Schloesser_mit_ZF " +
                        "SET hat_Wochenprofile = (SELECT COUNT(DISTINCT Wochenprofil_ID) " +
                                                 "FROM Person_Schloss_Wochenprofil " +
                                                 "WHERE Person_Schloss_ID IN " +
                                                     "(SELECT ID FROM Person_Schloss_Zuordnung " +
                                                      "WHERE Schloss_ID=" + lock_id + ")) " +
                        "WHERE ID=" + lock_id;
                    ret = dbloha.update(set_lock_wp_counter);
                    if (ret == -1)
                        throw my_exception;
                    String set_lock_jp_counter =
                        "UPDATE Schloesser_mit_ZF " +
                        "SET hat_Sperrtagesprofile = (SELECT COUNT(DISTINCT Sperrtagesprofil_ID) " +
                                                     "FROM Person_Schloss_Sperrtagesprofil " +
                                                     "WHERE Person_Schloss_ID IN " +
                                                          "(SELECT ID " +
                                                           "FROM Person_Schloss_Zuordnung " +
                                                           "WHERE Schloss_ID=" + lock_id + ")) " +
                        "WHERE ID=" + lock_id;
                    ret = dbloha.update(set_lock_jp_counter);
                    if (ret == -1)
                        throw my_exception;
                }
            }

            // All lock updates and the deletion are committed or rolled back together.
            dbloha.update("COMMIT");
            have_changes = true;
        } catch (Exception e) {
            try { dbloha.update("ROLLBACK"); }
            catch (Exception ee) {
                throw new HSQLDB_Local_Model_Exception("problem_by_person_deletion",
                                                        ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_person_deletion",
                                                    e);
        }
    }

    public Medium get_persons_medium(int person_id)
        throws ModelException
    {
        assert person_id > 0;

        // Key assignments are checked before code assignments, so a person with both gets the key.
        // A stored Schluessel_Art of 1 maps to type 2 and every other value to type 3. Codes
        // always map to type 4.
        String look_by_keys =
            "SELECT S.ID, S.Name, S.Schluessel_Art " +
            "FROM Schluessel AS S " +
             "WHERE S.ID IN (SELECT Schluessel_ID " +
                            "FROM Person_Schluessel_Zuordnung " +
                            "WHERE Person_ID=" + person_id + ")";
        String look_by_codes =
            "SELECT C.ID, C.Beschreibung " +
            "FROM Code AS C " +
            "WHERE C.ID IN (SELECT Code_ID " +
                           "FROM Person_Code_Zuordnung " +
                           "WHERE Person_ID=" + person_id + ")";

        try {
            MediumType mt;
            ResultSet rs = dbloha.query(look_by_keys);
          if (rs.next()) {
            if (rs.getByte(3) == 1) {
                mt = new MediumType((byte) 2);
            } else {
                mt = new MediumType((byte) 3);
            }
            return(new Medium(
                rs.getInt(1), // id
                rs.getString(2), // name
                mt,
                null));
          } else {
            rs = dbloha.query(look_by_codes);
            if (rs.next()) {
            return(
                new Medium(
                    rs.getInt(1), // id
                    rs.getString(2), // name
                    new MediumType((byte) 4),
                    null));
            }
          }
        } catch (Exception e) {
            // Query errors are printed only. The method then returns null, the same result as for
            // a person without a medium.
            e.printStackTrace();
        }
        return(null);
    }

    public void rename_person(int person_id, String new_name, String new_forename)
        throws ModelException
    {
        assert person_id > 0;
        assert new_name != null;
        assert new_name.length() > 0;
        assert new_forename != null;
        assert new_forename.length() > 0;

        String expression = "UPDATE Person " +
                            "SET Name='" + String.valueOf(new_name).replace("'", "''") + "', " +
                                "Vorname='" + String.valueOf(new_forename).replace("'", "''") + "' " +
                            "WHERE ID=" + person_id;
        try {
            int ret = dbloha.update(expression);
            if (ret == -1) {
                throw new HSQLDB_Local_Model_Exception("problem_by_person_renaming",
                                                        new Exception("HSQLDB_Local_Model.rename_person(" +
                                                                      "person_id:" + person_id +
                                                                      ", new_name:" + new_name +
                                                                      ", new_forename:" + new_forename +
                                                                      ")"));
            }
            dbloha.update("COMMIT");
            have_changes = true;
        } catch (Exception e) {
            throw new HSQLDB_Local_Model_Exception("problem_by_person_renaming",
                                                    e);
        }
    }

    /**
     * An empty new_personal_nr means "no personal number". An existing row is deleted for "" and
     * updated otherwise. A missing row gets an insert for a non-empty value. A missing row with ""
     * changes nothing, with no COMMIT and have_changes left as it was.
     */
    public void set_new_personal_number(int person_id, String new_personal_nr)
        throws ModelException
    {
        assert person_id > 0;
        assert new_personal_nr != null;

        String query_str =
            "SELECT Person_ID " +
            "FROM PersonalNummer " +
            "WHERE Person_ID=" + person_id;
        String update =
            "UPDATE PersonalNummer " +
            "SET PersonalNummer='" + String.valueOf(new_personal_nr).replace("'", "''") + "' " +
            "WHERE Person_ID=" + person_id;
        String insert =
            "INSERT INTO PersonalNummer " +
            "VALUES(" + person_id + ", " +
                      "'" + String.valueOf(new_personal_nr).replace("'", "''") + "'" +
            ")";
        // This deletes the row, so the person then has no personal number at all, not an empty
        // one.
        String delete =
            "DELETE FROM PersonalNummer " +
            "WHERE person_id=" + person_id;

        try {
            ResultSet rs;
            int ret;

            rs = dbloha.query(query_str);
            if (rs.next()) {
              if (new_personal_nr.equals("")) {
                ret = dbloha.update(delete);
                if (ret == -1)
                    throw new HSQLDB_Local_Model_Exception(
                            "problem_by_set_new_personal_nr",
                            new Exception(
                                    "HSQLDB_Local_Model.set_new_personal_number(" +
                                    "person_id:" + person_id +
                                    ", new_personal_nr:" + new_personal_nr +
                                    ")"));
                dbloha.update("COMMIT");
                have_changes = true;
              } else {
                ret = dbloha.update(update);
                if (ret == -1)
                    throw new HSQLDB_Local_Model_Exception(
                            "problem_by_set_new_personal_nr",
                            new Exception(
                                    "HSQLDB_Local_Model.set_new_personal_number(" +
                                    "person_id:" + person_id +
                                    ", new_personal_nr:" + new_personal_nr +
                                    ")"));
                dbloha.update("COMMIT");
                have_changes = true;
              }
            } else {
              if (!new_personal_nr.equals("")) {
                ret = dbloha.update(insert);
                if (ret == -1)
                    throw new HSQLDB_Local_Model_Exception(
                            "problem_by_set_new_personal_nr",
                            new Exception(
                                    "HSQLDB_Local_Model.set_new_personal_number(" +
                                    "person_id:" + person_id +
                                    ", new_personal_nr:" + new_personal_nr +
                                    ")"));
                dbloha.update("COMMIT");
                have_changes = true;
              }
            }
        } catch (Exception e) {
            throw new HSQLDB_Local_Model_Exception(
                    "problem_by_set_new_personal_nr",
                    e);
        }
    }

    public void revoke_persons_medium(int person_id)
        throws ModelException
    {
        assert person_id > 0;

        // The medium type is read from the stored assignments, not passed in by the caller, so the
        // right assignment table is chosen.
        Medium medium = get_persons_medium(person_id);
        if (medium != null) {
            String expression = null;
            if ((medium.get_type().get() == 2) ||
                (medium.get_type().get() == 3)) {
                expression =
                    "DELETE FROM Person_Schluessel_Zuordnung " +
                    "WHERE Person_ID=" + person_id;
            } else if (medium.get_type().get() == 4) {
                expression =
                    "DELETE FROM Person_Code_Zuordnung " +
                    "WHERE Person_ID=" + person_id;
            }
            if (expression != null) {
                // The person's locks are flagged as modified and not loaded. The flag and the
                // assignment delete are committed or rolled back together.
                String expression2 =
                        "UPDATE Schloss " +
                        "SET datas_are_modified=true, datas_are_loaded=false " +
                        "WHERE ID IN " +
                        "(SELECT Schloss_ID " +
                         "FROM Person_Schloss_Zuordnung " +
                         "WHERE Person_ID=" + person_id + ")";
                HSQLDB_Local_Model_Exception my_exception =
                        new HSQLDB_Local_Model_Exception(
                                "problem_by_medium_revoking",
                                new Exception(
                                        "HSQLDB_Local_Model.revoke_persons_medium(" +
                                        "person_id:" + person_id + ")"));
                try {
                    int ret = dbloha.update(expression2);
                    if (ret == -1)
                        throw my_exception;
                    ret = dbloha.update(expression);
                    if (ret == -1)
                        throw my_exception;
                    dbloha.update("COMMIT");
                    have_changes = true;
                } catch (Exception e) {
                    try { dbloha.update("ROLLBACK"); }
                    catch (Exception ee) {
                        throw new HSQLDB_Local_Model_Exception(
                                "problem_by_medium_revoking",
                                ee);
                    }
                    throw new HSQLDB_Local_Model_Exception(
                            "problem_by_medium_revoking",
                            e);
                }
            } else {
                throw new HSQLDB_Local_Model_Exception(
                        "problem_by_medium_revoking",
                        new Exception(
                                "HSQLDB_Local_Model.revoke_persons_medium(" +
                                "person_id:" + person_id +
                                "): person has an unknown medium"));
            }
        } else {
            // A person without any key or code assignment cannot have a medium revoked.
            throw new HSQLDB_Local_Model_Exception(
                    "problem_by_medium_revoking",
                    new Exception(
                            "HSQLDB_Local_Model.revoke_persons_medium(" +
                            "person_id:" + person_id +
                            "): person has'nt a medium"));
        }
    }

    /**
     * Only types 2, 3 (keys) and 4 (codes) can be assigned. Any other type, including 1, is
     * rejected as unknown. The VALUES order is person ID first, then medium ID, the same as the
     * rows written by insert_person.
     */
    public void assign_medium_to_person(Medium medium, int person_id)
        throws ModelException
    {
        assert medium != null;
        assert person_id > 0;

        String expression = null;
        if ((medium.get_type().get() == 2) ||
            (medium.get_type().get() == 3)) {
            expression =
                    "INSERT INTO Person_Schluessel_Zuordnung " +
                    "VALUES(" + person_id + ", " +
                              medium.get_id() +
                    ")";
         } else if (medium.get_type().get() == 4) {
            expression =
                "INSERT INTO Person_Code_Zuordnung " +
                "VALUES(" + person_id + ", " +
                          medium.get_id() +
                ")";
         }
         if (expression != null) {
             // After the assignment row is inserted, the locks the person is assigned to are
             // flagged as modified and not loaded.
             String expression2 =
                     "UPDATE Schloss " +
                     "SET datas_are_modified=true, datas_are_loaded=false " +
                     "WHERE ID IN " +
                     "(SELECT Schloss_ID " +
                      "FROM Person_Schloss_Zuordnung " +
                      "WHERE Person_ID=" + person_id + ")";
             HSQLDB_Local_Model_Exception my_exception =
                     new HSQLDB_Local_Model_Exception(
                             "problem_by_medium_assigning",
                             new Exception(
                                     "HSQLDB_Local_Model.assign_medium_to_person(" +
                                     "medium:" + medium.toString() +
                                     ", person_id:" + person_id +
                                     ")"));
             // The insert and the lock flagging are committed together. A failure in either step
             // rolls both back.
             try {
                 int ret = dbloha.update(expression);
                 if (ret == -1)
                     throw my_exception;
                 ret = dbloha.update(expression2);
                 if (ret == -1)
                     throw my_exception;
                 dbloha.update("COMMIT");
                 have_changes = true;
             } catch (Exception e) {
                 try { dbloha.update("ROLLBACK"); }
                 catch (Exception ee) {
                    throw new HSQLDB_Local_Model_Exception(
                            "problem_by_medium_assigning",
                            ee);
                 }
                 throw new HSQLDB_Local_Model_Exception(
                         "problem_by_medium_assigning",
                         e);
             }
         } else {
            throw new HSQLDB_Local_Model_Exception(
                    "problem_by_medium_assigning",
                    new Exception(
                            "HSQLDB_Local_Model.assign_medium_to_person(" +
                            "medium:" + medium.toString() +
                            ", person_id:" + person_id +
                            "): medium is unknown."));
         }
    }

}
