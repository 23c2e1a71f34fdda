package bririMex;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watchdog for the temp directory. It extends Thread, but go() starts it by wrapping it in a new
 * Thread, so run() executes on my_thread.
 */
public class TempDir_WD extends Thread {

	/*id*/ public static final String ID = "$Id: TempDir_WD.java 284 2013-02-05 19:52:50Z devuser $";
	/*URL*/ public static final String HEAD_URL = "$HeadURL: file:///home/devuser/shared/T4-2/devuser/SVN_Repository/SVN_1_4/SKM/trunk/NBP/SKM/src/de/example/SKM/lib/bririMex/bririMex/TempDir_WD.java $";
	/*rev*/ public static final String REVISION = "$Rev: 284 $";
	
	public TempDir_WD( File temp_dir) {
		my_temp_dir = temp_dir;
	}
	
	public void go() {
		//do thread start
		my_thread = new Thread( this);
		my_thread.start();
	}
	
	@Override
	public void run() {
		boolean im_interrupted = false;
		
		// Only an interrupt ends the loop. Any other exception is logged, and the next round follows
		// after the same wait.
		while ( ! im_interrupted) {
			// check the content of tempDir
			// if there is a direcotry with a legally acting mandant-DB -> that is ok
			// if there is a direcotry with a crashed or never started brutally mandant-DB -> clear the directory
			try {
				File[] files = my_temp_dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						// Only skm*.tmp directories are inspected. Every other directory and every
						// plain file in the temp dir is deleted on each round.
						if (files[i].getName().startsWith("skm") && files[i].getName().endsWith(".tmp")) {
							// maybe it`s the temp dir of a mandant, which could be empty certainly
							// let`s check it out
							File[] mandant_files = files[i].listFiles();
							boolean lck_found = false;
							for (int j = 0; j < mandant_files.length; j++) {
								if (mandant_files[j].getName().equals("mandant_db.lck")) {
									lck_found = true;
									// mandant_db.lck is found and I may lay in my hand the hope, that all will be ok
									// now I have to look, if the content of the lck-file is changing. If ot does, than all is ok, 
									// else -  clear the directory and delete it
									Long l = new Long(0);
									DataInputStream dinp_stream = new DataInputStream(new FileInputStream(mandant_files[j]));
									try {
										// The long at byte offset 8 is compared between rounds. If
										// it is unchanged over two rounds, 30 s apart, the
										// directory is removed.
										dinp_stream.skip(8);
										l = dinp_stream.readLong();
									} catch (Exception io) {
										// unreadable lock file: skip it for this round
										Logger.getLogger(TempDir_WD.class.getName()).log(Level.WARNING, "IOException, going to sleep mode -> ", io);
										dinp_stream.close();
										// This skips only the lock file. lck_found is already
										// true, so the directory survives this round.
										continue;
									}
									dinp_stream.close();
									if (dirs_in_temp.containsKey(files[i].getName())) {
										if (l.longValue() == dirs_in_temp.get(files[i].getName()).longValue()) {
											// delete the directory
											clear_directory(files[i]);
											files[i].delete();
											dirs_in_temp.remove(files[i].getName());
										}
										else {
											dirs_in_temp.put(files[i].getName(), l);
										}
									}
									else {
										// On first sighting the value is only recorded, so
										// deletion needs at least two rounds.
										dirs_in_temp.put(files[i].getName(), l);
									}										
								}							
							}
							// if no "mandant_db.lck" was found, then deletion of the directory should be made
							// but perhaps the directory has just been created
							if ( ! lck_found) {
								// test creation-date
								long diff = Calendar.getInstance().getTimeInMillis() - files[i].lastModified();
								// The absolute value also covers a modification time in the
								// future.
								if (diff < 0) {
									diff = -diff;
								}
								// A directory with no lock file is removed once it is more than
								// 5000 ms old. For example, one modified 6000 ms ago is deleted.
								if (diff > 5000) {
									clear_directory(files[i]);
									files[i].delete();
									dirs_in_temp.remove(files[i].getName());
								}
							}								
						}
						else {
							// clear the directory
							clear_directory(files[i]);
							files[i].delete();
						}
					}
					else {
						files[i].delete();
					}
				}
			} catch (Exception e) {
				Logger.getLogger(TempDir_WD.class.getName()).log(Level.SEVERE, "Exception", e);
			}
			try {
				// wait for 30 seconds
				Thread.sleep(30000L);
			} catch (InterruptedException ie) {
				im_interrupted = true;
			}
		}
	}
	
	/**
	 * Works depth-first, emptying subdirectories before deleting them. delete() fails on a
	 * non-empty directory.
	 */
	void clear_directory( File directory_to_clear) {
		if (directory_to_clear.isDirectory()) {
			File[] files_to_delete = directory_to_clear.listFiles();
			for (int i = 0; i < files_to_delete.length; i++) {
				if (files_to_delete[i].isDirectory()) {
					// recoursive call of the same method
					this.clear_directory(files_to_delete[i]);
				}
				files_to_delete[i].delete();
			}
		}
	}
	
	File my_temp_dir;
	// thread
	Thread my_thread;
	// list of tempDirs
	HashMap< String, Long> dirs_in_temp = new HashMap< String, Long>();
	
}
