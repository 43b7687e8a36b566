/**
 * Stabilization fields of a CI900 data line and the board of its stabilizer.
 */
public class Stabilization
{
	public Board stabilizer = null;
	public float C2H4gain;
	public float C2H4offset;
	public float C2H4gain_previous;
	public int state;
	public int count;
}
