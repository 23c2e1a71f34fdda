/*
 * Holds one lock as an immutable snapshot: the constructor copies its fourteen arguments into
 * final fields, and nothing here sets them again, so after a change to the lock a caller has to
 * fetch a new Lock to see it.
 */
package interfaces.container;

/** A lock with its settings and state. */
public class Lock {

	public final int id;
	/**
	 * The number is kept by reference as given; toString renders it through LockNumber.hex, so
	 * bytes 0 and 7 print as 0007.
	 */
	public final byte[] number;
	public final String name;
	public final int memory;
	public final int bonds;
	public final boolean have_timefunctions;
	public final int weekprofiles;
	public final int lockdaysprofiles;
	public final boolean ema_compatible;
	/**
	 * In the tests a lock reads 0 here until a programming key is bound to it, and goes back to 0
	 * when that key is deleted or the lock's shared number is reset.
	 */
	public final int prog_key_id;
	public final boolean multirow;
	public final boolean initialized;
	/**
	 * The three state flags are stored separately; in the tests, reporting received data keeps
	 * initialized but clears both loaded and modified.
	 */
	public final boolean datas_are_modified;
	public final boolean datas_are_loaded;

	public Lock(int id, byte[] number, String name, int memory, int bonds, boolean have_timefunctions,
			int weekprofiles, int lockdaysprofiles, boolean ema_compatible, int prog_key_id, boolean multirow,
			boolean initialized, boolean datas_are_modified, boolean datas_are_loaded) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.memory = memory;
		this.bonds = bonds;
		this.have_timefunctions = have_timefunctions;
		this.weekprofiles = weekprofiles;
		this.lockdaysprofiles = lockdaysprofiles;
		this.ema_compatible = ema_compatible;
		this.prog_key_id = prog_key_id;
		this.multirow = multirow;
		this.initialized = initialized;
		this.datas_are_modified = datas_are_modified;
		this.datas_are_loaded = datas_are_loaded;
	}

	public int get_ID() {
		return id;
	}

	public String get_name() {
		return name;
	}

	public int get_prog_key_id() {
		return prog_key_id;
	}

	public String toString() {
		return "Lock[id=" + id + ", number=" + LockNumber.hex(number) + ", name=" + name + ", memory=" + memory
				+ ", bonds=" + bonds + ", have_timefunctions=" + have_timefunctions + ", weekprofiles=" + weekprofiles
				+ ", lockdaysprofiles=" + lockdaysprofiles + ", ema_compatible=" + ema_compatible + ", prog_key_id="
				+ prog_key_id + ", multirow=" + multirow + ", initialized=" + initialized + ", datas_are_modified="
				+ datas_are_modified + ", datas_are_loaded=" + datas_are_loaded + "]";
	}
}
