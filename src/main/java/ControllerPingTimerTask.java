import java.util.TimerTask;

/**
 * Heartbeat of one client: each run counts connection_alive down and pings the device.
 */
public class ControllerPingTimerTask extends TimerTask
{
	ControllerClient client;

	public ControllerPingTimerTask(ControllerClient a_client)
	{
		client = a_client;
	}

	public void run()
	{
		client.connection_alive--;
		client.sendPacket("@ping\n");
	}
}
