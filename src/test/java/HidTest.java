/*
 * Tests the server's HID path and USBHIDdev's console entry points against a device process on the
 * terminal named by HID_DEVICE_TTY. Each test calls startDevice first, which writes the reply
 * lines, starts the device and probes it until it replies. The first test checks registration, a
 * data line filling the board and, once the client ends, that the HID flag, list entry and
 * client_list entry are cleared. The second captures stderr.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codeminders.hidapi.USBHIDdev;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Jobs 6 and 7: the USB HID device through the hidapi stand-in, on the pseudo-terminal HID_DEVICE_TTY.
 */
public class HidTest
{
	/** Plays the HID device and waits until it answers. */
	static void startDevice(String... a_lines) throws Exception
	{
		Devices.start(System.getenv("HID_DEVICE_TTY"), false, a_lines);
		USBHIDdev probe = new USBHIDdev(0x0483, 0x5720, (byte) 0);
		probe.connect();
		String reply = probe.send("@get ID\n");
		// Waits until the reply to send holds a newline or a raw read returns data, so the device
		// is known to answer.
		Devices.waitFor(() -> reply.contains("\n") || probe.hid_dev.read(new byte[128]) > 0);
		// Closing the probe frees the device for the server's own connection.
		probe.hid_dev.close();
	}

	@Test
	public void serverConnectsHidDevice() throws Exception
	{
		startDevice("F950U:hello F950", "0F950,data,0.5,0,25.7,57.6,25.0,99.2,7580.5,21.5,0.010,");
		ControllerServer server = new ControllerServer(false);
		server.start();
		Devices.waitFor(() -> Controller.list_model_clients.contains("F950U"));
		assertTrue(Controller.HIDdevConnected);
		ControllerClient client = server.client_list.stream().filter(c -> "F950U".equals(c.deviceID)).findFirst().get();
		Devices.waitFor(() -> client.board != null && client.board.c2h4_sensor.measurement == 57.6f);
		Devices.waitFor(() -> !client.isAlive());
		server.interrupt();
		assertFalse(Controller.HIDdevConnected);
		assertFalse(Controller.list_model_clients.contains("F950U"));
		assertFalse(server.client_list.contains(client));
	}

	@Test
	public void consolePingsAndListsDevice() throws Exception
	{
		startDevice("CI900U:hello CI900", "CI900U reply 1", "CI900U reply 2");
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stderr is swapped for a buffer and restored in finally, so a failing call does not leave
		// it redirected.
		System.setErr(new PrintStream(printed, true));
		try
		{
			USBHIDdev.listDevices();
			USBHIDdev.main(new String[0]);
		}
		finally
		{
			System.setErr(err);
		}
		// 1155 and 22304 are the decimal forms of 0x0483 and 0x5720.
		assertTrue(printed.toString().contains("vendor_id=1155, product_id=22304"));
		assertTrue(printed.toString().contains("Manufacturer: Stand-in"));
		assertTrue(printed.toString().contains("CI900U reply 2"));
	}
}
