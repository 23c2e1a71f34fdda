package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import interfaces.container.Lock;
import interfaces.container.LockGroup;
import interfaces.container.LockMajorGroup;
import interfaces.container.Medium;
import interfaces.container.MediumType;
import interfaces.container.Person;
import interfaces.container.PersonGroup;
import interfaces.container.PersonMajorGroup;
import interfaces.container.Person_Lock_Permission;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Every reader follows the same rule: errors are printed, not rethrown. Callers get 0 or a
 * possibly partial list, never an exception from the query itself.
 */
public class HSQLDB_Local_Model extends AbstractModel_2 implements Script_new_Mandant {

    public static boolean _DEBUG_ = false;
    protected HSQLDB_Local_Handler dbloha;
    protected String person_filter;
    protected String lock_filter;

    /**
     * Returns 0 both when there are no week profiles and when the query fails.
     */
    public int mandant_have_weekprofiles() throws ModelException {
        int answer = 0;
        try {
            ResultSet rs = dbloha.query("SELECT COUNT(ID) FROM Wochenprofil");
            rs.next();
            answer = rs.getInt(1);
        } catch (Exception e) {
			e.printStackTrace();
		}

        return answer;
    }

    /**
     * Returns 0 both when there are no lock-day profiles and when the query fails.
     */
    public int mandant_have_lockdayprofiles() throws ModelException {
        int answer = 0;
        try {
            ResultSet rs = dbloha.query("SELECT COUNT(ID) FROM Sperrtagesprofil");
            rs.next();
            answer = rs.getInt(1);
        } catch (Exception e) {
			e.printStackTrace();
		}

        return answer;
    }

