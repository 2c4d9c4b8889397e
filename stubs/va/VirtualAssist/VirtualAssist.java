/*
 * Stand-in for the remote-support client (not the real client), shipped in the
 * tgz as VirtualAssist/VirtualAssist.jar. It records the arguments it was
 * started with in VirtualAssist.args in the temp folder (/tmp), one line a start.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class VirtualAssist {
	public static void main(String[] args) throws IOException {
		StringBuffer line = new StringBuffer("VirtualAssist stand-in started with:");
		for (int i = 0; i < args.length; i++)
			line.append(' ').append(args[i]);
		FileWriter writer = new FileWriter(
			new File(System.getProperty("java.io.tmpdir"), "VirtualAssist.args"), true);
		writer.write(line.append('\n').toString());
		writer.close();
	}
}
