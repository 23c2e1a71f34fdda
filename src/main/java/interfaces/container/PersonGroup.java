package interfaces.container;

/** A group of persons. */
public class PersonGroup extends Named_Entry {

	public PersonGroup(int id, String name) {
		super(id, name);
	}
}
