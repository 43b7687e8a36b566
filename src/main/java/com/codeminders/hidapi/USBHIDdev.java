/*
 * Talks to one HID device, picked by vendor and product ID, through the JNI-backed hidapi wrapper
 * by exchanging short text reports. The constructor gets the shared manager. connect opens the
 * device once and turns on non-blocking reads. send and test then write a report and poll for the
 * reply, and both use hid_dev directly, so connect must succeed first. listDevices prints what the
 * manager enumerates.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class USBHIDdev {
	private static final long READ_UPDATE_DELAY_MS = 100L;
	
	static final int VENDOR_ID = 0x0483;
	static final int PRODUCT_ID = 0x5720;
	private int vendorID;
	private int productID;
	byte reportNumber;
	
	private static final int BUFSIZE = 2048;
	
	public HIDDevice hid_dev;
	public HIDManager hid_mgr;
	public boolean is_connected = false;
	
	/**
	 * Runs once when the class loads, so the native library is loaded before any manager or device
	 * call.
	 */
	static
	{
		// load library with JNI
		System.loadLibrary("hidapi-jni");
	}

	public USBHIDdev(int vendorID, int productID, byte reportNumber)
	{
		this.vendorID = vendorID;
		this.productID = productID;
		this.reportNumber = reportNumber;
		is_connected = false;
		hid_dev = null;
		try {
			hid_mgr = HIDManager.getInstance();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException {
		USBHIDdev dev = new USBHIDdev(VENDOR_ID, PRODUCT_ID, (byte)0x0);
		dev.connect();
		dev.test();
	}
	
	/**
	 * If already connected, returns true without reopening; otherwise a null device or a caught
	 * not-found or IO exception leaves is_connected false, and that flag is returned.
	 */
	public boolean connect()
	{
		if (!is_connected) {
			try {
				hid_dev = hid_mgr.openById(vendorID, productID, null);
				
				if (hid_dev == null) {
					return false;
				}
				
				is_connected = true;
				// In non-blocking mode read returns 0 when nothing is waiting, which lets the 50
				// ms polling loops below keep checking the clock.
				hid_dev.disableBlocking();
				
				// Print manufacturer, product and serial number
				System.err.print("Manufacturer: " + hid_dev.getManufacturerString() + "\n");
				System.err.print("Product: " + hid_dev.getProductString() + "\n");
				System.err.print("Serial Number: " + hid_dev.getSerialNumberString() + "\n");
				
			} catch (HIDDeviceNotFoundException e) {
			} catch (IOException e1) {
	
			}
		}
		return is_connected;
	}
	public String send(String packet)
	{
		String buf = "";
		byte temp_buf[] = new byte[128];
		
		// The first byte of the outgoing report carries the report number.
		packet = " " + packet;
		byte sendBuf[] = packet.getBytes();
		sendBuf[0] = reportNumber;

		try {
			hid_dev.write(sendBuf);
			long start_time = System.currentTimeMillis();
			do
			{
				// Stops after 50 ms even without a newline, so the result may be partial or empty;
				// an IOException makes send return null.
				if ((System.currentTimeMillis() - start_time) >= 50) break;
				int n = hid_dev.read(temp_buf);
				if (n > 0) {
					// Decodes all 128 bytes, then keeps only the first n characters.
					buf += new String(temp_buf, "UTF-8").substring(0, n);
				}
			} 
			while (!buf.contains("\n"));
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		return buf;
	}
	/**
	 * Pings once a second with report number 0 and prints whatever arrives within each 50 ms
	 * window; the finally block closes the device and releases the manager when an exception ends
	 * the loop.
	 */
	public void test()
	{
		try
		{
			try
			{
				// Ping the device once a second and print whatever it answers
				String buf = "";
				byte temp_buf[] = new byte[128];
				String ping_packet = " @ping\n";
				byte ping_buf[] = ping_packet.getBytes();
				ping_buf[0] = 0x00;
				
				hid_dev.disableBlocking();

				while (true) {
					hid_dev.write(ping_buf);
					buf = "";
					long start_time = System.currentTimeMillis();
					do {
						if ((System.currentTimeMillis() - start_time) >= 50) break;
						int n = hid_dev.read(temp_buf);
						if (n > 0) {
							buf += new String(temp_buf, "UTF-8").substring(0, n);
						}
					} while (true);
					System.err.println(buf);		
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			finally
			{
				hid_dev.close();
				hid_mgr.release();
				System.gc();
			}
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
	}
	public static void listDevices() 
    {
        // This is the path System.loadLibrary searches for hidapi-jni.
        String path = System.getProperty("java.library.path");
		System.err.println(path);
        try 
        {
            // Get instance of HID Manager
            HIDManager hid_mgr = HIDManager.getInstance();

            // list devices
            HIDDeviceInfo[] devs = hid_mgr.listDevices();
            System.err.println("Devices:\n\n");

            for (int i=0; i<devs.length; i++) 
            {
                System.err.println(i + ".\t" + devs[i]);
                System.err.println("---------------------------------------------\n");
            }
            System.gc();
        } 
        catch (IOException e1)
        {
            System.err.println(e1.getMessage());
            e1.printStackTrace();
        }
    }
}
