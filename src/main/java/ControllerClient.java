import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.simple.parser.ParseException;

/**
 * One connected device, with its parsed readings and alert dialogs. The base run, sendPacket,
 * closeConnection and createClientGUI do nothing or only print, so a subclass supplies the
 * transport.
 */
public class ControllerClient extends Thread
{
	public String networkID;
	public String clientID = null;	//!< Client ID, ends with -Thread
	public String deviceID = null;	//!< to identify the connected device
	public String devType = null;
	public String password;
	public BlockingQueue<Packet> InQueue; 
	public ArrayList<ControllerClient> client_list = null;	//!< client list
	public int MAX_CONNECTION_ALIVE = 9;
	/**
	 * Every received line or addressed packet resets this to MAX_CONNECTION_ALIVE. The run loop in
	 * ControllerClientUSB ends once it is no longer above 0.
	 */
	public int connection_alive = MAX_CONNECTION_ALIVE;	
	public int chart_index = 0;
	public boolean is_connected = false;
	public boolean is_packet_valid = false;
	public Timer timer = null;
	public Board board;
	public Calibration calibration;
	public Stabilization stabilization = null;
	public C2H4Calibrator c2h4calibrator;
	public FlowSensor flow_sensor;
	public C2H4Sensor c2h4_sensor;
	public final int PING_INTERVAL = 5000;
	public final String CI900_PREFIX = "CI900";
	public final String CALI_PREFIX = "CALI";
	public final String STAB_PREFIX = "STAB";
	public boolean connection_json = false;
	public String connection_mode = null;
	public DevicePanel panel_client = null;
	public boolean is_thread_running;
	public AlertThread state_alert_thread = null; 
	public AlertThread ci900_flow_alert_thread = null;
	public AlertThread calibrator_flow_alert_thread = null;
	
	public ControllerClient(ArrayList<ControllerClient> a_list) 
	{
		// In a constructor this names the thread that creates the client, not the client thread
		// itself.
		Thread.currentThread().setName("client");
		client_list = a_list;
		// Holds at most 32 packets, and forwardPacket blocks while this queue is full.
		InQueue = new ArrayBlockingQueue<Packet>(32);	
		timer = null;
		is_thread_running = false;
		flow_sensor = new FlowSensor(this);
		calibration = new Calibration();
		c2h4calibrator = new C2H4Calibrator(this);
		c2h4_sensor = new C2H4Sensor(this);
	}
	
	public void run()
	{
	}
	
	/**
	 * Process TCP/IP messages after checking their checksum.
	 * A packet message will be converted to Packet data structure and check its checksum.
	 * If the message is valid, it either registers the device or is forwarded to the addressed client.
	 * If the message is invalid then it is ignored.
	 * @param a_message
	 */
	public void processReceivedMessage(String a_message)
	{
		Packet packet = null;
		try
		{ 
			packet = new Packet(a_message);
			if (packet.verifyChecksum()) 
			{
				printDebugMessage("checksum", "successfull");
				// Only a HOST packet with property 2 registers the device. Every other valid
				// packet goes to forwardPacket.
				if ((packet.receiverID.equals("HOST")) && (packet.object_property == 2))	//!<The packet is for setting deviceID
				{
					// The sender ID, the handling thread's id and the mode are joined, so sender
					// "D1", thread 12 and mode "USBHID" give "D1-12-USBHID" and clientID
					// "D1-12-USBHID-Thread".
					deviceID = packet.senderID + "-" + String.valueOf(Thread.currentThread().getId()) + "-" + connection_mode;
					clientID = deviceID + "-Thread";
					packet = new Packet(clientID, packet.senderID, 2, 0, 0, 2, deviceID);
					sendPacket(packet);
					printDebugMessage("send", packet.toJSONString() + "\n");
					if (timer != null) timer.cancel();
					timer = new Timer();
					ControllerPingTimerTask ping_timer_task = new ControllerPingTimerTask(this);
					// The first ping fires after 1 s, then every 1 s.
					timer.schedule(ping_timer_task, 1000, 1000);
					updateGUI();
					is_connected = true;
					board = new Board(this);
				} 
				else
				{
					forwardPacket(packet);
				}
			} 
			else 
			{
				printDebugMessage("ERROR", "received packet is invalid (checksum)");
			}
		}
		catch(ParseException | NumberFormatException e)
		{
			printDebugMessage("ERROR", "can not parse: " + a_message);
			printDebugMessage("ERROR", e.toString());
		} 
		catch(InterruptedException e)
		{
			printDebugMessage("ERROR", e.toString());
		}
	}
	
