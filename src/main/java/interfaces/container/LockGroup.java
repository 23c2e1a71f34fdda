package interfaces.container;

/** A group of locks. */
public class LockGroup extends Named_Entry {

	public LockGroup(int id, String name) {
		super(id, name);
	}
}
