import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControllerTest
{
	/** Job 1: server0 connects a listed serial port once, as a started client in its client_list. */
	@Test
	public void serverConnectsListedPortOnce() throws Exception
	{
		String port = "/dev/ttyUSB97";
		Devices.start(port, false, "CI900Z:hello CI900", "CI900Z ok", "CI900Z ok", "CI900Z ok", "CI900Z ok");
		ControllerServer server = new ControllerServer(false);
		server.start();
		Devices.waitFor(() -> Controller.list_model_clients.contains("CI900Z"));
		Thread.sleep(2000);
		server.interrupt();
		assertEquals(1, server.client_list.stream().filter(c -> port.equals(c.getSerialPort()) && c.isAlive()).count());
	}
}
