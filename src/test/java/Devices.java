import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import jssc.SerialPort;

/**
 * Test helper: devices played by stubs/DeviceStandIn.java on socat pseudo-terminals, and clients
 * connected to them as server0 connects them.
 */
class Devices
{
	static StringWriter log = new StringWriter();

	static
	{
		Controller.writer = new PrintWriter(log);
		Controller.server0 = new ControllerServer(false);
	}

	/** Plays a device answering from a_lines on the pseudo-terminal a_link; its stderr goes to a_link.err. */
	static void start(String a_link, boolean a_json, String... a_lines) throws Exception
	{
		Files.write(Path.of(a_link + ".txt"), Arrays.asList(a_lines));
		ProcessBuilder builder = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a_link,
				"EXEC:java stubs/DeviceStandIn.java " + a_link + ".txt" + (a_json ? " json" : ""));
		builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		builder.redirectError(new File(a_link + ".err"));
		Process device = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread(device::destroy));
		waitFor(() -> new File(a_link).exists());
	}

	/** A started client of server0 on a new device at target/a_name. */
	static ControllerClientUSB client(String a_name, boolean a_json, String... a_lines) throws Exception
	{
		String link = new File("target/" + a_name).getAbsolutePath();
		start(link, a_json, a_lines);
		SerialPort port = new SerialPort(link);
		port.openPort();
		ControllerClientUSB client = new ControllerClientUSB(port, Controller.server0.client_list);
		Controller.server0.connection_json = a_json;
		Controller.server0.startClient(client);
		return client;
	}

	static String err(ControllerClientUSB a_client) throws Exception
	{
		return Files.readString(Path.of(a_client.getSerialPort() + ".err"));
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition a_condition) throws Exception
	{
		for (int i = 0; !a_condition.holds(); i++)
		{
			assertTrue(i < 150);
			Thread.sleep(100);
		}
	}
}
