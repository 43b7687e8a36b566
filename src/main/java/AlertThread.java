/*
 * Shows one alert window per thread. The constructor builds a frame titled with the client's
 * deviceID and the title for the type. run places and shows the frame, then polls every 100 ms
 * until the frame is no longer visible or the thread is interrupted.
 */
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * An alert dialog of a client: type 0 calibration state, 1 CI900 flow, 2 calibrator flow. The
 * thread lives while its frame is open.
 */
public class AlertThread extends Thread
{
	/**
	 * Indexed by the constructor's type, so any type outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static final String[] TITLES = {"Calibration state", "CI900 flow alert", "Calibrator flow alert"};
	static final String[] MESSAGES = {"", "CI900 flow is out of range", "Calibrator flow is out of 50..100"};
	public JFrame myFrame;
	public int alert_calibration_state;
	JLabel label_message;
	int type;

	public AlertThread(ControllerClient a_client, int a_type)
	{
		type = a_type;
		myFrame = new JFrame(a_client.deviceID + ": " + TITLES[a_type]);
		// Closing disposes the frame, which makes isVisible false and ends the loop in run.
		myFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		label_message = new JLabel(MESSAGES[a_type]);
		myFrame.add(label_message);
	}

	public void setAlertCalibrationState(int a_state)
	{
		alert_calibration_state = a_state;
	}

	public void setAlertMessage(String a_message)
	{
		label_message.setText(a_message);
	}

	public void run()
	{
		// Stacks the windows by type: y is 150 for type 0, 300 for type 1 and 450 for type 2.
		myFrame.setBounds(400, 150 + 150 * type, 400, 120);
		myFrame.setVisible(true);
		while (myFrame.isVisible())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}
