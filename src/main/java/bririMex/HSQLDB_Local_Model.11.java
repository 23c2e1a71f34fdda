package bririMex;

import AbstractModel.AbstractModel_2;

import exceptions.ModelException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.AlgorithmParameters;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class HSQLDB_Local_Model extends AbstractModel_2 implements Script_new_Mandant {
	
	public static boolean _DEBUG_ = false;
	
	protected File mandant_temp_dir;
	protected HSQLDB_Local_Handler dbloha;
	protected boolean have_changes;
	protected boolean isNew;
	protected String dbname;
	protected String username;
	protected String password;
	protected String sep;//Systemabhängiger Separator
	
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
		assert dbfile != null;
		try
	    {
			FileOutputStream mandant_file = new FileOutputStream(dbfile);
			byte[] buffer = new byte[4096];//Zwischenspeicher fuer Filepart
			File temp_zipped_file;
			temp_zipped_file = File.createTempFile("dat", null, new File(mandant_temp_dir.getAbsolutePath()));
			FileOutputStream fout_stream = new FileOutputStream(temp_zipped_file);//Hierhin wird die Zip-Datei geschrieben.
			DigestOutputStream digout_stream = new DigestOutputStream(fout_stream, MessageDigest.getInstance("SHA"));
			ZipOutputStream out = new ZipOutputStream(digout_stream);
			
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
			out.close();
			byte[] zipped_data_digest = digout_stream.getMessageDigest().digest();//Digest erzeugen
			if(_DEBUG_)System.out.println("zipped_data_digest: "+bytes_to_string(zipped_data_digest));
			digout_stream.close();
			fout_stream.close();
			digout_stream = new DigestOutputStream(mandant_file, MessageDigest.getInstance("SHA"));
			//Nun wird der Header geschrieben: 32 Zeichen Text, 20 Bytes Version und 1 Byte Passwort-Markierung.
			digout_stream.write("SKMBase Edition                 ".getBytes("US-ASCII"));
			StringTokenizer strtok = new StringTokenizer(my_controll.get_application_version()+"."+get_model_version()+"."
					+ my_controll.get_application_revision(),".",false);
			byte[] bytearr = new byte[4];
			for(int i=0;i<5;i++){
				String tmpstr = strtok.nextToken();
				int versionspart = Integer.parseInt(tmpstr);
				int_to_bytearr(versionspart, bytearr);
				digout_stream.write(bytearr);
			}
			digout_stream.write((file_password==null)?0x00:0x01);//Markierung für Passwort-geschützt
			digout_stream.flush();
			//Platzhalter für den Data-Digest, nicht Teil des Digests
			for(int i=0;i<20;i++){
				mandant_file.write(0x00);
			}
			mandant_file.flush();
			//Ohne Datei-Passwort wird ein Standard-Passwort verwendet
			String password = (file_password==null)?"default password":file_password;
			Key myKey = new SecretKeySpec(password.getBytes(), "PBEWithMD5AndDES");
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.ENCRYPT_MODE, myKey);
			if(_DEBUG_)System.out.println(cipher);
			AlgorithmParameters algParams = cipher.getParameters();
			byte[] encodedAlgParams = algParams.getEncoded();
			digout_stream.write(encodedAlgParams, 4, 11);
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
		assert ba.length > 3;
		int ret = ba[0] & (0x7f+((ba[0]<0)?0x80:0));
		ret += (ba[1] & (0x7f+((ba[1]<0)?0x80:0)))<<8;
		ret += (ba[2] & (0x7f+((ba[2]<0)?0x80:0)))<<16;
		ret += ba[3]<<24;
		return ret;
	}
	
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
	
	protected final static String[] ends = {"backup","data","log","properties","script"};
	protected File dbfile;
	protected Properties mandant_properties;
	protected final static String AND = " AND",OR = " OR";
	protected String person_filter;
	protected String lock_filter;
	protected String file_password;
	protected static final String VIEW_SchlossGr_hat_ZF = "CREATE VIEW SchlossGr_hat_ZF AS SELECT X.ID, CASE COALESCE(M.SchlossGr_ID, 0) WHEN 0 THEN FALSE ELSE TRUE END AS hat_ZF FROM Schlossgruppen AS X LEFT JOIN (SELECT DISTINCT SchlossGr_ID FROM Schlossgruppe WHERE Schloss_ID IN(SELECT ID FROM Schloesser_mit_ZF)) AS M ON X.ID=M.SchlossGr_ID";
}