    public ArrayList get_list_of_locks(boolean changes_first) throws ModelException {

        ArrayList locks = new ArrayList();

        // Returns an empty list without querying when the count is 0.
        if (mandant_have_locks() > 0) {

            // lock_filter is appended directly after "AND" with no space, so it must begin with a
            // space or a parenthesis. A lock with several ProgrammierSchluessel_Schloss rows
            // yields one Lock per row.
            String query_str = "SELECT "
            + "S.ID, S.Nummer, S.Bezeichnung, SP.Groesse, S.hat_Verknuepfungen, "
            + "SZF.ID, " + "SZF.hat_Wochenprofile, SZF.hat_Sperrtagesprofile, "
            + "S.ist_EMA_kompatibel, "
            + "PSS.Schluessel_ID, "
            + "S.Multirow, S.initialized, S.datas_are_modified, S.datas_are_loaded "
            + "FROM Schloss AS S, Schloss_Speicher AS SP "
            + "LEFT JOIN ProgrammierSchluessel_Schloss AS PSS ON S.ID=PSS.Schloss_ID "
            + "LEFT JOIN Schloesser_mit_ZF AS SZF ON S.ID=SZF.ID "
            + "WHERE S.Speichergroesse=SP.Groesse "
            + (lock_filter != null ? (" AND" + lock_filter + " ") : "")
            + "ORDER BY ";
            if (changes_first) {
                // NOT turns modified = true into false, which sorts first. Modified locks
                // therefore come first, and locks are ordered by name within each part.
                query_str += "NOT S.datas_are_modified, ";
            }
            query_str += "S.Bezeichnung";

            if (_DEBUG_) System.out.println(query_str);

            // These indexes must follow the column order of the SELECT above. Inserting a column
            // shifts every later index.
            final int Schloss_ID         = 1;
            final int Schloss_Nr         = 2;
            final int Bezeichnung        = 3;
            final int MemGroesse         = 4;
            final int hat_Verknuepfungen = 5;
            final int SZF_ID             = 6;
            final int hat_Wochenprofile  = 7;
            final int hat_Sperrtagesprofile = 8;
            final int ist_EMA_kompatibel = 9;
            final int Prg_Schluessel     = 10;
            final int Multirow           = 11;
            final int initialized        = 12;
            final int datas_are_modified = 13;
            final int datas_are_loaded   = 14;

            try {
                ResultSet rs = dbloha.query(query_str);
                while (rs.next()) {
                    // getInt returns 0 for SQL NULL. A lock without a Schloesser_mit_ZF row
                    // therefore gets false, and a lock without a programming key gets 0 in
                    // Prg_Schluessel.
                    locks.add( new Lock(
                                         rs.getInt(Schloss_ID),
                                         rs.getBytes(Schloss_Nr),
                                         rs.getString(Bezeichnung),
                                         rs.getInt(MemGroesse),
                                         rs.getInt(hat_Verknuepfungen),
                                         (rs.getInt(SZF_ID) > 0) ? true : false,
                                         rs.getInt(hat_Wochenprofile),
                                         rs.getInt(hat_Sperrtagesprofile),
                                         rs.getBoolean(ist_EMA_kompatibel),
                                         rs.getInt(Prg_Schluessel),
                                         rs.getBoolean(Multirow),
                                         rs.getBoolean(initialized),
                                         rs.getBoolean(datas_are_modified),
                                         rs.getBoolean(datas_are_loaded)
                            ));
                }

                if (_DEBUG_) {
                    Iterator iter = locks.iterator();
                    while(iter.hasNext()) {
                        System.out.println(iter.next());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (_DEBUG_) {
            System.out.println("****************");
        }
        return locks;
    }

    public ArrayList get_list_of_lockMajorGroups() throws ModelException {

        ArrayList lockMajorGroups = new ArrayList();

        // Returns all Gebaeude rows sorted by name.
        String query_str = "SELECT ID, Name FROM Gebaeude ORDER BY Name";

        try {
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                lockMajorGroups.add( new LockMajorGroup(rs.getInt(1), rs.getString(2)) );
            }

        } catch (Exception e) {
			e.printStackTrace();
		}

        if (_DEBUG_) {
            Iterator iter = lockMajorGroups.iterator();
            while(iter.hasNext()) {
                System.out.println(iter.next());
            }
            System.out.println("&&&&&&&&&&&&");
        }

        return lockMajorGroups;
    }

    public ArrayList get_list_of_lockgroups(int major_group_id) throws ModelException {

        // The assert is checked only when assertions are enabled. Otherwise a non-positive ID
        // simply matches no rows.
        assert major_group_id > 0;
        ArrayList lockGroups = new ArrayList();

        // Only lock groups assigned to the given Gebaeude are returned, sorted by group name.
        String query_str = "SELECT S.ID, S.Name FROM " + "Schlossgruppen AS S, Gebaeude_Schlossgruppen_Zuordnung AS Z "
        + "WHERE Z.Gebaeude_ID=" + major_group_id + " AND S.ID=Z.SchlossGr_ID " + "ORDER BY S.Name";

        try {
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                lockGroups.add( new LockGroup(rs.getInt(1), rs.getString(2)) );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (_DEBUG_) {
            Iterator iter = lockGroups.iterator();
            while(iter.hasNext()) {
                System.out.println(iter.next());
            }
            System.out.println("%%%%%%%%%%%%");
        }

        return lockGroups;
    }

    public ArrayList get_list_of_persons() throws ModelException {

        ArrayList persons  = new ArrayList();

        // Returns an empty list without querying when the count is 0.
        if (mandant_have_persons() > 0) {

            // Each LEFT JOIN to keys, codes and combi codes multiplies rows. A person with two
            // keys and one code yields two rows and so two Person entries. person_filter follows
            // "WHERE" and precedes "ORDER BY" with no space on either side, so it must begin and
            // end with a space.
            String query_str = "SELECT"
            + " P.ID AS Person_ID, N.PersonalNummer,"
            + " P.Name, P.Vorname, P.Aktiviert,"
            + " PersKey.Schluessel_ID, PersKeySperre.Schluessel_ID, Key.Schluessel_Art,"
            + " PersCode.Code_ID, PersCodeSperre.Code_ID,"
            + " PersKombi.Kombi_ID, PersKombiSperre.Kombi_ID, KombiArt.Key_Schluessel_Art"
            + " FROM Person AS P"
            + " LEFT JOIN PersonalNummer AS N ON (P.ID=N.Person_ID)"
            + " LEFT JOIN Person_Schluessel_Zuordnung AS PersKey ON (P.ID=PersKey.Person_ID)"
            + " LEFT JOIN Person_Schluessel_Sperre AS PersKeySperre ON (PersKey.Schluessel_ID=PersKeySperre.Schluessel_ID)"
            + " LEFT JOIN Schluessel AS Key ON (PersKey.Schluessel_ID=Key.ID)"
            + " LEFT JOIN Person_Code_Zuordnung AS PersCode ON (P.ID=PersCode.Person_ID)"
            + " LEFT JOIN Person_Code_Sperre AS PersCodeSperre ON (PersCode.Code_ID=PersCodeSperre.Code_ID)"
            + " LEFT JOIN Person_Kombi_Code_Zuordnung AS PersKombi ON (P.ID=PersKombi.Person_ID)"
            + " LEFT JOIN Person_KombiCode_Sperre AS PersKombiSperre ON (PersKombi.Kombi_ID=PersKombiSperre.Kombi_ID)"
            + " LEFT JOIN (SELECT KC.ID, KC.Key_Schluessel_Art FROM Kombi_Code AS KC )AS KombiArt"
            + " ON (KombiArt.ID=PersKombi.Kombi_ID) "
            + (person_filter != null ? (" WHERE" + person_filter) : "")
            + "ORDER BY P.Name, P.Vorname";

            final int Person_ID            = 1;
            final int PersonalNummer       = 2;
            final int Name                 = 3;
            final int Vorname              = 4;
            final int Aktiviert            = 5;
            final int Schluessel_ID        = 6;
            final int Schluessel_ID_Sperre = 7;
            final int Schluessel_Art       = 8;
            final int Code_ID              = 9;
            final int Code_ID_Sperre       = 10;
            final int Kombi_ID             = 11;
            final int Kombi_ID_Sperre      = 12;
            final int Kombi_Art            = 13;

            try {
                ResultSet rs = dbloha.query(query_str);
                // Only the first medium kind present in the row counts: key, then code, then combi
                // code. A blocked code is ignored when the same row also carries a key. The flag
                // is set again on every row, so it never carries over between rows.
                boolean medium_deactivated = false;
                while (rs.next()) {

                    if (rs.getInt(Schluessel_ID) > 0) {
                        if (rs.getInt(Schluessel_ID_Sperre) > 0) {
                            medium_deactivated = true;
                        } else {
                            medium_deactivated = false;
                        }
                    } else if (rs.getInt(Code_ID) > 0) {
                        if (rs.getInt(Code_ID_Sperre) > 0) {
                            medium_deactivated = true;
                        } else {
                            medium_deactivated = false;
                        }
                    } else if (rs.getInt(Kombi_ID) > 0) {
                        if (rs.getInt(Kombi_ID_Sperre) > 0) {
                            medium_deactivated = true;
                        } else {
                            medium_deactivated = false;
                        }
                    } else {
                        medium_deactivated = false;
                    }

                    String pn = rs.getString(PersonalNummer);
                    // A missing personnel number from the LEFT JOIN is passed on as an empty
                    // string, never as null.
                    pn = pn == null ? "" : pn;

                    // This runs a further query for every row. A person without a medium gets a
                    // placeholder with ID 0, a single-space text and type byte 1.
                    Medium medium = get_persons_medium(rs.getInt(Person_ID));
                    if (medium == null) {
                        medium = new Medium(0, " ", new MediumType((byte) 1), null);
                    }
                    persons.add(  new Person(rs.getInt(Person_ID), pn,
                        rs.getString(Name), rs.getString(Vorname), medium,
                        medium_deactivated, rs.getBoolean(Aktiviert)
                    ));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (_DEBUG_) {
                Iterator iter = persons.iterator();
                while(iter.hasNext()) {
                    System.out.println(iter.next());
                }
            }
        }

        if (_DEBUG_) {
            System.out.println("~~~~~~~~~~~~");
        }

        return persons;
    }

    public ArrayList get_list_of_personMajorGroups() throws ModelException {

        ArrayList personMajorGroups = new ArrayList();

        // Returns all PersonenGruppenGruppe rows sorted by name.
        String query_str = "SELECT ID, Name FROM PersonenGruppenGruppe ORDER BY Name";

        try {
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                personMajorGroups.add( new PersonMajorGroup(rs.getInt(1), rs.getString(2)) );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (_DEBUG_) {
            Iterator iter = personMajorGroups.iterator();
            while(iter.hasNext()) {
                System.out.println(iter.next());
            }
            System.out.println("++++++++++++");
        }

        return personMajorGroups;
    }

    public ArrayList get_list_of_persongroups(int major_group_id) throws ModelException {

        // The assert is checked only when assertions are enabled. Otherwise a non-positive ID
        // simply matches no rows.
        assert major_group_id > 0;

        ArrayList personGroups = new ArrayList();

        // Person groups are selected by their PGG_ID, which is the major group ID.
        String query_str = "SELECT ID, Name FROM Personengruppe WHERE PGG_ID="+major_group_id+" ORDER BY Name";

        try {
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                personGroups.add( new PersonGroup(rs.getInt(1), rs.getString(2)) );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (_DEBUG_) {
            Iterator iter = personGroups.iterator();
            while(iter.hasNext()) {
                System.out.println(iter.next());
            }
            System.out.println("************");
        }
        return personGroups;

    }

    public ArrayList get_person_locks_permissions(int person_id) throws ModelException {

        // The ID is concatenated into the view and both queries, so all three select the same
        // person.
        assert person_id > 0;
        ArrayList locks_permissions = new ArrayList();

        // Per-person view. permanentable is TRUE only when the person has at least one
        // Person_Schluessel_Zuordnung row and no Person_Code_Zuordnung row. For example, a person
        // with one key and no code gets TRUE, and a person with one key and one code gets FALSE.
        String view_PhPM = "CREATE VIEW Person_hat_Permanentable_Medium "
        + "AS SELECT P.ID, CASE COALESCE(Q.ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS permanentable "
        + "FROM Person AS P "
        + "LEFT JOIN "

        +  "(SELECT P.ID "
        +  "FROM Person AS P "
        +  "LEFT JOIN Person_Code_Zuordnung AS C ON P.ID=C.Person_ID "
        +  "LEFT JOIN Person_Schluessel_Zuordnung AS K ON P.ID=K.Person_ID "
        +  "WHERE K.Person_ID IS NOT NULL AND C.Person_ID IS NULL AND P.ID=" + person_id
        +  ") AS Q "

        + "ON P.ID=Q.ID "
        + "WHERE P.ID=" + person_id;

        String query_str1 = "SELECT "
        + "Z.ID, Z.SchlossGr_ID, S.Name, GB.Name, "
        + "ZF.hat_ZF, "
        + "W.Wochenprofil_ID, T.Sperrtagesprofil_ID, "
        + "PM.Permanentable, "
        + "Z.Permanent "
        + "FROM Person_Schlossgruppen_Zuordnung AS Z, "
        + "Schlossgruppen AS S, "
        + "Gebaeude AS GB, "
        + "Gebaeude_Schlossgruppen_Zuordnung AS GSZ "
        + "LEFT JOIN SchlossGr_hat_ZF AS ZF ON Z.SchlossGr_ID=ZF.ID "
        + "LEFT JOIN Person_Schlossgruppen_Wochenprofil AS W ON W.Person_SGZ_ID=Z.ID "
        + "LEFT JOIN Person_Schlossgruppen_Sperrtagesprofil AS T ON T.Person_SGZ_ID=Z.ID "
        + "LEFT JOIN Person_hat_Permanentable_Medium AS PM ON Z.Person_ID=PM.ID "
        + "WHERE "
        + "Z.Person_ID=" + person_id + " AND S.ID=Z.SchlossGr_ID AND Z.SchlossGr_ID=GSZ.SchlossGr_ID AND GSZ.Gebaeude_ID=GB.ID "
        + "ORDER BY S.Name";

        String query_str2 = "SELECT "
        + "Z.ID, Z.Schloss_ID, S.Bezeichnung, ZF.hat_ZF, "
        + "W.Wochenprofil_ID, T.Sperrtagesprofil_ID, "
        + "S.ist_EMA_kompatibel, "
        + "PM.Permanentable, "
        + "Z.Permanent "
        + "FROM Person_Schloss_Zuordnung AS Z, "
        + "Schloss AS S "
        + "LEFT JOIN "
            + "(SELECT S.ID, CASE COALESCE(SZF.ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS hat_ZF "
            + "FROM Schloss AS S LEFT JOIN Schloesser_mit_ZF AS SZF ON S.ID=SZF.ID) AS ZF ON Z.Schloss_ID=ZF.ID "
        + "LEFT JOIN Person_Schloss_Wochenprofil AS W ON W.Person_Schloss_ID=Z.ID "
        + "LEFT JOIN Person_Schloss_Sperrtagesprofil AS T ON T.Person_Schloss_ID=Z.ID "
        + "LEFT JOIN Person_hat_Permanentable_Medium AS PM ON Z.Person_ID=PM.ID "
        + "WHERE "
        + "Z.Person_ID=" + person_id + " AND S.ID=Z.Schloss_ID "
        + "ORDER BY S.Bezeichnung";


        // Holds whichever query is currently running, query_str1 or query_str2.
        String query_str;

        try {
            // The views are created before either query because both queries join them by name. If
            // a view is left over from an earlier call, CREATE VIEW fails, nothing is added to the
            // list, and the catch block drops both views.
            dbloha.update("CREATE VIEW SchlossGr_hat_ZF AS SELECT X.ID, CASE COALESCE(M.SchlossGr_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS hat_ZF "
            + "FROM Schlossgruppen AS X "
            + "LEFT JOIN (SELECT DISTINCT SchlossGr_ID FROM Schlossgruppe WHERE Schloss_ID IN(SELECT ID FROM Schloesser_mit_ZF)) AS M ON X.ID=M.SchlossGr_ID"
            );

            dbloha.update(view_PhPM);

            query_str = query_str1;
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                // Group rows are tagged with type 2. Their label is "group name (Gebaeude name)",
                // and they pass true where lock rows pass the lock's ist_EMA_kompatibel value.
                locks_permissions.add(new Person_Lock_Permission(
                                (byte) 2,
                                rs.getInt(1), rs.getInt(2),
                                rs.getString(3) + " (" + rs.getString(4) + ")",
                                rs.getBoolean(5),
                                rs.getInt(6), rs.getInt(7),
                                true,
                                rs.getBoolean(8), rs.getBoolean(9)
                ));
            }

            query_str = query_str2;
            rs = dbloha.query(query_str);
            while (rs.next()) {
                // Lock rows are tagged with type 1. They are added after all group rows, so the
                // result holds groups first and then locks, each sorted by name.
                locks_permissions.add(new Person_Lock_Permission(
                                (byte) 1,
                                rs.getInt(1), rs.getInt(2),
                                rs.getString(3),
                                rs.getBoolean(4),
                                rs.getInt(5), rs.getInt(6),
                                rs.getBoolean(7),
                                rs.getBoolean(8), rs.getBoolean(9)
                ));
            }


            // Both views are dropped and committed on the normal path too. Leaving them in place
            // makes the next call's CREATE VIEW fail.
            dbloha.update("DROP VIEW Person_hat_Permanentable_Medium IF EXISTS");
            dbloha.update("DROP VIEW SchlossGr_hat_ZF IF EXISTS");
            dbloha.update("COMMIT");


        } catch (Exception e) {
            // The cleanup has its own try so that a failing drop is printed without replacing the
            // original exception, which is printed afterwards. Rows collected before the failure
            // stay in the list.
            try {
                dbloha.update("DROP VIEW Person_hat_Permanentable_Medium IF EXISTS");
                dbloha.update("DROP VIEW SchlossGr_hat_ZF IF EXISTS");
                dbloha.update("COMMIT");
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            e.printStackTrace();
        }

        if (_DEBUG_) {
            Iterator iter = locks_permissions.iterator();
            while(iter.hasNext()) {
                System.out.println(iter.next());
            }
            System.out.println("############");
        }

        return locks_permissions;
    }

    public ArrayList get_persongroup_locks_permissions(int persongroup_id) throws ModelException {

        // The ID is concatenated into the view and both queries, so all three select the same
        // group.
        assert persongroup_id > 0;
        ArrayList permissions = new ArrayList();

        // Unlike the per-person view, the CASE is inverted here. permanentable is TRUE when the
        // subquery Y returns no row for the group, and FALSE when it does.
        String view_PGhPM = "CREATE VIEW PersonGroup_have_PMs "
        + "AS SELECT G.ID, CASE COALESCE(Y.ID, 0) WHEN 0 THEN TRUE ELSE FALSE END AS permanentable "
        + "FROM Personengruppe AS G "
        + "LEFT JOIN "

        + "(SELECT DISTINCT G.ID, false AS permanentable "
        + "FROM Personengruppe AS G "
        + "LEFT JOIN Person_PG_Zuordnung AS Z ON G.ID=Z.PGruppe_ID "
        + "LEFT JOIN (SELECT P.ID FROM Person AS P LEFT JOIN Person_Code_Zuordnung AS C ON P.ID=C.Person_ID LEFT JOIN Person_Schluessel_Zuordnung AS K ON P.ID=K.Person_ID "
        +        "WHERE K.Person_ID IS NOT NULL AND C.Person_ID IS NULL) AS X ON Z.ID=X.ID "
        + "WHERE X.ID IS NULL AND G.ID=" + persongroup_id + ") AS Y "
        + "ON G.ID=Y.ID "
        + "WHERE G.ID=" + persongroup_id;

        String query_str1 = "SELECT "
        + "Z.ID, Z.SchlossGr_ID, S.Name, GB.Name, "
        + "ZF.hat_ZF, "
        + "W.Wochenprofil_ID, T.Sperrtagesprofil_ID, "
        + "PM.Permanentable, "
        + "Z.Permanent "
        + "FROM Personengruppe_Schlossgruppen_Zuordnung AS Z, "
        + "Schlossgruppen AS S, "
        + "Gebaeude AS GB, "
        + "Gebaeude_Schlossgruppen_Zuordnung AS GSZ "
        + "LEFT JOIN SchlossGr_hat_ZF AS ZF ON Z.SchlossGr_ID=ZF.ID "
        + "LEFT JOIN Personengruppe_Schlossgruppen_Wochenprofil AS W ON W.PersonGr_SGZ_ID=Z.ID "
        + "LEFT JOIN Personengruppe_Schlossgruppen_Sperrtagesprofil AS T ON T.PersonGr_SGZ_ID=Z.ID "
        + "LEFT JOIN PersonGroup_have_PMs AS PM ON Z.PersonenGr_ID=PM.ID "
        + "WHERE "
        + "Z.PersonenGr_ID=" + persongroup_id + " AND S.ID=Z.SchlossGr_ID AND Z.SchlossGr_ID=GSZ.SchlossGr_ID AND GSZ.Gebaeude_ID=GB.ID "
        + "ORDER BY S.Name";

        String query_str2 = "SELECT "
        + "Z.ID, Z.Schloss_ID, S.Bezeichnung, ZF.hat_ZF, "
        + "W.Wochenprofil_ID, T.Sperrtagesprofil_ID, "
        + "S.ist_EMA_kompatibel, "
        + "PM.Permanentable, "
        + "Z.Permanent "
        + "FROM PersonenGr_Schloss_Zuordnung AS Z, "
        + "Schloss AS S "
        + "LEFT JOIN "
        + "(SELECT S.ID, CASE COALESCE(SZF.ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS hat_ZF FROM Schloss AS S LEFT JOIN Schloesser_mit_ZF AS SZF ON S.ID=SZF.ID) AS ZF ON Z.Schloss_ID=ZF.ID "
        + "LEFT JOIN PersonenGr_Schloss_Wochenprofil AS W ON W.PersonenGr_SchlossZrd=Z.ID "
        + "LEFT JOIN PersonenGr_Schloss_Sperrtagesprofil AS T ON T.PersonenGr_SchlossZrd=Z.ID "
        + "LEFT JOIN PersonGroup_have_PMs AS PM ON Z.PersonenGr_ID=PM.ID "
        + "WHERE "
        + "Z.PersonenGr_ID=" + persongroup_id + " AND S.ID=Z.Schloss_ID "
        + "ORDER BY S.Bezeichnung";

        try {
            // The same temporary views as in the per-person method are built here, with the group
            // view in place of the person view. They are dropped again on both paths before
            // returning.
            ResultSet rs = dbloha.query("CREATE VIEW SchlossGr_hat_ZF AS SELECT X.ID, CASE COALESCE(M.SchlossGr_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS hat_ZF "
            + "FROM Schlossgruppen AS X "
            + "LEFT JOIN (SELECT DISTINCT SchlossGr_ID FROM Schlossgruppe WHERE Schloss_ID IN(SELECT ID FROM Schloesser_mit_ZF)) AS M ON X.ID=M.SchlossGr_ID"
            );

            rs = dbloha.query(view_PGhPM);

            rs = dbloha.query(query_str1);
            while (rs.next()) {
                permissions.add(new Person_Lock_Permission(
                    (byte) 2,
                    rs.getInt(1), rs.getInt(2),
                    rs.getString(3) + " (" + rs.getString(4) + ")",
                    rs.getBoolean(5),
                    rs.getInt(6), rs.getInt(7),
                    true,
                    rs.getBoolean(8), rs.getBoolean(9)
                ));
            }

            rs = dbloha.query(query_str2);
            while (rs.next()) {
                permissions.add(new Person_Lock_Permission(
                    (byte) 1,
                    rs.getInt(1), rs.getInt(2),
                    rs.getString(3),
                    rs.getBoolean(4),
                    rs.getInt(5), rs.getInt(6),
                    rs.getBoolean(7),
                    rs.getBoolean(8), rs.getBoolean(9)
                ));
            }


            // These drops must stay in step with the two CREATE VIEW statements above. A view that
            // is not dropped blocks the next call.
            rs = dbloha.query("DROP VIEW PersonGroup_have_PMs IF EXISTS");
            rs = dbloha.query("DROP VIEW SchlossGr_hat_ZF IF EXISTS");
            dbloha.update("COMMIT");

        } catch (Exception e) {
            try {
                ResultSet rs = dbloha.query("DROP VIEW PersonGroup_have_PMs IF EXISTS");
                rs = dbloha.query("DROP VIEW SchlossGr_hat_ZF IF EXISTS");
                dbloha.update("COMMIT");
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            e.printStackTrace();
        }

        if (_DEBUG_) {
            Iterator iter = permissions.iterator();
            while(iter.hasNext()) {
                System.out.println(iter.next());
            }
            System.out.println("YYYYYYYYYYYYYY");
        }
        return permissions;
    }

}
