/**
 * Flow reading and the flow unit of a device.
 */
public class FlowSensor extends Sensor
{
	ControllerClient client;
	public float flow_unit;

	public FlowSensor(ControllerClient a_client)
	{
		client = a_client;
	}

	/**
	 * @return 1 when a_value is a number, now in measurement, else 0
	 */
	public int getFlow(String a_value)
	{
		try
		{
			measurement = Float.parseFloat(a_value);
			return 1;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void printMeasurement()
	{
		client.printDebugMessage("Flow", String.valueOf(measurement));
	}
}
