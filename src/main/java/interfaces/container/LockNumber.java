package interfaces.container;

import java.util.HexFormat;

/**
 * The number of a lock under its programming key. Its text is the hex form that the SQL compares
 * with the column Nummer; numbers sort by it.
 */
public class LockNumber implements Comparable<LockNumber> {

	public final byte[] number;

	public LockNumber(byte[] number) {
		this.number = number;
	}

	public int compareTo(LockNumber other) {
		return toString().compareTo(other.toString());
	}

	public String toString() {
		return hex(number);
	}

	/** @return the bytes as lower case hex, two digits each; null for null */
	static String hex(byte[] bytes) {
		return bytes == null ? null : HexFormat.of().formatHex(bytes);
	}
}
