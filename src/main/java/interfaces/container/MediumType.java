package interfaces.container;

import interfaces.MediumTypable;

/** The type of an access medium: 1 none, 2 and 3 keys, 4 code. */
public class MediumType implements MediumTypable {

	public final byte type;

	public MediumType(byte type) {
		this.type = type;
	}

	public byte get() {
		return type;
	}

	public String toString() {
		return String.valueOf(type);
	}
}
