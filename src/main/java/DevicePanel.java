/*
 * Shows one client's calibration state, valve flags, calibrator C2H4 gain and offset and flow in
 * one HTML label, under a border titled with the deviceID.
 */
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Calibration state, valves, C2H4 params and flow of one client.
 */
public class DevicePanel extends JPanel
{
	ControllerClient client;
	JLabel label_info = new JLabel();

	public DevicePanel(ControllerClient a_client)
	{
		client = a_client;
		setBorder(BorderFactory.createTitledBorder(client.deviceID));
		add(label_info);
		// Filled once here so the panel is not blank before the first update.
		updateInfo();
	}

	/**
	 * Rebuilds the whole text from the client's current fields, so it must be called again after
	 * they change.
	 */
	public void updateInfo()
	{
		label_info.setText("<html>Calibration state: " + client.calibration.state
				+ "<br>Calibrator IN valve open: " + client.calibration.is_calibrator_open_IN_valve
				+ "<br>Device loop open: " + client.calibration.is_device_open_loop
				+ "<br>C2H4 gain: " + client.c2h4calibrator.c2h4_sensor.gain
				+ ", offset: " + client.c2h4calibrator.c2h4_sensor.offset
				+ "<br>Flow: " + client.c2h4calibrator.flow_sensor.measurement + "</html>");
	}
}
