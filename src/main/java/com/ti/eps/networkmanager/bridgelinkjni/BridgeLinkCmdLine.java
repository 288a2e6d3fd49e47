/*
 * Runs a console that relays typed lines to a USB bridge over one message pipe and prints what the
 * bridge sends back. main opens the pipe, starts a UserThread that reads standard input, and loops
 * for as long as that thread lives. The thread sends ordinary lines straight to the bridge, but
 * for "read" and "download" it only stores a file name in a volatile static field. The main loop
 * picks up such a field, runs the test script or file transfer on its own thread, then clears it;
 * otherwise it polls USB state and prints incoming messages.
 */
package com.ti.eps.networkmanager.bridgelinkjni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeoutException;
import java.util.zip.CRC32;

/**
 * Provides a console interface to the BridgeLink port.
 */
abstract class BridgeLinkCmdLine
{
	/**
	 * Reads console lines until "exit" or end of input. The "read " and "download " prefixes are
	 * matched in any case, and the rest of the line keeps its case as the file name. Every other
	 * non-empty line is sent at once if USB is connected.
	 */
	static class UserThread extends Thread
	{
		private long pipeRef;
		
		UserThread( long pipe_ref )
		{
			pipeRef = pipe_ref;
		}
		
		@Override
		public void run()
		{
			boolean finished = false;
			
			try (BufferedReader sin = new BufferedReader( new InputStreamReader(System.in) ))
			{
				while( !finished )
				{
					try
					{
						String line = sin.readLine();
						
						// A null line means the input is closed: it ends the thread as "exit" does.
						if( line == null || "exit".equalsIgnoreCase(line) )
						{
							finished = true;
						}
						else if( line.toLowerCase().startsWith("read ") )
						{
							BridgeLinkCmdLine.testFileName = line.substring(5);
						}
						else if( line.toLowerCase().startsWith("download ") )
						{
							// 9 is the length of "download ", so "download fw.bin" stores
							// "fw.bin".
							BridgeLinkCmdLine.downloadFileName = line.substring(9);
						}
						else if( line.length() > 0 ) 
						{
							if( BridgeLinkMessageIO.isUSBConnected() )
							{
								// The send waits at most 1000 ms; a failure is only reported and
								// the loop carries on.
								if( !BridgeLinkMessageIO.writeMessage(pipeRef, line.getBytes(), TIMEOUT_1000 ) )
								{
									System.err.println("Error: Message could not be sent to bridgelink!");
								}
							}
							else
								System.out.print("USB Not connected\n");
						}
					}
					catch( IOException e )
					{
						// A failed read of one line is printed and the loop keeps reading.
						System.err.println( e );
					}
				}
			}
			catch (IOException e1)
			{
				System.err.println(e1);
			}
		}
	}
	
	private final static int TIMEOUT_1000 = 1000;
	private final static int TIMEOUT_2000 = 2000;
	private final static int TIMEOUT_5000 = 5000;
	
	/**
	 * The last USB state that was reported. It is read and written only from the main loop.
	 */
	private static boolean connected = false;
	/**
	 * Written by UserThread and read and cleared by the main loop; volatile so the main loop sees
	 * the new value.
	 */
	private static volatile String testFileName = null;
	private static volatile String downloadFileName = null;

	/**
	 * Prints a message only when the state differs from the last one seen, then returns the
	 * current state.
	 */
	private static boolean checkUSBConnection()
	{
		boolean newConnected = BridgeLinkMessageIO.isUSBConnected();
		
		if( newConnected != connected )
		{
			connected = newConnected;
			if( connected )
				System.out.print("USB Connected\n");
			else
				System.out.print("USB Not connected\n");
		}
		return connected;
	}
	
