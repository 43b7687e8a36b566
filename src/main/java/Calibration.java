/**
 * Calibration state and valves as the calibrator reports them.
 */
public class Calibration
{
	public int state;
	public boolean is_calibrator_open_IN_valve;
	public boolean is_device_open_loop;

	/**
	 * @param a_value "state,IN valve open (1/0),device loop open (1/0)"
	 */
	public void getParams(String a_value)
	{
		String[] values = a_value.split(",");
		state = Integer.parseInt(values[0].trim());
		is_calibrator_open_IN_valve = values[1].trim().equals("1");
		is_device_open_loop = values[2].trim().equals("1");
	}
}
