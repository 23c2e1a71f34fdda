package interfaces.container;

/** A week profile: when its persons have access. */
public class WeekProfile extends Named_Entry {

	public WeekProfile(int id, String name) {
		super(id, name);
	}
}
