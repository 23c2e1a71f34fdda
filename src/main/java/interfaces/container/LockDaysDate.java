package interfaces.container;

/** A date of a lock-day profile with its description. */
public class LockDaysDate {

	public final int id;
	public final int year;
	public final int month;
	public final int day;
	public final String description;

	public LockDaysDate(int id, int year, int month, int day, String description) {
		this.id = id;
		this.year = year;
		this.month = month;
		this.day = day;
		this.description = description;
	}

	public int get_ID() {
		return id;
	}

	public String get_description() {
		return description;
	}

	/**
	 * @param format 1 for year, month, day (as SQL reads a date); any other for day, month, year
	 * @param separator put between the parts
	 */
	public String dateToString(int format, String separator) {
		String mm = String.format("%02d", month);
		String dd = String.format("%02d", day);
		String yyyy = String.format("%04d", year);
		if (format == 1) {
			return yyyy + separator + mm + separator + dd;
		}
		return dd + separator + mm + separator + yyyy;
	}

	public String toString() {
		return "LockDaysDate[id=" + id + ", date=" + dateToString(1, "-") + ", description=" + description + "]";
	}
}
