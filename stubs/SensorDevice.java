/*
 * Stand-in for the sensor device that "set listener" watches; not the real device. Run it with
 * `java stubs/SensorDevice.java <tcpPort>`: it accepts TCP connections on 127.0.0.1:<tcpPort> and
 * reads commands from standard input, one a line:
 *   tcp <module>:<port> <0|1>   writes "statechange,<module>:<port>,<0|1>" to every connected client
 *   udp <module>:<port> <0|1>   sends the datagram "sensornotify,<module>:<port>,<0|1>" to 127.0.0.1:9160
 * It prints "ready" once it listens and "sent <n>" after each command, n being the clients reached.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SensorDevice {

	public static void main(String[] args) throws Exception {
		List<Socket> clients = new CopyOnWriteArrayList<>();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					clients.add(server.accept());
				} catch (Exception e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			if (words.length != 3) {
				continue;
			}
			int reached = 0;
			if (words[0].equals("tcp")) {
				byte[] data = ("statechange," + words[1] + "," + words[2] + "\r\n").getBytes(StandardCharsets.US_ASCII);
				for (Socket client : clients) {
					try {
						OutputStream out = client.getOutputStream();
						out.write(data);
						out.flush();
						reached++;
					} catch (Exception e) {
						clients.remove(client);
					}
				}
			} else if (words[0].equals("udp")) {
				byte[] data = ("sensornotify," + words[1] + "," + words[2]).getBytes(StandardCharsets.US_ASCII);
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9160));
					reached = 1;
				}
			}
			System.out.println("sent " + reached);
		}
		server.close();
	}
}
