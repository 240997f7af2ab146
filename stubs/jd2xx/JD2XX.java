/*
 * Stand-in for the jd2xx wrapper of FTDI's D2XX driver and the USB relay boards behind it: the
 * driver is served by no registry and needs native code and real boards. The system property
 * jd2xx.boards (default 2) says how many boards are attached, at device indexes 0 to n-1. Each
 * board holds one output byte, shared by every handle opened on its index, so it keeps its relays
 * when a handle is closed and reopened.
 */
package jd2xx;

import java.io.IOException;

public class JD2XX {

	private static final byte[] outputs = new byte[Integer.getInteger("jd2xx.boards", 2)];

	private int device = -1;
	private int bitMode;

	public void open(int device) throws IOException {
		if (device < 0 || device >= outputs.length)
			throw new IOException("No board at device index " + device);
		this.device = device;
	}

	public void close() throws IOException {
		device = -1;
	}

	public int getBitMode() throws IOException {
		checkOpen();
		return bitMode;
	}

	public void setBitMode(int mask, int mode) throws IOException {
		checkOpen();
		bitMode = mode;
	}

	public void setBaudRate(int baudRate) throws IOException {
		checkOpen();
	}

	public byte[] read(int count) throws IOException {
		checkOpen();
		byte[] data = new byte[count];
		synchronized (outputs) {
			java.util.Arrays.fill(data, outputs[device]);
		}
		return data;
	}

	public void write(int value) throws IOException {
		checkOpen();
		synchronized (outputs) {
			outputs[device] = (byte) value;
		}
		String bits = Integer.toBinaryString((value & 0xff) | 0x100).substring(1);
		System.out.println("USB Relay Board " + (device + 1) + " output: " + bits);
	}

	private void checkOpen() throws IOException {
		if (device < 0)
			throw new IOException("Device not open");
	}
}