	/**
	 * Runs a script: each non-blank line not starting with # is echoed, logged to filename +
	 * ".log" (overwritten), and sent. The method then waits for a non-empty reply, which is
	 * printed and logged. It stops at end of file, on a file error or when USB drops.
	 */
	private static void runTestFile(String filename, long pipeRef)
	{
		boolean error = false;
		
		try(
				BufferedReader fin = new BufferedReader( new FileReader(filename) );
				FileWriter fout = new FileWriter( filename + ".log", false) )
		{
			String line = null;
				
			while( !error && BridgeLinkMessageIO.isUSBConnected() )
			{
				// Skips comment and blank lines until it gets a command or an error; end of file
				// is flagged as an error so both loops end.
				do {
					try {
						line = fin.readLine();
						
						if( line == null )
						{
							// end of file reached
							error = true;
							System.out.println("end of file\n");
						}
						else
						{
							System.out.println( ">" + line );
							
							try {
								fout.write(">" + line + "\n");
							}
							catch (IOException e)
							{
								System.out.println( "Unable to write to output file: " + e.toString() );
								error = true;
							}

							// Trimming comes after logging, so the log keeps the line as typed.
							line = line.trim();

							// if a comment or blank line, don't send it
							if( line.startsWith("#") || line.length() == 0 )
								line = null;
						}
					} catch (IOException e) {
						System.out.println( "Error reading from input file: " + e.toString() );
						error = true;
						line = null;
					}
				} while( !error && (line == null) );
				if( !error && (line != null) )
				{
					BridgeLinkMessageIO.writeMessage(pipeRef, line.getBytes(), TIMEOUT_1000 );

					byte[] msg = null;
					
					// Polls in 1000 ms slices until a non-empty reply arrives. If USB disconnects
					// first, the run ends.
					do {
						msg = BridgeLinkMessageIO.readMessage(pipeRef, TIMEOUT_1000 );
						
					} while( ((msg == null) || (msg.length <= 0)) && BridgeLinkMessageIO.isUSBConnected() );
					
					// Reached only when USB dropped before a reply; break leaves the outer loop
					// and closes both files.
					if( (msg == null) || (msg.length <= 0) )
						break;
					
					String msgStr = new String(msg);
					
					System.out.print( msgStr + "\n");
					
					try {
						fout.write(msgStr + "\n");
					}
					catch (IOException e)
					{
						System.out.println( "Unable to write to output file: " + e.toString() );
						error = true;
					}
				}
			}
		}
		catch (IOException e1)
		{
			System.out.println( "Unable to open input/output file '" + filename + "': " + e1.toString() );
		}		
	}
	
	/**
	 * A null read counts as a timeout; an empty array gives "".
	 */
	private static String getBridgeResponse(long pipeRef, int timeout_ms) throws TimeoutException
	{
		byte[] msg = BridgeLinkMessageIO.readMessage(pipeRef, timeout_ms);
		if( msg == null )
			throw new TimeoutException();
		
		return new String(msg);
	}
	
