package interfaces.container;

/** What is loaded into a lock for one medium: a LoadableKey or a LoadableCode, with its profiles. */
public class LocksPermission {

	public final Object medium;
	public final int week_profile_id;
	public final int lockdays_profile_id;
	public final boolean permanent;

	public LocksPermission(Object medium, int week_profile_id, int lockdays_profile_id, boolean permanent) {
		this.medium = medium;
		this.week_profile_id = week_profile_id;
		this.lockdays_profile_id = lockdays_profile_id;
		this.permanent = permanent;
	}

	public String toString() {
		return "LocksPermission[medium=" + medium + ", week_profile_id=" + week_profile_id + ", lockdays_profile_id="
				+ lockdays_profile_id + ", permanent=" + permanent + "]";
	}
}
