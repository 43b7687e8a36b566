/*
 * Stand-in for a device (CI900, F950, STAB or CALI) on a USB serial port or behind the USB HID
 * link. It runs on the far end of a socat pseudo-terminal, reads commands line by line and answers
 * from a file of lines that the user writes: the first line answers "@get ID", each "@ping" gets
 * the next line, and after the last it goes silent like an unplugged device. Other commands are
 * shown on stderr and answered "AOK". With the argument json a line
 * "sender receiver command type instance property value" is sent as the program's own Packet,
 * receiver "@" standing for the clientID that the registration reply named; packets from the host
 * are shown on stderr.
 * Start (CLASSPATH holds target/classes and json-simple):
 *   socat pty,raw,echo=0,link=/dev/ttyUSB90 EXEC:"java stubs/DeviceStandIn.java lines.txt [json]"
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class DeviceStandIn
{
	static List<String> lines;
	static boolean json;
	static String client_id = "@";

	public static void main(String[] args) throws Exception
	{
		lines = Files.readAllLines(Paths.get(args[0]));
		json = args.length > 1 && args[1].equals("json");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		int next = 1;
		String command;
		while (next <= lines.size() && (command = in.readLine()) != null)
		{
			if (command.equals("@get ID"))
			{
				answer(lines.get(0));
			}
			else if (command.equals("@ping"))
			{
				if (next < lines.size()) answer(lines.get(next));
				next++;
			}
			else if (json && command.startsWith("{"))
			{
				Packet packet = new Packet(command);
				if (packet.command == 2 && packet.object_property == 2) client_id = packet.senderID;
				System.err.println("packet: " + command);
			}
			else
			{
				System.err.println("command: " + command);
				answer("AOK");
			}
		}
	}

	static void answer(String a_line)
	{
		if (json && !a_line.equals("AOK"))
		{
			String[] fields = a_line.split(" ", 7);
			String receiver = fields[1].equals("@") ? client_id : fields[1];
			a_line = new Packet(fields[0], receiver, Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
					Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]).toJSONString();
		}
		System.out.print(a_line + "\n");
		System.out.flush();
	}
}
