/**
 * The readings of one device.
 */
public class Board
{
	public ControllerClient cclient;
	public C2H4Sensor c2h4_sensor;
	public FlowSensor flow_sensor;
	/**
	 * The plain sensors start at measurement 0 until a reading sets them.
	 */
	public Sensor co2_sensor = new Sensor();
	public Sensor o2_sensor = new Sensor();
	public Sensor temperature_sensor = new Sensor();
	public Sensor rh_sensor = new Sensor();
	public Sensor pressure_sensor = new Sensor();
	public String ChamberIN;
	public String ChamberOUT;
	public String Loop;

	public Board(ControllerClient a_client)
	{
		cclient = a_client;
		// The C2H4 and flow sensors keep the client, so they can print through it.
		c2h4_sensor = new C2H4Sensor(a_client);
		flow_sensor = new FlowSensor(a_client);
	}
}
