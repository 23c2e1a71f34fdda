/*
 * Keeps one client's data set (the mandant) in an embedded HSQLDB database that lives, unpacked,
 * in a private temp directory, and offers reads and writes on persons, locks, lock groups, codes,
 * keys, programming keys, week profiles and lock-day profiles through dbloha. Opening runs
 * check_file_format, decrypt_files, unzip_files and _open_mandant in that order. The file's SHA
 * digest is checked, the PBEWithMD5AndDES body is decrypted into a temporary zip, and the zip is
 * unpacked before the database is connected. Saving goes the other way in pack_mandant, which
 * rebuilds the whole container from the database files and mandant.properties. The fields dbloha,
 * dbfile, mandant_temp_dir, mandant_properties and file_password are shared by all these steps,
 * and successful writes set have_changes. Most write methods send COMMIT after their statements
 * and ROLLBACK when one of them fails.
 */
package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import exceptions.NotFullImplementedException;
import interfaces.MediumTypable;
import interfaces.container.AccessCode;
import interfaces.container.AccessCombicode;
import interfaces.container.AccessKey;
import interfaces.container.AnswerToCheckPrecondition;
import interfaces.container.Code;
import interfaces.container.LoadableCode;
import interfaces.container.LoadableKey;
import interfaces.container.Lock;
import interfaces.container.LockDaysDate;
import interfaces.container.LockDaysProfile;
import interfaces.container.LockGroup;
import interfaces.container.LockMajorGroup;
import interfaces.container.LockNumber;
import interfaces.container.Lock_Persons_Permission;
import interfaces.container.LocksPermission;
import interfaces.container.MasterKey;
import interfaces.container.Medium;
import interfaces.container.MediumType;
import interfaces.container.Person;
import interfaces.container.PersonGroup;
import interfaces.container.PersonMajorGroup;
import interfaces.container.Person_Lock_Permission;
import interfaces.container.Time_;
import interfaces.container.WeekProfile;
import interfaces.container.WeekProfileTimeMap;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.security.AlgorithmParameters;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Extends AbstractModel_2, implements Script_new_Mandant.
 * 
 */
