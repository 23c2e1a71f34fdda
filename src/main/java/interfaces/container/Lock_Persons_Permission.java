/*
 * Holds one permission row, seen from the lock's side, as an immutable value with public final
 * fields and no getters; toString lists every field in constructor order.
 */
package interfaces.container;

/** A permission at a lock, seen from the lock: which person, with which profiles (0 for none). */
public class Lock_Persons_Permission {

	public final int id;
	public final byte type;
	public final int person_id;
	public final boolean have_timefunctions;
	/**
	 * Both profile IDs follow the 0-for-none rule of the class comment; any other value is stored
	 * as given and is not checked against a profile here.
	 */
	public final int week_profile_id;
	public final int lockdays_profile_id;
	public final boolean ema_compatible;
	public final boolean permanentable;
	/**
	 * permanentable and permanent are two separate flags, each taken as passed.
	 */
	public final boolean permanent;

	public Lock_Persons_Permission(int id, byte type, int person_id, boolean have_timefunctions,
			int week_profile_id, int lockdays_profile_id, boolean ema_compatible, boolean permanentable,
			boolean permanent) {
		this.id = id;
		this.type = type;
		this.person_id = person_id;
		this.have_timefunctions = have_timefunctions;
		this.week_profile_id = week_profile_id;
		this.lockdays_profile_id = lockdays_profile_id;
		this.ema_compatible = ema_compatible;
		this.permanentable = permanentable;
		this.permanent = permanent;
	}

	public String toString() {
		return "Lock_Persons_Permission[id=" + id + ", type=" + type + ", person_id=" + person_id
				+ ", have_timefunctions=" + have_timefunctions + ", week_profile_id=" + week_profile_id
				+ ", lockdays_profile_id=" + lockdays_profile_id + ", ema_compatible=" + ema_compatible
				+ ", permanentable=" + permanentable + ", permanent=" + permanent + "]";
	}
}
