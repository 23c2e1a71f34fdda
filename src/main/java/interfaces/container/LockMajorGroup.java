package interfaces.container;

/** A building, the group of lock groups. */
public class LockMajorGroup extends Named_Entry {

	public LockMajorGroup(int id, String name) {
		super(id, name);
	}
}
