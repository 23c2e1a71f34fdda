package interfaces.container;

/** A group of person groups. */
public class PersonMajorGroup extends Named_Entry {

	public PersonMajorGroup(int id, String name) {
		super(id, name);
	}
}
