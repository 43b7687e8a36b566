/*
 * Polls once a second for devices and starts a client for each new one. Each pass opens every
 * serial port that jssc lists and that no client in client_list reports as its own. While
 * Controller.HIDdevConnected is false, it also tries the HID device with vendor 0x0483 and product
 * 0x5720. startClient copies the json flag, adds the client to the shared list and starts it.
 */
import com.codeminders.hidapi.USBHIDdev;

import java.util.ArrayList;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Connects every listed serial port that no client holds, and the USB HID device while it is not
 * connected, each as a started ControllerClientUSB.
 */
public class ControllerServer extends Thread
{
	public ArrayList<ControllerClient> client_list = new ArrayList<ControllerClient>();
	public boolean connection_json;

	public ControllerServer(boolean a_json)
	{
		connection_json = a_json;
	}

	public void run()
	{
		while (true)
		{
			for (String port_name : SerialPortList.getPortNames())
			{
				if (!isPortHeld(port_name))
				{
					SerialPort port = new SerialPort(port_name);
					try
					{
						port.openPort();
						startClient(new ControllerClientUSB(port, client_list));
					}
					catch (SerialPortException e)
					{
						// A port that fails to open stays unheld, so the next pass tries it again.
						Controller.textArea.append("Server: ERROR: " + e.toString() + "\n");
					}
				}
			}
			if (!Controller.HIDdevConnected)
			{
				USBHIDdev HIDport = new USBHIDdev(0x0483, 0x5720, (byte) 0);
				if (HIDport.connect())
				{
					// Set before the client starts, so the next pass does not connect the same HID
					// device a second time.
					Controller.HIDdevConnected = true;
					startClient(new ControllerClientUSB(HIDport, client_list));
				}
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// Interrupting the server during its sleep is the only way the loop ends.
				return;
			}
		}
	}

	boolean isPortHeld(String a_port_name)
	{
		// Iterates a copy, so clients added to client_list while the check runs do not disturb the
		// loop.
		for (ControllerClient a_client : new ArrayList<ControllerClient>(client_list))
		{
			if (a_port_name.equals(a_client.getSerialPort())) return true;
		}
		return false;
	}

	void startClient(ControllerClientUSB a_client)
	{
		a_client.connection_json = connection_json;
		client_list.add(a_client);
		a_client.start();
	}
}
