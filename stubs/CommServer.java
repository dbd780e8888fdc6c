/*
 * Stand-in for the back-office server that the app exchanges data with (TaskComm, CoCommunication).
 * Written from the client's code in TaskComm.java; one connection after another.
 * Run: java stubs/CommServer.java PORT DATA_DIR UPLOAD_DIR   (listens on 127.0.0.1 only)
 * Download: serves DATA_DIR/<hhcID>/<Table>.dat, a missing file has length 0.
 * Upload: stores UPLOAD_DIR/<hhcID>/<Name>.txt. The conversions P/Q answer OK.
 * Ints are 4-byte little-endian, strings end with 0, answer 1 = OK.
 */
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.zip.Deflater;

public class CommServer {
	static Path dataDir, uploadDir;

	public static void main(String[] args) throws IOException {
		dataDir = Paths.get(args[1]);
		uploadDir = Paths.get(args[2]);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress())) {
			System.out.println("CommServer on 127.0.0.1:" + server.getLocalPort());
			while (true) {
				// one connection after another: an upload then download comes on two connections
				try (Socket s = server.accept()) {
					session(new DataInputStream(new BufferedInputStream(s.getInputStream())),
							new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
				} catch (IOException ex) {
					System.out.println("session ended: " + ex);
				}
			}
		}
	}

	static void session(DataInputStream in, DataOutputStream out) throws IOException {
		// hello: 00, mode (0 download, 1 upload), "<hhcID>|AND-<serial>|<version>" 00
		in.readUnsignedByte();
		int mode = in.readUnsignedByte();
		String hello = readStr(in);
		String hhc = hello.split("\\|")[0];
		System.out.println((mode == 0 ? "download " : "upload ") + hello);
		out.write(1);
		out.flush();

		byte[] file = new byte[0]; // file open for reading
		int pos = 0;
		OutputStream upl = null; // file open for writing
		int cmd;
		while ((cmd = in.read()) >= 0) {
			switch (cmd) {
			case 'P': // convert PC->HHC
			case 'Q': // convert HHC->PC
			case 'R': // delete confirmation
				out.write(1);
				break;
			case 'O': // find first (0) / find close (2)
				if (in.readUnsignedByte() == 0) {
					byte[] found = new byte[293];
					found[0] = (byte)(Files.isRegularFile(dataDir.resolve(hhc).resolve(readStr(in))) ? 1 : 0);
					out.write(found);
				} else out.write(1);
				break;
			case '<': { // open: flags, name
				int flags = readInt(in);
				String name = readStr(in);
				System.out.println("  " + name);
				if ((flags & 1) != 0) {
					Files.createDirectories(uploadDir.resolve(hhc));
					upl = Files.newOutputStream(uploadDir.resolve(hhc).resolve(name));
				} else {
					Path f = dataDir.resolve(hhc).resolve(name);
					file = Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0];
					pos = 0;
				}
				out.write(1);
				break;
			}
			case 'E': // length
				out.write(1);
				writeInt(out, file.length);
				break;
			case '?': { // read n bytes, each answer is one complete zlib stream
				int n = Math.min(readInt(in), file.length - pos);
				Deflater zip = new Deflater();
				zip.setInput(file, pos, n);
				zip.finish();
				ByteArrayOutputStream z = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				while (!zip.finished()) z.write(buf, 0, zip.deflate(buf));
				zip.end();
				pos += n;
				out.write(1);
				writeInt(out, z.size());
				z.writeTo(out);
				break;
			}
			case '@': { // write n raw bytes
				byte[] buf = new byte[readInt(in)];
				in.readFully(buf);
				upl.write(buf);
				out.write(1);
				writeInt(out, buf.length);
				break;
			}
			case '>': // close
				if (upl != null) upl.close();
				upl = null;
				file = new byte[0];
				out.write(1);
				break;
			default:
				System.out.println("unknown command " + cmd);
				out.write(0xFF);
			}
			out.flush();
		}
		if (upl != null) upl.close();
	}

	static String readStr(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.readUnsignedByte()) != 0; ) sb.append((char)c);
		return sb.toString();
	}

	static int readInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	static void writeInt(DataOutputStream out, int v) throws IOException {
		out.writeInt(Integer.reverseBytes(v));
	}
}
