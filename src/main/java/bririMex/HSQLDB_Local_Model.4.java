package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import interfaces.container.AccessCode;
import interfaces.container.AccessCombicode;
import interfaces.container.AccessKey;
import interfaces.container.AnswerToCheckPrecondition;
import interfaces.container.Code;
import interfaces.container.LockDaysProfile;
import interfaces.container.Lock_Persons_Permission;
import interfaces.container.MediumType;
import interfaces.container.PersonGroup;
import interfaces.container.WeekProfile;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/*
 * HSQLDB-backed model. Among others it reads lock permissions, groups, week and
 * lock-day profiles and access codes, and checks and performs the creation or
 * renaming of codes.
 */
public class HSQLDB_Local_Model extends AbstractModel_2 implements Script_new_Mandant{

	public static boolean _DEBUG_ = false;
	
	protected HSQLDB_Local_Handler dbloha;

	protected boolean have_changes;
	
	public
	ArrayList
	get_lock_persons_permissions(int lock_id) throws ModelException{
		
		assert(lock_id>0);
		
		ArrayList persons_permissions = new ArrayList();
		// permanentable is true only for persons with a key assignment and no code assignment.
		// hat_ZF is true when the lock has a row in Schloesser_mit_ZF. Missing week or lock-day
		// profiles are read as 0 by getInt.
		String querry_str2 =   "SELECT "
			+ "Z.ID, "
			+ "Z.Person_ID, "
			+ "ZF.hat_ZF, "
			+ "W.Wochenprofil_ID, "
			+ "T.Sperrtagesprofil_ID, "
			+ "S.ist_EMA_kompatibel, "
			+ "CASE COALESCE(PPP.Perm, 0) "
				+ "WHEN 0 "
				+ "THEN FALSE "
				+ "ELSE TRUE "
			+ "END AS permanentable, "
			+ "Z.Permanent "
			+ "FROM "

				+ "Person_Schloss_Zuordnung AS Z "
				+ "LEFT JOIN "
				+ "Schloss AS S "
				+ "ON "
				+ "Z.Schloss_ID=S.ID LEFT JOIN "
				
				+ "(SELECT "
				+ "S.ID, "
				+ "CASE COALESCE(SZF.ID, 0) "
					+ "WHEN 0 "
					+ "THEN FALSE "
					+ "ELSE TRUE "
				+ "END AS hat_ZF "
					+ "FROM Schloss AS S "
					+	"LEFT JOIN Schloesser_mit_ZF AS SZF " 
					+ 	"ON S.ID=SZF.ID"
			    + ") AS ZF "
				+ "ON Z.Schloss_ID=ZF.ID LEFT JOIN "
			
				
				+ "Person_Schloss_Wochenprofil AS W "
				+ "ON W.Person_Schloss_ID=Z.ID LEFT JOIN "
				
				
				+ "Person_Schloss_Sperrtagesprofil AS T "
				+ "ON T.Person_Schloss_ID=Z.ID LEFT JOIN "
			
				
				+ "(SELECT P.ID, "
					+ "P.Name, "
					+ "P.Vorname, "
					+ "Q.ID AS perm "
					+ "FROM Person AS P "
					+ "LEFT JOIN "
					+ "(SELECT PP.ID FROM Person AS PP "
						+ "LEFT JOIN Person_Code_Zuordnung AS C "
						+ "ON PP.ID=C.Person_ID "
						+ "LEFT JOIN Person_Schluessel_Zuordnung AS K "
						+ "ON PP.ID=K.Person_ID "
						+ "WHERE K.Person_ID IS NOT NULL AND "
						+ "C.Person_ID IS NULL"
					+ ") AS Q "
					+ "ON P.ID=Q.ID"
				+ ") "
				+ "AS PPP "
				+ "ON PPP.ID=Z.Person_ID "
			+ "WHERE Z.Schloss_ID=" + lock_id + " "
			+ "ORDER BY PPP.Name, PPP.Vorname";
		
		// Errors are printed, not thrown, so the caller may get an empty or partly filled list.
		try {
			ResultSet rs=dbloha.query(querry_str2);
			while (rs.next())
					persons_permissions.add(new Lock_Persons_Permission(rs.getInt(1), (byte) 1, rs.getInt(2), rs.getBoolean(3), rs.getInt(4), rs.getInt(5), rs.getBoolean(6), rs.getBoolean(7), rs.getBoolean(8)));
			return persons_permissions;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return persons_permissions;
	}

	public
	ArrayList
	get_lockgroup_persons_permissions(int lockgroup_id) throws ModelException{
		throw new ModelException("", new java.lang.UnsupportedOperationException());
	}
	
	public			
	PersonGroup
	get_group(int person_id) throws ModelException
	{
		assert(person_id>0);
		
		// Only the first matching row is used. The name is "<group-of-groups name>: <group name>",
		// e.g. "A: B".
		String query_str =   "SELECT G.ID, GG.Name, G.Name FROM Personengruppe AS G, "
			+ "Person_PG_Zuordnung AS Z, PersonenGruppenGruppe AS GG "
			+ "WHERE Z.ID=" + person_id + " AND G.ID=Z.PGruppe_ID AND GG.ID=G.PGG_ID";
	
		try{
			ResultSet rs = dbloha.query(query_str);
			if(rs.next())
				{
				PersonGroup pg = new PersonGroup(rs.getInt(1), rs.getString(2) + ": " + rs.getString(3));
				if(_DEBUG_)
					System.out.println(pg);
				return pg;
				}
			}
		catch (Exception e){ e.printStackTrace();}
		if(_DEBUG_)
			System.out.println("Person ist keiner Gruppe zugeordnet.");
		// null means no group was found, or the query failed.
		return null;
	}

	public			
	ArrayList
	get_list_of_weekprofiles() throws ModelException
	{
		ArrayList wplist = new ArrayList();
		String query_str = "SELECT ID, Bezeichnung FROM Wochenprofil ORDER BY Bezeichnung";
		try{
			ResultSet rs=dbloha.query(query_str);
			while (rs.next())
				wplist.add(new WeekProfile(rs.getInt(1), rs.getString(2)));
			}
		catch (Exception e){ e.printStackTrace();}
		
		if(_DEBUG_){
			for(Iterator i = wplist.iterator(); i.hasNext();) System.out.println(i.next());
			System.out.println("$$$$$$$$$$$$");
			return wplist;
		}
		else return wplist;
	}
	
	public					
	ArrayList
	get_weekprofiles_for_lock(int lock_id)throws ModelException{

		// Week-profile IDs come only from persons with at least one key that is not blocked, or
		// one code that is neither blocked nor deleted. Each ID appears once.
		ArrayList array_for_wp_ids = new ArrayList(); /*safty first: ArrayList is expandable*/

		String query_str =
					 "SELECT DISTINCT Wochenprofil_ID FROM Person_Schloss_Wochenprofil "
					+ "WHERE Person_Schloss_ID IN "
					+ 	"(SELECT ID FROM Person_Schloss_Zuordnung "
					+ 		"WHERE Schloss_ID=" + lock_id + " AND " 
					+ 			"(Person_ID IN "
					+				"(SELECT Person_ID "
					+				"FROM Person_Schluessel_Zuordnung "
					+				"WHERE Schluessel_ID NOT IN "
					+				"(SELECT Schluessel_ID FROM Person_Schluessel_Sperre) "
					+				"UNION "
					+				"SELECT Person_ID "
					+				"FROM Person_Code_Zuordnung "
					+				"WHERE Code_ID NOT IN "
					+				"(SELECT Code_ID FROM Person_Code_Sperre UNION SELECT ID FROM Code WHERE Deleted_on IS NOT NULL)"
					+			"))"
					+ ")";
		// Unlike the plain list readers, failures here are wrapped and thrown.
		try{
			ResultSet rs=dbloha.query(query_str);
			while (rs.next())
				array_for_wp_ids.add(new Integer(rs.getInt(1)));
			}
		catch (Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_getting_weekprofiles_for_lock", e);}
		
		return array_for_wp_ids;
	}
	
	public
	ArrayList
	get_list_of_lockdayprofiles() throws ModelException
	{
		ArrayList stplist = new ArrayList();
		String query_str = "SELECT ID, Bezeichnung FROM Sperrtagesprofil ORDER BY Bezeichnung";
		try{
			ResultSet rs=dbloha.query(query_str);
			while (rs.next())
				stplist.add(new LockDaysProfile(rs.getInt(1), rs.getString(2)));
			}
		catch (Exception e){ e.printStackTrace();}

		if(_DEBUG_){
			for(Iterator i = stplist.iterator(); i.hasNext();) System.out.println(i.next());
			System.out.println("############");
			return stplist;
		}
		else return stplist;
	}
	
	public
	ArrayList
	get_yearprofiles_for_lock(int lock_id)throws ModelException{

		// Same person filter as get_weekprofiles_for_lock, applied to lock-day profiles.
		ArrayList array_for_yp_ids = new ArrayList(); /*safty first: ArrayList is expandable*/

		String query_str =
					 "SELECT DISTINCT Sperrtagesprofil_ID "
					+ "FROM Person_Schloss_Sperrtagesprofil "
					+ "WHERE Person_Schloss_ID IN "
					+ 	"(SELECT ID "
					+	 "FROM Person_Schloss_Zuordnung "
					+ 	 "WHERE Schloss_ID=" + lock_id + " AND "
					+ 			"(Person_ID IN "
					+				"(SELECT Person_ID "
					+					"FROM Person_Schluessel_Zuordnung "
					+					"WHERE Schluessel_ID NOT IN "
					+						"(SELECT Schluessel_ID "
					+							"FROM Person_Schluessel_Sperre) "
					+					"UNION "
					+					"SELECT Person_ID "
					+					"FROM Person_Code_Zuordnung "
					+					"WHERE Code_ID NOT IN "
					+							"(SELECT Code_ID "
					+								"FROM Person_Code_Sperre "
					+							"UNION "
					+							"SELECT ID "
					+								"FROM Code "
					+							"WHERE Deleted_on IS NOT NULL)"
					+			"))"
					+ ")";

		try{
			ResultSet rs=dbloha.query(query_str);
			while (rs.next())
				array_for_yp_ids.add(new Integer(rs.getInt(1)));
			}
		catch (Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_getting_yearprofiles_for_lock", e);}
		
		return array_for_yp_ids;
	}
	
	public
	int
	mandant_have_codes() throws ModelException
	{
		// Counts only codes that are not deleted. Returns 0 if the query fails.
		int answer=0;
		try{
			String query="SELECT COUNT(*) FROM Code WHERE Deleted_on IS NULL";
			
			ResultSet rs=dbloha.query(query);
			rs.next();
			answer=rs.getInt(1);
			} catch (Exception e){ e.printStackTrace();}
		
		return answer;
	}
	
	public			
	ArrayList
	get_list_of_access_codes(boolean free_codes, boolean assigned_codes, boolean deactivated_codes, byte sort_by) throws ModelException{
		
		// The ORDER BY clause is completed only for sort_by 1, 10, 20 or 11.
		assert(sort_by==10 || sort_by==20 || sort_by==11 || sort_by==1);
		
		ArrayList codes = new ArrayList();
		// Deleted codes and codes listed in Shared_Code never appear. Assigned is true when the
		// person name is non-empty.
		String query_str =   "SELECT C.ID, C.Beschreibung, C.Code, LENGTH(C.Code) AS CodeLaenge, C.Visible, CASE COALESCE(A.Assigned_to_name, '') WHEN '' THEN FALSE ELSE TRUE END AS Assigned, A.Assigned_to_name, A.Assigned_to_forename, "
			+ "CASE COALESCE(D.Code_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS Deactivated, D.Sperrdatum "
			+ "FROM Code AS C "
			+ "LEFT JOIN (SELECT Z.Code_ID, P.Name AS Assigned_to_name, P.Vorname AS Assigned_to_forename FROM Person_Code_Zuordnung AS Z, Person AS P WHERE Z.Person_ID=P.ID) AS A ON C.ID=A.Code_ID "
			+ "LEFT JOIN (SELECT Code_ID, Sperrdatum FROM Person_Code_Sperre) AS D ON C.ID=D.Code_ID "
			+ "WHERE C.Deleted_on IS NULL AND C.ID NOT IN (SELECT Code_ID FROM Shared_Code) ";
		
		if(free_codes)
		{
			// Removes assigned codes that are not deactivated. Assigned but deactivated codes stay
			// unless deactivated_codes is also false.
			if(!assigned_codes)
				query_str += "AND C.ID NOT IN (SELECT Code_ID FROM Person_Code_Zuordnung EXCEPT (SELECT Code_ID FROM Person_Code_Sperre)) ";
			if(!deactivated_codes)
					query_str += "AND C.ID NOT IN (SELECT Code_ID FROM Person_Code_Sperre) ";
		}
		else if(assigned_codes) {
			query_str += "AND C.ID IN (SELECT Code_ID FROM Person_Code_Zuordnung) ";
			if(!deactivated_codes)
				query_str += "AND C.ID NOT IN (SELECT Code_ID FROM Person_Code_Sperre) ";
		}
		//only deactivated
		else if(deactivated_codes) query_str += "AND C.ID IN (SELECT Code_ID FROM Person_Code_Sperre) ";
		//all options were set to false
		else query_str = null;
		
		// With all three filters false, no query runs and the list is empty.
		if(query_str!=null){
			query_str += "ORDER BY ";
			//sort by name
			if(sort_by==1) query_str += "C.Beschreibung";
			//sort by assigned
			else if(sort_by==10) query_str+= "A.Assigned_to_name";
			//sort by code length
			else if(sort_by==20) query_str += "CodeLaenge, C.Code";
			//sort by deactivated
			else if(sort_by==11) query_str += "Deactivated, D.Sperrdatum";
	
			try{
				ResultSet rs=dbloha.query(query_str);
				while (rs.next()){
					// The assignee is shown as "Name, Vorname". The date is set only for
					// deactivated codes.
					codes.add(new AccessCode(
					        rs.getInt(1),
							rs.getString(2),
							rs.getString(3),
							rs.getBoolean(5),
							rs.getBoolean(6) ? rs.getString(7) + ", " + rs.getString(8) : null,
							rs.getBoolean(9) ? new Date(rs.getTimestamp(10).getTime()) : null,
							null
							/* deleted_on-value is currently not in use */ ) );}
			} catch (Exception e){ e.printStackTrace();}
		}
		if(_DEBUG_){
			for(Iterator i = codes.iterator(); i.hasNext();) System.out.println(i.next());
			System.out.println("************");
			return codes;
		}
		else return codes;
	}

	public			
	AnswerToCheckPrecondition 
	check_new_code_precondition(String name, String code) throws ModelException{
		
		assert(name!=null);
		assert(code!=null);
		
		if(_DEBUG_) System.out.println("\"" + name + "\" \"" + code + "\"");
		
		//truncated code substrings
		String code_part1 = (code.length() > 4) ? code.substring(0, 4): null;
		String code_part2 = (code.length() > 5) ? code.substring(0, 5): null;
		
		String query_kombis =
			"SELECT K.ID, K.Beschreibung, K.Key_Name, K.Key_Schluessel_Art, K.Key_Interne_Nummer, "
			+ "K.Key_Zufallszahl, K.Key_Antwort_auf_ZufZahl, "		
				+ "CASE COALESCE(A.AssignedTo_name, '') "
				+ "WHEN '' "
					+ "THEN FALSE "
					+ "ELSE TRUE "
				+ "END AS Assigned, "
			+ "A.AssignedTo_name, A.AssignedTo_forename, "
				+ "CASE COALESCE(D.Kombi_ID, 0) "
					+ "WHEN 0 "
					+ "THEN FALSE "
					+ "ELSE TRUE "
				+ "END AS Deactivated, D.Sperrdatum, "			
			+ "K.Code, K.Visible "		
			+ "FROM Kombi_Code AS K "
			+ "LEFT JOIN (SELECT Z.Kombi_ID, P.Name AS AssignedTo_name, P.Vorname AS AssignedTo_forename "
				+ "FROM Person_Kombi_Code_Zuordnung AS Z, Person AS P "
				+ "WHERE Z.Person_ID=P.ID) AS A "
			+ "ON K.ID=A.Kombi_ID "										
			+ "LEFT JOIN (SELECT Kombi_ID, Sperrdatum "
				+ "FROM Person_KombiCode_Sperre) AS D "
			+ "ON K.ID=D.Kombi_ID "
			+ "WHERE K.Code LIKE '" + code.replace("'", "''") + "%'" + 
			((code_part1!=null)      ? " OR K.Code LIKE '" + code_part1.replace("'", "''") + "'" :"") +
			((code_part2!=null)      ? " OR K.Code LIKE '" + code_part2.replace("'", "''") + "'" :"");;

		String query_codes =
				"SELECT C.ID, C.Beschreibung, C.Code, C.Visible, "
				+ "CASE COALESCE(A.AssignedTo_name, '') "
					+ "WHEN '' THEN FALSE ELSE TRUE "
				+ "END AS Assigned, "
			+ "A.AssignedTo_name, A.AssignedTo_forename, "
				+ "CASE COALESCE(D.Code_ID, 0) "
					+ "WHEN 0 THEN FALSE ELSE TRUE "
				+ "END AS Deactivated, "
			+ "D.Sperrdatum, "
				+ "CASE COALESCE(E.ID, 0) "
					+ "WHEN 0 THEN FALSE ELSE TRUE "
				+ "END AS Deleted, C.Deleted_on "
				+ "FROM Code AS C "
			+ "LEFT JOIN "
				+ "(SELECT Z.Code_ID, P.Name AS AssignedTo_name, P.Vorname AS AssignedTo_forename "
				+ "FROM Person_Code_Zuordnung AS Z, Person AS P "
				+ "WHERE Z.Person_ID=P.ID) AS A "
			+ "ON C.ID=A.Code_ID LEFT JOIN "
			+ "(SELECT Code_ID, Sperrdatum FROM Person_Code_Sperre) AS D "
				+ "ON C.ID=D.Code_ID LEFT JOIN "
			+ "(SELECT ID FROM Code WHERE Deleted_on IS NOT NULL) AS E "
				+ "ON C.ID=E.ID ";

		String query_same_name = 
				"WHERE C.Beschreibung='" + String.valueOf(name).replace("'", "''") + "'";
		
		String query_like_codes = 
			"WHERE C.Code LIKE '" + code.replace("'", "''") + "%'" + 
			((code_part1!=null)      ? " OR C.Code LIKE '" + code_part1.replace("'", "''") + "'" :"") +
			((code_part2!=null)      ? " OR C.Code LIKE '" + code_part2.replace("'", "''") + "'" :"");
		
		AccessCode c;
		ResultSet rs;
		try
			{	AccessCombicode kc = null;
				AccessKey k = null;
				rs=dbloha.query(query_kombis);
				//erst:: Kombi-Code?
				if(rs.next()){
					{
						MediumType mt;
						// Key_Schluessel_Art 1 becomes MediumType 2, 2 becomes 3, and any other
						// value becomes 0.
						if(rs.getInt(4) == 1) mt = new MediumType((byte) 2);
						else if(rs.getInt(4) == 2) mt = new MediumType((byte) 3);
						else mt = new MediumType((byte) 0);
						
						k=new AccessKey(0, rs.getString(3), mt,
								rs.getBytes(5), rs.getBytes(6), rs.getBytes(7),
								rs.getBoolean(8) ? rs.getString(9) + ", " + rs.getString(10) : null,
								rs.getBoolean(11) ? new Date(rs.getTimestamp(12).getTime()) : null,
								null);
						kc = new AccessCombicode(rs.getInt(1), rs.getString(2), k, new Code(rs.getString(13), rs.getBoolean(14)));
					}
				}
				// Only the first combi-code row is examined. 1005 means an equal combi code
				// exists, 1006 means the new code is a prefix of a longer one. A shorter combi
				// code falls through to the checks below.
				if(kc!=null)
					if(kc.get_code().equals(code))
						return new AnswerToCheckPrecondition(1005,kc);
					else if(kc.get_code().length()>code.length())
						return new AnswerToCheckPrecondition(1006,kc);
			
			
			//als nächstes: gleichlauteder Name?
				rs=dbloha.query(query_codes + query_same_name);
				if(rs.next()){
					c=new AccessCode(
					        rs.getInt(1),
							rs.getString(2),
							rs.getString(3), rs.getBoolean(4),
							rs.getBoolean(5) ? rs.getString(6) + ", " + rs.getString(7) : null,
							rs.getBoolean(8) ? new Date(rs.getTimestamp(9).getTime()) : null,
							rs.getBoolean(10) ? new Date(rs.getTimestamp(11).getTime()) : null);
					// A code with the same name blocks only while it is not deleted. A deleted one
					// lets the search go on.
					if(!c.is_deleted()) return new AnswerToCheckPrecondition(1004, c);
				}

			//dann: String einfach in der Datenbank da? Erkennung, dass dieser String ein Prefix eines anderen in der DB ist?
				rs=dbloha.query(query_codes + query_like_codes);					
				AccessCode same_old_code = null; 
				c = null;
				// The loop stops at the first active code. Deleted rows are skipped, but an exact
				// deleted match is remembered. After the loop c is either that active code or the
				// last deleted row read.
				while(rs.next()) {
					c= new AccessCode(
					        rs.getInt(1),
							rs.getString(2),
							rs.getString(3),
							rs.getBoolean(4),
							rs.getBoolean(5) ? rs.getString(6) + ", " + rs.getString(7) : null,
							rs.getBoolean(8) ? new Date(rs.getTimestamp(9).getTime()) : null,
							rs.getBoolean(10) ? new Date(rs.getTimestamp(11).getTime()) : null);
					
					if(!c.is_deleted()) break;
					if(c.get_code().equals(code)) same_old_code = c;
				}
				
				//Active code found.
				if(c!=null && !c.is_deleted())
				{	if(c.get_code().equals(code))
						return new AnswerToCheckPrecondition(1000, c);
					else if(c.get_code().length()!=code.length())
						return new AnswerToCheckPrecondition(1001, c);
				}
				//No active code found. (c can be a deleted code)
				else if(c != null)
				{	//An old deleted code matched exactly.
					// An exact deleted match (1002) takes precedence over a longer deleted code
					// (1003).
					if(same_old_code!=null)
						return new AnswerToCheckPrecondition(1002, same_old_code);
					else if(c.get_code().length()>code.length())
						return new AnswerToCheckPrecondition(1003, c);
				}
			}
			catch(Exception e){ e.printStackTrace(); return null;}

		//Es kann dann los gehen
		return new AnswerToCheckPrecondition(0, null);
	}

	public
	void
	insert_code(String name, String code, boolean visible)  throws ModelException{
		assert(name!=null);
		assert(code!=null);
		
		// A null ID lets the database assign the key. The last column, Deleted_on, starts as null.
		String expression = "INSERT INTO Code VALUES(null, '" + String.valueOf(code).replace("'", "''") + "', '" + String.valueOf(name).replace("'", "''") + "', " + visible + ", null)";
		if(_DEBUG_)
			System.out.println(expression);

		try{
			int ret = dbloha.update(expression);
			// A return of -1 counts as failure. The exception is rewrapped by the catch below
			// under the same message key.
			if(ret==-1)
				throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_code", new Exception("HSQLDB_Local_Model.insert_code(name:" + name + ", code:" + code + ", visible:" + visible + ")"));
			// have_changes is set only after the COMMIT has gone through.
			dbloha.update("COMMIT");
			have_changes = true;
		}
		catch(Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_code", e);}
	}

	public
	AnswerToCheckPrecondition 
	check_rename_code_precondition(String new_name) throws ModelException
	{
		assert(new_name!=null);
		String query_str = "SELECT Beschreibung FROM Code WHERE Deleted_on IS NULL AND "
			+ "Beschreibung='" + String.valueOf(new_name).replace("'", "''") + "'";

		ResultSet rs;
		String s;
		try{  
			rs=dbloha.query(query_str); 
			if(rs.next())
				{
				 s = rs.getString(1);
				// 1004 for an exact match among non-deleted codes. -1 when the database matches
				// but the strings differ character for character.
				if(s.compareTo(new_name)==0) return new AnswerToCheckPrecondition(1004, null);
				else return new AnswerToCheckPrecondition(-1, null);
				}
		} catch(Exception e){throw new HSQLDB_Local_Model_Exception("problem_by_code_renaming", e);}
		//OK, name ist nicht vergeben. --> Es kann los gehen!
		return new AnswerToCheckPrecondition(0, null);
	}
	
	public		
	void
	rename_code(int code_id, String new_name) throws ModelException
	{
		assert(code_id>0);
		assert(new_name!=null);
		
		// The row is updated by ID alone, whether or not the code is deleted.
		String expression = "UPDATE Code SET Beschreibung='"+ String.valueOf(new_name).replace("'", "''") + "' WHERE ID=" + code_id;
		try{
			int ret = dbloha.update(expression);
			if(ret==-1)
				throw new HSQLDB_Local_Model_Exception("problem_by_code_renaming", new Exception("HSQLDB_Local_Model.rename_code(code_id:" + code_id + ", new_name:" + new_name+ ")"));
			dbloha.update("COMMIT");
			have_changes = true;
		}
		catch(Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_code_renaming", e);}
	}
}
