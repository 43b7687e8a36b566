/*
 * Holds one protocol packet and converts it to and from JSON with json-simple. The field
 * constructor stamps a CRC32 over the seven other fields joined by commas. The parsing constructor
 * keeps the received checksum unchanged, so verifyChecksum tells whether the fields still match
 * what was sent.
 */
import java.util.zip.CRC32;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * One JSON packet of the device protocol. The checksum is a CRC32 over every field.
 */
public class Packet
{
	public String senderID;
	public String receiverID;
	public int command;
	public int object_type;
	public int object_instance;
	public int object_property;
	public String value;
	public long checksum;

	public Packet(String json) throws ParseException
	{
		JSONObject object = (JSONObject) new JSONParser().parse(json);
		// String.valueOf turns a missing key into the text "null", not a null reference.
		senderID = String.valueOf(object.get("senderID"));
		receiverID = String.valueOf(object.get("receiverID"));
		// A missing numeric key gives "null" and throws NumberFormatException; ParseException
		// comes only from malformed JSON.
		command = Integer.parseInt(String.valueOf(object.get("command")));
		object_type = Integer.parseInt(String.valueOf(object.get("object_type")));
		object_instance = Integer.parseInt(String.valueOf(object.get("object_instance")));
		object_property = Integer.parseInt(String.valueOf(object.get("object_property")));
		value = String.valueOf(object.get("value"));
		// A long is needed because CRC32 values reach 4294967295, beyond int.
		checksum = Long.parseLong(String.valueOf(object.get("checksum")));
	}

	public Packet(String a_sender, String a_receiver, int a_command, int a_type, int a_instance, int a_property, String a_value)
	{
		senderID = a_sender;
		receiverID = a_receiver;
		command = a_command;
		object_type = a_type;
		object_instance = a_instance;
		object_property = a_property;
		value = a_value;
		checksum = computeChecksum();
	}

	long computeChecksum()
	{
		CRC32 crc = new CRC32();
		// Example: sender A, receiver B, command 2, type 1, instance 0, property 0 and value 75
		// hash the text A,B,2,1,0,0,75 in the platform charset.
		crc.update((senderID + "," + receiverID + "," + command + "," + object_type + "," + object_instance + ","
				+ object_property + "," + value).getBytes());
		return crc.getValue();
	}

	public boolean verifyChecksum()
	{
		return checksum == computeChecksum();
	}

	@SuppressWarnings("unchecked")
	public String toJSONString()
	{
		JSONObject object = new JSONObject();
		object.put("senderID", senderID);
		object.put("receiverID", receiverID);
		object.put("command", command);
		object.put("object_type", object_type);
		object.put("object_instance", object_instance);
		object.put("object_property", object_property);
		object.put("value", value);
		object.put("checksum", checksum);
		return object.toJSONString();
	}
}
