/**
 * The calibrator's C2H4 params and flow as reported through a client.
 */
public class C2H4Calibrator
{
	public C2H4Sensor c2h4_sensor;
	public FlowSensor flow_sensor;

	public C2H4Calibrator(ControllerClient a_client)
	{
		c2h4_sensor = new C2H4Sensor(a_client);
		flow_sensor = new FlowSensor(a_client);
	}

	/**
	 * @return true when the flow is within 50 to 100, both bounds included
	 */
	public boolean checkFlow()
	{
		return flow_sensor.measurement >= 50.0f && flow_sensor.measurement <= 100.0f;
	}
}
