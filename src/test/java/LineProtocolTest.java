/*
 * Tests clients on serial devices that use the plain line protocol. Each client is made through
 * Devices.client with reply lines: the first answers the ID request, later lines answer pings in
 * order, and then the device falls silent. The tests cover registration from a hello line, data
 * lines filling the board and the data log, clients leaving when silent or stopped, and a STAB
 * device stabilizing a CI900.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 2 to 5: serial devices in the line protocol.
 */
public class LineProtocolTest
{
	/**
	 * By the assertions below, 0.634 is read as the C2H4 measurement, 415.2 as CO2 and 0.566 as
	 * flow.
	 */
	static final String CI900_DATA = "CI900R,data,0,0,0.634,0,415.2,20.9,30.2,49.9,1008.1,0.566,IN_CLOSED,OUT_CLOSED,LOOP_OPENED";

	static String stabLine(float a_gain, int a_state)
	{
		// Names STAB as the stabilizer, followed by the gain, 1500000, the state and 700; only the
		// gain and state vary between calls.
		return "CI900S,data,0,0,0.6,0,415,20.9,30,49,1008,0.5,STAB,0,0,0,0,0,0,0,0,0,IN,OUT,LOOP," + a_gain + ",1500000," + a_state + ",700";
	}

	@Test
	public void helloRegistersDeviceOnce() throws Exception
	{
		ControllerClientUSB client = Devices.client("ttyHello", false, "CI900H:hello CI900", "x", "x", "x");
		Devices.waitFor(() -> Controller.list_model_clients.contains("CI900H"));
		assertEquals("CI900", client.devType);
		assertEquals("CI900H-USBCOM" + client.getSerialPort() + "-Thread", client.clientID);
		// A second hello on a registered client must leave its deviceID unchanged.
		client.processReceivedMessage_no_json("CI900X:hello CI900");
		assertEquals("CI900H", client.deviceID);
		ControllerClientUSB other = Devices.client("ttyHello2", false, "CI900H:hello CI900");
		// A hello whose ID is already listed leaves the new client unregistered, and CI900H stays
		// listed once.
		other.processReceivedMessage_no_json("CI900H:hello CI900");
		assertNull(other.deviceID);
		assertEquals(Controller.list_model_clients.indexOf("CI900H"), Controller.list_model_clients.lastIndexOf("CI900H"));
		other.stopThread();
	}

	@Test
	public void dataLinesFillBoardAndLog() throws Exception
	{
		ControllerClientUSB ci900 = Devices.client("ttyCI900", false, "CI900R:hello CI900", CI900_DATA, "CI900R status ok",
				CI900_DATA.replace("0.634", "x"));
		Devices.waitFor(() -> ci900.board != null && ci900.board.c2h4_sensor.measurement == 0.634f);
		assertEquals(415.2f, ci900.board.co2_sensor.measurement, 0);
		assertEquals(0.566f, ci900.board.flow_sensor.measurement, 0);
		assertEquals("LOOP_OPENED", ci900.board.Loop);
		assertTrue(Devices.log.toString().contains(CI900_DATA + System.lineSeparator()));
		Devices.waitFor(() -> !ci900.is_packet_valid);
		// The non-data reply must appear in the debug text on its own line.
		assertTrue(Controller.textArea.getText().contains("\nCI900R status ok"));

		ControllerClientUSB f950 = Devices.client("ttyF950", false, "F950R:hello F950", "0F950,data,0.5,0,25.7,57.6,25.0,99.2,7580.5,21.5,0.010,",
				"0F950,data,0.5,0,25.7,58.1,25.0,99.4,7581.0,N/A,0.012,", "0F950,param_csv,700,9,0,0,0,1,0,0.1,,1,0,0,276,1,17,2.5,3280,N/A,N/A,");
		Devices.waitFor(() -> f950.board != null && f950.board.flow_sensor.flow_unit == 2.5f);
		assertEquals(58.1f, f950.board.c2h4_sensor.measurement, 0);
		assertEquals(21.5f, f950.board.temperature_sensor.measurement, 0);
		assertEquals(0.012f, f950.board.flow_sensor.measurement, 0);
	}

	@Test
	public void silentOrStoppedClientLeaves() throws Exception
	{
		ControllerClientUSB silent = Devices.client("ttySilent", false, "CI900L:hello CI900", "x");
		Devices.waitFor(() -> Controller.list_model_clients.contains("CI900L"));
		// With only one reply after hello, pings go unanswered. The client must then end by
		// itself, leave both lists and close its port.
		Devices.waitFor(() -> !silent.isAlive());
		assertFalse(Controller.server0.client_list.contains(silent));
		assertFalse(Controller.list_model_clients.contains("CI900L"));
		assertFalse(silent.serialPort.isOpened());

		ControllerClientUSB stopped = Devices.client("ttyStopped", false, "STABL:hello STAB", "x", "x", "x", "x", "x", "x");
		Devices.waitFor(() -> Controller.list_model_clients.contains("STABL"));
		// stopThread must end a client even while its device still answers.
		stopped.stopThread();
		Devices.waitFor(() -> !stopped.isAlive());
		assertFalse(Controller.server0.client_list.contains(stopped));
		assertFalse(Controller.list_model_clients.contains("STABL"));
	}

	@Test
	public void stabilizerStabilizesCI900() throws Exception
	{
		ControllerClientUSB stab = Devices.client("ttyStab", false, "STABS:hello STAB", "ok", "ok", "ok", "ok", "ok", "ok", "ok", "ok");
		ControllerClientUSB ci900 = Devices.client("ttyStabCI900", false, "CI900S:hello CI900", "ok", "ok", "ok", "ok", "ok", "ok", "ok", "ok");
		Devices.waitFor(() -> stab.board != null && ci900.board != null);
		// Fed directly rather than through the device; the stabilizer named STAB must be the board
		// of stab.
		ci900.processReceivedMessage_no_json(stabLine(1.5f, 0));
		assertTrue(ci900.is_packet_valid);
		assertEquals(stab.board, ci900.stabilization.stabilizer);
		// Stabilizing must send stabstate 1 to the CI900 and a setOutput naming CI900S to STAB,
		// and add one chart point.
		Devices.waitFor(() -> Devices.err(ci900).contains("command: @setParam stabstate $1$"));
		Devices.waitFor(() -> Devices.err(stab).contains("command: @setOutput CI900S"));
		assertEquals(1, Controller.stab_charts.dataset.getSeries("CI900S").getItemCount());

		stab.stopThread();
		// Stopping the STAB client must clear the CI900's stabilizer link.
		Devices.waitFor(() -> ci900.stabilization.stabilizer == null);
		ci900.processReceivedMessage_no_json(stabLine(1.55f, 1));
		// Without a stabilizer, state 1 is sent back to 0 and no chart point is added.
		Devices.waitFor(() -> Devices.err(ci900).contains("command: @setParam stabstate $0$"));
		assertEquals(1, Controller.stab_charts.dataset.getSeries("CI900S").getItemCount());
	}
}
