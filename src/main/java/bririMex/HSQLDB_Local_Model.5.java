package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;

import interfaces.MediumTypable;
import interfaces.container.AccessKey;
import interfaces.container.AnswerToCheckPrecondition;
import interfaces.container.MediumType;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class HSQLDB_Local_Model extends AbstractModel_2 implements Script_new_Mandant{
	
	public  static boolean _DEBUG_							= false;
	
	protected HSQLDB_Local_Handler dbloha;
	/**
	 * Set after each successful COMMIT in this class.
	 */
	protected boolean have_changes;
	
//--------
// codes:
	
	/**
	 * Flags the locks of the code's owner as modified, removes the code's assignment
	 * and marks the code as deleted.
	 */
	public void delete_code(int code_id) throws ModelException{
		assert (code_id > 0);
		
		java.util.Date now							= null;
		Calendar c									= Calendar.getInstance();
		// The locks are flagged before the assignment is removed, because this subquery finds them
		// through Person_Code_Zuordnung; after the DELETE it would match no lock.
		String expression							= "UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false "+
										"WHERE ID IN "+
										"(SELECT Schloss_ID FROM Person_Schloss_Zuordnung"+
										" WHERE Person_ID IN "+
										"(SELECT Person_ID FROM Person_Code_Zuordnung"+
										" WHERE Code_ID="+code_id+"))";
		String expression2							= "DELETE FROM Person_Code_Zuordnung"+
								" WHERE Code_ID="+code_id;
		// The same instant goes into Deleted_on and into the error message.
		now = c.getTime();
		String expression3							= "UPDATE Code "+
								"SET Deleted_on='"+new java.sql.Timestamp(now.getTime())+"'"+
								" WHERE ID="+code_id;
		if(_DEBUG_){
			System.out.println(expression3);
		}
		// Built before the try block so every -1 step shares one message with the same timestamp;
		// throwing it lands in the catch below, which rolls back and wraps it.
		HSQLDB_Local_Model_Exception my_exception	= new HSQLDB_Local_Model_Exception("problem_by_code_deletion",
														new Exception("HSQLDB_Local_Model.delete_code(code_id:"+code_id+
																														", deleted_on:"+new java.sql.Timestamp(now.getTime())+")"));
		int ret	= 0;
		try{
			ret	= dbloha.update(expression);
			if(ret == -1){
				throw(my_exception);
			}
			ret	= dbloha.update(expression2);
			if(ret == -1){
				throw(my_exception);
			}
			ret	= dbloha.update(expression3);
			if(ret == -1){
				throw(my_exception);
			}
			// have_changes is set only after the COMMIT call returns; the COMMIT result is not
			// checked.
			ret	= dbloha.update("COMMIT");
			have_changes	= true;
			return;
		}catch(Exception e){
			// A failed ROLLBACK is thrown in place of the original error, and the original cause
			// is not reported.
			try{
				dbloha.update("ROLLBACK");
			}catch(Exception ee){
				throw(new HSQLDB_Local_Model_Exception("problem_by_code_deletion", ee));
			}
			throw(new HSQLDB_Local_Model_Exception("problem_by_code_deletion", e));
		}
	}
	
	/**
	 * Restores a deleted code under a new description.
	 */
	public void reincarnate_code(int code_id, String new_name, boolean is_visible) throws ModelException{
		assert (code_id > 0);
		assert (new_name != null);
		
		String expression	= "UPDATE Code SET"+
								" Beschreibung='"+String.valueOf(new_name).replace("'", "''")+"'"+
								", Visible="+is_visible+
								", Deleted_on=null"+
								" WHERE ID="+code_id;
		int ret	= 0;
		try{
			ret	= dbloha.update(expression);
			if(ret == -1){
				throw(new HSQLDB_Local_Model_Exception("problem_by_code_reincarnation",
												new Exception("HSQLDB_Local_Model.reincarnate_code(code_id:"+code_id+", new_name:"+new_name+", is_visible:"+is_visible+")")));
			}
			// Unlike delete_code, a failure here issues no ROLLBACK.
			ret = dbloha.update("COMMIT");
			have_changes	= true;
			return;
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_code_reincarnation", e));
		}
	}
	
	/**
	 * Deactivates the code on the given date, or reactivates it if the date is null.
	 */
	public void code_set_deactivated(int code_id, java.util.Date deactivated_on) throws ModelException{
		assert (code_id > 0);

		String expression	= "UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false "+
										"WHERE ID IN "+
										"(SELECT Schloss_ID FROM Person_Schloss_Zuordnung"+
										" WHERE Person_ID IN "+
										"(SELECT Person_ID FROM Person_Code_Zuordnung"+
										" WHERE Code_ID="+code_id+"))";
		
		String expression2;
		if(deactivated_on != null){
			// Every deactivation inserts a new lock row; passing null removes all lock rows of the
			// code.
			expression2	= "INSERT INTO Person_Code_Sperre"+
			" VALUES("+code_id+", '"+new java.sql.Timestamp(deactivated_on.getTime())+"')";
		}else{
			// Reactivating deletes the lock rows, while the owner's locks are flagged as modified
			// in either case.
			expression2	= "DELETE FROM Person_Code_Sperre"+
			" WHERE Code_ID="+code_id;
		}
		if(_DEBUG_){
			System.out.println(expression);
		}
		HSQLDB_Local_Model_Exception my_exception	= new HSQLDB_Local_Model_Exception("problem_by_code_deactivation",
														new Exception("HSQLDB_Local_Model.code_set_deactivated(code_id:"+code_id+
																										", deactivated_on:"+(deactivated_on == null ? "<null>" : new java.sql.Timestamp(deactivated_on.getTime()).toString())+")"));
		int ret	= 0;
		try{
			ret	= dbloha.update(expression);
			if(ret == -1){
				throw(my_exception);
			}
			ret	= dbloha.update(expression2);
			if(ret == -1){
				throw(my_exception);
			}
			ret	= dbloha.update("COMMIT");
			have_changes	= true;
			return;
		}catch(Exception e){
			try{
				dbloha.update("ROLLBACK");
			}catch(Exception ee){
				throw(new HSQLDB_Local_Model_Exception("problem_by_code_deactivation", ee));
			}
			throw(new HSQLDB_Local_Model_Exception("problem_by_code_deactivation", e));
		}
	}
	
	public int get_code_id(String code) throws ModelException{
		assert (code != null);
		
		String query_str	= "SELECT ID FROM Code WHERE Code='"+String.valueOf(code).replace("'", "''")+"'";
		ResultSet rs		= null;
		try{
			rs				= dbloha.query(query_str);
			if(!rs.next()){
				// -1 means no such code; only the first matching row is read.
				return(-1);
			}
			return(rs.getInt(1));
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_getting_code_id", e));
		}
	}
	
	public int get_code_owners_id(int code_id) throws ModelException{
		assert (code_id > 0);
		
		String query_str	= "SELECT Person_ID FROM Person_Code_Zuordnung WHERE Code_ID="+code_id;
		ResultSet rs		= null;
		try{
			rs				= dbloha.query(query_str);
			if(!rs.next()){
				// -1 when the code has no owner; with several owners only the first row is used.
				return(-1);
			}
			return(rs.getInt(1));
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_getting_code_id", e));
		}
	}
	
	/**
	 * Lists the access keys (programming keys excluded) filtered by state and ordered by
	 * name (1), medium type (2), owner's name (10) or deactivation (11).
	 */
	public ArrayList get_list_of_access_keys(boolean free_keys, boolean assigned_keys, boolean deactivated_keys, byte sort_by) throws ModelException{
		// Only these four sort codes have an ORDER BY column; any other value would leave the
		// query ending in "ORDER BY ".
		assert (sort_by == 1 || sort_by == 10 || sort_by == 2 || sort_by == 11);
		
		ArrayList access_keys	= new ArrayList(10);
		String query_str	=	"SELECT S.ID, S.Name, S.Schluessel_Art, S.Interne_Nummer, S.Zufallszahl, S.Antwort_auf_ZufZahl,"+
										" CASE COALESCE(A.Assigned_to_name, '') WHEN '' THEN FALSE ELSE TRUE END AS Assigned, A.Assigned_to_name, A.Assigned_to_forename,"+
										" CASE COALESCE(D.Schluessel_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS Deactivated, D.Sperrdatum"+
										" FROM Schluessel AS S"+
										" LEFT JOIN"+
										" (SELECT Z.Schluessel_ID, P.Name AS Assigned_to_name, P.Vorname AS Assigned_to_forename"+
										" FROM Person_Schluessel_Zuordnung AS Z, Person AS P"+
										" WHERE Z.Person_ID=P.ID) AS A"+
										" ON S.ID=A.Schluessel_ID"+
										" LEFT JOIN"+
										" (SELECT Schluessel_ID, Sperrdatum"+
										" FROM Person_Schluessel_Sperre) AS D"+
										" ON S.ID=D.Schluessel_ID"+
										" WHERE S.ID NOT IN (SELECT ID FROM ProgrammierSchluessel)"+
										" ";

		if(free_keys){
			if(!assigned_keys){
				// Only free keys: assigned keys are excluded unless they are also deactivated, so
				// a deactivated assigned key can still appear when deactivated keys are requested.
				query_str	+=	"AND S.ID NOT IN "+
										"(SELECT Schluessel_ID FROM Person_Schluessel_Zuordnung"+
										" EXCEPT"+
										" (SELECT Schluessel_ID FROM Person_Schluessel_Sperre)) ";
			}
			if(!deactivated_keys){
				query_str	+=	"AND S.ID NOT IN"+
										" (SELECT Schluessel_ID FROM Person_Schluessel_Sperre) ";
			}		
		}else{
			if(assigned_keys){
				query_str	+=	"AND S.ID IN"+
										" (SELECT Schluessel_ID FROM Person_Schluessel_Zuordnung)"+
										" ";
				if(!deactivated_keys){
					query_str	+=	"AND S.ID NOT IN"+
											" (SELECT Schluessel_ID FROM Person_Schluessel_Sperre)"+
											" ";
				}
			}else{
				if(deactivated_keys){
					query_str	+=	"AND S.ID IN"+
											" (SELECT Schluessel_ID FROM Person_Schluessel_Sperre) ";
				}else{
					// None of the three states is requested, so no query runs and an empty list is
					// returned.
					query_str	= null;
				}
			}
		}
		if(query_str != null){
			query_str	+= "ORDER BY ";
			if(sort_by == 1){
				query_str += "S.Name";
			}else if(sort_by == 2){
				query_str += "S.Schluessel_Art";
			}else if(sort_by == 10){
				query_str += "A.Assigned_to_name";
			}else if(sort_by == 11){
				// FALSE sorts before TRUE, so active keys come first and deactivated ones follow
				// by date.
				query_str += "Deactivated, D.Sperrdatum";
			}
			
			ResultSet rs		= null;
			try{
				rs				= dbloha.query(query_str);
				AccessKey access_key	= null;
				while(rs.next()){
					// key type in the database: 1 and 2 map to medium types 2 and 3
					MediumType m_type	= null;
					if(rs.getInt(3) == 1){
						m_type	= new MediumType((byte) 2);
					}else if(rs.getInt(3) == 2){
						m_type	= new MediumType((byte) 3);
					}else{
						m_type	= new MediumType((byte) 0);
					}
					access_key	= new AccessKey(rs.getInt(1), rs.getString(2), m_type,
											rs.getBytes(4), rs.getBytes(5), rs.getBytes(6),
											(rs.getBoolean(7) ? (rs.getString(8)+", "+rs.getString(9)) : null),
											(rs.getBoolean(10) ? new java.util.Date(rs.getTimestamp(11).getTime()) : null),
											null);
					access_keys.add(access_key);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(_DEBUG_){
			Iterator iterator	= access_keys.iterator();
			while(iterator.hasNext()){
				System.out.println(iterator.next());
			}
			System.out.println("************");
		}
		return(access_keys);
	}
		
	/**
	 * Looks up a key by its inner number; answers 1000 with the found key, or 0 if none exists.
	 */
	public AnswerToCheckPrecondition check_new_key_precondition(byte[] inner_number) throws ModelException{
		assert(inner_number != null);
		
		
		String query_str	= "SELECT S.ID, S.Name, S.Schluessel_Art, S.Interne_Nummer, S.Zufallszahl, S.Antwort_auf_ZufZahl,"+
							" CASE COALESCE(A.Assigned_to_name, '') WHEN '' THEN FALSE ELSE TRUE END AS Assigned, A.Assigned_to_name, A.Assigned_to_forename,"+
							" CASE COALESCE(D.Schluessel_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS Deactivated, D.Sperrdatum"+
							" FROM Schluessel AS S"+
							" LEFT JOIN"+
							" (SELECT Z.Schluessel_ID, P.Name AS Assigned_to_name, P.Vorname AS Assigned_to_forename"+
							" FROM Person_Schluessel_Zuordnung AS Z, Person AS P"+
							" WHERE Z.Person_ID=P.ID) AS A"+
							" ON S.ID=A.Schluessel_ID"+
							" LEFT JOIN"+
							" (SELECT Schluessel_ID, Sperrdatum"+
							" FROM Person_Schluessel_Sperre) AS D"+
							" ON S.ID=D.Schluessel_ID"+
							" WHERE S.Interne_Nummer='"+bytes_to_string(inner_number)+"'";
		ResultSet rs		= null;
		AccessKey key		= null;
		try{
			rs				= dbloha.query(query_str);
			if(rs.next()){
				MediumType m_type	= null;
				// Same mapping as in the key list: database key type 1 gives medium type 2, 2
				// gives 3, anything else gives 0.
				if(rs.getInt(3) == 1){
					m_type	= new MediumType((byte) 2);
				}else if(rs.getInt(3) == 2){
					m_type	= new MediumType((byte) 3);
				}else{
					m_type	= new MediumType((byte) 0);
				}
				key	= new AccessKey(rs.getInt(1), rs.getString(2), m_type,
											rs.getBytes(4), rs.getBytes(5), rs.getBytes(6),
											(rs.getBoolean(7) ? (rs.getString(8) +", "+rs.getString(9)) : null),
											(rs.getBoolean(10) ? new java.util.Date(rs.getTimestamp(11).getTime()) : null),
											null);
				return(new AnswerToCheckPrecondition(1000, key));
			}
		}catch(Exception e){
			// An error here ends in the same answer 0 as "no key found".
			e.printStackTrace();
		}
		return(new AnswerToCheckPrecondition(0, null));
	}
	
	public void insert_key(String name, byte[] inner_number, byte[] random_nr, byte[] replay_to_random_nr, MediumTypable type) throws ModelException{
		assert (name != null);
		assert (inner_number != null);
		assert (random_nr != null);
		assert (replay_to_random_nr != null);
		assert (type != null);
		
		int ret	= 0;
		String expression	= "INSERT INTO Schluessel"+
							" VALUES("+
							"null, "+
							"'"+String.valueOf(name).replace("'", "''")+"', "+
							"'"+bytes_to_string(inner_number)+"', "+
							"'"+bytes_to_string(random_nr)+"', "+
							"'"+bytes_to_string(replay_to_random_nr)+"', "+
							(type.get() == 2 ? 1 : 2)+")";

		if(_DEBUG_){
			System.out.println(expression);
		}
		try{
			ret	= dbloha.update(expression);
			if(ret == -1){
				throw(new HSQLDB_Local_Model_Exception("problem_by_insert_new_key",
										 new Exception("HSQLDB_Local_Model.insert_key(name:"+name+", inner_nr:"+bytes_to_string(inner_number)+", random_nr:"+bytes_to_string(random_nr)+", replay_to_rn:"+bytes_to_string(replay_to_random_nr)+", medium_type:"+type+")")));
			}
			ret	= dbloha.update("COMMIT");
			have_changes	= true;
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_insert_new_key", e));
		}
	}
	
	/**
	 * Answers 1004 if the name is already in use, -1 if a similar one is found, 0 otherwise.
	 */
	public AnswerToCheckPrecondition check_new_keyname_precondition(String new_name) throws ModelException{
		assert (new_name != null);
		
		String query_str	= "SELECT Name FROM Schluessel WHERE Name='"+String.valueOf(new_name).replace("'", "''")+"'";
		ResultSet rs		= null;
		try{
			rs				= dbloha.query(query_str);
			if(rs.next()){
				String s	= rs.getString(1);
				// 1004 only for an exact match; -1 means the database matched a row whose text is
				// not exactly equal to new_name.
				if(s.compareTo(new_name) == 0){
					return(new AnswerToCheckPrecondition(1004, null));
				}
				return(new AnswerToCheckPrecondition(-1, null));
			}else{
				return(new AnswerToCheckPrecondition(0, null));
			}
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_check_new_keyname", e));
		}
	}
	
	public void rename_key(int key_id, String new_name) throws ModelException{
		assert (key_id > 0);
		assert (new_name != null);
		
		String expression	= "UPDATE Schluessel SET Name='"+String.valueOf(new_name).replace("'", "''")+"'"+
								" WHERE ID="+key_id;
		int ret	= 0;
		try{
			ret	= dbloha.update(expression);
			if(ret == -1){
				throw(new HSQLDB_Local_Model_Exception("problem_by_key_renaming",
										new Exception("HSQLDB_Local_Model.rename_key(key_id:"+key_id+", new_name:"+new_name+")")));
			}
			ret = dbloha.update("COMMIT");
			have_changes	= true;
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_key_renaming", e));
		}
	}
	
	/**
	 * Deletes the key; locks programmed by a programming key are reset, otherwise the
	 * locks of the key's owner are flagged as modified.
	 */
	public void delete_key(int key_id) throws ModelException{
		assert (key_id > 0);
		
		HSQLDB_Local_Model_Exception my_exception	= new HSQLDB_Local_Model_Exception("problem_by_key_deletion",
						new Exception("HSQLDB_Local_Model.delete_key(key_id:"+key_id+")"));
		String query_str	= "SELECT ID FROM ProgrammierSchluessel WHERE ID="+key_id;
		ResultSet rs		= null;
		try{
			rs	= dbloha.query(query_str);

			String expression;
			// A programming key resets its programmed locks to number '0000' and uninitialized;
			// any other key only flags its owner's locks as modified.
			if(rs.next()){
				expression	= "UPDATE Schloss SET Nummer='0000', initialized=false, datas_are_modified=true, datas_are_loaded=false "+
								"WHERE ID IN "+
								"(SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss"+
								" WHERE Schluessel_ID="+key_id+")";
			}else{
				expression	= "UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false "+
								"WHERE ID IN "+
								"(SELECT Schloss_ID FROM Person_Schloss_Zuordnung"+
								" WHERE Person_ID IN "+
								"(SELECT Person_ID FROM Person_Schluessel_Zuordnung"+
								" WHERE Schluessel_ID="+key_id+"))";
			}
			String expression2	= "DELETE FROM Schluessel"+
							" WHERE ID="+key_id;
			// The locks are updated before the key row is deleted.
			int ret	= dbloha.update(expression);
			if(ret == -1){
				throw(my_exception);
			}
			ret	= dbloha.update(expression2);
			if(ret == -1){
				throw(my_exception);
			}
			ret	= dbloha.update("COMMIT");
			have_changes	= true;
			return;
		}catch(Exception e){
			try{
				dbloha.update("ROLLBACK");
			}catch(Exception ee){
				throw(new HSQLDB_Local_Model_Exception("problem_by_key_deletion", ee));
			}
			throw(new HSQLDB_Local_Model_Exception("problem_by_key_deletion", e));
		}
	}
	
	/**
	 * Deactivates the key on the given date, or reactivates it if the date is null.
	 */
	public void key_set_deactivated(int key_id, java.util.Date deactivated_on) throws ModelException{
		assert (key_id > 0);

		String expression	= "UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false "+
										"WHERE ID IN "+
										"(SELECT Schloss_ID FROM Person_Schloss_Zuordnung"+
										" WHERE Person_ID IN "+
										"(SELECT Person_ID FROM Person_Schluessel_Zuordnung"+
										" WHERE Schluessel_ID="+key_id+"))";
		
		String expression2;
		if(deactivated_on != null){
			expression2	= "INSERT INTO Person_Schluessel_Sperre"+
			" VALUES("+key_id+", '"+new java.sql.Timestamp(deactivated_on.getTime())+"')";
		}else{
			expression2	= "DELETE FROM Person_Schluessel_Sperre"+
			" WHERE Schluessel_ID="+key_id;
		}
		if(_DEBUG_){
			System.out.println(expression2);
		}
		HSQLDB_Local_Model_Exception my_exception	= new HSQLDB_Local_Model_Exception("problem_by_key_deactivation",
														new Exception("HSQLDB_Local_Model.key_set_deactivated(key_id:"+key_id+
                                                                ", deactivated_on:"+(deactivated_on == null ? "<null>" : new java.sql.Timestamp(deactivated_on.getTime()).toString())+")"));
		int ret	= 0;
		try{
			ret	= dbloha.update(expression);
			if(ret == -1){
				throw(my_exception);
			}
			ret	= dbloha.update(expression2);
			if(ret == -1){
				throw(my_exception);
			}
			ret	= dbloha.update("COMMIT");
			have_changes	= true;
			return;
		}catch(Exception e){
			try{
				dbloha.update("ROLLBACK");
			}catch(Exception ee){
				throw(new HSQLDB_Local_Model_Exception("problem_by_key_deactivation", ee));
			}
			throw(new HSQLDB_Local_Model_Exception("problem_by_key_deactivation", e));
		}
	}

	/**
	 * See {@link Script_new_Mandant}.
	 */
	public int mandant_have_keys() throws ModelException {
		int answer = 0;
		try{
			ResultSet rs	= dbloha.query("SELECT COUNT(ID) FROM Schluessel WHERE ID NOT IN (SELECT ID FROM ProgrammierSchluessel)");
			// COUNT always returns exactly one row; on any error the method answers 0.
			rs.next();
			answer	= rs.getInt(1);
		}catch(Exception e){
			e.printStackTrace();
		}
		return(answer);
	}

	public int get_key_id(byte[] key_nr) throws ModelException{
		// A key number is exactly 3 bytes.
		assert (key_nr != null && key_nr.length == 3);

		String query_str	= "SELECT ID FROM Schluessel WHERE Interne_Nummer='"+bytes_to_string(key_nr)+"'";
		ResultSet rs		= null;
		try{
			rs				= dbloha.query(query_str);
			if(!rs.next()){
				return(-1);
			}
			return(rs.getInt(1));
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_getting_key_id", e));
		}
	}
	
	public int get_key_owners_id(int key_id) throws ModelException{
		assert (key_id > 0);
		
		String query_str	= "SELECT Person_ID FROM Person_Schluessel_Zuordnung WHERE Schluessel_ID="+key_id;
		ResultSet rs		= null;
		try{
			rs				= dbloha.query(query_str);
			if(!rs.next()){
				return(-1);
			}
			return(rs.getInt(1));
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_getting_key_id", e));
		}
	}


}
