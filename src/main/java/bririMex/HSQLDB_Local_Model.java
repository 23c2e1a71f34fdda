package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.AlgorithmParameters;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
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

	protected String person_filter;
	protected String lock_filter;
	protected String file_password;

	/** Constructor for <code>HSQLDB_Local_Model</code>. */
	public HSQLDB_Local_Model() throws RuntimeException,
			MalformedURLException, ModelException {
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

		String pfad = get_temp_path();

		File temp_dir = new File(pfad);
		if (temp_dir != null && temp_dir.canRead() && temp_dir.canWrite()) {
			TempDir_WD wd = new TempDir_WD(temp_dir);
			wd.go();
		}
	}

	/** Another Constructor for <code>HSQLDB_Local_Model</code>. */
	public HSQLDB_Local_Model(HSQLDB_Local_Model model) {
		super(model.my_controll, model.stammpfad);
		_init(model);
	}

	/* Konstanten-Methoden */
	/**
	 * @return a version string for this class
	 */
	public String get_model_version() {
		return HSQLDB_Local_Model.VERSION;
	}

	public void open_new_mandant(String name) throws ModelException {
		_open_new_mandant(name, SCR_NEW_MANDANT);
	}

	protected void _open_new_mandant(String name, String[] scr_new_mandant)
			throws ModelException {
		if (name == null) {
			throw make_exception("problem_by_open_new_mandant",
					new Exception("name must be != null"));
		}
		if (dbloha != null) {
			throw make_exception("one_db_is_already_open", null);
		}

		String pfad = get_temp_path();

		// For the temporary mandant data base a temp directory is created,
		// which will be selfdestructed after the programs ends.
		try {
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
			dbloha = new HSQLDB_Local_Handler(mandant_temp_dir.getPath() + sep
					+ "mandant_db", "sa", "");
		} catch (Exception ex1) {
			close_mandant();
			throw make_exception("problem_by_db_open", ex1);
		}

		try {
			dbloha.runScript(scr_new_mandant);
		} catch (Exception ex2) {
			close_mandant();
			throw make_exception("problem_by_script_new_mandant", ex2);
		}

		// a properties file for the new mandant is created.
		mandant_properties = new Properties();
		File props = new File(mandant_temp_dir.getPath() + sep
				+ "mandant.properties");
		try {
			props.createNewFile();
			mandant_properties.setProperty("mandant.filename", name + ".sec");

			FileOutputStream fos_props = new FileOutputStream(props);
			mandant_properties.store(fos_props, null);
			fos_props.close();
		} catch (Exception e) {
			throw make_exception("problem_by_saving_mandant_properties", e);
		}

		have_changes = true;
		isNew = true;
	}

	protected String get_temp_path() throws ModelException {
		String pfad;
		String skm;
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
		close_mandant();
		dbfile = f;
		this.file_password = file_password;

		// Field for misc usage
		byte[] buffer = new byte[4096];
		// String of a full path to mandant's temp directory
		String pfad = get_temp_path() + sep;

		if (_DEBUG_) {
			System.out.println(f.getAbsolutePath());
		}

		check_file_format(f, buffer);

		FileInputStream finp_stream;
		// Check whether the data base file was created with a newer version of
		// the model. In this case no open will be done to avoid inconsistency.
		try {
			finp_stream = new FileInputStream(f);
			finp_stream.skip(3);// '.read(buffer,0,buffer.length - len);'
			// does not work because
			// 'buffer' has wrong data at that
			// point
			finp_stream.read(buffer, 0, 81);

			String creator_engine = new String(buffer, 0, 29, "US-ASCII");
			int[] version = new int[5];
			byte[] tmp_byte = new byte[4];

			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 29, 20);
			for (int i = 0; i < 5; i++) {
				bais.read(tmp_byte);
				version[i] = bytearr_to_int(tmp_byte);
			}
			bais.close();

			StringTokenizer st = new StringTokenizer(get_model_version(), ".");
			int major = Integer.parseInt(st.nextToken());
			int minor = Integer.parseInt(st.nextToken());
			if (major < version[2] || (major == version[2] && minor < version[3])) {
				finp_stream.close();
				st = new StringTokenizer(creator_engine, " ", false);
				String truncated_ce = "";
				while (st.hasMoreTokens()) {
					truncated_ce += st.nextToken() + " ";
				}
				if (truncated_ce.equals("Base Edition ")) {
					truncated_ce = "";
				}

				throw make_exception("mandants_version_is_newer_as_model",
						new Exception(" SECCOR Key Manager "
								+ truncated_ce + " "
								+ version[0] + "." + version[1] + "."
								+ version[2] + "." + version[3] + " (Build "
								+ version[4] + ") "));
			}
		} catch (Exception e) {
			if (e instanceof HSQLDB_Local_Model_Exception) {
				throw (HSQLDB_Local_Model_Exception) e;
			} else if (e instanceof ModelException) {
				throw (ModelException) e;
			}
			throw make_exception("problem_by_open_mandant", e);
		}

		// the file is encrypted, but no mandant's password was given
		byte decrypted = buffer[49];
		if (decrypted > 0 && file_password == null) {
			return 2;
		}

		make_tmp_dir(pfad);

		File temp_zipped_file = null;
		try {
			temp_zipped_file = File.createTempFile("dat", null, new File(
					mandant_temp_dir.getAbsolutePath()));
		} catch (Exception e) {
			throw make_exception("problem_by_open_mandant", e);
		}

		int ret_val = decrypt_files(buffer, finp_stream, temp_zipped_file);
		if (ret_val != 0) {
			return ret_val;
		}

		// Decompressing
		try {
			unzip_files(temp_zipped_file);
			temp_zipped_file.delete();
		} catch (Exception ex1) {
			throw make_exception("problem_by_mandant_inflating", ex1);
		}

		return _open_mandant();
	}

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

		if (readed > 2) {
			try {
				if (new String(buffer, 0, 3, "US-ASCII").compareTo("SKM") != 0) {
					throw make_exception("file_isnt_skm_mandant", null);
				} else if (readed < 53) {
					throw make_exception(
							"file_is_corrupt_or_not_skm_mandant", null);
				}
			} catch (Exception e) {
				if (e instanceof HSQLDB_Local_Model_Exception) {
					throw (HSQLDB_Local_Model_Exception) e;
				}
				throw make_exception("problem_by_open_mandant", e);
			}
		} else {
			throw make_exception("file_isnt_skm_mandant", null);
		}

		// Testing the Digest: Calculation of a digest over the whole file
		// without the SKM header at the beginning and the file's digest
		// following it.
		byte[] file_data_digest = new byte[20];
		byte[] calculated_file_data_digest = null;
		try {
			diginp_stream.on(false);
			readed += diginp_stream.read(file_data_digest);
			diginp_stream.on(true);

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

		for (int i = 0; i < 20; i++) {
			if (file_data_digest[i] != calculated_file_data_digest[i]) {
				throw make_exception("mandantfile_is_corrupt", null);
			}
		}
	}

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

	protected int decrypt_files(byte[] buffer, FileInputStream finp_stream,
			File temp_zipped_file) throws ModelException {
		// Initialization of the decrypting algorithm from the file header.
		byte[] alg_init = new byte[15];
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
			int len = cipinp_stream.read(zipfile_data_digest);
			if (len < 20) {
				throw make_exception("problem_by_open_mandant", null);
			}
			DigestInputStream diginp_stream = new DigestInputStream(
					cipinp_stream, MessageDigest.getInstance("SHA"));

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
			if (zipfile_data_digest[i] != calculated_zipfile_data_digest[i]) {
				clear_directory(mandant_temp_dir);
				mandant_temp_dir.delete();
				return 3;
			}
		}
		return 0;
	}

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

	protected int _open_mandant() throws ModelException {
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

		try {
			dbloha = new HSQLDB_Local_Handler(mandant_temp_dir.getPath() + sep
					+ "mandant_db", username, password);
			Properties props = new Properties();
			props.load(new FileInputStream(mandant_temp_dir.getPath() + sep
					+ "mandant_db.properties"));
			if (props.getProperty("hsqldb.script_format", "").compareTo("3") != 0) {
				dbloha.update("SET SCRIPTFORMAT COMPRESSED");
				dbloha.update("COMMIT");
			}
		} catch (SQLException ex2) {
			if (ex2.toString().equals("Access is denied")) {
				return 1;
			}
			throw make_exception("problem_by_db_open", ex2);
		} catch (Exception ex3) {
			throw make_exception("problem_by_db_open", ex3);
		}

		mandant_properties = new Properties();
		File props = new File(mandant_temp_dir.getPath() + sep
				+ "mandant.properties");
		try {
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
			mandant_properties.setProperty("mandant.filename", dbfile.getName());

			FileOutputStream fos_props = new FileOutputStream(props);
			mandant_properties.store(fos_props, null);
			fos_props.close();
		} catch (Exception ex5) {
			throw make_exception("problem_by_saving_mandant_properties", ex5);
		}

		return 0;
	}

	/**
	 * Serves for the given mandant data base to be closed. If no data base is
	 * open, the method is ignored.<br>
	 * 
	 */
	public void close_mandant() throws ModelException {
		if (dbloha != null) {
			file_password = null;

			try {
				dbloha.shutdown();
			} catch (Exception ex) {
				throw new HSQLDB_Local_Model_Exception(
						"problem_by_db_shutdown", ex);
			} finally {
				dbloha = null;
				dbfile = null;
			}

			clear_directory(mandant_temp_dir);
			mandant_temp_dir.delete();

			have_changes = false;
			isNew = false;

			my_controll.remove_mandantfiles_lock();
		}
	}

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
		assert (f != null);
		assert (dbloha != null);
		if (!f.equals(dbfile) && dbloha != null) {
			// switch over to the new mandant data base file
			try {
				// Close the current mandant data base...
				dbloha.shutdown();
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
			StringTokenizer st = new StringTokenizer(dbfile.getName(), ".");
			dbname = st.nextToken();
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
			pack_mandant();
			try {
				dbloha = new HSQLDB_Local_Handler(mandant_temp_dir.getPath()
						+ sep + "mandant_db", username, password);
			} catch (Exception ex3) {
				throw new HSQLDB_Local_Model_Exception("problem_by_db_open",
						ex3);
			}
			have_changes = false;
			isNew = false;
		} else if (dbloha != null) {
			mandant_save();
		}
		if (_DEBUG_) {
			System.out.println(f.getAbsolutePath());
		}
	}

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

	public void set_mandants_password(String new_password) {
		file_password = new_password;
		have_changes = true;
	}

}
