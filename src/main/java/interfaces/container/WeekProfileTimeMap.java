package interfaces.container;

/**
 * The access windows of a week profile: for each of the 7 days (0 to 6) two windows (0 and 1),
 * each with a from and a to time; null where no window is set.
 */
public class WeekProfileTimeMap {

	/** [day][window][0 from, 1 to] */
	private final Time_[][][] times = new Time_[7][2][2];

	public void set_time(Time_ time, int day, int window, boolean from) {
		times[day][window][from ? 0 : 1] = time;
	}

	public Time_ get_time(int day, int window, boolean from) {
		return times[day][window][from ? 0 : 1];
	}

	public String toString() {
		String s = "";
		for (int day = 0; day < 7; day++) {
			s += day + ": " + times[day][0][0] + "-" + times[day][0][1] + ", " + times[day][1][0] + "-"
					+ times[day][1][1] + "\n";
		}
		return s;
	}
}
