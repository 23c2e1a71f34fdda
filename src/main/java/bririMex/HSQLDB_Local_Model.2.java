package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import exceptions.NotFullImplementedException;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class HSQLDB_Local_Model extends AbstractModel_2 implements Script_new_Mandant
{
    /**
     * Preconditions, checked only by assert: both credentials are non-null, no handler is open yet
     * and dbname is set. The database lives under mandant_temp_dir, e.g. "/tmp/m1" with sep "/"
     * gives "/tmp/m1/mandant_db". If construction throws, dbloha stays null and mandant_is_opened
     * keeps returning false.
     */
    public boolean retry_connect(String username, String password) throws ModelException
    {
        assert username != null;
        assert password != null;
        assert dbloha == null;
        assert dbname != null;
        try
        {
            dbloha = new HSQLDB_Local_Handler(mandant_temp_dir.getPath()+sep+"mandant_db", username, password);
            return true;
        }
        catch (SQLException ex1)
        {
        	// Only an SQLException whose string form is exactly "Access is denied" yields false;
        	// every other failure is wrapped in HSQLDB_Local_Model_Exception.
        	if (ex1.toString().equals("Access is denied"))
        		return false;
        	else
        		throw new HSQLDB_Local_Model_Exception("problem_by_db_open", ex1);
        }
        catch (Exception ex2)
        {
            throw new HSQLDB_Local_Model_Exception("problem_by_db_open", ex2);
        }
    }
        
    public boolean mandant_have_changes()
    {
        return have_changes;
    }
    
    public boolean mandant_is_new()
    {
        return isNew;
    }

    /**
     * A mandant counts as opened exactly when a handler exists.
     */
    public boolean mandant_is_opened()
    {
        if (dbloha == null)
            return false;
        else
            return true;
    }
    
	public String get_mandant_property(String key, String default_value)
	{
		return mandant_properties.getProperty(key, default_value);
	}
	
	/**
	 * have_changes is set only when the stored value actually changes. A null value for an absent
	 * key does nothing.
	 */
	public void set_mandant_property(String key, String value) 
	{
		String old_value = mandant_properties.getProperty(key);
		if (old_value == null)
		{
			if (value == null)
				return;
			else
			{
				mandant_properties.setProperty(key, value);
				have_changes = true;
				return;
			}
		}
		else
		{
			if (value != null)
				if (old_value.equals(value))
					return;
			mandant_properties.setProperty(key, value);
			have_changes = true;
		}
	}

	/**
	 * Builds the condition part of a WHERE clause over the person alias P, without the WHERE
	 * keyword, and stores it in person_filter. If every pattern is null, the filter is cleared to
	 * null. Patterns reach LIKE unchanged, so % and _ act as wildcards. Single quotes are doubled,
	 * so O'Neil becomes 'O''Neil'.
	 */
	public void set_person_filter(boolean binding_mode, String person_nr_pattern, String vorname_pattern, String name_pattern, String aktiviert_pattern, String gruppe_pattern)
	{
		if ((person_nr_pattern == null) && (vorname_pattern == null) && (name_pattern == null) && (aktiviert_pattern == null) && (gruppe_pattern == null))
		{
			person_filter = null;
		}
		else
		{
			person_filter = "";
			// true joins with AND, false with OR. The connector is written only before the second
			// and later parts, so the filter never starts with one. Example: vorname "A%", name
			// "B%", true gives " UCASE(P.Vorname) LIKE UCASE('A%') AND UCASE(P.Name) LIKE
			// UCASE('B%')".
			String BOUNDS_WITH = binding_mode ? " AND" : " OR";
			boolean have_already_parameters = false;
			
			if (person_nr_pattern != null)
			{
				person_filter +=  " P.ID IN (SELECT Person_ID FROM PersonalNummer WHERE PersonalNummer LIKE '" + person_nr_pattern.replace("'", "''") + "')";
			    have_already_parameters = true;
			}
			if (vorname_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				// UCASE on both sides makes name matching case-insensitive. PersonalNummer and
				// Aktiviert are compared without it.
				person_filter += " UCASE(P.Vorname) LIKE UCASE('" + vorname_pattern.replace("'", "''") + "')";
			}
			if (name_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " UCASE(P.Name) LIKE UCASE('" + name_pattern.replace("'", "''") + "')";
			}
			if (aktiviert_pattern != null)
			{	
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.Aktiviert LIKE '" + aktiviert_pattern.replace("'", "''") + "'";
			}
			if (gruppe_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				// This is the last part, so have_already_parameters is not needed afterwards.
				person_filter += " P.ID IN (SELECT ID FROM Person_PG_Zuordnung WHERE PGruppe_ID LIKE '" + gruppe_pattern.replace("'", "''") + "')";
			}
		}
	}
	
	/**
	 * Same as the overload above, plus medium_name_pattern, whose part is appended last.
	 */
	public void set_person_filter(boolean binding_mode, String person_nr_pattern, String vorname_pattern, String name_pattern, 
            String medium_name_pattern, String aktiviert_pattern, String gruppe_pattern)
    {
        if ((person_nr_pattern == null) && (vorname_pattern == null) && (name_pattern == null) && (medium_name_pattern == null) && 
        	(aktiviert_pattern == null) && (gruppe_pattern == null))
        {
            person_filter = null;
        }
        else
        {
            person_filter = "";
            String BOUNDS_WITH = binding_mode ? " AND" : " OR";
            boolean have_already_parameters = false;
			
			if (person_nr_pattern != null)
			{
				person_filter +=  " P.ID IN (SELECT Person_ID FROM PersonalNummer WHERE PersonalNummer LIKE '" + person_nr_pattern.replace("'", "''") + "')";
			    have_already_parameters = true;
			}
			if (vorname_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " UCASE(P.Vorname) LIKE UCASE('" + vorname_pattern.replace("'", "''") + "')";
			}
			if (name_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " UCASE(P.Name) LIKE UCASE('" + name_pattern.replace("'", "''") + "')";
			}
			if (aktiviert_pattern != null)
			{	
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.Aktiviert LIKE '" + aktiviert_pattern.replace("'", "''") + "'";
			}
			if (gruppe_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.ID IN (SELECT ID FROM Person_PG_Zuordnung WHERE PGruppe_ID LIKE '" + gruppe_pattern.replace("'", "''") + "')";
			}
			if (medium_name_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				// A person matches if the pattern hits a linked Schluessel name or a linked Code
				// Beschreibung. UNION merges both Person_ID lists.
				person_filter +=  " P.ID IN ("
								    + "SELECT Person_ID " +
								    	"FROM Person_Schluessel_Zuordnung " +
								    	"WHERE Schluessel_ID IN "
								    	+ "(SELECT ID " +
								    			"FROM Schluessel " +
								    			"WHERE UCASE(Name) LIKE UCASE('" + medium_name_pattern.replace("'", "''") + "')" +
								      ") "
								      + "UNION "
								      + "SELECT Person_ID " + //Code
								      	"FROM Person_Code_Zuordnung " +
								      	"WHERE Code_ID IN (SELECT ID " +
								      			"FROM Code " +
								      			"WHERE UCASE(Beschreibung) LIKE UCASE('" + medium_name_pattern.replace("'", "''") + "')" +
								      			"))";
			}
        }
    }

	/**
	 * Extends the overload above with contact and organisation fields. Each of these becomes a
	 * Person_ID subquery, combined with the same connector.
	 */
	public void set_person_filter(boolean binding_mode, String person_nr_pattern, String vorname_pattern, String name_pattern, 
			String medium_name_pattern, String aktiviert_pattern, String gruppe_pattern, String abteilung, String kostenstelle,
			String plz, String ort, String telefon, String email, String notiz)
	{
		if ((person_nr_pattern == null) && (vorname_pattern == null) && (name_pattern == null) && (medium_name_pattern == null) && (aktiviert_pattern == null) && 
			(gruppe_pattern == null) && (abteilung == null) && (kostenstelle == null) && (plz == null) && (ort == null) && (telefon == null) && 
			(email == null) && (notiz == null))
		{
			person_filter = null;
		}
		else
		{
			person_filter = "";
			String BOUNDS_WITH = binding_mode ? " AND" : " OR";
			boolean have_already_parameters = false;

			if (person_nr_pattern != null)
			{
				person_filter +=  " P.ID IN (SELECT Person_ID FROM PersonalNummer WHERE PersonalNummer LIKE '" + person_nr_pattern.replace("'", "''") + "')";
			    have_already_parameters = true;
			}
			if (vorname_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " UCASE(P.Vorname) LIKE UCASE('" + vorname_pattern.replace("'", "''") + "')";
			}
			if (name_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " UCASE(P.Name) LIKE UCASE('" + name_pattern.replace("'", "''") + "')";
			}
			if (aktiviert_pattern != null)
			{	
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.Aktiviert LIKE '" + aktiviert_pattern.replace("'", "''") + "'";
			}
			if (gruppe_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.ID IN (SELECT ID FROM Person_PG_Zuordnung WHERE PGruppe_ID LIKE '" + gruppe_pattern.replace("'", "''") + "')";
			}
			if (medium_name_pattern != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;  
				else
					have_already_parameters = true;
				// Four branches: Schluessel name, Code Beschreibung, Kombi_Code Beschreibung, and
				// the name of a KombiCode_Schluessel reached through Kombi_Code.Key_ID.
				person_filter += " P.ID IN (" 
			    					+ "SELECT Person_ID " +
			    						"FROM Person_Schluessel_Zuordnung " +
			    						"WHERE Schluessel_ID IN "
			    						+ "(SELECT ID " +
			    								"FROM Schluessel " +
			    								"WHERE UCASE(Name) LIKE UCASE('" + medium_name_pattern.replace("'", "''") + "')" +
			    						") "
			    						+ "UNION "
			    						+ "SELECT Person_ID " + //Code
			    							"FROM Person_Code_Zuordnung " +
			    							"WHERE Code_ID IN (SELECT ID " +
			    									"FROM Code " +
			    									"WHERE UCASE(Beschreibung) LIKE UCASE('" + medium_name_pattern.replace("'", "''") + "')" +
			    									") "
			    						+ "UNION "//Kombi-Code Beschreibung
			    						+ "SELECT Person_ID " + 
			    							"FROM Person_Kombi_Code_Zuordnung " +
			    							"WHERE Kombi_ID IN (SELECT ID " +
			    								"FROM Kombi_Code " +
			    								"WHERE UCASE(Beschreibung) LIKE UCASE('" + medium_name_pattern.replace("'", "''") + "')" +
			    								") "
			    						+ "UNION "//Kombi-Code Schlüssel
			    						+ "SELECT Person_ID " + 
			    							"FROM Person_Kombi_Code_Zuordnung " +
			    							"WHERE Kombi_ID IN (SELECT ID " +
			    									"FROM Kombi_Code " +
			    									"WHERE Key_ID IN (SELECT ID " +
			    										"FROM KombiCode_Schluessel " +
			    										"WHERE UCASE(Name) LIKE UCASE('" + medium_name_pattern.replace("'", "''") + "')" +
			    										")" +
			    									")" +
			    								")";
			}
			if (abteilung != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.ID IN (SELECT Person_ID FROM Person_Abteilung WHERE Abteilung LIKE '" + abteilung.replace("'", "''") + "')";
			}
			if (kostenstelle != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.ID IN (SELECT Person_ID FROM Person_Kostenstelle WHERE KStelle LIKE '" + kostenstelle.replace("'", "''") + "')";
			}
			if (plz != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.ID IN (SELECT Person_ID FROM Person_PLZ WHERE PLZ LIKE '" + plz.replace("'", "''") + "')";
			}
			if (ort != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.ID IN (SELECT Person_ID FROM Person_Ort WHERE Ort LIKE '" + ort.replace("'", "''") + "')";
			}
			if (telefon != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.ID IN (SELECT Person_ID FROM Person_Telefon WHERE Telefon LIKE '" + telefon.replace("'", "''") + "')";
			}
			if (email != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				else
					have_already_parameters = true;
				person_filter += " P.ID IN (SELECT Person_ID FROM Person_EMail WHERE EMail LIKE '" + email.replace("'", "''") + "')";
			}
			if (notiz != null)
			{
				if (have_already_parameters)
					person_filter += BOUNDS_WITH;
				// This is the last part, so the flag is left as it is.
				person_filter += " P.ID IN (SELECT Person_ID FROM Person_Notiz WHERE Notiz LIKE '" + notiz.replace("'", "''") + "')";
			}
		}
	}
	
	/**
	 * Builds the lock filter over the alias S, in the same form and with the same quoting as
	 * person_filter. If every argument is null, lock_filter is cleared to null.
	 */
	public void set_lock_filter(boolean binding_mode, String nummer, String name, String amount_memory, 
	        Boolean have_timefunctions, Boolean isEMAcompatible, Boolean prog_key_assigned, Boolean is_multirow, Boolean initialized, 
	        Boolean datas_are_modified, Boolean datas_are_loaded, String group_id)
	{
	    if ((nummer == null) && (name == null) && (amount_memory == null) && (have_timefunctions == null) && (isEMAcompatible == null) && 
	            (prog_key_assigned == null) && (is_multirow == null) && (initialized == null) && (datas_are_modified == null) && 
	            (datas_are_loaded == null) && (group_id == null))
	    {
	        lock_filter = null;
	    }
	    else
	    {
	        lock_filter = "";
	        String BOUNDS_WITH = binding_mode ? " AND" : " OR";
	        boolean have_already_parameters = false;
	        
	        // Any of these arguments aborts with NotFullImplementedException before any part is
	        // appended. At that point lock_filter has already been reset to an empty string.
	        if ((nummer != null) || (amount_memory != null) || (isEMAcompatible != null) || 
	                (is_multirow != null) || (datas_are_modified != null) || (datas_are_loaded != null))
	            throw new NotFullImplementedException("im lock_filter werden zur Zeit noch nicht alle Parameter beruecksichtigt.");
	        if (name != null)
	        {
	            if (have_already_parameters)
	                lock_filter += BOUNDS_WITH;
	            else
	                have_already_parameters = true;
	            lock_filter += " UCASE(S.Bezeichnung) LIKE UCASE('" + name.replace("'", "''") + "')";
	        }
	        if (have_timefunctions != null)
	        {
	            if (have_already_parameters)
	                lock_filter += BOUNDS_WITH;
	            else
	                have_already_parameters = true;
	            // The Boolean is unboxed here; it is non-null because of the check above. true
	            // selects locks with time functions, false selects those without.
	            if (have_timefunctions)
	                lock_filter += " S.ID IN (SELECT ID FROM Schloesser_mit_ZF)";
	            else
	                lock_filter += " S.ID NOT IN (SELECT ID FROM Schloesser_mit_ZF)";
	        }
	        if (prog_key_assigned != null)
	        {
	            if (have_already_parameters)
	                lock_filter += BOUNDS_WITH;
	            else
	                have_already_parameters = true;
	            if (prog_key_assigned)
	                lock_filter += " S.ID IN (SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss)";
	            else
	                lock_filter += " S.ID NOT IN (SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss)";
	        }
	        if (initialized != null)
	        {
	            if (have_already_parameters)
	                lock_filter += BOUNDS_WITH;
	            else
	                have_already_parameters = true;
	            if (initialized)
	                lock_filter += " S.initialized=true";
	            else
	                lock_filter += " S.initialized=false";
	        }
	        if (group_id != null)
	        {
	            if (have_already_parameters)
	                lock_filter += BOUNDS_WITH;
	            else
	                have_already_parameters = true;
	            lock_filter += " S.ID IN (SELECT Schloss_ID FROM Schlossgruppe WHERE SchlossGr_ID LIKE '" + group_id.replace("'", "''") + "')";
	        }
	    }
	}
	
	/**
	 * These limits are fixed constants and are not read from the database.
	 */
	public int get_max_amount_persons()
	{
	    return 65000;
	}
    
    public int get_max_amount_locks()
    {
        return 63000;
    }
    
    public int get_max_amount_lockgroups()
    {
        return 65000;
    }
    
    public int get_max_amount_codes()
    {
    	return 65000;
    }
    
    public int get_max_amount_keys()
    {
    	return 65000;
    }

    public int get_max_amount_masterkeys()
    {
    	return 70;
    } 
    
	/**
	 * Only this count applies person_filter; the lock and lock group counts ignore any filter. Any
	 * exception, including a null dbloha, is printed and 0 is returned, so 0 also stands for a
	 * failed query.
	 */
	public int mandant_have_persons() throws ModelException
    {
        int answer = 0;
        // person_filter begins with a space, so "WHERE" + filter reads e.g. "WHERE P.ID IN (...)".
        String query_str = "SELECT COUNT(*) FROM Person AS P" + (person_filter != null ? " WHERE" + person_filter : "");
        try
        {
	        ResultSet rs = dbloha.query(query_str);
	        // COUNT(*) always returns exactly one row.
	        rs.next();
	        answer = rs.getInt(1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return answer;
    }
	
    public int mandant_have_locks() throws ModelException
    {
        int answer = 0;
        try
        {
	        ResultSet rs = dbloha.query("SELECT COUNT(*) FROM Schloss");
	        rs.next();
	        answer = rs.getInt(1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return answer;
    }
    
    public int mandant_have_lockgroups() throws ModelException
    {
        int answer = 0;
        try
        {
	        ResultSet rs = dbloha.query("SELECT COUNT(*) FROM Schlossgruppen");
	        rs.next();
	        answer = rs.getInt(1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return answer;
    }
	
	protected File mandant_temp_dir;
	protected HSQLDB_Local_Handler dbloha;	
    protected boolean have_changes;
    protected boolean isNew;
    protected String dbname;
    protected String sep;
    protected Properties mandant_properties;
    /**
     * null means no filter. Otherwise it holds a fragment starting with a space, without WHERE,
     * that refers to alias P.
     */
    protected String person_filter;
    /**
     * null means no filter. Otherwise it holds a fragment starting with a space, without WHERE,
     * that refers to alias S.
     */
    protected String lock_filter;
}
