/*
 * Runs BridgeLinkCmdLine.main on its own thread, with System.in fed from a pipe the test writes to
 * and System.out captured in a buffer. Each test types lines and then awaits the expected texts in
 * order. The file named by BRIDGELINK_PLUG is deleted and recreated to unplug and replug USB.
 * start and stop swap the system streams around each test and leave the plug present.
 */
package com.ti.eps.networkmanager.bridgelinkjni;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the console through main against the bridge stand-in, typing lines as a user would and
 * reading what it prints.
 */
public class BridgeLinkCmdLineTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private final File plug = new File(System.getenv("BRIDGELINK_PLUG"));
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
	private final PipedOutputStream keys = new PipedOutputStream();
	private final InputStream in = System.in;
	private final PrintStream out = System.out;
	private Thread console;
	/**
	 * Offset in the captured output just past the last awaited text; await searches only from
	 * here, so the same text printed twice needs two awaits.
	 */
	private int mark;
	
	@Before
	public void start() throws Exception
	{
		plug.createNewFile();
		// The streams are swapped before the thread starts, so main reads the piped keys;
		// autoflush makes each println visible to await at once.
		System.setIn(new PipedInputStream(keys));
		System.setOut(new PrintStream(screen, true));
		console = new Thread(() -> BridgeLinkCmdLine.main(new String[0]));
		console.start();
		// Typing only after this prompt ensures main is already reading input.
		await("Type 'exit' to quit");
	}
	
	@After
	public void stop() throws Exception
	{
		// Closing the pipe ends the console's input, which exitsWhenInputCloses shows makes it
		// return; join waits at most 5 s.
		keys.close();
		console.join(5000);
		System.setIn(in);
		System.setOut(out);
		// Recreated so the next test starts with USB plugged.
		plug.createNewFile();
	}
	
	private void type(String line) throws IOException
	{
		keys.write((line + "\n").getBytes());
		keys.flush();
	}
	
	/** Waits until the text is printed after the last text awaited. */
	private void await(String text) throws InterruptedException
	{
		// 500 tries 20 ms apart give about 10 s before the test fails, showing the output printed
		// since mark.
		for( int i = 0; i < 500; i++ )
		{
			int at = screen.toString().indexOf(text, mark);
			if( at >= 0 )
			{
				mark = at + text.length();
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("'" + text + "' not printed after: " + screen.toString().substring(mark));
	}
	
	@Test
	public void reportsUsbStateChanges() throws Exception
	{
		type("help");
		await("help, commands:");
		plug.delete();
		await("USB Not connected");
		plug.createNewFile();
		await("USB Connected");
	}
	
	@Test
	public void sendsTypedLinesAndPrintsReplies() throws Exception
	{
		type("help");
		await("help, commands: help, file_create");
		type("frobnicate");
		await("error, unknown command: frobnicate");
		plug.delete();
		await("USB Not connected");
		// While unplugged, a typed command is answered with the USB notice; because mark is past
		// the first notice, this await needs a new one.
		type("help");
		await("USB Not connected");
	}
	
	@Test
	public void runsTestScriptIntoLog() throws Exception
	{
		File script = folder.newFile("script.txt");
		Files.write(script.toPath(), "help\n# a comment\n\nfrobnicate\n".getBytes());
		type("read " + script.getPath());
		// Each script line, even a comment or a blank one, is echoed with a leading > before the
		// console's reply.
		await(">help\nhelp, commands:");
		await("># a comment\n>\n>frobnicate\nerror, unknown command: frobnicate\nend of file");
		// The log sits beside the script with .log appended and ends with the last reply, without
		// the end of file line.
		String log = new String(Files.readAllBytes(new File(script.getPath() + ".log").toPath()));
		assertTrue(log, log.startsWith(">help\nhelp, commands:"));
		assertTrue(log, log.endsWith(">frobnicate\nerror, unknown command: frobnicate\n"));
		
		type("read " + folder.getRoot() + "/missing.txt");
		await("Unable to open input/output file");
		
		// A script far too long to end before USB is unplugged: the run stops, not waits.
		Files.write(script.toPath(), "help\n".repeat(100000).getBytes());
		type("read " + script.getPath());
		await(">help\nhelp, commands:");
		plug.delete();
		await("USB Not connected");
	}
	
	@Test
	public void downloadsFilesWithMatchingCrc() throws Exception
	{
		byte[] data = new byte[3000];
		// The fixed seed gives the same bytes and the same CRC on every run.
		new Random(7).nextBytes(data);
		File file = folder.newFile("data.bin");
		Files.write(file.toPath(), data);
		CRC32 crc = new CRC32();
		crc.update(data);
		String hex = Long.toHexString(crc.getValue());
		type("download " + file.getPath());
		await("file_create, data.bin, ok");
		// The trailing newline makes the CRC match exactly rather than as a prefix of a longer
		// number; Long.toHexString writes no leading zeros.
		await("100% - file_end, data.bin, " + hex + "\n");
		await("file_end, data.bin, 3000 bytes, crc " + hex + ", match");
		
		// "file_data, one.bin," leaves 461 bytes of the 480 for data: exactly one block.
		File one = folder.newFile("one.bin");
		Files.write(one.toPath(), new byte[461]);
		type("download " + one.getPath());
		await("100% - file_end, one.bin, ");
		await("file_end, one.bin, 461 bytes, crc ");
		
		type("download " + folder.getRoot() + "/nope.bin");
		await("File " + folder.getRoot() + "/nope.bin not found");
	}
	
	@Test
	public void exitsOnExit() throws Exception
	{
		type("exit");
		await("Bye");
		console.join(5000);
		assertFalse(console.isAlive());
	}
	
	@Test
	public void exitsWhenInputCloses() throws Exception
	{
		keys.close();
		await("Bye");
		console.join(5000);
		assertFalse(console.isAlive());
	}
}
