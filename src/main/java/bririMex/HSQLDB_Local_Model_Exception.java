package bririMex;

import exceptions.ModelException;

/** An error of the HSQLDB model: a message key and its cause. */
public class HSQLDB_Local_Model_Exception extends ModelException {

	public HSQLDB_Local_Model_Exception(String key, Throwable cause) {
		super(key, cause);
	}
}
