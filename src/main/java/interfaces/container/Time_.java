package interfaces.container;

/** A time of day in hours and minutes. */
public class Time_ {

	public final int hours;
	public final int minutes;

	public Time_(int hours, int minutes) {
		this.hours = hours;
		this.minutes = minutes;
	}

	public int get_hours() {
		return hours;
	}

	public int get_minutes() {
		return minutes;
	}

	public String toString() {
		return String.format("%02d:%02d", hours, minutes);
	}
}
