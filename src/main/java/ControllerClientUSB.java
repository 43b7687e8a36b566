/*
 * Connects one serial or USB HID device to the controller and runs it as a client thread. Serial
 * data arrives through serialEvent, which cuts it into lines and passes each to the JSON or
 * plain-text handlers inherited from ControllerClient. HID traffic is request and reply instead:
 * outgoing strings wait in HIDQueue, run sends them one at a time and handles the first line of
 * each reply. run loops until stopThread clears is_thread_running or connection_alive falls to
 * zero, then closes the port, cancels the ping timer, leaves the shared client list and updates
 * the GUI.
 */
import com.codeminders.hidapi.USBHIDdev;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class ControllerClientUSB extends ControllerClient implements SerialPortEventListener
{
	public SerialPort serialPort;
	public USBHIDdev HIDport;
	String serial_port_string;
	public String buffer = "";
	String sub_buffer = "";
	public BlockingQueue<String> HIDQueue;
	
	public ControllerClientUSB(SerialPort a_port, ArrayList<ControllerClient> a_list)
	{
		super(a_list);
		// The port name ends up in deviceID and clientID, and the "COM" and "USB" substring checks
		// in this class and its parent depend on this prefix.
		connection_mode = "USBCOM" + a_port.getPortName();
		serialPort = a_port;
		serial_port_string = a_port.getPortName();
		try 
		{
			// 9600 baud, 8 data bits, 1 stop bit and no parity.
			serialPort.setParams(9600, 8, 1, 0);
		    int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS + SerialPort.MASK_DSR;
		    serialPort.setEventsMask(mask);
		    serialPort.addEventListener(this);
		} 
		catch (SerialPortException ex) 
		{
			printDebugMessage("ERROR", ex.toString());
		}
	}
	
	public ControllerClientUSB(USBHIDdev HIDport, ArrayList<ControllerClient> a_list)
	{
		super(a_list);
		connection_mode = "USBHID";
		this.HIDport = HIDport;
		// Only the HID constructor creates this queue, so serial clients leave it null, and run
		// only reads it when the mode contains "HID".
		HIDQueue = new ArrayBlockingQueue<String>(32);		
	}

	public void run()
	{
		is_thread_running = true;
		// In HID mode this only queues the request, and the loop below sends it.
		sendPacket("@get ID" + "\n");
		while (is_thread_running && connection_alive >0)
		{
			if(connection_mode.contains("HID"))
			{
				if (HIDQueue.isEmpty() == false)
				{
					String response;
					try {
						// The send blocks until the device replies. Only the text before the first
						// newline is handled, so "x\ny" handles "x", and a null reply or one with
						// no newline is dropped.
						response = HIDport.send(HIDQueue.take());
						if(response!=null && response.contains("\n")) {
							processReceivedMessage_no_json(response.substring(0,response.indexOf('\n')));
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Handles at most one queued JSON packet per turn.
			if (connection_json) processQueue();
			try 
			{
				Thread.sleep(1);
			} 
			catch (InterruptedException e) 
			{
				printDebugMessage("ERROR", e.toString());
			}
		}
		// is_thread_running is cleared only after the port closes, so updateGUI takes its removal
		// branch and drops deviceID from the list model.
		closeConnection();
		is_thread_running = false;
		is_connected = false;
		updateGUI();
	}

	public void serialEvent(SerialPortEvent event) 
	{
        if(event.isRXCHAR())
        {
            try 
            {
            	// Each complete line is dispatched. A trailing partial line stays in sub_buffer
            	// for the next event, so "a\nb" handles "a" and keeps "b". A line leaves sub_buffer
            	// before it is handled, so one that throws is not handled again.
            	String received = serialPort.readString();
            	if (received != null)
            	{
            		sub_buffer += received;
            		while (sub_buffer.indexOf("\n") != -1) //we have packet
        			{
            			buffer = sub_buffer.substring(0, sub_buffer.indexOf("\n"));
            			sub_buffer = sub_buffer.substring(sub_buffer.indexOf("\n")+1);
            			if (connection_json == true) processReceivedMessage(buffer);
            			else processReceivedMessage_no_json(buffer); // for Partial response
        			}
            	}
            }
            catch (SerialPortException ex) 
            {
            	printDebugMessage("ERROR", ex.toString());
            }
            catch (NumberFormatException e){};
        }
        else if(event.isCTS())
        {
        	event.getEventValue();
        } 
        else if(event.isDSR())
        {
        	event.getEventValue();
        } 
	}
	
	public void sendPacket(Packet packet)
	{
		String packet_string = packet.toJSONString() + "\n";
		try 
		{
			for (int i=0; i<packet_string.length(); i++)
			{
				serialPort.writeString(String.valueOf(packet_string.charAt(i)));
			}
		} catch (SerialPortException e) 
		{
			printDebugMessage("ERROR", e.toString());
		}
	}
	
	/**
	 * Sends non-JSON format string to serial port or HID queue.
	 * @param a_string
	 */
	public void sendPacket(String a_string)
	{
		// "USBCOM" modes write straight to the port. "USBHID" queues the string for run to send,
		// and put blocks once 32 strings are waiting.
		if (connection_mode.contains("COM")) 
		{
			try {
				serialPort.writeBytes(a_string.getBytes());
			} catch (SerialPortException e) {
				printDebugMessage("ERROR", e.toString());
			}
		} else 
		{
			try {
				HIDQueue.put(a_string);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        
	}
	
	public void createClientGUI()
	{
		panel_client = new DevicePanel(this);
		Controller.panel_devices.add(panel_client);
		Controller.panel_devices.revalidate();
		// The alert threads are created but not started. processPacket's null checks then pass,
		// and isAlive() is false, so the first alert can start a fresh thread.
		state_alert_thread = new AlertThread(this, 0);
		ci900_flow_alert_thread = new AlertThread(this, 1);
		calibrator_flow_alert_thread = new AlertThread(this, 2);
	}

	public String getSerialPort()
	{
		return serial_port_string;
	}

	/**
	 * Print debug message to debug textarea.
	 * @param a_message
	 */
	public void printDebugMessage(String a_header, String a_message)
	{
		// Always prefixes "Server" instead of the clientID that the base method uses.
		Controller.textArea.append("Server: " + a_header + ": " + a_message + "\n");
	}
	
	public void closeConnection()
	{
		if (connection_mode.contains("COM")) 
		{
			try 
			{
				serialPort.removeEventListener();
				serialPort.closePort();
			} catch (SerialPortException e) 
			{
				e.printStackTrace();
			}
		} else 
		{
			Controller.HIDdevConnected = false;
			try {
				HIDport.hid_dev.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			HIDport.hid_mgr.release();
			System.gc();
			Controller.textArea.append("USB HID disconnected!" + "\n");
		}
		// Stops the ping task so it no longer fires for this closed client.
		if (timer != null) timer.cancel();
		// Once removed, forwardPacket no longer routes packets to this client.
		if (client_list.remove(this)) printDebugMessage("Client lists", "Remove client successfully!");
	}
}
