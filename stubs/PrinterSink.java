/*
 * Stand-in for the network printer (printer setup, port "Network (IP)"): a raw port-9100 style
 * printer that takes each job's bytes and prints nothing back.
 * It listens on 127.0.0.1 only; every accepted connection is read to its end and its bytes are
 * saved to a new file OUT_DIR/jobN.prn (written as jobN.tmp first, then renamed when complete).
 *
 *   java stubs/PrinterSink.java PORT OUT_DIR
 */
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PrinterSink {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path dir = Files.createDirectories(Path.of(args[1]));
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("PrinterSink listening on 127.0.0.1:" + port + ", jobs go to " + dir);
			int n = 1;
			while (true) {
				try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
					byte[] data = in.readAllBytes();
					while (Files.exists(dir.resolve("job" + n + ".prn"))) n++;
					Path tmp = Files.write(dir.resolve("job" + n + ".tmp"), data);
					Path job = Files.move(tmp, dir.resolve("job" + n + ".prn"), StandardCopyOption.ATOMIC_MOVE);
					System.out.println("saved " + job + " (" + data.length + " bytes)");
				} catch (Exception e) {
					System.out.println("job failed: " + e);
				}
			}
		}
	}
}
