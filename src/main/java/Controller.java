/*
 * Builds the controller window and starts the device server. main opens the data log for appending
 * and puts the client list and device panels in a fixed-width left column. The chart sits above
 * the debug text on the right. After the frame is shown, main creates and starts server0. The
 * static fields are shared, so other classes read and write them directly.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The controller window: connected devices, debug text, stabilization chart and one DevicePanel
 * per registered device. Data lines go to the data log.
 */
public class Controller
{
	public static JTextArea textArea = new JTextArea();
	public static DefaultListModel<String> list_model_clients = new DefaultListModel<String>();
	public static JPanel panel_devices = new JPanel();
	public static PrintWriter writer;
	public static ControllerServer server0;
	public static StabilizationChart stab_charts = new StabilizationChart();
	public static boolean HIDdevConnected = false;

	public static void main(String[] args) throws IOException
	{
		// The true flag appends to an existing data_log.txt instead of truncating it.
		writer = new PrintWriter(new FileWriter("data_log.txt", true));
		panel_devices.setLayout(new BoxLayout(panel_devices, BoxLayout.Y_AXIS));
		JPanel panel_left = new JPanel(new BorderLayout());
		// Width 280 fixes the left column, while height 0 lets BorderLayout stretch it to the
		// frame.
		panel_left.setPreferredSize(new Dimension(280, 0));
		panel_left.add(new JScrollPane(new JList<String>(list_model_clients)), BorderLayout.NORTH);
		panel_left.add(new JScrollPane(panel_devices), BorderLayout.CENTER);
		JPanel panel_right = new JPanel(new GridLayout(2, 1));
		panel_right.add(stab_charts);
		panel_right.add(new JScrollPane(textArea));
		JFrame frame = new JFrame("Controller");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(panel_left, BorderLayout.WEST);
		frame.add(panel_right, BorderLayout.CENTER);
		frame.setSize(1000, 700);
		frame.setVisible(true);
		// Only a first argument equal to json sets connection_json; no argument or any other word
		// leaves it false.
		server0 = new ControllerServer(args.length > 0 && args[0].equals("json"));
		server0.start();
	}
}
