/*
 * Tests the JSON packet protocol with a calibrator client and a CI900 client. registerDevices
 * creates them once and the tests share them, so later tests see state left by earlier ones. The
 * tests cover the checksum, registration, forwarding between clients, alert windows raised by
 * calibrator packets, and calibration data forwarded to the calibrator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * Jobs 8 and 9: JSON packets, calibration and alerts, with a CALI and a CI900 device speaking packets.
 */
public class PacketTest
{
	static ControllerClientUSB cali;
	static ControllerClientUSB ci900;

	/** Registers JSON clients whose devices answer each ping with a CO2 reading for themselves. */
	static void registerDevices() throws Exception
	{
		// The clients are static and reused, so their devices start only once per run.
		if (cali != null) return;
		// The first line is the registration packet answering the ID request. Each ping then gets
		// a CO2 reading of 400, with @ as the receiver so it is addressed back to the client.
		cali = Devices.client("ttyCali", true, lines("CALI1 HOST 2 0 0 2 0", "CALI1 @ 2 1 2 0 400"));
		ci900 = Devices.client("ttyCI900J", true, lines("CI900J HOST 2 0 0 2 0", "CI900J @ 2 1 2 0 410"));
		Devices.waitFor(() -> cali.board != null && ci900.board != null);
	}

	static String[] lines(String a_registration, String a_reading)
	{
		// Thirty lines give 29 ping replies, which keeps the devices answering through all the
		// tests.
		String[] lines = new String[30];
		Arrays.fill(lines, a_reading);
		lines[0] = a_registration;
		return lines;
	}

	@Test
	public void checksumCoversEveryField() throws Exception
	{
		String json = new Packet("A", "B", 2, 1, 0, 0, "75").toJSONString();
		assertTrue(new Packet(json).verifyChecksum());
		// Changing either the value or the receiver breaks the checksum.
		assertFalse(new Packet(json.replace("\"75\"", "\"57\"")).verifyChecksum());
		assertFalse(new Packet(json.replace("\"B\"", "\"C\"")).verifyChecksum());
		try
		{
			// Without command, parseInt reads "null" and throws NumberFormatException; reaching
			// the next line fails the test.
			new Packet("{\"senderID\":\"A\"}");
			assertTrue(false);
		}
		catch (NumberFormatException e)
		{
		}
	}

	@Test
	public void packetsRegisterAndAreForwarded() throws Exception
	{
		registerDevices();
		// A JSON client's deviceID joins the sent ID, a number and the port, and its clientID adds
		// -Thread.
		assertTrue(cali.deviceID.matches("CALI1-\\d+-USBCOM" + cali.getSerialPort()));
		assertEquals(cali.deviceID + "-Thread", cali.clientID);
		// The device must receive its full deviceID as the value of a packet.
		Devices.waitFor(() -> Devices.err(cali).contains("\"value\":\"" + JSONValue.escape(cali.deviceID) + "\""));
		Devices.waitFor(() -> cali.board.co2_sensor.measurement == 400);

		String json = new Packet("CI900J", "CALI1", 2, 1, 1, 0, "0.7").toJSONString();
		// A packet from the CI900 addressed to CALI1 must reach the calibrator's device unchanged.
		ci900.processReceivedMessage(json);
		Devices.waitFor(() -> Devices.err(cali).contains(json));
		// An unknown receiver makes the sender get a packet with value ERR.
		ci900.processReceivedMessage(new Packet("CI900J", "NOBODY", 2, 1, 1, 0, "0.7").toJSONString());
		Devices.waitFor(() -> Devices.err(ci900).contains("\"value\":\"ERR\""));

		// Changing the value without a new checksum must be reported as invalid.
		ci900.processReceivedMessage(json.replace("\"0.7\"", "\"0.8\""));
		assertTrue(Controller.textArea.getText().contains("received packet is invalid (checksum)"));
		ci900.processReceivedMessage("hello");
		assertTrue(Controller.textArea.getText().contains("can not parse: hello"));
	}

	@Test
	public void calibratorPacketsRaiseAlerts() throws Exception
	{
		registerDevices();
		// Flow 120 is above 100 and opens the calibrator flow alert; 100 is within range and ends
		// it.
		cali.processPacket(new Packet("CALI1", cali.clientID, 2, 1, 0, 0, "120"));
		Devices.waitFor(() -> cali.calibrator_flow_alert_thread.myFrame.isVisible());
		cali.processPacket(new Packet("CALI1", cali.clientID, 2, 1, 0, 0, "100"));
		Devices.waitFor(() -> !cali.calibrator_flow_alert_thread.isAlive());

		// Each command 5 state message replaces the state alert with a new thread and window, and
		// the old one ends.
		cali.processPacket(new Packet("CALI1", cali.clientID, 5, 0, 1, 1, "Calibration started"));
		AlertThread first = cali.state_alert_thread;
		Devices.waitFor(() -> first.myFrame.isVisible());
		cali.processPacket(new Packet("CALI1", cali.clientID, 5, 0, 1, 1, "Calibration done"));
		assertNotSame(first, cali.state_alert_thread);
		Devices.waitFor(() -> !first.isAlive() && cali.state_alert_thread.myFrame.isVisible());
		assertEquals("Calibration done", cali.state_alert_thread.label_message.getText());
		// Disposing the last window lets its thread end after the test.
		cali.state_alert_thread.myFrame.dispose();
	}

	@Test
	public void forwardedPacketsFillCalibration() throws Exception
	{
		registerDevices();
		// 1,1,0 sets calibration state 1 with the IN valve open and the loop closed, and the panel
		// must show it.
		cali.processPacket(new Packet("CI900J", "CALI1", 2, 0, 0, 3, "1,1,0"));
		assertEquals(1, cali.calibration.state);
		assertTrue(cali.panel_client.label_info.getText().contains("Calibration state: 1"));
		Devices.waitFor(() -> Devices.err(cali).contains("\"receiverID\":\"" + JSONValue.escape(cali.deviceID) + "\""));
		cali.processPacket(new Packet("CALI1", cali.clientID, 5, 0, 1, 1, "Calibration state 1"));
		Devices.waitFor(() -> cali.state_alert_thread.myFrame.isVisible());
		// State 2 must close the alert opened for state 1.
		cali.processPacket(new Packet("CI900J", "CALI1", 2, 0, 0, 3, "2,1,1"));
		Devices.waitFor(() -> !cali.state_alert_thread.isAlive());

		// Instance 1 with property 1 carries gain,offset for the calibrator's C2H4 sensor.
		cali.processPacket(new Packet("CI900J", "CALI1", 2, 0, 1, 1, "1.5,0.2"));
		assertEquals(1.5f, cali.c2h4calibrator.c2h4_sensor.gain, 0);
		// CI900 flow 30 opens the CI900 flow alert, and 70 closes it and shows on the panel.
		cali.processPacket(new Packet("CI900J", "CALI1", 2, 1, 0, 0, "30"));
		Devices.waitFor(() -> cali.ci900_flow_alert_thread.myFrame.isVisible());
		cali.processPacket(new Packet("CI900J", "CALI1", 2, 1, 0, 0, "70"));
		Devices.waitFor(() -> !cali.ci900_flow_alert_thread.isAlive());
		assertTrue(cali.panel_client.label_info.getText().contains("Flow: 70.0"));
	}
}
