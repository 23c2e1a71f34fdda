package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import interfaces.container.AnswerToCheckPrecondition;
import interfaces.container.LockDaysDate;
import interfaces.container.Time_;
import interfaces.container.WeekProfileTimeMap;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Model on a local HSQLDB connection. Every write here ends in an explicit COMMIT. On any failure
 * it issues ROLLBACK and rethrows as HSQLDB_Local_Model_Exception.
 */
public class HSQLDB_Local_Model
    extends AbstractModel_2
    implements Script_new_Mandant
{
    /**
     * When true, insert statements and loaded date lists are printed to standard output.
     */
    public static boolean _DEBUG_ = false;
    /**
     Verbindung zur Datenbank
     */
    protected HSQLDB_Local_Handler dbloha;

    /**
     * Set to true after every successful COMMIT in this class. Nothing here clears it.
     */
    protected boolean have_changes = false;


    
    /**
     * Writes both daily time windows of a week profile, one weekday at a time. After each changed
     * day it marks every lock reached through the profile as modified and not loaded.
     */
    public void set_timemap_for_weekprofile(int weekprofile_id,WeekProfileTimeMap timemap) throws ModelException
    { assert(weekprofile_id>0);
        assert(timemap!=null);
        String select_tmpl = "SELECT COUNT(ID) FROM Wochenprofiltag WHERE WochenProfil_ID="+weekprofile_id+" AND Wochentag_ID=";
        String insert_tmpl = "INSERT INTO Wochenprofiltag VALUES(null, ";
        String delete_tmpl = "DELETE FROM Wochenprofiltag WHERE WochenProfil_ID="+weekprofile_id+" AND Wochentag_ID=";
        String update_tmpl = "UPDATE Wochenprofiltag SET Zutritt_von1=";
        int ret = 0;
        boolean modified = false;
        // Wochentag_ID runs from 1 to 7, but the time map is indexed 0 to 6, hence day = i-1. Each
        // day is committed on its own. A failure on a later day rolls back only that day and
        // leaves the earlier days stored.
        for(int i=1;i<8;i++)
        { String select_str = select_tmpl + i;
            try
            { ResultSet rs = dbloha.query(select_str);
                rs.next();
                int amount = rs.getInt(1);
                int day = i-1;
                Time_ from1 = timemap.get_time(day,0,true);
                Time_ to1 = timemap.get_time(day,0,false);
                Time_ from2 = timemap.get_time(day,1,true);
                Time_ to2 = timemap.get_time(day,1,false);
                // An existing row is deleted when both start times are null and overwritten
                // otherwise. A missing row is inserted only if at least one start time is set, so
                // empty days never get a row.
                if(amount>0)
                { if(from1==null&&from2==null)
                    { String delete_str = delete_tmpl + i;
                        ret = dbloha.update(delete_str);
                        modified = true;
                    }
                    else
                    { String time1 = null;
                        if(from1==null) time1 = "null, Zutritt_bis1=null";
                        else time1 = from1.get_hours()*100+from1.get_minutes() + ", Zutritt_bis1=" + (to1.get_hours()*100+to1.get_minutes());
                        String time2 = null;
                        if(from2==null) time2 = "null, Zutritt_bis2=null";
                        else time2 = from2.get_hours()*100+from2.get_minutes() + ", Zutritt_bis2=" + (to2.get_hours()*100+to2.get_minutes());
                        String update_str = update_tmpl + time1 + ", Zutritt_von2=" + time2 + " WHERE WochenProfil_ID="+weekprofile_id+" AND Wochentag_ID="+i;
                        ret = dbloha.update(update_str);
                        modified = true;
                    } // if
                } // if
                else
                { if(from1!=null||from2!=null)
                    { String time1 = null;
                        if(from1==null) time1 = "null, null";
                        else time1 = from1.get_hours()*100+from1.get_minutes() + ", " + (to1.get_hours()*100+to1.get_minutes());
                        String time2 = null;
                        if(from2==null) time2 = "null, null";
                        else time2 = from2.get_hours()*100+from2.get_minutes() + ", " + (to2.get_hours()*100+to2.get_minutes());
                        // Values follow the column order ID, profile, weekday, von1, bis1, von2,
                        // bis2. An unset window leaves both of its times null.
                        String insert_str = insert_tmpl+weekprofile_id+", "+i+", "+time1+", "+time2+")";
                        ret = dbloha.update(insert_str);
                        modified = true;
                    } // if
                } // else
                String msg = "HSQLDB_Local_Model.set_timemap_for_weekprofile(weekprofile_id:"+weekprofile_id+", timemap:\n"+timemap+")";
                HSQLDB_Local_Model_Exception my_exception =
                        new HSQLDB_Local_Model_Exception("problem_by_set_timemap_for_weekprofile",
                                new Exception(msg));
                // A throw inside the try lands in this method's own catch. The caller then gets
                // my_exception as the cause of a new exception, after the rollback.
                if(ret==-1)
                    throw my_exception;
                // modified is never reset inside the loop. Once one day has changed, every later
                // day marks the locks and commits again, even if that day itself was untouched.
                if(modified)
                { //betroffene Schlösser als geändert markieren
                    String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                            "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                            "SELECT Person_Schloss_ID FROM Person_Schloss_Wochenprofil WHERE Wochenprofil_ID="+weekprofile_id+"))";
                    ret = dbloha.update(notify_locks);
                    if(ret==-1)
                        throw my_exception;
                    dbloha.update("COMMIT");
                    have_changes = true;
                } // if
            }// try
            catch (Exception e)
            {
                // If ROLLBACK itself fails, only that failure is passed on and the original error
                // e is dropped.
                try {
                    dbloha.update("ROLLBACK");
                }
                catch(Exception ee)
                {
                    throw new HSQLDB_Local_Model_Exception("problem_by_set_timemap_for_weekprofile",ee);
                }
                throw new HSQLDB_Local_Model_Exception("problem_by_set_timemap_for_weekprofile",e);
            } // catch
        } // for
    } // set_timemap_for_weekprofile




    /**
     Löscht das Wochenprofil mit der gegebenen ID.
     */
    public void delete_weekprofile(int weekprofile_id) throws ModelException
    { assert(weekprofile_id>0);
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Wochenprofil WHERE Wochenprofil_ID="+weekprofile_id+"))";
        // WHERE ID IN (...) touches each lock row once. A lock with two persons sharing this
        // profile is therefore still lowered by exactly 1.
        String set_lock_wp_counter =
                "UPDATE Schloesser_mit_ZF SET hat_Wochenprofile = hat_Wochenprofile - CONVERT(1, TINYINT) WHERE ID IN (" +
                        "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                        "SELECT Person_Schloss_ID FROM Person_Schloss_Wochenprofil WHERE Wochenprofil_ID="+weekprofile_id+"))";
        String expression = "DELETE FROM Wochenprofil WHERE ID="+weekprofile_id;
        String msg = "HSQLDB_Local_Model.delete_weekprofile(weekprofile_id:"+weekprofile_id+")";
        // Thrown from inside the try, this is caught below, rolled back and wrapped once more
        // before it reaches the caller.
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception("problem_by_delete_weekprofile",
                        new Exception(msg));
        // Both updates find the locks through this profile's Person_Schloss_Wochenprofil rows.
        // They must run before the DELETE, while those rows still point at this ID.
        try
        { int ret = dbloha.update(notify_locks);
            if(ret==-1)
                throw my_exception;
            ret = dbloha.update(set_lock_wp_counter);
            if(ret==-1)
                throw my_exception;
            ret = dbloha.update(expression);
            if(ret==-1)
                throw my_exception;
            dbloha.update("COMMIT");
            have_changes = true;
        }
        catch (Exception e)
        {
            try
            {
                dbloha.update("ROLLBACK");
            }
            catch(Exception ee)
            {
                throw new HSQLDB_Local_Model_Exception("problem_by_delete_weekprofile",ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_delete_weekprofile",e);
        } // catch
    } // delete_weekprofile





    /**
     * Read errors are printed and swallowed. The caller then gets an empty or partly filled list
     * instead of a ModelException.
     */
    public ArrayList get_dateslist_for_lockdaysprofile(int lockdayprofile_id) throws ModelException
    { ArrayList list = new ArrayList();
        Calendar calendar = new GregorianCalendar();
        String query_str ="SELECT ID, Datum, Beschreibung FROM Sperrtagesprofil_Daten WHERE SperrTagesProfil_ID="+lockdayprofile_id;
        try
        {
            ResultSet rs = dbloha.query(query_str);
            while(rs.next())
            { calendar.setTime(rs.getDate(2));
                list.add(new LockDaysDate(rs.getInt(1),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH)+1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        rs.getString(3)));
            } // while
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(_DEBUG_)
        { for(Iterator it=list.iterator();it.hasNext();)
            System.out.println(it.next());
            System.out.println("@@@@@@@@@@@@");
        }
        return list;
    } // get_dateslist_for_lockdaysprofile





    public AnswerToCheckPrecondition check_new_lockdays_profilename_precondition(String new_name) throws ModelException
    { assert(new_name!=null);
        // Single quotes are doubled, so it's becomes 'it''s' in the statement. The result is 0
        // when no row matched and 6000 when the stored name equals new_name under compareTo. It is
        // -1 when the database matched a row that compareTo still sees as different.
        String query_str ="SELECT Bezeichnung FROM Sperrtagesprofil WHERE Bezeichnung=\'"+String.valueOf(new_name).replace("'","''")+"\'";
        try
        {
            ResultSet rs = dbloha.query(query_str);
            if(rs.next() == true)
            { String s = rs.getString(1);
                if(s.compareTo(new_name)==0)
                    return new AnswerToCheckPrecondition(6000,null);
                else
                    return new AnswerToCheckPrecondition(-1,null);
            } // if
            else
                return new AnswerToCheckPrecondition(0,null);
        }
        catch (Exception e)
        {
            throw new HSQLDB_Local_Model_Exception("problem_by_check_new_lockdays_profilename",e);
        }
    } // check_new_lockdays_profilename_precondition






    public void rename_lockdaysprofile(int lockdays_profile_id,String new_name) throws ModelException
    { assert(new_name!=null);
        assert(new_name.length()>0);
        assert(lockdays_profile_id>0);
        // With assertions disabled a null name gets through, and String.valueOf turns it into the
        // text null, which is then written.
        String expression = "UPDATE Sperrtagesprofil SET Bezeichnung=\'"+String.valueOf(new_name).replace("'","''")+"\' WHERE ID="+lockdays_profile_id;
        try
        { int ret = dbloha.update(expression);
            if(ret==-1)
            {
                throw new HSQLDB_Local_Model_Exception("problem_by_lockdaysprofile_renaming",
                        new Exception("HSQLDB_Local_Model.rename_lockdaysprofile(lockdays_profile_id:"+lockdays_profile_id+", new_name:"+new_name+")"));
            } // if
            dbloha.update("COMMIT");
            have_changes = true;
        }
        catch (Exception e)
        {
            try {
                dbloha.update("ROLLBACK");
            }
            catch(Exception ee)
            {
                throw new HSQLDB_Local_Model_Exception("problem_by_lockdaysprofile_renaming",ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_lockdaysprofile_renaming",e);
        }
    } // rename_lockdaysprofile








    public void insert_lockdaysprofile(String lockdays_profile_name) throws ModelException
    { assert(lockdays_profile_name!=null);
        String expression = "INSERT INTO Sperrtagesprofil VALUES(null, "+
                "\'"+String.valueOf(lockdays_profile_name).replace("'","''")+"\')";
        if(_DEBUG_)
            System.out.println(expression);
        try
        { int ret = dbloha.update(expression);
            if(ret==-1)
            { throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_lockdaysprofile",
                    new Exception("HSQLDB_Local_Model.insert_lockdaysprofile(lockdays_profile_name:"+lockdays_profile_name+")"));
            }
            dbloha.update("COMMIT");
            have_changes = true;
        }
        catch (Exception e)
        {
            try {
                dbloha.update("ROLLBACK");
            }
            catch(Exception ee)
            {
                throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_lockdaysprofile",ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_lockdaysprofile",e);
        }
    } // insert_lockdaysprofile






    /**
     Löscht das Sperrtagsprofil mit der gegebenen ID.
     */
    public void delete_lockdaysprofile(int lockdays_profile_id) throws ModelException
    { assert(lockdays_profile_id>0);
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Sperrtagesprofil WHERE Sperrtagesprofil_ID="+lockdays_profile_id+"))";
        // Same order as in delete_weekprofile: the locks are marked and counted down while the
        // profile's assignment rows still exist.
        String set_lock_jp_counter =
                "UPDATE Schloesser_mit_ZF SET hat_Sperrtagesprofile = hat_Sperrtagesprofile - CONVERT(1, TINYINT) WHERE ID IN (" +
                        "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                        "SELECT Person_Schloss_ID FROM Person_Schloss_Sperrtagesprofil WHERE Sperrtagesprofil_ID="+lockdays_profile_id+"))";
        String expression = "DELETE FROM Sperrtagesprofil WHERE ID="+lockdays_profile_id;
        String msg = "HSQLDB_Local_Model.delete_lockdaysprofile(lockdays_profile_id:"+lockdays_profile_id+")";
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception("problem_by_delete_lockdays_profile",
                        new Exception(msg));
        try
        { int ret = dbloha.update(notify_locks);
            if(ret==-1)
                throw my_exception;
            ret = dbloha.update(set_lock_jp_counter);
            if(ret==-1)
                throw my_exception;
            ret = dbloha.update(expression);
            if(ret==-1)
                throw my_exception;
            dbloha.update("COMMIT");
            have_changes = true;
        }
        catch (Exception e)
        {
            try
            {
                dbloha.update("ROLLBACK");
            }
            catch(Exception ee)
            {
                throw new HSQLDB_Local_Model_Exception("problem_by_delete_lockdays_profile",ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_delete_lockdays_profile",e);
        } // catch
    } // delete_lockdaysprofile






    /**
     * Marks the affected locks before changing the date. A failure in either step rolls back both.
     */
    public void update_lockdaysprofiles_date(LockDaysDate date) throws ModelException
    { assert(date!=null);
        // The profile is found through the date row's ID. The "=" requires that subquery to yield
        // at most one row.
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Sperrtagesprofil WHERE Sperrtagesprofil_ID=" +
                "(SELECT SperrTagesProfil_ID FROM Sperrtagesprofil_Daten WHERE ID="+date.get_ID()+")))";
        String expression = "UPDATE Sperrtagesprofil_Daten SET "+
                "Datum=\'"+date.dateToString(1,"-")+"\', "+
                "Beschreibung=\'"+String.valueOf(date.get_description()).replace("'","''")+"\' "+
                "WHERE ID="+date.get_ID();
        String msg = "HSQLDB_Local_Model.update_lockdayprofiles_date(date:"+date+")";
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception("problem_by_updating_lockdaysprofile_date",
                        new Exception(msg));
        try
        { int ret = dbloha.update(notify_locks);
            if(ret==-1)
            {
                throw my_exception;
            }
            ret = dbloha.update(expression);
            if(ret==-1)
            {
                throw my_exception;
            }
            dbloha.update("COMMIT");
            have_changes = true;
        }
        catch (Exception e)
        {
            try
            {
                dbloha.update("ROLLBACK");
            }
            catch(Exception ee)
            {
                throw new HSQLDB_Local_Model_Exception("problem_by_updating_lockdaysprofile_date",ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_updating_lockdaysprofile_date",e);
        } // catch
    } // update_lockdaysprofiles_date






    /**
     * Inserts the date first and then marks the profile's locks. Both steps are committed together
     * or rolled back together.
     */
    public void insert_lockdaysprofiles_date(int lockdays_profile_id,LockDaysDate date) throws ModelException
    { assert(lockdays_profile_id>0);
        assert(date!=null);
        String expression = "INSERT INTO Sperrtagesprofil_Daten VALUES(null,  "+
                lockdays_profile_id+", "+
                "\'"+date.dateToString(1,"-")+"\', "+
                "\'"+String.valueOf(date.get_description()).replace("'","''")+"\')";
        if(_DEBUG_)
            System.out.println(expression);
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Sperrtagesprofil WHERE Sperrtagesprofil_ID="+lockdays_profile_id+"))";
        String msg = "HSQLDB_Local_Model.insert_lockdaysprofiles_date(lockdays_profile_id:"+lockdays_profile_id+
                " date:"+date+", description:"+date.get_description()+")";
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception("problem_by_insert_lockdaysprofiles_date",
                        new Exception(msg));
        try
        { int ret = dbloha.update(expression);
            if(ret==-1)
                throw my_exception;
            // The profile ID is given directly here, so marking the locks after the insert still
            // reaches the same locks.
            ret = dbloha.update(notify_locks);
            if(ret==-1)
            { throw my_exception;
            }
            dbloha.update("COMMIT");
            have_changes = true;
        }
        catch (Exception e)
        {
            try
            {
                dbloha.update("ROLLBACK");
            }
            catch(Exception ee)
            {
                throw new HSQLDB_Local_Model_Exception("problem_by_insert_lockdaysprofiles_date",ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_insert_lockdaysprofiles_date",e);
        } // catch
    } // insert_lockdaysprofiles_date





    /**
     Löscht einen Datensatz eines Sperrtagsprofils mit der gegebenen ID.
     */
    public void delete_lockdaysprofiles_date(int date_id) throws ModelException
    { assert(date_id>0);
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Sperrtagesprofil WHERE Sperrtagesprofil_ID=" +
                "(SELECT SperrTagesProfil_ID FROM Sperrtagesprofil_Daten WHERE ID="+date_id+")))";
        String expression = "DELETE FROM Sperrtagesprofil_Daten WHERE ID="+date_id;
        String msg = "HSQLDB_Local_Model.delete_lockdayprofiles_date(date_id:"+date_id+")";
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception("problem_by_delete_lockdayprofiles_date",
                        new Exception(msg));
        // The lock query reaches the profile through this date row, so it must run before the
        // DELETE. Afterwards the subquery would find nothing and no lock would be marked.
        try
        { int ret = dbloha.update(notify_locks);
            if(ret==-1)
            { throw my_exception;
            }
            ret = dbloha.update(expression);
            if(ret==-1)
            { throw my_exception;
            }
            dbloha.update("COMMIT");
            have_changes = true;
        }
        catch (Exception e)
        {
            try 
            {
                dbloha.update("ROLLBACK");
            }
            catch(Exception ee)
            {
                throw new HSQLDB_Local_Model_Exception("problem_by_delete_lockdayprofiles_date",ee);
            }
            throw new HSQLDB_Local_Model_Exception("problem_by_delete_lockdayprofiles_date",e);
        } // catch
    } // delete_lockdaysprofiles_date



} // HSQLDB_Local_Model