	/**
	 * Sends "file_create, <name>" and waits up to 5 s for a reply. It then sends the file in
	 * "file_data, <name>," blocks, waiting for a reply after each, and ends with "file_end,
	 * <name>, <crc>", where crc is the CRC32 in hex of the file bytes only.
	 */
	private static void downloadFile(String filename, long pipeRef)
	{
		CRC32 crc = new CRC32();
		Integer percentComplete = 0;
		FileInputStream fin = null;
		
		File file;
		try {
			file = new File( filename );
			fin = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			System.out.println( "File " + filename + " not found");
			return;
		}

		String msgStr = "file_create, " + file.getName();
		System.out.println(msgStr);
		BridgeLinkMessageIO.writeMessage( pipeRef, msgStr.getBytes(), TIMEOUT_2000);

		try {
			msgStr = getBridgeResponse( pipeRef, TIMEOUT_5000 );
			System.out.println(msgStr);
		} catch (TimeoutException e1) {
			System.out.println( "No response from bridge" );
			try {
				fin.close();
			} catch (Exception e2) {
				System.out.println( e2 );
			}
			return;
		}

		// Build the message prefix for the file_data messages
		String prefix = "file_data, " + file.getName() + ",";
		
		final int BRIDGE_MESSAGE_MAX_LEN = 480;
		
		byte[] prefixBytes = prefix.getBytes();
		byte[] buf = new byte[BRIDGE_MESSAGE_MAX_LEN];
		
		// The prefix is copied once and stays at the front of buf; each read fills only the space
		// after it.
		System.arraycopy(prefixBytes, 0, buf, 0, prefixBytes.length);

		try {
			Integer numBlocksSent = 0;
			// round up
			Integer numBlocks = (int)((file.length() + BRIDGE_MESSAGE_MAX_LEN - prefixBytes.length - 1) / (BRIDGE_MESSAGE_MAX_LEN - prefixBytes.length));
			
			int bytesRead;
			
			do {
				bytesRead = fin.read(buf, prefixBytes.length, (BRIDGE_MESSAGE_MAX_LEN - prefixBytes.length) );

				if( bytesRead > 0 )
				{
					// Byte 13 is a carriage return, so the progress line overwrites itself. Only
					// the prefix without its trailing comma is shown, such as "file_data, a.bin".
					msgStr = new String(buf);
					
					System.out.write(13);
					System.out.print( percentComplete.toString() + "% - " + msgStr.substring(0, prefixBytes.length-1) );
					
					// msg is cut to the bytes actually read, so a short last block does not carry
					// stale bytes left from the block before.
					byte[] msg = new byte[ prefixBytes.length + bytesRead];
					System.arraycopy(buf, 0, msg, 0, bytesRead + prefixBytes.length);
					
					for( int index = prefixBytes.length; index < msg.length; index++ )
					{
						crc.update(msg[index]);
					}
					
					BridgeLinkMessageIO.writeMessage(pipeRef, msg, TIMEOUT_2000);
					// The reply text is ignored; its arrival paces the next block, and a missing
					// reply ends the transfer through TimeoutException.
					msgStr = getBridgeResponse( pipeRef, TIMEOUT_5000 );
					
					// Integer division after the pre-increment: block 1 of 3 gives 33. The value
					// is printed with the next block, so the display lags one block.
					percentComplete = 100 * ++numBlocksSent / numBlocks;
				}
			} while( bytesRead > 0);
		} catch (IOException e1) {
			System.out.println( "Error reading input file: " + filename );
			System.out.println(e1.getMessage());
		} catch (TimeoutException e) {
			System.out.println( "No response from bridge" );
		} finally {
			try {
				fin.close();
			} catch (Exception e2) {
				System.out.println( e2 );
			}
		}
		
		// file_end goes out even after a read error or timeout, carrying the CRC of the bytes sent
		// so far.
		System.out.write(13);		
		System.out.print( percentComplete.toString() + "% - " );
		
		msgStr = "file_end, " + file.getName() + ", " + Long.toString(crc.getValue(), 16);
		System.out.println( msgStr );
		BridgeLinkMessageIO.writeMessage( pipeRef, msgStr.getBytes(), TIMEOUT_5000);
	}
	
	/**
	 * One poll step: with USB up it reads with a 1 ms timeout and prints any non-empty message;
	 * otherwise it sleeps 50 ms instead of spinning.
	 */
	private static void checkUsb(long pipeRef)
	{
		// check to see if USB status has changed
		boolean usbConnected = checkUSBConnection();
		
		if( usbConnected )
		{
			byte[] msg = BridgeLinkMessageIO.readMessage(pipeRef, 1 );
			
			if( (msg != null) && (msg.length > 0) )
			{
				String msgStr = new String(msg);
				
				System.out.print( msgStr + "\n");
			}
		}
		else
		{
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				System.out.println( e );
			}

		}		
	}

	public static void main(String[] args) {
		
		long pipeRef = BridgeLinkMessageIO.openCmdMessageIO();
		
		UserThread userThread = new BridgeLinkCmdLine.UserThread( pipeRef );

		System.out.print("+ Network Manager Bridge console program +\n");
		System.out.print("Type 'help' for available commands\n");
		System.out.print("Type 'exit' to quit\n");
		
		userThread.start();
		
		// A test file takes precedence over a download. Either one runs to completion here, and
		// polling and printing of unprompted messages pause meanwhile.
		while( userThread.isAlive() )
		{
			if( testFileName != null )
			{
				runTestFile(testFileName, pipeRef);
				// The name is cleared after the run, so each command runs once.
				testFileName = null;
			}
			else if( downloadFileName != null )
			{
				downloadFile(downloadFileName, pipeRef);
				downloadFileName = null;
			}
			else
				checkUsb(pipeRef);
		}	 
		System.out.print( "Bye\n" );
	}
}
