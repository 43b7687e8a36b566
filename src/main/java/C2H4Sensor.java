/**
 * C2H4 reading with the gain and offset of its calibration.
 */
public class C2H4Sensor extends Sensor
{
	ControllerClient client;
	public float gain;
	public float offset;

	public C2H4Sensor(ControllerClient a_client)
	{
		client = a_client;
	}

	/**
	 * @param a_value "gain,offset"
	 */
	public void getC2H4Params(String a_value)
	{
		String[] values = a_value.split(",");
		gain = Float.parseFloat(values[0]);
		offset = Float.parseFloat(values[1]);
	}

	public void printParams()
	{
		client.printDebugMessage("C2H4 params", "gain " + gain + ", offset " + offset);
	}
}
