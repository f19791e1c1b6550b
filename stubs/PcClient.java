/*
 * Stand-in for the PC: sends SSE expressions to the phone over one connection to
 * 127.0.0.1:PORT and prints each reply's tokens, one a line, nested lists in brackets.
 *   java stubs/PcClient.java PORT ARG...
 * An argument "," ends one expression and begins the next; "[" and "]" open and close a nested
 * list. Expressions are written as SSE.toStream writes them: byte 253 opens a list, 255 separates
 * tokens, 254 closes it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PcClient {

	public static void main(String[] args) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(args[0]))) {
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			int i = 1;
			while (i < args.length) {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				request.write(253);
				boolean first = true;
				for (; i < args.length && !args[i].equals(","); i++) {
					if (args[i].equals("[")) {
						request.write(253);
						first = true;
					} else if (args[i].equals("]")) {
						request.write(254);
						first = false;
					} else {
						if (!first)
							request.write(255);
						request.write(args[i].getBytes(StandardCharsets.UTF_8));
						first = false;
					}
				}
				i++;
				request.write(254);
				out.write(request.toByteArray());
				out.flush();
				printReply(in);
				System.out.println();
			}
		}
	}

	/** Reads one reply and prints its tokens; an empty token between separators prints as "". */
	static void printReply(InputStream in) throws Exception {
		ByteArrayOutputStream token = new ByteArrayOutputStream();
		String indent = "";
		int depth = 0;
		boolean pending = false;
		int b;
		while ((b = in.read()) >= 0) {
			if (b == 253 || b == 254 || b == 255) {
				if (token.size() > 0 || (pending && b == 255))
					System.out.println(indent + token.toString("UTF-8"));
				token.reset();
				pending = b == 255;
				if (b == 253) {
					if (depth++ > 0) {
						System.out.println(indent + "[");
						indent += "  ";
					}
				} else if (b == 254) {
					if (--depth == 0)
						return;
					indent = indent.substring(2);
					System.out.println(indent + "]");
				}
			} else
				token.write(b);
		}
	}
}
