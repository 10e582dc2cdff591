/*
 * Stand-in for the vehicle sensor device, which is not here: it does the device's side of the
 * app's TCP protocol. Start: java stubs/SensorStub.java [port, 8888] [voltage, 1020]
 * It sends an N packet with the voltage about every half second, answers E / M / S with that
 * parameter's packet (storing the value first when the command writes one) and R by going back
 * to its factory values and sending an R packet. Packets: a letter, 8 hex digits, CR LF.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SensorStub {

	static final int ETALON = 1000, MAX = 100, SENS = 2;

	static int etalon = ETALON, max = MAX, sens = SENS;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
		int voltage = args.length > 1 ? Integer.parseInt(args[1]) : 1020;
		ServerSocket server = new ServerSocket(port);
		System.out.println("SensorStub listening on " + port);
		while (true) {
			try (Socket socket = server.accept()) {
				socket.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				byte[] command = new byte[9];
				long next = 0;
				while (true) {
					if (in.available() >= command.length) {
						in.readFully(command);
						answer(new String(command, "US-ASCII"), out);
					}
					if (System.currentTimeMillis() >= next) {
						send(out, 'N', voltage);
						next = System.currentTimeMillis() + 500;
					}
					Thread.sleep(20);
				}
			} catch (IOException e) {
				// The app has left: wait for it to come back.
			}
		}
	}

	static void answer(String command, OutputStream out) throws IOException, InterruptedException {
		char letter = command.charAt(0);
		int value;
		try {
			value = (int) Long.parseLong(command.substring(1), 16);
		} catch (NumberFormatException e) {
			return;
		}
		switch (letter) {
		case 'E':
			if (value != 0)
				etalon = value;
			send(out, 'E', etalon);
			break;
		case 'M':
			if (value != 0)
				max = value;
			send(out, 'M', max);
			break;
		case 'S':
			if (value >= 0 && value <= 7)
				sens = value;
			send(out, 'S', sens);
			break;
		case 'R':
			etalon = ETALON;
			max = MAX;
			sens = SENS;
			send(out, 'R', 0);
			break;
		}
	}

	static void send(OutputStream out, char letter, int value) throws IOException, InterruptedException {
		out.write(String.format("%c%08X\r\n", letter, value).getBytes("US-ASCII"));
		out.flush();
		// A pause so that the app reads each packet on its own.
		Thread.sleep(100);
	}
}
