/*
 * Holds one permission, seen from the person's side, as an immutable value; the getters only read
 * the final fields and toString lists them all. The lock test builds one with type 1, id 0 and the
 * target lock's ID and name to grant a person access to a single lock.
 */
package interfaces.container;

/**
 * A permission of a person (or person group) at a lock (type 1) or a lock group (type 2), with its
 * week and lock-day profiles (0 for none).
 */
public class Person_Lock_Permission {

	public final byte type;
	/**
	 * The lock test passes 0 here for a permission that is about to be inserted.
	 */
	public final int id;
	public final int lock_id;
	/**
	 * The name travels with lock_id as passed; this class does not look it up.
	 */
	public final String lock_name;
	public final boolean have_timefunctions;
	public final int week_profile_id;
	public final int lockdays_profile_id;
	public final boolean ema_compatible;
	public final boolean permanentable;
	public final boolean permanent;

	public Person_Lock_Permission(byte type, int id, int lock_id, String lock_name, boolean have_timefunctions,
			int week_profile_id, int lockdays_profile_id, boolean ema_compatible, boolean permanentable,
			boolean permanent) {
		this.type = type;
		this.id = id;
		this.lock_id = lock_id;
		this.lock_name = lock_name;
		this.have_timefunctions = have_timefunctions;
		this.week_profile_id = week_profile_id;
		this.lockdays_profile_id = lockdays_profile_id;
		this.ema_compatible = ema_compatible;
		this.permanentable = permanentable;
		this.permanent = permanent;
	}

	public int get_id() {
		return id;
	}

	public int get_lock_id() {
		return lock_id;
	}

	public boolean have_timeFunctions() {
		return have_timefunctions;
	}

	public int get_week_profile_id() {
		return week_profile_id;
	}

	public int get_lockdays_profile_id() {
		return lockdays_profile_id;
	}

	/**
	 * Returns permanent, not permanentable.
	 */
	public boolean is_permanennt() {
		return permanent;
	}

	public String toString() {
		return "Person_Lock_Permission[type=" + type + ", id=" + id + ", lock_id=" + lock_id + ", lock_name="
				+ lock_name + ", have_timefunctions=" + have_timefunctions + ", week_profile_id=" + week_profile_id
				+ ", lockdays_profile_id=" + lockdays_profile_id + ", ema_compatible=" + ema_compatible
				+ ", permanentable=" + permanentable + ", permanent=" + permanent + "]";
	}
}