public class HSQLDB_Local_Model extends AbstractModel_2 implements
		Script_new_Mandant {

	/**
	 * Serves as a "marker" in Find.
	 */
	public static final String ID = "$Id: HSQLDB_Local_Model.java 284 2013-02-05 19:52:50Z jdoe $";
	public static final String HEAD_URL = "$HeadURL: file:///home/jdoe/shared/T4-2/jdoe/SVN_Repository/SVN_1_4/SKM/trunk/NBP/SKM/src/de/seccor/SKM/lib/bririMex/bririMex/HSQLDB_Local_Model.java $";
	public static final String REVISION = "$Rev: 284 $";
	// ----
	/** Version of this model */
	public static final String VERSION = "1.0";

	/**
	 * Static switch read by nearly every method. When true, they print file paths, SQL text,
	 * digests and result objects to standard output. Because it is static, setting it on one
	 * instance affects all of them.
	 */
	public static boolean _DEBUG_ = false;
	/**
	 * Additions limit for amount of actual persons
	 */
	protected static final int MAX_AMOUNT_PERSONS = 65000;
	/**
	 * Additions limit for amount of actual locks
	 */
	protected static final int MAX_AMOUNT_LOCKS = 63000;
	/**
	 * Recommendation limit for amount of locks in one lock group
	 */
	protected static final int MAX_AMOUNT_LOCKGROUPS = 65000;
	/**
	 * Additions limit for amount of actual codes
	 */
	protected static final int MAX_AMOUNT_CODES = 65000;
	/**
	 * Additions limit for amount of actual keys
	 */
	protected static final int MAX_AMOUNT_KEYS = 65000;

	/**
	 * Reported by get_max_amount_masterkeys. Like the other MAX_AMOUNT constants it is only
	 * returned; no insert method in this class compares a count with it.
	 */
	protected static final int MAX_AMOUNT_MASTERKEYS = 70;

	/**
	 * A File handler to the database file
	 */
	protected File dbfile;
	/**
	 * A File handler to mandant's temporary directory
	 */
	protected File mandant_temp_dir;
	/**
	 * A Java SQL Connection & Statement handler
	 */
	protected HSQLDB_Local_Handler dbloha;
	/**
	 * A boolean for the information whether any change was made to the data
	 */
	protected boolean have_changes;
	/**
	 * A boolean for the information whether the current mandant is new created.
	 */
	protected boolean isNew;
	/**
	 * The chosen name of the currently loaded mandant
	 */
	protected String dbname;
	/**
	 * Username under which access to the database is granted. (SA: system
	 * administrator).
	 */
	protected String username;
	/**
	 * Password to the database. There is none.
	 */
	protected String password;
	/**
	 * The current host's character to separate file names with.
	 */
	protected String sep;
	/**
	 * Stores in a Java Properties object necessary mandant's properties.
	 * Properties have following semantic:<br>
	 * <code>key=<i>&lt;value&gt;</i><br>
	 * mandant.filename=<i>&lt;mandant file name&gt;</i></code><br>
	 */
	protected Properties mandant_properties;

	/**
	 * Password for the container encryption. null means the container is written with a fixed
	 * built-in password and a header marker byte of 0. It is set by open_mandant,
	 * set_mandants_password and _init, and cleared by close_mandant and _open_new_mandant.
	 */
	protected String file_password;

	/** Constructor for <code>HSQLDB_Local_Model</code>. */
	public HSQLDB_Local_Model() throws RuntimeException,
			MalformedURLException, ModelException {
		// The model starts closed. A null dbloha means no mandant is open, and close_mandant,
		// mandant_is_opened and _open_new_mandant all test for that. The database account defaults
		// to sa with an empty password, the same values _open_new_mandant uses when it creates a
		// database.
		dbloha = null;
		dbname = null;
		username = "sa";
		password = "";
		have_changes = false;
		isNew = false;
		sep = System.getProperty("file.separator");
		dbfile = null;
		person_filter = null;
		lock_filter = null;
		mandant_temp_dir = null;

		// get_temp_path also creates the working directories. Constructing a model therefore fails
		// with ModelException when they cannot be created, read or written.
		String pfad = get_temp_path();

		File temp_dir = new File(pfad);
		// The directory is handed to a TempDir_WD and started with go() only when it can be read
		// and written; otherwise construction just continues.
		if (temp_dir != null && temp_dir.canRead() && temp_dir.canWrite()) {
			TempDir_WD wd = new TempDir_WD(temp_dir);
			wd.go();
		}
	}

	/** Another Constructor for <code>HSQLDB_Local_Model</code>. */
	public HSQLDB_Local_Model(HSQLDB_Local_Model model) {
		// Passes the other model's controller and base path to the superclass constructor. _init
		// then takes over every state field by reference, so both instances refer to the same
		// handler, property object and temp directory.
		super(model.my_controll, model.stammpfad);
		_init(model);
	}

	/* Konstanten-Methoden */
	/**
	 * @return a version string for this class
	 */
	public String get_model_version() {
		// This major.minor value is written into container headers by pack_mandant and compared
		// with a container's stored version by open_mandant.
		return HSQLDB_Local_Model.VERSION;
	}

	public void open_new_mandant(String name) throws ModelException {
		// SCR_NEW_MANDANT comes from the Script_new_Mandant interface and holds the statements
		// that build an empty schema. Subclasses can pass a different script to _open_new_mandant.
		_open_new_mandant(name, SCR_NEW_MANDANT);
	}

	/**
	 * Creates an empty mandant in a fresh temp directory: the directory is made, the database is
	 * created and filled by scr_new_mandant, and mandant.properties is written. No container file
	 * exists yet, and dbfile stays null. A new mandant therefore has to be written with
	 * mandant_save_as before mandant_save can be used, because mandant_save reads dbfile.
	 */
	protected void _open_new_mandant(String name, String[] scr_new_mandant)
			throws ModelException {
		if (name == null) {
			throw make_exception("problem_by_open_new_mandant",
					new Exception("name must be != null"));
		}
		// Only one mandant can be open per instance; callers close the current one with
		// close_mandant first.
		if (dbloha != null) {
			throw make_exception("one_db_is_already_open", null);
		}

		String pfad = get_temp_path();

		// For the temporary mandant data base a temp directory is created,
		// which will be selfdestructed after the programs ends.
		try {
			// createTempFile reserves a unique name, such as skm123.tmp, in the working path. That
			// file is deleted and a directory with the same name is made in its place.
			// deleteOnExit removes the directory at JVM exit only if it is empty by then, which is
			// why close_mandant empties it first.
			mandant_temp_dir = File.createTempFile("skm", null, new File(pfad));
			String temp_dir_name = mandant_temp_dir.getName();
			mandant_temp_dir.delete();
			mandant_temp_dir = new File(pfad, temp_dir_name);
			mandant_temp_dir.mkdir();
			mandant_temp_dir.deleteOnExit();
		} catch (Exception e) {
			throw make_exception("problem_by_creating_temp_directory", e);
		}

		try {
			// the new mandant data base is created
			dbname = name;
			username = "sa";
			password = "";
			file_password = null;
			// The handler gets the path prefix mandant_db. The database files kept under that
			// prefix are the ones pack_mandant later collects through the ends array.
			dbloha = new HSQLDB_Local_Handler(mandant_temp_dir.getPath() + sep
					+ "mandant_db", "sa", "");
		} catch (Exception ex1) {
			// close_mandant runs before the exception is thrown so the instance returns to its
			// closed state; it acts only if dbloha was set.
			close_mandant();
			throw make_exception("problem_by_db_open", ex1);
		}

		try {
			// When the script fails, dbloha is already open, so close_mandant shuts it down and
			// empties the temp directory before the error is passed on.
			dbloha.runScript(scr_new_mandant);
		} catch (Exception ex2) {
			close_mandant();
			throw make_exception("problem_by_script_new_mandant", ex2);
		}

		// a properties file for the new mandant is created.
		mandant_properties = new Properties();
		// mandant.filename records the future container name, which is the given name plus .sec.
		// _open_mandant and the save methods later overwrite it with the actual file name.
		File props = new File(mandant_temp_dir.getPath() + sep
				+ "mandant.properties");
		try {
			props.createNewFile();
			mandant_properties.setProperty("mandant.filename", name + ".sec");

			// Unlike the two steps above, a failure here does not close the database; the
			// exception leaves the new mandant open with dbloha set.
			FileOutputStream fos_props = new FileOutputStream(props);
			mandant_properties.store(fos_props, null);
			fos_props.close();
		} catch (Exception e) {
			throw make_exception("problem_by_saving_mandant_properties", e);
		}

		// have_changes true makes a brand-new mandant count as unsaved, and isNew lets callers
		// tell it apart from one loaded from a file.
		have_changes = true;
		isNew = true;
	}

	/**
	 * Returns a writable working directory, creating it if needed. It is the temp child of a
	 * subdirectory named by skm: under user.home with a dot-prefixed name on systems whose os.name
	 * contains linux (case ignored), and under java.io.tmpdir with a plain name elsewhere. Each
	 * level is checked the same way. An existing non-directory, a failed mkdir, or missing read or
	 * write rights each end in problem_by_creating_temp_directory.
	 */
	protected String get_temp_path() throws ModelException {
		String pfad;
		String skm;
		// os.name defaults to a single space here, so a missing property takes the non-Linux
		// branch.
		if (System.getProperty("os.name", " ").toLowerCase().contains("linux")) {
			pfad = System.getProperty("user.home");
			skm = ".skm";
		} else {
			pfad = System.getProperty("java.io.tmpdir");
			skm = "SKM";
		}

		File f = new File(pfad, skm);
		if (f.exists() && !f.isDirectory()) {
			throw make_exception("problem_by_creating_temp_directory",
					new Exception("" + skm + " exist but in't a directory"));
		} else if (!f.exists() && !(f.mkdir())) {
			throw make_exception("problem_by_creating_temp_directory",
					new Exception("can't create " + skm + ""));
		} else if (!(f.canRead() && f.canWrite())) {
			throw make_exception("problem_by_creating_temp_directory",
					new Exception("no rights to read and/or write to " + skm
							+ ""));
		} else {
			// The second level repeats the same three checks for the temp child, and that child's
			// path is the one returned.
			f = new File(f.getPath(), "temp");
			if (f.exists() && !f.isDirectory()) {
				throw make_exception("problem_by_creating_temp_directory",
						new Exception("" + skm
								+ "/temp exist but in't a directory"));
			} else if (!f.exists() && !(f.mkdir())) {
				throw make_exception("problem_by_creating_temp_directory",
						new Exception("can't create " + skm + "/temp"));
			} else if (!(f.canRead() && f.canWrite())) {
				throw make_exception("problem_by_creating_temp_directory",
						new Exception("no rights to read and/or write to " + skm
								+ "/temp"));
			}
			pfad = f.getPath();
		}
		return pfad;
	}

	/**
	 * Tries to open a mandant data base from the given file.
	 * 
	 * @return <code>0</code> if successful. <br>
	 *         <code>1</code> if the access to the data base is denied. <br>
	 *         <code>2</code> if the mandant file is encrypted but no
	 *         mandant's password was specified. <br>
	 *         <code>3</code> if an invalid mandant's password was specified.
	 * @exception ModelException
	 *                whether no valid file was given or an internal error is
	 *                caught
	 */
	public int open_mandant(File f, String username, String password,
			String file_password) throws ModelException {
		// username and password are required because _open_mandant passes them to the database
		// handler. file_password may be null, meaning none was supplied; for an encrypted file
		// that makes the method return 2.
		if (f == null) {
			throw make_exception("problem_by_open_mandant", new Exception(
					"f must be != null"));
		}
		if (username == null) {
			throw make_exception("problem_by_open_mandant", new Exception(
					"username must be != null"));
		}
		if (password == null) {
			throw make_exception("problem_by_open_mandant", new Exception(
					"password must be != null"));
		}
		// Any open mandant is closed first, without saving, so its temp directory and file lock
		// are released before the new file is read.
		close_mandant();
		// These fields are set before any check. They therefore hold the new file's values even
		// when the method later returns 2 or 3 or throws.
		dbfile = f;
		this.username = username;
		this.password = password;
		this.file_password = file_password;

		// Field for misc usage
		byte[] buffer = new byte[4096];
		// String of a full path to mandant's temp directory
		String pfad = get_temp_path() + sep;

		if (_DEBUG_) {
			System.out.println(f.getAbsolutePath());
		}

		// check_file_format reads the whole file once through a SHA digest and throws unless the
		// format marker and the stored digest match. It also leaves unrelated file data in buffer,
		// which is why the header is read again below.
		check_file_format(f, buffer);

		FileInputStream finp_stream;
		// Check whether the data base file was created with a newer version of
		// the model. In this case no open will be done to avoid inconsistency.
		try {
			// After skipping the three marker bytes, 81 bytes are read, laid out as follows.
			// buffer[0..28] holds the rest of the 32-character header text and buffer[29..48] the
			// five version numbers. buffer[49] holds the password marker, buffer[50..69] the
			// stored file digest and buffer[70..80] the 11 cipher parameter bytes. The stream is
			// then positioned at the encrypted data, where decrypt_files continues reading.
			finp_stream = new FileInputStream(f);
			finp_stream.skip(3);// '.read(buffer,0,buffer.length - len);'
			// does not work because
			// 'buffer' has wrong data at that
			// point
			finp_stream.read(buffer, 0, 81);

			String creator_engine = new String(buffer, 0, 29, "US-ASCII");
			int[] version = new int[5];
			byte[] tmp_byte = new byte[4];

			// Each version number takes four bytes, decoded little-endian by bytearr_to_int; for
			// example, the bytes 01 00 00 00 give 1.
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 29, 20);
			for (int i = 0; i < 5; i++) {
				bais.read(tmp_byte);
				version[i] = bytearr_to_int(tmp_byte);
			}
			bais.close();

			// The model's own version string is split at the dots into major and minor, and only
			// positions 2 and 3 of the stored numbers are compared with them. Example: model 1.0
			// against a file storing 1 and 2 there gives 1 == 1 and 0 < 2, so opening is refused.
			// A file storing 1 and 0, or 0 and 9, passes.
			StringTokenizer st = new StringTokenizer(get_model_version(), ".");
			int major = Integer.parseInt(st.nextToken());
			int minor = Integer.parseInt(st.nextToken());
			if (major < version[2] || (major == version[2] && minor < version[3])) {
				finp_stream.close();
				// The header text is reduced to its words joined by single spaces. The text
				// pack_mandant writes reduces to Base Edition, which is replaced by nothing, so
				// only other texts appear in the message.
				st = new StringTokenizer(creator_engine, " ", false);
				String truncated_ce = "";
				while (st.hasMoreTokens()) {
					truncated_ce += st.nextToken() + " ";
				}
				if (truncated_ce.equals("Base Edition ")) {
					truncated_ce = "";
				}

				// The message lists all five stored numbers in the form a.b.c.d (Build e).
				throw make_exception("mandants_version_is_newer_as_model",
						new Exception(" SECCOR Key Manager "
								+ truncated_ce + " "
								+ version[0] + "." + version[1] + "."
								+ version[2] + "." + version[3] + " (Build "
								+ version[4] + ") "));
			}
		} catch (Exception e) {
			// ModelException subtypes thrown inside the block, including the version error, pass
			// through unchanged. Anything else, such as an IOException, becomes
			// problem_by_open_mandant.
			if (e instanceof HSQLDB_Local_Model_Exception) {
				throw (HSQLDB_Local_Model_Exception) e;
			} else if (e instanceof ModelException) {
				throw (ModelException) e;
			}
			throw make_exception("problem_by_open_mandant", e);
		}

		// the file is encrypted, but no mandant's password was given
		byte decrypted = buffer[49];
		// pack_mandant writes 1 for a protected file and 0 otherwise, and any positive byte is
		// read as protected. When 2 is returned, no temp directory has been created yet, so
		// nothing has to be removed.
		if (decrypted > 0 && file_password == null) {
			try {
				finp_stream.close();
			} catch (IOException e) {
				throw make_exception("problem_by_open_mandant", e);
			}
			return 2;
		}

		// make_tmp_dir sets mandant_temp_dir to a new directory under the working path. The
		// decrypted zip and the unpacked database files all go there.
		make_tmp_dir(pfad);

		File temp_zipped_file = null;
		try {
			// The intermediate zip is created inside mandant_temp_dir, so emptying that directory,
			// on a wrong password or on close, also removes it.
			temp_zipped_file = File.createTempFile("dat", null, new File(
					mandant_temp_dir.getAbsolutePath()));
		} catch (Exception e) {
			throw make_exception("problem_by_open_mandant", e);
		}

		// decrypt_files closes finp_stream. When the decrypted digest does not match, it deletes
		// the temp directory and returns 3, and that value is passed straight to the caller.
		int ret_val = decrypt_files(buffer, finp_stream, temp_zipped_file);
		if (ret_val != 0) {
			return ret_val;
		}

		// Decompressing
		try {
			// The zip is deleted after unpacking; only the database files and mandant.properties
			// stay in the temp directory.
			unzip_files(temp_zipped_file);
			temp_zipped_file.delete();
		} catch (Exception ex1) {
			throw make_exception("problem_by_mandant_inflating", ex1);
		}

		// The result is 0, or 1 when the database rejects username and password. In the second
		// case the unpacked files stay so that retry_connect can try other credentials.
		return _open_mandant();
	}

	/**
	 * Validates a container file without decrypting it. The first 53 bytes are hashed with SHA and
	 * must start with the three-character ASCII marker. The next 20 bytes are the stored digest
	 * and are read with hashing switched off, and every later byte is hashed again. The resulting
	 * 20-byte SHA digest must equal the stored one. Fewer than 3 bytes or a wrong marker report a
	 * not-a-mandant error, 3 to 52 bytes a corrupt-or-foreign error, and a digest difference
	 * mandantfile_is_corrupt.
	 */
	protected void check_file_format(File f, byte[] buffer)
			throws ModelException {
		// Initialization of the MessageDigest Algorithm for SKM files with the
		// SHA hash algorithm
		long readed = 0;
		FileInputStream finp_stream;
		DigestInputStream diginp_stream;
		try {
			finp_stream = new FileInputStream(f);
			diginp_stream = new DigestInputStream(finp_stream,
					MessageDigest.getInstance("SHA"));
			readed = diginp_stream.read(buffer, 0, 53);
		} catch (Exception e) {
			throw make_exception("problem_by_open_mandant", e);
		}

		// readed counts the bytes seen so far and decides which error kind is reported.
		if (readed > 2) {
			try {
				if (new String(buffer, 0, 3, "US-ASCII").compareTo("SKM") != 0) {
					diginp_stream.close();
					throw make_exception("file_isnt_skm_mandant", null);
				} else if (readed < 53) {
					diginp_stream.close();
					throw make_exception(
							"file_is_corrupt_or_not_skm_mandant", null);
				}
			} catch (Exception e) {
				// The two exceptions thrown just above land in this catch; they are recognised by
				// type and rethrown, while an encoding error is wrapped.
				if (e instanceof HSQLDB_Local_Model_Exception) {
					throw (HSQLDB_Local_Model_Exception) e;
				}
				throw make_exception("problem_by_open_mandant", e);
			}
		} else {
			try {
				diginp_stream.close();
			} catch (IOException e) {
				throw make_exception("problem_by_open_mandant", e);
			}
			throw make_exception("file_isnt_skm_mandant", null);
		}

		// Testing the Digest: Calculation of a digest over the whole file
		// without the SKM header at the beginning and the file's digest
		// following it.
		byte[] file_data_digest = new byte[20];
		byte[] calculated_file_data_digest = null;
		try {
			// Switching the digest off keeps the stored 20 bytes out of the hash. This matches
			// pack_mandant, which writes its zero placeholder past the digest stream and
			// overwrites it afterwards.
			diginp_stream.on(false);
			readed += diginp_stream.read(file_data_digest);
			diginp_stream.on(true);

			// On a file stream, available() reports the bytes still unread, so the loop reads to
			// the end in buffer-sized chunks. This overwrites buffer, which open_mandant therefore
			// reads again.
			while (diginp_stream.available() > 0) {
				readed += diginp_stream.read(buffer);
			}

			calculated_file_data_digest = diginp_stream.getMessageDigest()
					.digest();

			if (_DEBUG_) {
				System.out.println("file_data_digest:            "
						+ bytes_to_string(file_data_digest));
				System.out.println("calculated_file_data_digest: "
						+ bytes_to_string(calculated_file_data_digest));
			}

			diginp_stream.close();
			finp_stream.close();
		} catch (Exception e) {
			// A failure while fewer than 100 bytes were read is reported as a corrupt or foreign
			// file; a later failure is reported as a general open problem.
			if (readed < 100) {
				throw make_exception(
						"file_is_corrupt_or_not_skm_mandant", e);
			}
			throw make_exception("problem_by_open_mandant", e);
		}

		if (calculated_file_data_digest == null
				|| calculated_file_data_digest.length < 20) {
			throw make_exception("problem_by_open_mandant", null);
		}

		// One differing byte among the 20 marks the file as corrupt. Both streams are already
		// closed at this point.
		for (int i = 0; i < 20; i++) {
			if (file_data_digest[i] != calculated_file_data_digest[i]) {
				throw make_exception("mandantfile_is_corrupt", null);
			}
		}
	}

	/**
	 * Same directory creation as in _open_new_mandant: a unique temp-file name is reserved under
	 * pfad, replaced by a directory of that name, and marked for removal at exit. The result goes
	 * into mandant_temp_dir, which all later steps of open_mandant use.
	 */
	protected void make_tmp_dir(String pfad) throws ModelException {
		// For the temporary mandant data base a temp directory is created,
		// which will be selfdestructed after the programs ends.
		try {
			mandant_temp_dir = File.createTempFile("skm", null, new File(pfad));
			String name = mandant_temp_dir.getName();
			mandant_temp_dir.delete();
			mandant_temp_dir = new File(pfad, name);
			mandant_temp_dir.mkdir();
			mandant_temp_dir.deleteOnExit();
		} catch (Exception e) {
			throw make_exception("problem_by_creating_temp_directory", e);
		}
	}

	/**
	 * Decrypts the container body that follows the header in finp_stream into temp_zipped_file and
	 * checks it. The first 20 decrypted bytes are the SHA digest of the zip, which pack_mandant
	 * encrypted in front of it. The rest is hashed while it is copied. The method returns 0 on a
	 * match and 3 on a mismatch, which is how a wrong file_password shows up.
	 */
	protected int decrypt_files(byte[] buffer, FileInputStream finp_stream,
			File temp_zipped_file) throws ModelException {
		// Initialization of the decrypting algorithm from the file header.
		byte[] alg_init = new byte[15];
		// The parameter bytes are rebuilt as a 15-byte array: four fixed leading values followed
		// by buffer[70..80]. Those 11 bytes are the ones pack_mandant took from offset 4 of its
		// encoded cipher parameters.
		alg_init[0] = 48;
		alg_init[1] = 13;
		alg_init[2] = 4;
		alg_init[3] = 8;
		for (int i = 4; i < 15; i++) {
			alg_init[i] = buffer[i + 66];
		}
		if (_DEBUG_) {
			System.out.println("alg_init:            "
					+ bytes_to_string(alg_init));
		}

		// Testing the ZipDigest: Calculation of a digest over the zipped files
		// without the zipfile's digest at the beginning.
		byte[] zipfile_data_digest = new byte[20];
		byte[] calculated_zipfile_data_digest = null;

		try {
			FileOutputStream fout_stream = new FileOutputStream(
					temp_zipped_file);

			// Without file_password the fixed built-in password is used, as in pack_mandant, so
			// unprotected files are encrypted too. String.getBytes() uses the platform default
			// charset on both sides.
			Key myKey = new SecretKeySpec(
					(file_password == null) ? "default password".getBytes()
							: file_password.getBytes(), "PBEWithMD5AndDES");
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			AlgorithmParameters algParams = AlgorithmParameters
					.getInstance("PBEWithMD5AndDES");
			algParams.init(alg_init);
			cipher.init(Cipher.DECRYPT_MODE, myKey, algParams);
			CipherInputStream cipinp_stream = new CipherInputStream(
					finp_stream, cipher);
			// A body shorter than 20 decrypted bytes cannot hold the zip digest and is rejected as
			// an open problem.
			int len = cipinp_stream.read(zipfile_data_digest);
			if (len < 20) {
				cipinp_stream.close();
				fout_stream.close();
				throw make_exception("problem_by_open_mandant", null);
			}
			DigestInputStream diginp_stream = new DigestInputStream(
					cipinp_stream, MessageDigest.getInstance("SHA"));

			// The copy loop treats an IOException like the end of the data: it stops, and the
			// bytes copied so far are still checked against the digest. A failed decryption
			// therefore normally ends as return value 3 rather than as an exception.
			while (true) {
				try {
					len = diginp_stream.read(buffer);
					if (len < 1) {
						break;
					}
				} catch (IOException ioEx) {
					break;
				}
				fout_stream.write(buffer, 0, len);
			}

			calculated_zipfile_data_digest = diginp_stream.getMessageDigest()
					.digest();

			diginp_stream.close();
			cipinp_stream.close();
			finp_stream.close();
			fout_stream.close();
		} catch (Exception e) {
			if (e instanceof HSQLDB_Local_Model_Exception) {
				throw (HSQLDB_Local_Model_Exception) e;
			}
			throw make_exception("problem_by_open_mandant", e);
		}

		if (calculated_zipfile_data_digest == null
				|| calculated_zipfile_data_digest.length < 20) {
			temp_zipped_file.delete();
			throw make_exception("problem_by_open_mandant", null);
		}

		if (_DEBUG_) {
			System.out.println("zipfile_data_digest:            "
					+ bytes_to_string(zipfile_data_digest));
			System.out.println("calculated_zipfile_data_digest: "
					+ bytes_to_string(calculated_zipfile_data_digest));
		}

		// a digest mismatch means a wrong mandant's password
		for (int i = 0; i < 20; i++) {
			// On a mismatch, the whole temp directory, including the partial zip, is emptied and
			// deleted before 3 is returned. mandant_temp_dir still names the removed directory
			// afterwards.
			if (zipfile_data_digest[i] != calculated_zipfile_data_digest[i]) {
				clear_directory(mandant_temp_dir);
				mandant_temp_dir.delete();
				return 3;
			}
		}
		return 0;
	}

	/**
	 * Unpacks every entry of the decrypted zip into mandant_temp_dir under its entry name and
	 * marks each file for deletion at exit. Entries are written flat. A name with a subdirectory
	 * needs that directory to exist; otherwise FileOutputStream fails and the error becomes
	 * problem_by_mandant_inflating.
	 */
	protected void unzip_files(File temp_zipped_file) throws ModelException {
		try {
			byte[] buf = new byte[4096];
			FileInputStream finp_stream = new FileInputStream(temp_zipped_file);
			ZipInputStream in = new ZipInputStream(finp_stream);
			ZipEntry entry;
			FileOutputStream out;
			File f;
			String base_path = mandant_temp_dir.getCanonicalPath()
					+ File.separator;
			while ((entry = in.getNextEntry()) != null) {
				f = new File(mandant_temp_dir.getPath() + sep
						+ entry.getName());
				// Each target's canonical path must begin with the canonical temp directory plus a
				// separator. An entry such as ../x resolves outside it and ends the unpacking with
				// an IOException, which is wrapped like any other failure.
				if (!f.getCanonicalPath().startsWith(base_path)) {
					in.close();
					finp_stream.close();
					throw new IOException("zip entry outside of directory: "
							+ entry.getName());
				}
				out = new FileOutputStream(f);
				int len = 0;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.close();
				f.deleteOnExit();
				in.closeEntry();
			}
			in.close();
			finp_stream.close();
		} catch (Exception ex1) {
			throw make_exception("problem_by_mandant_inflating", ex1);
		}
	}

	/**
	 * Finishes opening once the files are unpacked: it derives dbname from the file name, loads
	 * and updates mandant.properties, and connects to the database. It returns 0, or 1 when the
	 * handler's SQLException says Access is denied; dbloha then stays null, as retry_connect
	 * requires.
	 */
	protected int _open_mandant() throws ModelException {
		// dbname is the file name without its last extension. Example: plan.v2.sec gives the
		// tokens plan, v2 and sec, lastIndexOf(sec) is 8, so the substring up to 7 is plan.v2. A
		// name with no dot, or one like .sec that yields a single token, is used whole.
		StringTokenizer st = new StringTokenizer(dbfile.getName(), ".");
		if (st.countTokens() != 1) {
			String end = null;
			while (st.hasMoreTokens()) {
				end = st.nextToken();
			}
			dbname = dbfile.getName();
			dbname = dbname.substring(0, dbname.lastIndexOf(end) - 1);
		} else {
			dbname = dbfile.getName();
		}

		mandant_properties = new Properties();
		File props = new File(mandant_temp_dir.getPath() + sep
				+ "mandant.properties");
		try {
			// A properties file from the zip is loaded when present; a container without one
			// starts with empty properties.
			if (props.exists()) {
				FileInputStream fis_props = new FileInputStream(props);
				mandant_properties.load(fis_props);
				fis_props.close();
			}
		} catch (Exception ex4) {
			throw make_exception("problem_by_opening_mandant_properties", ex4);
		}

		try {
			if (!props.exists()) {
				props.createNewFile();
			}
			// mandant.filename is overwritten with the name of the file actually opened, so a
			// container renamed on disk records its current name.
			mandant_properties.setProperty("mandant.filename", dbfile.getName());

			FileOutputStream fos_props = new FileOutputStream(props);
			mandant_properties.store(fos_props, null);
			fos_props.close();
		} catch (Exception ex5) {
			throw make_exception("problem_by_saving_mandant_properties", ex5);
		}

		try {
			dbloha = new HSQLDB_Local_Handler(mandant_temp_dir.getPath() + sep
					+ "mandant_db", username, password);
			// mandant_db.properties is the database's own settings file from the unpacked set.
			// When its hsqldb.script_format is anything other than 3, or missing, the script
			// format is switched to COMPRESSED and committed.
			Properties db_props = new Properties();
			db_props.load(new FileInputStream(mandant_temp_dir.getPath() + sep
					+ "mandant_db.properties"));
			if (db_props.getProperty("hsqldb.script_format", "").compareTo("3") != 0) {
				dbloha.update("SET SCRIPTFORMAT COMPRESSED");
				dbloha.update("COMMIT");
			}
		} catch (SQLException ex2) {
			// Only the exact message Access is denied counts as bad credentials and is returned as
			// 1. Any other SQLException, or any other exception, becomes problem_by_db_open. The
			// unpacked files stay in place in every case.
			if ("Access is denied".equals(ex2.getMessage())) {
				return 1;
			}
			throw make_exception("problem_by_db_open", ex2);
		} catch (Exception ex3) {
			throw make_exception("problem_by_db_open", ex3);
		}

		return 0;
	}

	/**
	 * Serves for the given mandant data base to be closed. If no data base is
	 * open, the method is ignored.<br>
	 * 
	 */
	public void close_mandant() throws ModelException {
		// file_password is cleared first, so a mandant opened or created later starts without it
		// unless one is given again.
		if (dbloha != null) {
			file_password = null;

			try {
				// When shutdown throws, the finally block still clears dbloha and dbfile. The
				// exception then leaves before the temp directory is emptied, the flags are reset
				// and the file lock is released.
				dbloha.shutdown();
			} catch (Exception ex) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_db_shutdown", ex);
			} finally {
				dbloha = null;
				dbfile = null;
			}

			// The directory is emptied first because File.delete removes only empty directories.
			clear_directory(mandant_temp_dir);
			mandant_temp_dir.delete();

			have_changes = false;
			isNew = false;

			// Asks the controller to release its lock on the mandant file; mandant_save_as takes a
			// new lock through lock_mandantfile when it switches files.
			my_controll.remove_mandantfiles_lock();
		}
	}

	/**
	 * Deletes everything below directory, depth first: subdirectories are emptied by recursion and
	 * then deleted along with the files. The directory itself stays, and a path that is not a
	 * directory is left alone.
	 */
	protected void clear_directory(File directory) {
		if (directory.isDirectory()) {
			File[] files_to_delete = directory.listFiles();
			for (int i = 0; i < files_to_delete.length; i++) {
				if (files_to_delete[i].isDirectory()) {
					clear_directory(files_to_delete[i]);
				}
				files_to_delete[i].delete();
			}
		}
	}

	/**
	 * @return the current mandant data base's file name
	 */
	public String getMandantName() {
		return dbname;
	}

	/**
	 * Saves the current mandant data base with another file name specified as
	 * argument.
	 * 
	 * @param f
	 *            file name of the file
	 */
	public void mandant_save_as(File f) throws ModelException {
		// The asserts only run when assertions are enabled. Without them, a null dbloha skips both
		// branches below and nothing is saved.
		assert (f != null);
		assert (dbloha != null);
		// Saving under a different file switches the mandant to that file, in this order: the
		// database is shut down and the old file's lock released. The new file is then locked in
		// writable mode, and dbfile, dbname and mandant.filename are updated. Finally pack_mandant
		// writes the container and the database is reopened. A new mandant always takes this
		// branch, because its dbfile is null.
		if (!f.equals(dbfile) && dbloha != null) {
			// switch over to the new mandant data base file
			try {
				// Close the current mandant data base...
				dbloha.shutdown();
				// dbloha is nulled right after shutdown. If a later step fails before the
				// reconnect, the instance stays without a handler and mandant_is_opened reports
				// false.
				dbloha = null;
				my_controll.remove_mandantfiles_lock();
			} catch (Exception ex) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_db_shutdown", ex);
			}
			// ...and lock the new mandant file
			my_controll.set_readonly_mode(false);
			my_controll.lock_mandantfile(f);
			dbfile = f;
			// as in _open_mandant, only the last extension is taken off
			StringTokenizer st = new StringTokenizer(dbfile.getName(), ".");
			// Examples: new.sec gives new; a name without a dot, or .sec, yields a single token
			// and is kept whole.
			dbname = dbfile.getName();
			if (st.countTokens() > 1) {
				dbname = dbname.substring(0, dbname.lastIndexOf('.'));
			}
			try {
				File props = new File(mandant_temp_dir.getPath() + sep
						+ "mandant.properties");
				if (!props.exists()) {
					props.createNewFile();
				}
				mandant_properties.setProperty("mandant.filename",
						dbfile.getName());

				FileOutputStream fos_props = new FileOutputStream(props);
				mandant_properties.store(fos_props, null);
				fos_props.close();
			} catch (Exception ex4) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_saving_mandant_properties", ex4);
			}
			// pack_mandant writes the new file while the database is shut down, from the files in
			// mandant_temp_dir and with the current file_password.
			pack_mandant();
			try {
				dbloha = new HSQLDB_Local_Handler(mandant_temp_dir.getPath()
						+ sep + "mandant_db", username, password);
			} catch (Exception ex3) {
				throw new HSQLDB_Local_Model_Exception("problem_by_db_open",
						ex3);
			}
			// After a successful switch the mandant counts as saved and no longer new.
			have_changes = false;
			isNew = false;
		} else if (dbloha != null) {
			// Saving to the current file keeps the database open and goes through mandant_save.
			mandant_save();
		}
		if (_DEBUG_) {
			System.out.println(f.getAbsolutePath());
		}
	}

	/**
	 * Writes the open mandant back to dbfile. The handler is asked to checkpoint, mandant.filename
	 * is stored, and pack_mandant rebuilds the whole container. It needs an open database and a
	 * dbfile; a freshly created mandant only gets a dbfile from mandant_save_as.
	 */
	public void mandant_save() throws ModelException {
		try {
			dbloha.checkpoint();
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_db_checkpoint", e);
		}

		try {
			File props = new File(mandant_temp_dir.getPath() + sep
					+ "mandant.properties");
			if (!props.exists()) {
				props.createNewFile();
			}
			mandant_properties.setProperty("mandant.filename", dbfile.getName());

			FileOutputStream fos_props = new FileOutputStream(props);
			mandant_properties.store(fos_props, null);
			fos_props.close();
		} catch (Exception ex4) {
			throw new HSQLDB_Local_Model_Exception(
					"problem_by_saving_mandant_properties", ex4);
		}

		pack_mandant();

		have_changes = false;
		isNew = false;
	}

	public String get_mandants_password() {
		return file_password;
	}

	/**
	 * The new password takes effect at the next save, when pack_mandant encrypts with it and sets
	 * the header marker. null goes back to the built-in password and marker 0. have_changes is set
	 * even when the value does not change.
	 */
	public void set_mandants_password(String new_password) {
		file_password = new_password;
		have_changes = true;
	}


    /**
     * Meant for the state open_mandant leaves after returning 1. It connects again to the database
     * already unpacked in mandant_temp_dir, so nothing is decrypted twice, and keeps the
     * credentials only when the connection succeeds.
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
            this.username = username;
            this.password = password;
            return true;
        }
        catch (SQLException ex1)
        {
        	// Only an SQLException whose message is exactly "Access is denied" yields false;
        	// every other failure is wrapped in HSQLDB_Local_Model_Exception.
        	if ("Access is denied".equals(ex1.getMessage()))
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

    public boolean mandant_is_opened()
    {
        if (dbloha == null)
            return false;
        else
            return true;
    }
    
	/**
	 * mandant_properties is only set once a mandant has been created or opened; before that there
	 * is no properties object to read from.
	 */
	public String get_mandant_property(String key, String default_value)
	{
		return mandant_properties.getProperty(key, default_value);
	}
	
	/**
	 * have_changes is set only when the stored value actually changes. A null value for an absent
	 * key does nothing; for a present key it removes the key.
	 */
	public void set_mandant_property(String key, String value) 
	{
		// Example: with the key absent, setting x stores it and marks a change. Repeating the same
		// call finds equal values and returns without marking. Setting null then removes the key
		// and marks a change again. The change stays in memory until a save stores
		// mandant.properties and pack_mandant packs it.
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
			if (value == null)
				mandant_properties.remove(key);
			else
				mandant_properties.setProperty(key, value);
			have_changes = true;
		}
	}

	/**
	 * Builds person_filter, the condition text that mandant_have_persons and get_list_of_persons
	 * put after WHERE, from the non-null patterns. Each pattern is used with LIKE, so the caller
	 * supplies wildcards such as % and _, and single quotes are doubled. binding_mode true joins
	 * the conditions with AND, false with OR. Passing only nulls removes the filter.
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
			// Conditions appear in a fixed order, not in the order of the arguments. Example with
			// binding_mode true, vorname J% and name M%: the filter becomes UCASE(P.Vorname) LIKE
			// UCASE('J%') AND UCASE(P.Name) LIKE UCASE('M%'), with a leading space so it can
			// follow WHERE directly.
			String BOUNDS_WITH = binding_mode ? AND : OR;
			boolean have_already_parameters = false;
			
			if (person_nr_pattern != null)
			{
				// Personal numbers are kept in their own table, so they are matched through a
				// subquery on PersonalNummer. Names and forenames are compared without regard to
				// case; personal numbers and group ids are compared as given.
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
				// Person_PG_Zuordnung is matched on its ID column, which holds the person's ID, as
				// get_group also treats it.
				person_filter += " P.ID IN (SELECT ID FROM Person_PG_Zuordnung WHERE PGruppe_ID LIKE '" + gruppe_pattern.replace("'", "''") + "')";
			}
		}
	}
	
	/**
	 * Same as the five-pattern version plus medium_name_pattern, which is added last. It matches
	 * persons who own a key whose Name, or a code whose Beschreibung, fits the pattern without
	 * regard to case.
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
            String BOUNDS_WITH = binding_mode ? AND : OR;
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
				// The UNION of key owners and code owners gives the person IDs, so a person
				// matches when either medium fits.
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
	 * Widest variant. It adds combi codes to the medium search and one condition each for
	 * Person_Abteilung, Person_Kostenstelle, Person_PLZ, Person_Ort, Person_Telefon, Person_EMail
	 * and Person_Notiz, each as a subquery on the person ID. All thirteen patterns null removes
	 * the filter.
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
			String BOUNDS_WITH = binding_mode ? AND : OR;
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
				// The medium pattern searches four sources united: key names, code descriptions,
				// combi-code descriptions, and the names of KombiCode_Schluessel rows that a combi
				// code refers to through Key_ID.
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
				person_filter += " P.ID IN (SELECT Person_ID FROM Person_Notiz WHERE Notiz LIKE '" + notiz.replace("'", "''") + "')";
			}
		}
	}
	
	/**
	 * Builds lock_filter for get_list_of_locks, which refers to Schloss as S. name is matched with
	 * LIKE without regard to case. have_timefunctions, prog_key_assigned and initialized are
	 * tri-state: null ignores them, while true or false selects IN or NOT IN (=true or =false for
	 * initialized). group_id limits the result to members of that lock group.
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
	        String BOUNDS_WITH = binding_mode ? AND : OR;
	        boolean have_already_parameters = false;
	        
	        // Any of nummer, amount_memory, isEMAcompatible, is_multirow, datas_are_modified or
	        // datas_are_loaded being non-null throws the unchecked NotFullImplementedException. By
	        // then lock_filter has already been set to an empty string.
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
	            // Example: have_timefunctions FALSE in OR mode together with name A% gives
	            // UCASE(S.Bezeichnung) LIKE UCASE('A%') OR S.ID NOT IN (SELECT ID FROM
	            // Schloesser_mit_ZF). Locks named A-something, or locks without time functions,
	            // then match.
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
	 * The limits are only reported; no insert method here compares a count with them, so checking
	 * counts such as mandant_have_persons against them is left to the caller.
	 */
	public int get_max_amount_persons()
	{
	    return MAX_AMOUNT_PERSONS;
	}
    
    public int get_max_amount_locks()
    {
        return MAX_AMOUNT_LOCKS;
    }
    
    public int get_max_amount_lockgroups()
    {
        return MAX_AMOUNT_LOCKGROUPS;
    }
    
    public int get_max_amount_codes()
    {
    	return MAX_AMOUNT_CODES;
    }
    
    public int get_max_amount_keys()
    {
    	return MAX_AMOUNT_KEYS;
    }

    public int get_max_amount_masterkeys()
    {
    	return MAX_AMOUNT_MASTERKEYS;
    } 
    
	/**
	 * Only this count applies person_filter; the lock and lock group counts ignore any filter. Any
	 * exception, including a null dbloha, is thrown as a ModelException.
	 */
	public int mandant_have_persons() throws ModelException
    {
        int answer = 0;
        // person_filter starts with a space, so with a filter set the query reads SELECT COUNT(*)
        // FROM Person AS P WHERE UCASE(P.Name) and so on. Without a filter every person is
        // counted.
        String query_str = "SELECT COUNT(*) FROM Person AS P" + (person_filter != null ? " WHERE" + person_filter : "");
        try
        {
	        ResultSet rs = dbloha.query(query_str);
	        rs.next();
	        answer = rs.getInt(1);
        }
        catch(Exception e)
        {
            throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_persons", e);
        }
        return answer;
    }
	
    public int mandant_have_locks() throws ModelException
    {
        int answer = 0;
        try
        {
	        // Counts every lock. get_list_of_locks and get_lock use this count only to skip their
	        // query when it is zero.
	        ResultSet rs = dbloha.query("SELECT COUNT(*) FROM Schloss");
	        rs.next();
	        answer = rs.getInt(1);
        }
        catch(Exception e)
        {
            throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_locks", e);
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
            throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_lockgroups", e);
        }
        return answer;
    }
	
    /**
     * Both hold the condition text built by the set_*_filter methods until the next such call;
     * null means no filter. _init takes them over along with the other state.
     */
    protected String person_filter;
    protected String lock_filter;