	/**
	 * Process the device messages coming in non-JSON format
	 * 1. Set up nodes on the first hello message (CI900, F950, STAB)
	 * 2. Write device data to the data writer
	 * @param a_string
	 */
	public void processReceivedMessage_no_json(String a_string)
	{
		try
		{
			System.out.println(a_string);
			// Data lines are logged before hello handling. A data line still goes on to
			// processPacket below.
			if(a_string.contains("data")&&!a_string.contains("idle")) 
			{
				Controller.writer.println(a_string);
				Controller.writer.flush();
			}
			if(a_string.contains("hello")) // for Partial response
			{
				if(connection_mode.contains("USB"))
				{
					connection_alive = 2;	// The closeConnection function will be called if no heart beat received after 2 seconds
					MAX_CONNECTION_ALIVE = 2;
				}
				// values[0] is the text before the first ':', or the whole line if there is none,
				// and becomes the deviceID.
				String[] values = a_string.split(":");
				// CI900 is tested first, so a hello naming both CI900 and STAB registers as CI900.
				if(a_string.contains(CI900_PREFIX)) 
				{
					// A second hello on this connection is ignored once deviceID is set. A name
					// already listed by another connection is not registered again.
					if(deviceID == null && !Controller.list_model_clients.contains(values[0])) // if the device is not already registered
					{
						deviceID = values[0];
						clientID = deviceID + "-" + connection_mode + "-Thread";
						timer = new Timer();
						ControllerPingTimerTask ping_timer_task = new ControllerPingTimerTask(this);
						// The first ping is 500 ms for CI900, 700 ms for F950 and 1100 ms for
						// STAB. The period is 1 s for all.
						timer.schedule(ping_timer_task, 500, 1000);
						is_connected = true;
						devType = CI900_PREFIX;
						board = new Board(this);
						stabilization = new Stabilization(); //create stabilization data element in case the stabilization deviceID is sent.
						updateGUI();
					}
				} 
				else if(a_string.contains("F950"))  
				{
					if(deviceID == null && !Controller.list_model_clients.contains(values[0])) // if the device is not already registered
					{
						deviceID = values[0];
						clientID = deviceID + "-" + connection_mode + "-Thread";
						timer = new Timer();
						ControllerPingTimerTask ping_timer_task = new ControllerPingTimerTask(this);
						timer.schedule(ping_timer_task, 700, 1000);
						updateGUI();
						is_connected = true;
						devType = "F950";
						board = new Board(this);
					}
				} 
				else if(a_string.contains(STAB_PREFIX))  
				{
					if(deviceID == null && !Controller.list_model_clients.contains(values[0])) // if the device is not already registered
					{
						deviceID = values[0];
						clientID = deviceID + "-" + connection_mode + "-Thread";
						timer = new Timer();
						ControllerPingTimerTask ping_timer_task = new ControllerPingTimerTask(this);
						timer.schedule(ping_timer_task, 1100, 1000);
						stabilization = new Stabilization();
						is_connected = true;
						devType = STAB_PREFIX;
						board = new Board(this);
						updateGUI();
					}
				} 
			}
			else // Partial process the received data as a packet
			{
				processPacket(a_string);
			}
		}
		catch(NumberFormatException e)
		{
			printDebugMessage("ERROR", "can not parse: " + a_string);
			printDebugMessage("ERROR", e.toString());
		} 
	}
	
	/**
	 * Processes a packet in client InQueue.
	 */
	public void processQueue()
	{
		Packet packet = null;
		// Checking isEmpty first keeps take from blocking the run loop. At most one packet is
		// handled per call.
		if (InQueue.isEmpty() == false)
		{
			try 
			{
				packet = InQueue.take();
				processPacket(packet);
			} 
			catch (InterruptedException e) 
			{
				printDebugMessage("ERROR", e.toString());
			}
		}
	}
	
