/**
 * A sensor of a Board with its latest measurement.
 */
public class Sensor
{
	public float measurement;
}