/*
 * Every reader follows the same rule: a failed query is thrown as HSQLDB_Local_Model_Exception, so
 * 0 or an empty list always means that nothing was found.
 */


    /**
     * Returns 0 when there are no week profiles.
     */
    public int mandant_have_weekprofiles() throws ModelException {
        int answer = 0;
        try {
            ResultSet rs = dbloha.query("SELECT COUNT(ID) FROM Wochenprofil");
            rs.next();
            answer = rs.getInt(1);
        } catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_weekprofiles", e);
		}

        return answer;
    }

    /**
     * Returns 0 when there are no lock-day profiles.
     */
    public int mandant_have_lockdayprofiles() throws ModelException {
        int answer = 0;
        try {
            ResultSet rs = dbloha.query("SELECT COUNT(ID) FROM Sperrtagesprofil");
            rs.next();
            answer = rs.getInt(1);
        } catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_lockdayprofiles", e);
		}

        return answer;
    }

    /**
     * Returns Lock objects for all locks that match lock_filter, or an empty list without a query
     * when the mandant has no lock. Each lock is joined to its Schloss_Speicher row through
     * Speichergroesse, so a lock whose size has no such row does not appear.
     */
    public ArrayList get_list_of_locks(boolean changes_first) throws ModelException {

        ArrayList locks = new ArrayList();

        if (mandant_have_locks() > 0) {

            // lock_filter is appended in parentheses after "AND", so the parts of an OR filter do
            // not escape the join condition. A lock with several ProgrammierSchluessel_Schloss rows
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
            + (lock_filter != null ? (" AND (" + lock_filter + ") ") : "")
            + "ORDER BY ";
            // With changes_first, ascending order on NOT datas_are_modified puts FALSE first.
            // Locks with datas_are_modified true therefore lead, and each part is sorted by
            // Bezeichnung.
            if (changes_first) {
                query_str += "NOT S.datas_are_modified, ";
            }
            query_str += "S.Bezeichnung";

            if (_DEBUG_) System.out.println(query_str);

            // Column positions in the select list above; they have to change together with it.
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
                    // therefore gets false for time functions and zero profile counts, and one
                    // without a programming key gets key id 0.
                    locks.add( new Lock(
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
                throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_locks", e);
            }

        }
        if (_DEBUG_) {
            System.out.println("****************");
        }
        return locks;
    }

    public ArrayList get_list_of_lockMajorGroups() throws ModelException {

        ArrayList lockMajorGroups = new ArrayList();

        String query_str = "SELECT ID, Name FROM Gebaeude ORDER BY Name";

        try {
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                lockMajorGroups.add( new LockMajorGroup(rs.getInt(1), rs.getString(2)) );
            }

        } catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_lockMajorGroups", e);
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

        assert major_group_id > 0;
        ArrayList lockGroups = new ArrayList();

        // Only groups linked to the given major group through Gebaeude_Schlossgruppen_Zuordnung
        // are returned. major_group_id is inserted into the query as a number.
        String query_str = "SELECT S.ID, S.Name FROM " + "Schlossgruppen AS S, Gebaeude_Schlossgruppen_Zuordnung AS Z "
        + "WHERE Z.Gebaeude_ID=" + major_group_id + " AND S.ID=Z.SchlossGr_ID " + "ORDER BY S.Name";

        try {
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                lockGroups.add( new LockGroup(rs.getInt(1), rs.getString(2)) );
            }

        } catch (Exception e) {
            throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_lockgroups", e);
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

        // Returns one Person per result row, sorted by name and forename and limited by
        // person_filter. The LEFT JOINs multiply rows, so a person with two keys, or with a key
        // and a code, appears once per combination.
        if (mandant_have_persons() > 0) {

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
                boolean medium_deactivated = false;
                while (rs.next()) {

                    // The deactivation flag follows the first medium found in the order key, code,
                    // combi code. It is true when that medium has a block entry in its Sperre
                    // table. Example: a row with a key and no key block reports false, even if the
                    // same row's code is blocked.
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
                    pn = pn == null ? "" : pn;

                    // The medium shown is fetched separately for each row by get_persons_medium,
                    // which prefers a key over a code and does not look at combi codes. A person
                    // with neither gets a placeholder Medium with id 0, a name of one space and
                    // type 1.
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
                throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_persons", e);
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

        String query_str = "SELECT ID, Name FROM PersonenGruppenGruppe ORDER BY Name";

        try {
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                personMajorGroups.add( new PersonMajorGroup(rs.getInt(1), rs.getString(2)) );
            }

        } catch (Exception e) {
            throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_personMajorGroups", e);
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

        assert major_group_id > 0;

        ArrayList personGroups = new ArrayList();

        // Person groups belong to a major group through their PGG_ID column.
        String query_str = "SELECT ID, Name FROM Personengruppe WHERE PGG_ID="+major_group_id+" ORDER BY Name";

        try {
            ResultSet rs = dbloha.query(query_str);
            while (rs.next()) {
                personGroups.add( new PersonGroup(rs.getInt(1), rs.getString(2)) );
            }

        } catch (Exception e) {
            throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_persongroups", e);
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

    /**
     * Collects a person's permissions. Lock-group rows come first, marked with type byte 2 and
     * named group (major group), followed by single-lock rows with type byte 1. Two views are
     * created for the duration of the call and dropped afterwards, on the success path and the
     * failure path alike.
     */
    public ArrayList get_person_locks_permissions(int person_id) throws ModelException {

        assert person_id > 0;
        ArrayList locks_permissions = new ArrayList();

        // The view gives one row for this person. permanentable is TRUE exactly when the person
        // has a key assignment and no code assignment, and FALSE otherwise.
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


        try {
            dbloha.update(VIEW_SchlossGr_hat_ZF);

            dbloha.update(view_PhPM);

            // For group rows the eighth constructor argument is the constant true, while
            // single-lock rows pass the lock's ist_EMA_kompatibel. Example name: group North in
            // major group B1 becomes North (B1).
            ResultSet rs = dbloha.query(query_str1);
            while (rs.next()) {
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

            rs = dbloha.query(query_str2);
            while (rs.next()) {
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


            // Both views are dropped and the change committed, so the next call can create them
            // again under the same names.
            dbloha.update("DROP VIEW Person_hat_Permanentable_Medium IF EXISTS");
            dbloha.update("DROP VIEW SchlossGr_hat_ZF IF EXISTS");
            dbloha.update("COMMIT");


        } catch (Exception e) {
            // The cleanup has its own try so that a failing drop is printed without replacing the
            // original exception, which is thrown afterwards.
            try {
                dbloha.update("DROP VIEW Person_hat_Permanentable_Medium IF EXISTS");
                dbloha.update("DROP VIEW SchlossGr_hat_ZF IF EXISTS");
                dbloha.update("COMMIT");
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            throw new HSQLDB_Local_Model_Exception("problem_by_get_person_locks_permissions", e);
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

    /**
     * Same structure as get_person_locks_permissions, but for a person group. Here the view and
     * DROP statements are run through dbloha.query, and the returned ResultSets are not read.
     */
    public ArrayList get_persongroup_locks_permissions(int persongroup_id) throws ModelException {

        assert persongroup_id > 0;
        ArrayList permissions = new ArrayList();

        // permanentable is TRUE only when the group has members and every member has a key without
        // a code. Y holds the group if some member is not in X, the set of key-only persons, or if
        // the group has no members at all. TRUE is chosen when Y has no row.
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
            ResultSet rs = dbloha.query(VIEW_SchlossGr_hat_ZF);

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

            throw new HSQLDB_Local_Model_Exception("problem_by_get_persongroup_locks_permissions", e);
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


/*
 * HSQLDB-backed model. Among others it reads lock permissions, groups, week and
 * lock-day profiles and access codes, and checks and performs the creation or
 * renaming of codes.
 */

	
	public
	ArrayList
	get_lock_persons_permissions(int lock_id) throws ModelException{
		
		// Lists every person assignment of one lock, sorted by the person's name and forename.
		// Each row gives the assignment id and person id, whether the lock has time functions, and
		// the week and lock-day profile ids (0 when none). It also gives ist_EMA_kompatibel,
		// permanentable (TRUE when the person has a key and no code) and Permanent.
		assert(lock_id>0);
		
		ArrayList persons_permissions = new ArrayList();
		String query_str =   "SELECT "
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
		
		try {
			ResultSet rs=dbloha.query(query_str);
			while (rs.next())
					persons_permissions.add(new Lock_Persons_Permission(rs.getInt(1), (byte) 1, rs.getInt(2), rs.getBoolean(3), rs.getInt(4), rs.getInt(5), rs.getBoolean(6), rs.getBoolean(7), rs.getBoolean(8)));
			return persons_permissions;
		} catch (Exception e) {
			throw new HSQLDB_Local_Model_Exception("problem_by_get_lock_persons_permissions", e);
		}
	}

	public
	ArrayList
	get_lockgroup_persons_permissions(int lockgroup_id) throws ModelException{
		throw new ModelException("", new UnsupportedOperationException());
	}
	
	public			
	PersonGroup
	get_group(int person_id) throws ModelException
	{
		// Returns the first group found for the person, named as major group: group, for example
		// Staff: Night, or null when the person belongs to none. Person_PG_Zuordnung.ID holds the
		// person's ID here.
		assert(person_id>0);
		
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
		catch (Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_get_group", e);}
		if(_DEBUG_)
			System.out.println("Person ist keiner Gruppe zugeordnet.");
		// null means no group was found.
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
		catch (Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_weekprofiles", e);}
		
		if(_DEBUG_){
			for(Iterator i = wplist.iterator(); i.hasNext();) System.out.println(i.next());
			System.out.println("$$$$$$$$$$$$");
		}
		return wplist;
	}
	
	public					
	ArrayList
	get_weekprofiles_for_lock(int lock_id)throws ModelException{

		// Returns the distinct week-profile ids, as Integer objects, used by this lock's
		// assignments whose person still has a usable medium. A usable medium is a key without a
		// block entry, or a code that is neither blocked nor deleted. Persons without such a
		// medium do not contribute.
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
		catch (Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_lockdayprofiles", e);}

		if(_DEBUG_){
			for(Iterator i = stplist.iterator(); i.hasNext();) System.out.println(i.next());
			System.out.println("############");
		}
		return stplist;
	}
	
	public
	ArrayList
	get_yearprofiles_for_lock(int lock_id)throws ModelException{

		// Same selection as get_weekprofiles_for_lock, applied to the lock-day profiles in
		// Person_Schloss_Sperrtagesprofil.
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
		// Counts only codes that are not deleted.
		int answer=0;
		try{
			String query="SELECT COUNT(*) FROM Code WHERE Deleted_on IS NULL";
			
			ResultSet rs=dbloha.query(query);
			rs.next();
			answer=rs.getInt(1);
			} catch (Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_codes", e);}
		
		return answer;
	}
	
	public			
	ArrayList
	get_list_of_access_codes(boolean free_codes, boolean assigned_codes, boolean deactivated_codes, byte sort_by) throws ModelException{
		
		// Lists active codes that are not in Shared_Code, selected by three flags. free true
		// starts from all codes, removing assigned unblocked ones unless assigned_codes and
		// blocked ones unless deactivated_codes. free false with assigned true takes the assigned
		// codes, dropping blocked ones unless deactivated_codes. Only deactivated true takes the
		// blocked codes, and all false returns an empty list without a query. Example: true,
		// false, false yields codes that are neither assigned nor blocked.
		assert(sort_by==10 || sort_by==20 || sort_by==11 || sort_by==1);
		
		ArrayList codes = new ArrayList();
		String query_str =   "SELECT C.ID, C.Beschreibung, C.Code, LENGTH(C.Code) AS CodeLaenge, C.Visible, CASE COALESCE(A.Assigned_to_name, '') WHEN '' THEN FALSE ELSE TRUE END AS Assigned, A.Assigned_to_name, A.Assigned_to_forename, "
			+ "CASE COALESCE(D.Code_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS Deactivated, D.Sperrdatum "
			+ "FROM Code AS C "
			+ "LEFT JOIN (SELECT Z.Code_ID, P.Name AS Assigned_to_name, P.Vorname AS Assigned_to_forename FROM Person_Code_Zuordnung AS Z, Person AS P WHERE Z.Person_ID=P.ID) AS A ON C.ID=A.Code_ID "
			+ "LEFT JOIN (SELECT Code_ID, Sperrdatum FROM Person_Code_Sperre) AS D ON C.ID=D.Code_ID "
			+ "WHERE C.Deleted_on IS NULL AND C.ID NOT IN (SELECT Code_ID FROM Shared_Code) ";
		
		if(free_codes)
		{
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
		
		if(query_str!=null){
			// sort_by 1 sorts by description, 10 by the owner's name, 20 by code length and then
			// code, and 11 by blocked state and then block date.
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
					// A code counts as assigned when its owner's name is not empty, and the owner
					// is shown as name, forename. The block date is converted from the Sperrdatum
					// timestamp.
					codes.add(new AccessCode(
					        rs.getInt(1),
							rs.getString(2),
							rs.getString(3),
							rs.getBoolean(5),
							rs.getBoolean(6) ? rs.getString(7) + ", " + rs.getString(8) : null,
							rs.getBoolean(9) ? new Date(rs.getTimestamp(10).getTime()) : null,
							null
							/* deleted_on-value is currently not in use */ ) );}
			} catch (Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_access_codes", e);}
		}
		if(_DEBUG_){
			for(Iterator i = codes.iterator(); i.hasNext();) System.out.println(i.next());
			System.out.println("************");
		}
		return codes;
	}

	public			
	AnswerToCheckPrecondition 
	check_new_code_precondition(String name, String code) throws ModelException{
		
		// Decides whether a new code with this name and digits may be created. It answers with a
		// number and the clashing object: 1005 or 1006 for a combi code, 1004 for an active code
		// with the same name, 1000 to 1003 for matching codes, and 0 when nothing clashes. The
		// checks run in that order and the first hit answers.
		assert(name!=null);
		assert(code!=null);
		
		if(_DEBUG_) System.out.println("\"" + name + "\" \"" + code + "\"");
		
		//truncated code substrings
		String code_part1 = (code.length() > 4) ? code.substring(0, 4): null;
		// The LIKE conditions catch prefix overlap in both directions. Example: for 123456 they
		// match codes starting with 123456, and codes equal to 1234 or 12345. A code of four
		// characters or fewer gets no prefix parts.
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
			((code_part2!=null)      ? " OR K.Code LIKE '" + code_part2.replace("'", "''") + "'" :"");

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
				// Only the first matching combi code is examined. Without ORDER BY, which one that
				// is depends on the database's row order.
				rs=dbloha.query(query_kombis);
				//erst:: Kombi-Code?
				if(rs.next()){
					{
						MediumType mt;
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
				// The answer is 1005 when the combi code equals the new code, and 1006 when it is
				// longer, that is, when the new code is a prefix of it. A shorter combi code lets
				// the checks continue.
				if(kc!=null)
					if(kc.get_code().equals(code))
						return new AnswerToCheckPrecondition(1005,kc);
					else if(kc.get_code().length()>code.length())
						return new AnswerToCheckPrecondition(1006,kc);
			
			
			//als nächstes: gleichlauteder Name?
				rs=dbloha.query(query_codes + query_same_name);
				// A code with the same description answers 1004 only while it is not deleted; a
				// deleted namesake does not block the name.
				if(rs.next()){
					c=new AccessCode(
					        rs.getInt(1),
							rs.getString(2),
							rs.getString(3), rs.getBoolean(4),
							rs.getBoolean(5) ? rs.getString(6) + ", " + rs.getString(7) : null,
							rs.getBoolean(8) ? new Date(rs.getTimestamp(9).getTime()) : null,
							rs.getBoolean(10) ? new Date(rs.getTimestamp(11).getTime()) : null);
					if(!c.is_deleted()) return new AnswerToCheckPrecondition(1004, c);
				}

			//dann: String einfach in der Datenbank da? Erkennung, dass dieser String ein Prefix eines anderen in der DB ist?
				rs=dbloha.query(query_codes + query_like_codes);					
				AccessCode same_old_code = null; 
				c = null;
				// The loop stops at the first active code. Deleted codes before it are passed
				// over, remembering one whose code equals the new one exactly. Afterwards c is
				// that active code, or the last deleted code read, or null when nothing matched.
				// An equal active code answers 1000, and an active code of different length
				// answers 1001.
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
					// Among deleted matches, an exact one answers 1002, ahead of 1003 for a
					// last-read one that is longer. Deleted codes keep their rows, which
					// reincarnate_code can restore.
					if(same_old_code!=null)
						return new AnswerToCheckPrecondition(1002, same_old_code);
					else if(c.get_code().length()>code.length())
						return new AnswerToCheckPrecondition(1003, c);
				}
			}
			catch(Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_check_new_code", e);}

		//Es kann dann los gehen
		return new AnswerToCheckPrecondition(0, null);
	}

	public
	void
	insert_code(String name, String code, boolean visible)  throws ModelException{
		assert(name!=null);
		assert(code!=null);
		
		// Column order is ID (generated from null), Code, Beschreibung, Visible and Deleted_on.
		// Deleted_on is left null, so the code is active.
		String expression = "INSERT INTO Code VALUES(null, '" + String.valueOf(code).replace("'", "''") + "', '" + String.valueOf(name).replace("'", "''") + "', " + visible + ", null)";
		if(_DEBUG_)
			System.out.println(expression);

		try{
			int ret = dbloha.update(expression);
			// A -1 from dbloha.update is treated as failure throughout this class. The exception
			// thrown here is caught by the catch below and wrapped once more, so callers receive
			// problem_by_insert_new_code with this exception as its cause.
			if(ret==-1)
				throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_code", new Exception("HSQLDB_Local_Model.insert_code(name:" + name + ", code:" + code + ", visible:" + visible + ")"));
			dbloha.update("COMMIT");
			have_changes = true;
		}
		catch(Exception e){ throw new HSQLDB_Local_Model_Exception("problem_by_insert_new_code", e);}
	}

	public
	AnswerToCheckPrecondition 
	check_rename_code_precondition(String new_name) throws ModelException
	{
		// Only active codes are compared. The answer is 1004 when an active code already has
		// exactly this description, and -1 when SQL equality found a row whose text still differs
		// by compareTo. It is 0 when the name is free.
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
		
		// Only the description changes; no lock is flagged as modified.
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
		// The lock update runs first because its subquery finds the owner through
		// Person_Code_Zuordnung, and the second statement removes that row. In the reverse order
		// no lock would be flagged.
		String expression							= "UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false "+
										"WHERE ID IN "+
										"(SELECT Schloss_ID FROM Person_Schloss_Zuordnung"+
										" WHERE Person_ID IN "+
										"(SELECT Person_ID FROM Person_Code_Zuordnung"+
										" WHERE Code_ID="+code_id+"))";
		String expression2							= "DELETE FROM Person_Code_Zuordnung"+
								" WHERE Code_ID="+code_id;
		// Deleted_on receives Timestamp.toString(), the JDBC escape form of date and time. The row
		// itself stays, so check_new_code_precondition and reincarnate_code can still find it.
		now = c.getTime();
		String expression3							= "UPDATE Code "+
								"SET Deleted_on='"+new java.sql.Timestamp(now.getTime())+"'"+
								" WHERE ID="+code_id;
		if(_DEBUG_){
			System.out.println(expression3);
		}
		// The exception is built in advance for the -1 cases. The ROLLBACK in the catch undoes
		// whichever of the three statements already ran.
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
			ret	= dbloha.update("COMMIT");
			have_changes	= true;
			return;
		}catch(Exception e){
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
		
		// Clearing Deleted_on makes the code active again with new_name and the given visibility.
		// Its former owner is not restored, because delete_code removed that assignment.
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

		// The owner's locks are flagged first, through the assignment, which stays in place. A
		// date inserts a Person_Code_Sperre row with that timestamp; null deletes the code's rows
		// there, which reactivates it. Both statements are committed together or rolled back
		// together.
		String expression	= "UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false "+
										"WHERE ID IN "+
										"(SELECT Schloss_ID FROM Person_Schloss_Zuordnung"+
										" WHERE Person_ID IN "+
										"(SELECT Person_ID FROM Person_Code_Zuordnung"+
										" WHERE Code_ID="+code_id+"))";
		
		String expression2;
		if(deactivated_on != null){
			expression2	= "INSERT INTO Person_Code_Sperre"+
			" VALUES("+code_id+", '"+new java.sql.Timestamp(deactivated_on.getTime())+"')";
		}else{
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
		
		// Deleted codes are included, since Deleted_on is not tested. -1 means no code has exactly
		// this text.
		String query_str	= "SELECT ID FROM Code WHERE Code='"+String.valueOf(code).replace("'", "''")+"'";
		ResultSet rs		= null;
		try{
			rs				= dbloha.query(query_str);
			if(!rs.next()){
				return(-1);
			}
			return(rs.getInt(1));
		}catch(Exception e){
			throw(new HSQLDB_Local_Model_Exception("problem_by_getting_code_id", e));
		}
	}
	
	public int get_code_owners_id(int code_id) throws ModelException{
		assert (code_id > 0);
		
		// Returns the owning person's ID, or -1 when the code is not assigned. With several
		// owners, the first row read is returned.
		String query_str	= "SELECT Person_ID FROM Person_Code_Zuordnung WHERE Code_ID="+code_id;
		ResultSet rs		= null;
		try{
			rs				= dbloha.query(query_str);
			if(!rs.next()){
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
		assert (sort_by == 1 || sort_by == 10 || sort_by == 2 || sort_by == 11);
		
		ArrayList access_keys	= new ArrayList(10);
		// Programming keys, listed in ProgrammierSchluessel, are left out. The three flags select
		// keys exactly as get_list_of_access_codes selects codes. For example, free with the other
		// two false gives keys that are neither assigned nor blocked, and all false gives an empty
		// list without a query.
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
					// The owner text is name, forename when the key is assigned, and the block
					// date comes from Sperrdatum; the last constructor argument is null.
					access_key	= new AccessKey(rs.getInt(1), rs.getString(2), m_type,
											rs.getBytes(4), rs.getBytes(5), rs.getBytes(6),
											(rs.getBoolean(7) ? (rs.getString(8)+", "+rs.getString(9)) : null),
											(rs.getBoolean(10) ? new java.util.Date(rs.getTimestamp(11).getTime()) : null),
											null);
					access_keys.add(access_key);
				}
			}catch(Exception e){
				throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_access_keys", e);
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
		
		
		// The inner number is compared in the lowercase hex form produced by bytes_to_string, the
		// same form insert_key stores. Example: the bytes 0x0A, 0xFF, 0x01 are searched as 0aff01.
		// Programming keys are found too, since they share the Schluessel table.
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
			throw new HSQLDB_Local_Model_Exception("problem_by_check_new_key", e);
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
		// Values follow the column order ID, Name, Interne_Nummer, Zufallszahl,
		// Antwort_auf_ZufZahl, Schluessel_Art, and the byte arrays are stored as hex text. Medium
		// type 2 is stored as Schluessel_Art 1 and every other type as 2, the reverse of the
		// mapping used when keys are read.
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
		
		// Programming keys count here as well, since they are rows of Schluessel too. 1004 means
		// an exact duplicate, -1 a row matched by SQL equality whose text still differs by
		// compareTo.
		String query_str	= "SELECT Name FROM Schluessel WHERE Name='"+String.valueOf(new_name).replace("'", "''")+"'";
		ResultSet rs		= null;
		try{
			rs				= dbloha.query(query_str);
			if(rs.next()){
				String s	= rs.getString(1);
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
		// The key is first looked up in ProgrammierSchluessel to choose the lock update. A
		// programming key resets every lock bound to it: number 0000, not initialized, and flagged
		// as modified. An ordinary key only flags the locks of its owner.
		String query_str	= "SELECT ID FROM ProgrammierSchluessel WHERE ID="+key_id;
		ResultSet rs		= null;
		try{
			rs	= dbloha.query(query_str);

			String expression;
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
			// The lock update runs before the DELETE, while the key row and the rows pointing to
			// it are still there for its subquery. Both statements are committed together or
			// rolled back.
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

		// Mirrors code_set_deactivated for keys. The owner's locks are flagged, then a
		// Person_Schluessel_Sperre row is inserted with the date, or removed when the date is
		// null.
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
			// COUNT always returns exactly one row.
			rs.next();
			answer	= rs.getInt(1);
		}catch(Exception e){
			throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_keys", e);
		}
		return(answer);
	}

	public int get_key_id(byte[] key_nr) throws ModelException{
		// The number must have three bytes and is searched as six hex characters. -1 means no key,
		// programming keys included, has it.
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
		
		// -1 means nobody holds the key; with several holders, the first row read is returned.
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
		// Walking backwards lets remove(i) drop locks that already have a programming key without
		// shifting the entries that are still to be visited.
		for(int i = locks_list.size()-1; i > -1; i--)
		{
			// Schloss hat bereits einen Programmierschlüssel und wird entfernt
			if(((Lock)locks_list.get(i)).get_prog_key_id() > 0) locks_list.remove(i);
		}
		// When every lock already has a programming key, nothing is done, not even the query for
		// keys.
		if(locks_list.size() == 0) return;
		// hole den ersten Schlüssel aus der Mastergruppe des Mandanten
		ArrayList masterkeys = get_list_of_master_keys((byte)40);
		// sort_by 40 orders the programming keys by their number of bound locks, and the first key
		// of that order is used. With no programming key in the mandant, get(0) throws an
		// IndexOutOfBoundsException that is not wrapped.
		int masterkey_id = ((MasterKey)masterkeys.get(0)).get_id();
		// Bau Fehler-Objekt das im Ernstfall dem ModelException angehängt wird
		HSQLDB_Local_Model_Exception my_exception = new HSQLDB_Local_Model_Exception("problem_by_auto_bind_masterkeys_to_locks",
				new Exception("HSQLDB_Local_Model.auto_bind_masterkeys_to_locks()"));
		// Baue den SQL-Ausdruck
		String bind_str = "INSERT INTO ProgrammierSchluessel_Schloss VALUES(";
		try
		{
			for(int i = 0; i < locks_list.size(); i++)
			{
				// Each row is (lock id, key id), the same order assign_masterkey_to_lock uses. All
				// inserts are committed together or undone by the ROLLBACK below.
				int ret = dbloha.update(bind_str + ((Lock)locks_list.get(i)).get_ID() + "," + masterkey_id + ")");
				if(ret == -1) throw my_exception;
			}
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
		// Lock numbers must be unique per programming key. Example: when key 7 already holds a
		// lock numbered 0012, asking for 0012 again answers 3500. Unlike most checks here, a
		// database error is returned as answer -1 carrying the exception rather than thrown.
		assert masterkey_id > 0;
		assert new_number != null;

		// holt die Schlösser des Schlüssels, die bereits die neue Nummer tragen
		String query_str = "SELECT ID FROM Schloss WHERE ID IN " +
		"(SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss WHERE Schluessel_ID=" + masterkey_id +
		") AND Nummer='" + new_number.toString().replace("'", "''") + "'";
		try
		{
			ResultSet rs = dbloha.query(query_str);
			// Es gibt schon ein Schloss mit dieser Nummer ...
			if(rs.next()) return new AnswerToCheckPrecondition(3500, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return new AnswerToCheckPrecondition(-1, e);
		}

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
		// Binding and numbering are two separate commits. The row in ProgrammierSchluessel_Schloss
		// is committed first, then set_lock_nr commits the number, so a failure in set_lock_nr
		// leaves the binding in place.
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
		// Number 0000 marks a lock without a number; insert_lock, delete_key and
		// handle_multiple_lockadress_usage set it. The result is an empty array when the mandant
		// has no lock or the key has no such lock.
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
				ResultSet rs = dbloha.query(query_str);
				// Vordefiniert zur besseren Lesbarkeit
				int Schloss_ID = 1;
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
		// Collections.sort needs LockNumber to be Comparable, and the order is whatever its
		// compareTo defines. 0000 is left out because it marks locks without a number.
		ArrayList list = new ArrayList();
		// Nummern der Schlösser des Schlüssels, ohne '0000'
		String query_str = "SELECT DISTINCT Nummer FROM Schloss WHERE ID IN " +
		"(SELECT Schloss_ID FROM ProgrammierSchluessel_Schloss WHERE Schluessel_ID=" + master_key_id +
		") AND NOT Nummer='0000'";
		try
		{
			ResultSet rs = dbloha.query(query_str);
			while(rs.next())
			{
				// bild Locknumber Object
				list.add(new LockNumber(rs.getBytes(1)));
			}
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
		// The number is written in the text form of new_locknumber.toString(), the form that
		// get_lock_id and check_assignation_precondition compare against. Neither the key binding
		// nor datas_are_modified is touched.
		String expression = "UPDATE Schloss SET Nummer='" + new_locknumber.toString().replace("'", "''") +
		"' WHERE ID=" + lock_id;
		try
		{
			int ret = dbloha.update(expression);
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
		// Counts assignments to the lock whose person holds any key, or holds a code that is not
		// deleted. Block entries and profiles are not considered. Example: three assigned persons,
		// one of whom has only a deleted code, give 2.
		assert lock_id > 0;
		
		int answer = 0;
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
		// Builds the LocksPermission list for one lock: first one entry per key, then one per
		// non-deleted code, of every person assigned to the lock. A blocked medium gets 0 for both
		// profile ids and has its deactivated flag set. Codes always pass false as the
		// permission's last argument.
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
			// Key columns: 1 to 3 are inner number, random number and answer, 4 the week profile,
			// 5 the lock-day profile, 6 Permanent and 7 deactivated. A missing profile reads as 0
			// through getInt.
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
				System.out.println(permissions.get(i));
		}
		return permissions;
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

		ArrayList person_ids = new ArrayList();

		/*
		 * ... und alle zugehörigen Personen in alphabetischer Reihenfolge
		 */
		String query_str = "SELECT Person_ID FROM Person_Schloss_Zuordnung " +
		"LEFT JOIN (SELECT ID, Name, Vorname FROM Person) AS P " +
		"ON P.ID=Person_ID " +
		"WHERE Schloss_ID=" + lock_id + " " +
		"ORDER BY Name, Vorname";


		// Initialisierenen und gleich auslesen
		try
		{
			// The LEFT JOIN to Person is there only to sort the IDs by name and forename.
			ResultSet rs = dbloha.query(query_str);
			// Sammle die Personen-IDs ...
 			while(rs.next()) person_ids.add(new Integer(rs.getInt(1)));
		}
		catch(Exception e)
		{
			throw new HSQLDB_Local_Model_Exception("problem_by_get_persons_ids_for_lock", e);
		}

		// Gib Personen-IDs zurück
		return person_ids;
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
			// Setting initialized to true is the counterpart of the resets in delete_key and
			// handle_multiple_lockadress_usage, which set it to false together with number 0000.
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
			// Lock data flags move through three states in this class. Edits set
			// datas_are_modified true and datas_are_loaded false, this method sets
			// datas_are_loaded true, and set_lock_have_data_recived sets both false.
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
			// Clearing both flags ends the cycle. The lock no longer leads in get_list_of_locks
			// with changes_first until the next edit flags it again.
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
		// The address is turned into hex and cut into fields. Characters 0 to 3 are the lock
		// number, 4 to 9 the key's inner number, 10 to 19 its random number and 20 to 29 the
		// answer. At least 15 bytes are therefore needed; a shorter array makes substring throw
		// before the try. Example: an address starting 00 12 0a ff 01 searches for number 0012 on
		// the programming key with inner number 0aff01.
		assert lock_adress != null;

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
			ResultSet rs = dbloha.query(query_str);
			// Wenn nicht existent, wird nur der Fehlerindikator geliefert
			if(!rs.next()) return -1;
			// Wenn es gibt dann wird die DB-ID geliefert
			else return rs.getInt(1);
		}
		catch(Exception e)
		{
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
		// Returns 0, not -1, when no lock has this name. With duplicate names, the first row read
		// wins.
		assert lock_name != null;

		// Holt die ID des Schlosses mit dieser Bezeichnung (Hochkommas werden maskiert)
		String query_str = "SELECT ID FROM Schloss WHERE " +
		"Bezeichnung='" + String.valueOf(lock_name).replace("'", "''") + "'";

		try
		{
			ResultSet rs = dbloha.query(query_str);
			// DB Test
			if(!rs.next()) return 0;

			return rs.getInt(1);
		}
		catch(Exception e)
		{
			throw new HSQLDB_Local_Model_Exception("problem_by_get_lock_id", e);
		}
	}


// Database operations for master keys, persons, personal numbers and medium assignments.

    public ArrayList get_list_of_master_keys(byte sort_by)
                                              throws ModelException {
        // D counts, for each programming key, its rows in ProgrammierSchluessel_Schloss. A key
        // bound to no lock has no D row and reads as 0 through getInt. sort_by 1 sorts by name, 2
        // by type and 40 by that count.
        assert (sort_by == 1) ||
               sort_by == 2 ||
               sort_by == 40;
        ArrayList list = new ArrayList();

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
            throw new HSQLDB_Local_Model_Exception("problem_by_get_list_of_master_keys", e);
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

        // The key row is inserted into Schluessel as insert_key does. IDENTITY() in the second
        // statement then returns the identity just generated, which registers the new row as a
        // programming key. The two inserts must run in this order on the same connection, and they
        // are committed together.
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
        String expression2 =
            "INSERT INTO ProgrammierSchluessel " +
            "VALUES(IDENTITY())";
        if (_DEBUG_) System.out.println(expression);
        try {
            int ret = dbloha.update(expression);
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

            dbloha.update("COMMIT");
            have_changes = true;
        } catch (Exception e) {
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
     * Returns the number of programming keys.
     */
    public int mandant_have_masterkeys() throws ModelException {
        int answer = 0;
        try {
            ResultSet rs = dbloha.query("SELECT COUNT(ID) FROM ProgrammierSchluessel");
            rs.next();
            answer = rs.getInt(1);
        } catch (Exception e) {
            throw new HSQLDB_Local_Model_Exception("problem_by_mandant_have_masterkeys", e);
        }
        return(answer);
    }

    public AnswerToCheckPrecondition check_new_person_precondition(
        String name, String vorname, String personal_nr
    ) throws ModelException
    {
        // The name is checked first. Only when it is free and personal_nr is not empty is the
        // number checked too. 2000 means name and forename already exist, 2001 that the personal
        // number exists, and 0 neither.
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

        // Name and forename must both match exactly. The Person found is returned with an empty
        // personal number when it has none, and with a placeholder medium.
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

        // Only persons that have a personal number can match here.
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

        // The person row gets a generated ID and two further columns set to true. A personal
        // number and a medium assignment are added only when given, and both statements pass
        // IDENTITY() as the Person_ID value. Medium types 2 and 3 go to
        // Person_Schluessel_Zuordnung and 4 to Person_Code_Zuordnung; type 1, or any other type,
        // adds no assignment.
        String expression =
             "INSERT INTO Person " +
             "VALUES(null, " + // ID
                    "'" + String.valueOf(name).replace("'", "''") + "', " + // Name
                    "'" + String.valueOf(forename).replace("'", "''") + "', " + // Vorname
                    "true, " +
                    "true" +
            ")";
        String expression2 =
             "INSERT INTO PersonalNummer " +
             "VALUES(IDENTITY(), " + // Person_ID
                    "'" + String.valueOf(personal_nr).replace("'", "''") + "'" + // PersonalNummer
            ")";
        String expression3 = null;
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
            // An empty personal number adds no PersonalNummer row. This matches
            // set_new_personal_number, which removes the row for an empty number.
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
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception(
                    "problem_by_person_deletion",
                    new Exception("HSQLDB_Local_Model.delete_person(" +
                                  "person_id:" + person_id + ")"));

        // The lock IDs are read before the person row is deleted, and the profile counters are
        // recounted afterwards from whatever Person_Schloss_Zuordnung rows are still there. The
        // whole sequence is committed once or rolled back.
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
                // notify_locks reuses the locks_to_update query as its subquery. Each affected
                // lock is flagged once and its hat_Verknuepfungen lowered by one.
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
                for (int i=0; i < list.size(); i++) {
                    String lock_id =
                       list.get(i).toString();
                    // The counts are the numbers of distinct profile IDs across the lock's
                    // remaining assignments. Example: two remaining persons who both use week
                    // profile 3 give hat_Wochenprofile 1.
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

        // A key wins over a code, because the code query runs only when no key is assigned.
        // Schluessel_Art 1 becomes type 2, any other value type 3, and codes type 4. null means
        // the person has neither. Deleted codes do not appear, since delete_code removes their
        // assignment.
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
            throw new HSQLDB_Local_Model_Exception("problem_by_get_persons_medium", e);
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

        // Name and forename must be non-empty by assertion. No lock is flagged, and there is no
        // ROLLBACK step.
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

    public void set_new_personal_number(int person_id, String new_personal_nr)
        throws ModelException
    {
        assert person_id > 0;
        assert new_personal_nr != null;

        // There are four cases. A present row with an empty number is deleted, and a present row
        // with a new number is updated. With no row, a new number is inserted, while an empty
        // number does nothing and leaves have_changes untouched.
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

        // The current medium decides which assignment table is emptied. The locks are flagged
        // first through Person_Schloss_Zuordnung, which this method leaves unchanged. A person
        // without a medium gets problem_by_medium_revoking.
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
            throw new HSQLDB_Local_Model_Exception(
                    "problem_by_medium_revoking",
                    new Exception(
                            "HSQLDB_Local_Model.revoke_persons_medium(" +
                            "person_id:" + person_id +
                            "): person has'nt a medium"));
        }
    }

    public void assign_medium_to_person(Medium medium, int person_id)
        throws ModelException
    {
        assert medium != null;
        assert person_id > 0;

        // Types 2 and 3 are keys and go to Person_Schluessel_Zuordnung, and type 4 codes go to
        // Person_Code_Zuordnung, with values in the order person ID, medium ID. Any other type is
        // reported as unknown. The person's locks are then marked modified and not loaded.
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



	// operations with locks ..................................................

	/**
	 * checks, if the name 'new_name' is already used for a lock
	 * 
	 * @param new_name
	 *            the name to test
	 */
	public AnswerToCheckPrecondition check_new_lockname_precondition(
			String new_name) throws ModelException {
		// 3000 means an exact duplicate, -1 a row matched by SQL equality whose text still differs
		// by compareTo, and 0 a free name.
		assert new_name != null;

		// preparation of the query string (single quotes are doubled for SQL)
		String query_str = "SELECT Bezeichnung FROM Schloss WHERE Bezeichnung='"
				+ String.valueOf(new_name).replace("'", "''") + "'";

		// execute the query
		try {
			ResultSet rs = dbloha.query(query_str);
			if (rs.next()) // result set nonempty
			{
				String s = rs.getString(1);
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
		assert name.length() > 0;
		// Reads join Schloss_Speicher on the memory size, so a lock stored with a size that has no
		// Schloss_Speicher row would not be listed by get_list_of_locks or get_lock. A new lock
		// starts with number 0000, zero assignments and three false flags.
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

		// With time functions, the lock also gets a Schloesser_mit_ZF row whose ID is the lock's,
		// taken from IDENTITY() right after the Schloss insert, with both profile counters at 0.
		// Both inserts are committed together.
		int ret;
		try {
			// insert into Schloss
			ret = dbloha.update(insert_lock);
			if (ret == -1)
				throw my_exception;

			// insert in Schloesser_mit_ZF if necessary
			if (have_time_funktions) {
				ret = dbloha.update(lock_have_tf);
				if (ret == -1) {
					dbloha.update("ROLLBACK");
					throw my_exception;
				}
			}

			// insertion was successful
			dbloha.update("COMMIT");
			have_changes = true;

		} catch (Exception e) {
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

		// Only the Schloss row is deleted, and nothing is flagged. There is no ROLLBACK step; a
		// failed DELETE is reported and nothing is committed.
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
		// Each given value changes the lock, and null leaves that property alone. The work is
		// split into up to four groups, each with its own COMMIT: the Schloss update, removal of
		// Schloss_AE_Zuordnung rows when EMA becomes false, the Schloesser_mit_ZF insert or
		// delete, and removal of profile links when time functions are switched off. A failure in
		// a later group leaves the earlier groups committed.
		assert amount_memory == null || amount_memory.intValue() == 255
				|| amount_memory.intValue() == 511
				|| amount_memory.intValue() == 2000;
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
			// Example: amount 511, multirow true and EMA null give UPDATE Schloss SET
			// Speichergroesse=511, MultiRow=true WHERE ID=<lock_id>.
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

		if (EMA_kompatible != null && !EMA_kompatible)
			delete_ema_bindings = "DELETE FROM Schloss_AE_Zuordnung WHERE Schloss_ID="
					+ lock_id;
		// statements for changing Schloesser_mit_ZF table
		if (have_timefunktions != null) {
			// Switching time functions on inserts a Schloesser_mit_ZF row with counters 0.
			// Switching them off deletes that row together with the lock's week and lock-day
			// profile links, so get_list_of_locks then reports no time functions.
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
		// 4000 means an exact duplicate, -1 a row matched by SQL equality whose text still differs
		// by compareTo, and 0 a free name.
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
		// IDENTITY() in the second insert is the new group's ID; it links the group to its major
		// group in Gebaeude_Schlossgruppen_Zuordnung. Both rows are committed together.
		assert lockgroup_name.length() > 0;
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
		// Schlossgruppe rows hold a generated ID, the lock ID and the group ID, in that order,
		// which is also the order lock_is_member_of_lockgroup and delete_member_from_lockgroup
		// query.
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
			// Weekdays are read as Wochentag_ID 1 to 7 and stored under day index 0 to 6, and each
			// day row holds up to two intervals. Times are stored as hours*100+minutes, so 830
			// becomes 8:30 and 1745 becomes 17:45. A NULL start leaves that interval unset, and
			// days without a row stay unset in the map.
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

					temp = rs.getInt(1);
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
		// 5000 means an exact duplicate, -1 a row matched by SQL equality whose text still differs
		// by compareTo, and 0 a free name.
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




    
    /**
     * Writes the time map back day by day, using the same hours*100+minutes encoding. A day with a
     * row but no intervals loses its row, and a day with a row is updated with both intervals
     * (NULL for an empty one). A day without a row but with an interval gets a new row. Each
     * interval with a start needs an end. Example: 7:45 to 12:00 is stored as 745 and 1200.
     */
    public void set_timemap_for_weekprofile(int weekprofile_id,WeekProfileTimeMap timemap) throws ModelException
    { assert(weekprofile_id>0);
        assert(timemap!=null);
        String select_tmpl = "SELECT COUNT(ID) FROM Wochenprofiltag WHERE WochenProfil_ID="+weekprofile_id+" AND Wochentag_ID=";
        String insert_tmpl = "INSERT INTO Wochenprofiltag VALUES(null, ";
        String delete_tmpl = "DELETE FROM Wochenprofiltag WHERE WochenProfil_ID="+weekprofile_id+" AND Wochentag_ID=";
        String update_tmpl = "UPDATE Wochenprofiltag SET Zutritt_von1=";
        int ret = 0;
        // modified is declared outside the loop, so once one day has changed, each later day also
        // flags the locks and commits.
        boolean modified = false;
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
                        String insert_str = insert_tmpl+weekprofile_id+", "+i+", "+time1+", "+time2+")";
                        ret = dbloha.update(insert_str);
                        modified = true;
                    } // if
                } // else
                String msg = "HSQLDB_Local_Model.set_timemap_for_weekprofile(weekprofile_id:"+weekprofile_id+", timemap:\n"+timemap+")";
                HSQLDB_Local_Model_Exception my_exception =
                        new HSQLDB_Local_Model_Exception("problem_by_set_timemap_for_weekprofile",
                                new Exception(msg));
                if(ret==-1)
                    throw my_exception;
                // Each day's changes are committed together with flagging every lock whose
                // assignments use this profile. A failure rolls back only the current day; earlier
                // days stay committed.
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
        // The lock flags and the hat_Wochenprofile decrement run before the DELETE, because both
        // find the locks through this profile's Person_Schloss_Wochenprofil rows. The counter is
        // lowered by exactly one per lock rather than recounted.
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Wochenprofil WHERE Wochenprofil_ID="+weekprofile_id+"))";
        String set_lock_wp_counter =
                "UPDATE Schloesser_mit_ZF SET hat_Wochenprofile = hat_Wochenprofile - CONVERT(1, TINYINT) WHERE ID IN (" +
                        "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                        "SELECT Person_Schloss_ID FROM Person_Schloss_Wochenprofil WHERE Wochenprofil_ID="+weekprofile_id+"))";
        String expression = "DELETE FROM Wochenprofil WHERE ID="+weekprofile_id;
        String msg = "HSQLDB_Local_Model.delete_weekprofile(weekprofile_id:"+weekprofile_id+")";
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception("problem_by_delete_weekprofile",
                        new Exception(msg));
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





    public ArrayList get_dateslist_for_lockdaysprofile(int lockdayprofile_id) throws ModelException
    { ArrayList list = new ArrayList();
        // Calendar counts months from 0, so one is added below: a January date is reported as
        // month 1.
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
            throw new HSQLDB_Local_Model_Exception("problem_by_get_dateslist_for_lockdaysprofile", e);
        }
        if(_DEBUG_)
        { for(Iterator it=list.iterator();it.hasNext();)
            System.out.println(it.next());
            System.out.println("@@@@@@@@@@@@");
        }
        return list;
    } // get_dateslist_for_lockdaysprofile





    /**
     * 6000 means an exact duplicate, -1 a row matched by SQL equality whose text still differs by
     * compareTo, and 0 a free name.
     */
    public AnswerToCheckPrecondition check_new_lockdays_profilename_precondition(String new_name) throws ModelException
    { assert(new_name!=null);
        String query_str ="SELECT Bezeichnung FROM Sperrtagesprofil WHERE Bezeichnung='"+String.valueOf(new_name).replace("'","''")+"'";
        try
        {
            ResultSet rs = dbloha.query(query_str);
            if(rs.next())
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
        String expression = "UPDATE Sperrtagesprofil SET Bezeichnung='"+String.valueOf(new_name).replace("'","''")+"' WHERE ID="+lockdays_profile_id;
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
                "'"+String.valueOf(lockdays_profile_name).replace("'","''")+"')";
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
        // Same order and reasoning as delete_weekprofile, applied to lock-day profiles and
        // hat_Sperrtagesprofile.
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Sperrtagesprofil WHERE Sperrtagesprofil_ID="+lockdays_profile_id+"))";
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






    public void update_lockdaysprofiles_date(LockDaysDate date) throws ModelException
    { assert(date!=null);
        // The affected locks are those whose assignments use the profile this date belongs to,
        // found through the date's own row. Datum is written in the form produced by
        // dateToString(1, "-").
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Sperrtagesprofil WHERE Sperrtagesprofil_ID=" +
                "(SELECT SperrTagesProfil_ID FROM Sperrtagesprofil_Daten WHERE ID="+date.get_ID()+")))";
        String expression = "UPDATE Sperrtagesprofil_Daten SET "+
                "Datum='"+date.dateToString(1,"-")+"', "+
                "Beschreibung='"+String.valueOf(date.get_description()).replace("'","''")+"' "+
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






    public void insert_lockdaysprofiles_date(int lockdays_profile_id,LockDaysDate date) throws ModelException
    { assert(lockdays_profile_id>0);
        assert(date!=null);
        // The new date is inserted first and the profile's locks are flagged afterwards. The order
        // does not matter here, because the lock query uses lockdays_profile_id directly.
        String expression = "INSERT INTO Sperrtagesprofil_Daten VALUES(null,  "+
                lockdays_profile_id+", "+
                "'"+date.dateToString(1,"-")+"', "+
                "'"+String.valueOf(date.get_description()).replace("'","''")+"')";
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
        // The locks are flagged before the DELETE, because the subquery finds the profile through
        // the date row that the DELETE removes.
        String notify_locks ="UPDATE Schloss SET datas_are_modified=true, datas_are_loaded=false WHERE ID IN (" +
                "SELECT Schloss_ID FROM Person_Schloss_Zuordnung WHERE ID IN (" +
                "SELECT Person_Schloss_ID FROM Person_Schloss_Sperrtagesprofil WHERE Sperrtagesprofil_ID=" +
                "(SELECT SperrTagesProfil_ID FROM Sperrtagesprofil_Daten WHERE ID="+date_id+")))";
        String expression = "DELETE FROM Sperrtagesprofil_Daten WHERE ID="+date_id;
        String msg = "HSQLDB_Local_Model.delete_lockdayprofiles_date(date_id:"+date_id+")";
        HSQLDB_Local_Model_Exception my_exception =
                new HSQLDB_Local_Model_Exception("problem_by_delete_lockdayprofiles_date",
                        new Exception(msg));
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
		// Adds an assignment and, while flagging the lock, raises its hat_Verknuepfungen by one.
		// When the lock has time functions, a positive week or lock-day profile ID is linked to
		// the new assignment, and the lock's distinct-profile count is recomputed. All statements
		// are committed together, and the COMMIT result is checked for -1 too.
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
				// The subquery must yield a single ID, which holds while the person has one
				// assignment to this lock.
				set_permissions_wp = "INSERT INTO Person_Schloss_Wochenprofil "
						+ "VALUES("
						+ "SELECT ID FROM Person_Schloss_Zuordnung "
						+ "WHERE Person_ID=" + person_ID + " "
						+ "AND Schloss_ID=" + permission.get_lock_id()
						+ ", "
						+ permission.get_week_profile_id() + ")";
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
			// Flags the lock and writes the Permanent flag first. For locks with time functions,
			// each profile link is compared with the stored one: none to positive inserts,
			// positive to none deletes, two different IDs update, and equal IDs leave it alone.
			// Only a change triggers the recount. Example: stored week profile 3 and new 0
			// deletes; stored 0 and new 5 inserts; 3 to 5 updates.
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
			if (permission.have_timeFunctions()) {
				//erst mal auf existenz der wochen/sperrtagesprofil verknuepfung checken
				int old_wp = 0;
				find_old_wp = "SELECT Wochenprofil_ID "
						+ "FROM Person_Schloss_Wochenprofil "
						+ "WHERE Person_Schloss_ID=" + permission.get_id();
				ResultSet rs = dbloha.query(find_old_wp);
				if (rs.next()) {
					old_wp = rs.getInt(1);
				} //end if
				//kein alt aber neu
				boolean wp_changed = false;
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

	/**
	 * Returns null when the mandant has no lock or no lock has this ID. A lock bound to several
	 * programming keys gives several rows, and the first row read is used.
	 */
	public Lock get_lock (int lock_id)
			throws ModelException {
		String query_str;
		int Schloss_ID,Schloss_Nr,Bezeichnung,MemGroesse,
				hat_Verknuepfungen,SZF_ID,
				hat_Wochenprofile,hat_Sperrtagesprofile,Prg_Schluessel,
				ist_EMA_kompatibel,Multirow,initialized,
				datas_are_modified,datas_are_loaded;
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
				if (!rs.next()) {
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
			// Deletes the assignment, lowers hat_Verknuepfungen and flags the lock. For locks with
			// time functions, the assignment's profile links, keyed by its ID, are deleted and
			// both distinct-profile counts are recomputed from the remaining assignments.
			// Everything is committed together or rolled back.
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
			// Example: number 0012 on locks 9, 4 and 7 sorts to 4, 7, 9. Locks 7 and 9 are reset,
			// marked uninitialized and modified, and lose their programming-key binding, and their
			// names are returned sorted. Numbers are grouped across the whole mandant, not per
			// programming key.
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
			Hashtable ht = new Hashtable();
			ArrayList locks_to_reject = new ArrayList();
			ArrayList list_to_return = new ArrayList();
			try {
				ResultSet rs = dbloha.query(query_str);
				//alle durchgehen
				while (rs.next()) {
					byte[] nr = rs.getBytes(1);
					// Numbers are grouped by their hex text, because byte arrays used as Hashtable
					// keys would compare by identity.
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
						// The name is read with get_lock after the reset, inside the same
						// uncommitted transaction.
						list_to_return.add(get_lock(lock_id).get_name());
					} //end for
					dbloha.update("COMMIT");
					have_changes = true;
				} //end if
			} //end try
			catch (Exception e) {
				// The resets are committed together after the last one. On failure, ROLLBACK
				// undoes the resets made so far.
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
				Collections.sort(list_to_return);
			} //end if
			return list_to_return;
    } //end handle_multiple_lockadress_usage

	/**
	 * Re-initialises an existing instance from another one. Controller and base path are taken
	 * over directly, then _init takes over the remaining state fields by reference.
	 */
	protected void init (HSQLDB_Local_Model model) {
		this.my_controll = model.my_controll;
		this.stammpfad = model.stammpfad;
		_init(model);
	} //end init


	
	
	/**
	 * Methode zum Erzeugen der Mandantendatei. Sie besteht aus einem 53 Bytes langen Header
	 * (Text, Version, Passwort-Markierung), einer 20 Bytes langen SHA-Signatur über Header, Cipher-Parameter
	 * und verschlüsselte Daten, den Cipher-Parametern und der mittels PBEWithMD5AndDES verschlüsselten
	 * Zip-Datei, der deren SHA-Digest vorangestellt ist.<br><br>
	 * 
	 * Die Zip-Datei enthält die vorhandenen Dateien mandant_db.* sowie mandant.properties.
	 * @throws ModelException wenn beim Packen ein Fehler auftritt.
	 */
	protected void pack_mandant()throws ModelException{
		// Opening the FileOutputStream truncates dbfile at once, so the container is rewritten in
		// place. The zip is built first, in a temp file inside mandant_temp_dir.
		assert dbfile != null;
		try
	    {
			FileOutputStream mandant_file = new FileOutputStream(dbfile);
			byte[] buffer = new byte[4096];//Zwischenspeicher fuer Filepart
			File temp_zipped_file;
			temp_zipped_file = File.createTempFile("dat", null, new File(mandant_temp_dir.getAbsolutePath()));
			FileOutputStream fout_stream = new FileOutputStream(temp_zipped_file);//Hierhin wird die Zip-Datei geschrieben.
			// The digest stream sits below the zip stream, so zipped_data_digest covers exactly
			// the zip bytes in the temp file, which decrypt_files recomputes after decryption.
			DigestOutputStream digout_stream = new DigestOutputStream(fout_stream, MessageDigest.getInstance("SHA"));
			ZipOutputStream out = new ZipOutputStream(digout_stream);
			
			// Only database files that exist are added, named mandant_db. plus each extension in
			// ends, followed by mandant.properties. Entry names carry no directory, which is the
			// flat layout unzip_files writes.
			String file_name_vorspann = mandant_temp_dir+sep+"mandant_db.";
			//Alle vorhandenen Datenbankdateien werden aufgenommen, aber nicht "tmp".
			for(int i=0;i<ends.length;i++){
				File file_to_zip = new File(file_name_vorspann+ends[i]);
				if(file_to_zip.exists()){
					FileInputStream in = new FileInputStream(file_to_zip);//in-stream
					out.putNextEntry(new ZipEntry(file_to_zip.getName()));//Eintrag erzeugen
					// Bytes der Datei in die Zip-Datei übertragen
					int len;
					while ((len = in.read(buffer)) > 0){
						out.write(buffer, 0, len);
					}
					// Complete the entry
					out.closeEntry();
					in.close();
				}
			}
			File file_to_zip = new File(mandant_temp_dir+sep+"mandant.properties");
			if(file_to_zip.exists()){
				FileInputStream in = new FileInputStream(file_to_zip);//in-stream
				out.putNextEntry(new ZipEntry(file_to_zip.getName()));//Eintrag erzeugen
				// Bytes der Datei in die Zip-Datei übertragen
				int len;
				while ((len = in.read(buffer)) > 0){
					out.write(buffer, 0, len);
				}
				// Complete the entry
				out.closeEntry();
				in.close();
			}
			// Closing the zip stream writes the end of the zip through the digest stream before
			// the digest is taken.
			out.close();
			byte[] zipped_data_digest = digout_stream.getMessageDigest().digest();//Digest erzeugen
			if(_DEBUG_)System.out.println("zipped_data_digest: "+bytes_to_string(zipped_data_digest));
			digout_stream.close();
			fout_stream.close();
			digout_stream = new DigestOutputStream(mandant_file, MessageDigest.getInstance("SHA"));
			//Nun wird der Header geschrieben: 32 Zeichen Text, 20 Bytes Version und 1 Byte Passwort-Markierung.
			digout_stream.write("SKMBase Edition                 ".getBytes("US-ASCII"));
			// The five header numbers come from the application version, the model version and the
			// application revision joined with dots. Fewer than five integer tokens makes
			// nextToken or parseInt throw, which ends in problem_by_mandant_deflating. Each number
			// is written as four little-endian bytes, for example 258 as 02 01 00 00.
			StringTokenizer strtok = new StringTokenizer(my_controll.get_application_version()+"."+get_model_version()+"."
					+ my_controll.get_application_revision(),".",false);
			byte[] bytearr = new byte[4];
			for(int i=0;i<5;i++){
				String tmpstr = strtok.nextToken();
				int versionspart = Integer.parseInt(tmpstr);
				int_to_bytearr(versionspart, bytearr);
				digout_stream.write(bytearr);
			}
			// The marker byte is part of the hashed header; open_mandant reads it as buffer[49].
			digout_stream.write((file_password==null)?0x00:0x01);//Markierung für Passwort-geschützt
			digout_stream.flush();
			//Platzhalter für den Data-Digest, nicht Teil des Digests
			for(int i=0;i<20;i++){
				// The 20 placeholder bytes go straight to mandant_file, past the digest stream.
				// This matches check_file_format, which reads the stored digest with hashing
				// switched off.
				mandant_file.write(0x00);
			}
			mandant_file.flush();
			//Ohne Datei-Passwort wird ein Standard-Passwort verwendet
			String password = (file_password==null)?"default password":file_password;
			Key myKey = new SecretKeySpec(password.getBytes(), "PBEWithMD5AndDES");
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			// Initialised in ENCRYPT_MODE with only a key, the cipher generates its own
			// parameters, and getParameters() returns them for storing.
			cipher.init(Cipher.ENCRYPT_MODE, myKey);
			if(_DEBUG_)System.out.println(cipher);
			AlgorithmParameters algParams = cipher.getParameters();
			byte[] encodedAlgParams = algParams.getEncoded();
			// Only bytes 4 to 14 of the encoded parameters are stored. decrypt_files puts four
			// fixed bytes in front of them to rebuild the 15-byte array it passes to
			// AlgorithmParameters.init.
			digout_stream.write(encodedAlgParams, 4, 11);
			// Everything written through cipout_stream is encrypted and then hashed, so the file
			// digest covers the ciphertext. The zip digest goes first, then the zip itself.
			CipherOutputStream cipout_stream = new CipherOutputStream(digout_stream, cipher);
			digout_stream.flush();
			//<- ab hier wird verschlüsselt
			cipout_stream.write(zipped_data_digest);
			FileInputStream in = new FileInputStream(temp_zipped_file);//in-stream
			// Bytes der Zip-Datei verschlüsselt übertragen
			int len;
			while ((len = in.read(buffer)) > 0){
				cipout_stream.write(buffer, 0, len);
			}
			in.close();
			temp_zipped_file.delete();
			// Closing the cipher stream writes the final padded block and closes the streams
			// beneath it, so the file digest is taken after all ciphertext has passed through.
			cipout_stream.close();
			digout_stream.flush();
			//Digest über Header, Parameter und verschlüsselte Daten
			byte[] file_data_digest = digout_stream.getMessageDigest().digest();
			digout_stream.close();
			mandant_file.close();
			//Nun wird der Data-Digest in die Datei im Offset 53 geschrieben
			RandomAccessFile raf_outf = new RandomAccessFile(dbfile, "rw");
			raf_outf.seek(53);
			raf_outf.write(file_data_digest);
			raf_outf.close();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	      throw new HSQLDB_Local_Model_Exception("problem_by_mandant_deflating",e);
	    }
		
	}
	
	/**
	 * Helfer-Funktion, um den Inhalt der Bytes auf die Konsole auszugeben.
	 * @param array
	 * @return Die Bytes in Hex-Kodierung als String
	 */
	protected static String bytes_to_string(final byte[] array){
		// (0x7f & b) plus 0x80 for a negative byte gives the unsigned value 0 to 255, printed as
		// two lowercase hex digits. Examples: -1 gives 255, printed ff; 10 gives a, padded to 0a.
		// An empty array gives an empty string. Key numbers and lock addresses are stored and
		// searched in this form.
		assert array != null;
		String ret_str = "";
		for(int i=0;i<array.length;i++){
			String temp_str = Integer.toHexString((0x7f & array[i])+((array[i]<0)?0x80:0));
			if(temp_str.length() <2){
				temp_str = "0" + temp_str;
			}
			ret_str += temp_str;
		}
		return ret_str;
	}
	
	/**
	 * Methode um einen 32-Bit-int in "little-endean" in das bereitgestellte Byte-Array zu schreiben
	 * @param value 32-Bit (signed)
	 * @param ba byte[4]
	 */
	protected void int_to_bytearr(int value, byte[] ba){
		// Lowest byte first. Example: 258 becomes 02 01 00 00. The >>> shifts make a negative
		// value come out as its plain 32-bit pattern.
		assert ba.length > 3;
		ba[0] = (byte)(value & 0x000000FF);
		ba[1] = (byte)(value>>>8 & 0x000000FF);
		ba[2] = (byte)(value>>>16 & 0x000000FF);
		ba[3] = (byte)(value>>>24 & 0x000000FF);
	}
	
	/**
	 * Methode um die ersten vier bytes "little-endean" in einen 32-bit int zu verwandeln
	 * @param ba byte[4]
	 * @return int
	 */
	protected int bytearr_to_int(byte[] ba)
	{
		// The first three bytes are masked to 0 to 255 and shifted by 0, 8 and 16. The fourth
		// keeps its sign and is shifted by 24, which forms the top byte of a signed 32-bit result.
		// Example: 02 01 00 00 gives 2 + 256 = 258, the inverse of int_to_bytearr.
		assert ba.length > 3;
		int ret = ba[0] & (0x7f+((ba[0]<0)?0x80:0));
		ret += (ba[1] & (0x7f+((ba[1]<0)?0x80:0)))<<8;
		ret += (ba[2] & (0x7f+((ba[2]<0)?0x80:0)))<<16;
		ret += ba[3]<<24;
		return ret;
	}
	
	/**
	 * Takes over every state field by reference, so the two models share the database handler,
	 * temp directory and property object. Closing the mandant through one model leaves the other
	 * still holding the shut-down handler.
	 */
	private void _init(HSQLDB_Local_Model model){
		dbloha = model.dbloha;
		dbname = model.dbname;
		username = model.username;
		password = model.password;
		have_changes = model.have_changes;
		isNew = model.isNew;
		sep = model.sep;
		dbfile = model.dbfile;
		person_filter = model.person_filter;
		lock_filter = model.lock_filter;
		mandant_temp_dir = model.mandant_temp_dir;
		mandant_properties = model.mandant_properties;
		file_password = model.file_password;
	}
	
	private ModelException make_exception(String kind_of_exception, Exception caused_by){
		return new HSQLDB_Local_Model_Exception(kind_of_exception,caused_by);
	}
	
	/**
	 * Extensions of the database files under the mandant_db prefix. pack_mandant packs those that
	 * exist; properties here names mandant_db.properties, which _open_mandant reads back.
	 */
	protected final static String[] ends = {"backup","data","log","properties","script"};
	/**
	 * Both start with a space so the filter builders can place them between conditions without
	 * extra spacing.
	 */
	protected final static String AND = " AND",OR = " OR";
	/**
	 * View that marks each lock group with hat_ZF TRUE when at least one member lock in
	 * Schlossgruppe has a Schloesser_mit_ZF row, and FALSE otherwise. The two permission readers
	 * for persons and person groups create it and drop it again.
	 */
	protected static final String VIEW_SchlossGr_hat_ZF = "CREATE VIEW SchlossGr_hat_ZF AS SELECT X.ID, CASE COALESCE(M.SchlossGr_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS hat_ZF FROM Schlossgruppen AS X LEFT JOIN (SELECT DISTINCT SchlossGr_ID FROM Schlossgruppe WHERE Schloss_ID IN(SELECT ID FROM Schloesser_mit_ZF)) AS M ON X.ID=M.SchlossGr_ID";
}