	/**
	 * Packets for this clientID refresh the alive counter and update readings. Any other packet
	 * came from another client's queue, so it is written to this port, then inspected.
	 */
	public void processPacket(Packet packet)
	{
		if (packet.receiverID.equals(clientID))
		{
			connection_alive = MAX_CONNECTION_ALIVE;
			if (packet.command == 2)
			{
				if (packet.object_type == 1 && packet.object_instance == 0 && packet.object_property == 0) 
				{
					if (deviceID.contains(CALI_PREFIX))
					{
						flow_sensor.getFlow(packet.value);
						// Flow outside 50 to 100 raises an alert, and both bounds count as normal.
						if ((50.0f > flow_sensor.measurement)||(100.0f <flow_sensor.measurement))
						{
							// A new alert thread only replaces one that has finished. While the
							// field is null, none is started.
							if (calibrator_flow_alert_thread != null)
							{
								if (!calibrator_flow_alert_thread.isAlive())
								{
									calibrator_flow_alert_thread = new AlertThread(this, 2);
									calibrator_flow_alert_thread.start();
									printDebugMessage("Alert","Create new alert dialog");
								} 
							}
							printDebugMessage("Alert",packet.value);
						}
						else
						{
							if (calibrator_flow_alert_thread != null)
							{
								if (calibrator_flow_alert_thread.isAlive())
								{
									calibrator_flow_alert_thread.myFrame.dispose();
									calibrator_flow_alert_thread.stop();
									printDebugMessage("Alert", "Clear alert dialog");
								}
							}
						}
					}
				}	
				else if (packet.object_type == 1 && packet.object_property == 0) 
				{
					// Instance 1 is the C2H4 reading and instance 2 the CO2 reading.
					if (packet.object_instance == 1)
					{
						board.c2h4_sensor.measurement = Float.parseFloat(packet.value);
					}
					else if (packet.object_instance == 2)
					{
						board.co2_sensor.measurement = Float.parseFloat(packet.value);
					}
				}
			} 
			else if (packet.command == 5)
			{
				if (packet.senderID.contains(CALI_PREFIX))
				{
					if (packet.object_instance == 1 && packet.object_property == 1)
					{
						if (state_alert_thread != null)
						{
							// Only one state dialog shows at a time, because the old one is
							// disposed before the new one starts.
							if (state_alert_thread.isAlive()) // if a previous alert dialog is already showing => dispose it 
							{
								state_alert_thread.myFrame.dispose();
								state_alert_thread.stop();
							}
							state_alert_thread = new AlertThread(this, 0); // create a new alert dialog
							state_alert_thread.setAlertCalibrationState(calibration.state);
							state_alert_thread.setAlertMessage(packet.value);
							state_alert_thread.start();
							printDebugMessage("Alert", "Create new alert dialog");
						}
						printDebugMessage("Alert",packet.value);
					}
				}
				else
				{
					printDebugMessage("Alert: " + "stabilizing Gain", packet.value);
				}
			}
		}
		else // packet is for another client ==> forward it
		{
			sendPacket(packet);
			printDebugMessage("forward: ", packet.toJSONString());
			if (packet.command == 2)
			{
				if (packet.object_property == 3)
				{
					calibration.getParams(packet.value);
					panel_client.updateInfo();
					// When the valve state and the loop mode disagree, a flow request goes to this
					// client's own deviceID. Otherwise any flow alert is cleared.
					if (calibration.is_calibrator_open_IN_valve != calibration.is_device_open_loop)
					{
						Packet get_flow_packet = new Packet(clientID, deviceID, 0,1,0,0,"");
						sendPacket(get_flow_packet);
						printDebugMessage("send: ", get_flow_packet.toJSONString());
					}
					else //flow is changed to normal state again ==> clear previous alert message
					{
						if (calibrator_flow_alert_thread!= null)
						{
							if (calibrator_flow_alert_thread.isAlive())
							{
								calibrator_flow_alert_thread.myFrame.dispose();
								calibrator_flow_alert_thread.stop();
								printDebugMessage("Alert", "Clear alert dialog");
							}
						}
					}
					// check if the state is changed then dispose the state alert dialog
					if (state_alert_thread != null)
					{
						if (state_alert_thread.isAlive())
						{
							// The state dialog stays open until the calibration state differs from
							// the one it was opened with.
							if (state_alert_thread.alert_calibration_state != calibration.state)
							{
								state_alert_thread.myFrame.dispose();
								state_alert_thread.stop();
								printDebugMessage("Alert", "Clear alert dialog");
							}

						}
					}
				}
				else if (packet.object_property == 1)
				{
					if (packet.object_instance == 1)
					{
						c2h4calibrator.c2h4_sensor.getC2H4Params(packet.value);
						c2h4calibrator.c2h4_sensor.printParams();
						panel_client.updateInfo();
					}
				}
				else if (packet.object_property == 0 && packet.object_instance == 0)
				{
					int result = c2h4calibrator.flow_sensor.getFlow(packet.value);
					// Readings and the panel update only when getFlow returns 1.
					if (result == 1)
					{
						c2h4calibrator.flow_sensor.printMeasurement();
						panel_client.updateInfo();
						if (!c2h4calibrator.checkFlow()) //there is flow issue => if the dialog is not yet showing => create new dialog
						{
							if (ci900_flow_alert_thread != null)
							{
								if (!ci900_flow_alert_thread.isAlive())
								{
									ci900_flow_alert_thread = new AlertThread(this, 1);
									ci900_flow_alert_thread.start();
									
								}
							}
						} else 
						{
							if (ci900_flow_alert_thread != null)
							{
								if (ci900_flow_alert_thread.isAlive())
								{
									ci900_flow_alert_thread.myFrame.dispose();
									ci900_flow_alert_thread.stop();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Process the data from stabilization system that run over host controller
	 * Need to filter out irrelated data
	 * @param a_string
	 */
	public void processPacket(String a_string)
	{
		// Any line counts as a heartbeat. is_packet_valid stays true unless parsing below throws.
		connection_alive = MAX_CONNECTION_ALIVE;
		is_packet_valid = true;
		try
		{
			if (a_string.contains(CI900_PREFIX) && a_string.contains("data")&&!a_string.contains("idle")) 
			{
				//0CI900,data ,
				//+0.634272,0.00,,,0.0,ppm,0.0,%,0.0,%,30.2,?C,49.9,%RH,1008.1,hPa,0.566,lpm,SOLENOID_CHAMBER_IN_CLOSED,SOLENOID_CHAMBER_OUT_CLOSED,SOLENOID_LOOP_OPENED,0-4-0-0,0*E6,
				String[] values = a_string.split(",");
				board.c2h4_sensor.measurement = Float.parseFloat(values[4]);
				board.co2_sensor.measurement = Float.parseFloat(values[6]);
				board.o2_sensor.measurement = Float.parseFloat(values[7]);
				board.temperature_sensor.measurement = Float.parseFloat(values[8]);
				board.rh_sensor.measurement = Float.parseFloat(values[9]);
				board.pressure_sensor.measurement = Float.parseFloat(values[10]);
				board.flow_sensor.measurement = Float.parseFloat(values[11]);
				if (a_string.contains(STAB_PREFIX))
				{
					// The stabilizer is looked up once, as the first client in server0's list
					// whose clientID contains STAB. It stays set until that client disconnects
					// (see updateGUI).
					if (stabilization.stabilizer == null) //need to find the board of stabilizing device
					{
						for(ControllerClient a_client:Controller.server0.client_list) //Loop for a stabilizer
						{
							if (a_client.clientID != null)
							{
								if (a_client.clientID.contains(STAB_PREFIX))
								{
									stabilization.stabilizer = a_client.board;
									Controller.stab_charts.addNewSeries(deviceID);
									break;
								}
							}
						}
					}
					board.ChamberIN = values[22];
					board.ChamberOUT = values[23];
					board.Loop = values[24];
					stabilization.C2H4gain = Float.parseFloat(values[25]);
					stabilization.C2H4offset = Float.parseFloat(values[26]);
					stabilization.state = Integer.parseInt(values[27]);
					stabilization.count = Integer.parseInt(values[28]);
					// Stabilization is started only when offset < 2.1E06, state is 0, more than
					// 600 counts have passed and a stabilizer is known. State 1 without a
					// stabilizer sends the stop command.
					if ((stabilization.C2H4offset < 2.1E06F) && (stabilization.state == 0) 
							&& (stabilization.count > 600) && (stabilization.stabilizer != null)) //start stabilization
					{
						sendPacket("@setParam stabstate " + "$1" + "$\n");
					} 
					else if ((stabilization.state == 1) && (stabilization.stabilizer == null))
					{
						sendPacket("@setParam stabstate " + "$0" + "$\n");
					}
					if (stabilization.stabilizer != null)
					{
						// Every CI900 data line tells the stabilizer to output this device.
						stabilization.stabilizer.cclient.sendPacket("@setOutput " + this.deviceID + "\n");
					}
					// add the C2H4 gain to the chart when it has changed noticeably
					if(Math.abs(stabilization.C2H4gain - stabilization.C2H4gain_previous) > 0.1)
					{
						float[] newData = {stabilization.C2H4gain};
						Controller.stab_charts.appendDataset(newData, deviceID);
						stabilization.C2H4gain_previous = stabilization.C2H4gain;
					}
				}
				else
				{
					board.ChamberIN = values[12];
					board.ChamberOUT = values[13];
					board.Loop = values[14];
				}
			}
			else if (a_string.contains("F950"))
			{
				if(a_string.contains("data")) //0F950,data,0.535927,0.00,25.7,57.6,25.0,99.2,7580.5,N/A,0.000,
				{
					String[] values = a_string.split(",");
					board.c2h4_sensor.measurement = Float.parseFloat(values[5]);
					board.co2_sensor.measurement = Float.parseFloat(values[7]);
					board.o2_sensor.measurement = Float.parseFloat(values[6]);
					// An "N/A" in temperature or RH keeps the previous reading. Pressure is always
					// forced to 0.
					if (!values[9].contains("N/A")) board.temperature_sensor.measurement = Float.parseFloat(values[9]);
					if (!values[8].contains("N/A")) board.rh_sensor.measurement = Float.parseFloat(values[8]);
					board.pressure_sensor.measurement = 0.0f;
					board.flow_sensor.measurement = Float.parseFloat(values[10]);
					board.ChamberIN = "N/A";
					board.ChamberOUT = "N/A";
					board.Loop = "N/A";
				}
				else if(a_string.contains("param_csv")) //0F950,param_csv,700.0,9,0,0.000,0,1,0.000,0.100,,1,0,0,276.0,1,17.0,0.000,3280.000,N/A,N/A,
				{
					String[] values = a_string.split(",");
					board.flow_sensor.flow_unit = Float.parseFloat(values[17]);
				}
			}
			else if (!a_string.contains("AOK") && !a_string.contains("Done") && !a_string.equals("")) //use to print data out
			{
				Controller.textArea.append("\n" + a_string);
			}
		}
		catch(Exception e) 
		{
			is_packet_valid = false;
			System.out.println(e);
		}
	}
	
	public void closeConnection()
	{
		
	}
	
	public void stopThread()
	{
		is_thread_running = false;
	}
	
	/**
	 * Sends a packet to serial port
	 * @param a_packet
	 */
	public void sendPacket(Packet a_packet)
	{
		// Overridden by transports. The base only prints.
		System.out.println("Shoud not use this function");
	}
	/**
	 * Sends packet to serial port directly from the external devices
	 * @param a_string
	 */
	public void sendPacket(String a_string)
	{
		System.out.println("Shoud not use this function");
	}
	/**
	 * Print debug message to debug textarea.
	 * @param a_message
	 */
	public void printDebugMessage(String a_header, String a_message)
	{
		// Messages carry the clientID prefix once registration has set it.
		if(clientID==null)
			Controller.textArea.append(a_header + ": " + a_message + "\n");
		else
			Controller.textArea.append(clientID + ": " + a_header + ": " + a_message + "\n");
	}
	
	public void forwardPacket(Packet packet) throws InterruptedException
	{
		boolean success = false;
		// The receiver is matched by whole "-" parts from the start, so "CALI1", its deviceID and
		// its clientID all reach "CALI1-22-USBCOM/dev/ttyUSB90-Thread" and "CALI" does not.
		for(ControllerClient a_client:client_list)
		{
			if (a_client.clientID != null)
			{
				if ((a_client.clientID + "-").startsWith(packet.receiverID + "-"))
				{
					a_client.InQueue.put(packet);
					success = true;
					break;
				}
			}
		}
		// If no client matches, an "ERR" packet goes back to this client's own device.
		if (!success) //NACK packet <== device not found
		{
			packet = new Packet(clientID, deviceID,2,0,0,0,"ERR");
			sendPacket(packet);
			printDebugMessage("send", packet.toJSONString() + "\n");
		}
	}
	
	public String getSerialPort()
	{
		return "";
	}
	/*******************************************************************************************************************************************
	 *  function to be implemented in subclasses
	 */
	// Should update GUI to Controller
	public void updateGUI()	
	{
		// Adds the device while the thread runs and removes it otherwise. run clears
		// is_thread_running before its final call so that the removal branch is taken.
		if (is_thread_running)
		{
			Controller.list_model_clients.addElement(deviceID);
			createClientGUI();
		}
		else 
		{
			// A departing STAB device is detached from every client using it. Those clients then
			// send stabstate 0 on their next data line.
			if (clientID.contains(STAB_PREFIX))
			{
				for(ControllerClient a_client:Controller.server0.client_list)
				{
					if (a_client.clientID != null)
					{
						if (a_client.stabilization != null)
						{
							if (a_client.stabilization.stabilizer != null)
							{
								if (a_client.stabilization.stabilizer.cclient.deviceID.equals(this.deviceID))
								{
									a_client.stabilization.stabilizer = null;
								}
							}
						}
					}
				}
			}
			Controller.list_model_clients.removeElement(deviceID);
		}
	}
	
	public void createClientGUI()
	{
	}
}
