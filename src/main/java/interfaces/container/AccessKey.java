/*
 * Holds one access key as an immutable record: the constructor stores each argument unchanged, and
 * toString prints the three byte arrays through LockNumber.hex as lower-case hex, two digits per
 * byte, so a null array prints as null.
 */
package interfaces.container;

import java.util.Date;

/** An access key with its numbers, its owner and its deactivation date. */
public class AccessKey {

	public final int id;
	public final String name;
	public final MediumType type;
	/**
	 * The arrays are kept by reference, not copied, so a caller that changes an array after
	 * building the key changes this key too.
	 */
	public final byte[] inner_number;
	public final byte[] random_nr;
	public final byte[] replay_to_random_nr;
	/** "Name, Vorname" of the owner, or null */
	public final String assigned_to;
	public final Date deactivated_on;
	public final Date deleted_on;

	public AccessKey(int id, String name, MediumType type, byte[] inner_number, byte[] random_nr,
			byte[] replay_to_random_nr, String assigned_to, Date deactivated_on, Date deleted_on) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.inner_number = inner_number;
		this.random_nr = random_nr;
		this.replay_to_random_nr = replay_to_random_nr;
		this.assigned_to = assigned_to;
		this.deactivated_on = deactivated_on;
		this.deleted_on = deleted_on;
	}

	public String toString() {
		return "AccessKey[id=" + id + ", name=" + name + ", type=" + type + ", inner_number="
				+ LockNumber.hex(inner_number) + ", random_nr=" + LockNumber.hex(random_nr) + ", replay_to_random_nr="
				+ LockNumber.hex(replay_to_random_nr) + ", assigned_to=" + assigned_to + ", deactivated_on="
				+ deactivated_on + ", deleted_on=" + deleted_on + "]";
	}
}
