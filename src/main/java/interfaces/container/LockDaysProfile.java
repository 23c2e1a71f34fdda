package interfaces.container;

/** A lock-day profile: the days its persons have no access. */
public class LockDaysProfile extends Named_Entry {

	public LockDaysProfile(int id, String name) {
		super(id, name);
	}
}
