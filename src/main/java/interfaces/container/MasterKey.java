/*
 * Holds one programming key as an immutable value; get_id and toString only read the final fields,
 * and toString shows the three byte arrays as hex.
 */
package interfaces.container;

import java.util.Date;

/** A programming key with its numbers and the count of its locks. */
public class MasterKey {

	public final int id;
	public final String name;
	public final MediumType type;
	public final byte[] inner_number;
	public final byte[] random_nr;
	public final byte[] replay_to_random_nr;
	/**
	 * This count is fixed when the object is built, so it does not follow later binding or
	 * deleting of locks; the tests read the key list again to see a new count.
	 */
	public final int assigned_locks;
	public final Date deactivated_on;

	public MasterKey(int id, String name, MediumType type, byte[] inner_number, byte[] random_nr,
			byte[] replay_to_random_nr, int assigned_locks, Date deactivated_on) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.inner_number = inner_number;
		this.random_nr = random_nr;
		this.replay_to_random_nr = replay_to_random_nr;
		this.assigned_locks = assigned_locks;
		this.deactivated_on = deactivated_on;
	}

	public int get_id() {
		return id;
	}

	public String toString() {
		return "MasterKey[id=" + id + ", name=" + name + ", type=" + type + ", inner_number="
				+ LockNumber.hex(inner_number) + ", random_nr=" + LockNumber.hex(random_nr) + ", replay_to_random_nr="
				+ LockNumber.hex(replay_to_random_nr) + ", assigned_locks=" + assigned_locks + ", deactivated_on="
				+ deactivated_on + "]";
	}
}
