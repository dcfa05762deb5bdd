/*
 * Runs the game client as a thread that talks to one server over UDP. Each loop pass stores and
 * sends an 8-byte control packet tagged with a ping counter from 0 to 255. It then blocks for one
 * frame, decodes that frame into the game state using the keys stored for the previous ping, and
 * lets the player set new keys. main reads the options, starts the thread and clears the run flag
 * once one byte arrives on standard input. quit closes everything exactly once, whether it is
 * reached from the end of the loop or from the shutdown hook.
 */
package de.alsator.asteroids;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Client extends Thread
{
	private final InetAddress addr;
	private final boolean displ;
	/**
	 * Keys sent for each ping, indexed by the ping value 0 to 255 and overwritten when the counter
	 * wraps.
	 */
	private final int[] keys;
	/**
	 * Number of the last received frame; 0 also means none has been received yet.
	 */
	private int lastframe;
	private final int port; 
	private final AtomicBoolean quit = new AtomicBoolean();
	private final Frame recvframe;
	private final DatagramPacket recvpaket;
	private volatile boolean run = true;
	private final DatagramPacket sendpaket;
	private final DatagramSocket socket;

	private static final byte[] BUSY = {(byte) 'b', (byte) 'u',
		(byte) 's', (byte) 'y'};

	
	// ctor ///////////////////////////////////////////////////////////////////
	
	
	private Client(String host, int port, boolean displ, 
		boolean to) throws UnknownHostException, SocketException
	{
		this.port = port;
		this.displ = displ;
		
		addr = InetAddress.getByName(host);
		socket = new DatagramSocket();
		socket.connect(addr, port);
		
		// A single 1026-byte buffer and a single Frame are reused for every receive, so the Frame
		// that receive returns is the same object each time.
		recvpaket = new DatagramPacket(new byte[1026], 1026);
		recvframe = new Frame();
		sendpaket = new DatagramPacket(new byte[8], 8);
		
		run = true;
		keys = new int[256];
		// Runs the network loop at the highest thread priority.
		setPriority(MAX_PRIORITY);
		
		System.out.println("Connected to " + addr + ":" + port);
		
		// With the 1000 ms timeout, a receive with no data throws an IOException, so receive
		// returns null and the loop ends after one silent second.
		if (to) socket.setSoTimeout(1000);
	}

	
	// public /////////////////////////////////////////////////////////////////
	
	
	public void run()
	{
		Control control = new Control();
		Control cforframe = new Control();
		GameState state = new GameState();
		Player player = new Player(state, control);
		Display display = null;
		Frame frame;
		int ping = 0;
				
		System.out.println("Playing asteroids, press ENTER to exit");
		System.out.println("Waiting for ship to appear...");
		
		while (run)
		{
			// Keys are stored under the ping before sending, so a later frame carrying this ping
			// can be matched to them.
			saveKeysForFrame(ping, control);
			send(ping, control);

			frame = receive();
			if (frame == null) break;
			// Cleared only after the frame has arrived; the keys the player sets before the next
			// pass are what get stored and sent.
			control.clear();
			// A frame carrying ping p is decoded with the keys stored for p-1; for p = 0 the slot
			// for 255 is used.
			cforframe.setKeys(loadKeysForFrame(frame.ping)); 
			// A frame may carry the current ping or the one before it, including across the wrap;
			// with ping 0 and frame.ping 255, 0 + 256 - 255 = 1 and no warning is printed.
			if (frame.ping != ping && ping - frame.ping != 1 && 
				ping + 256 - frame.ping != 1)
			{
				System.out.println(
					"Wrong ping: " + frame.ping + " - " + ping);
			}

			state.decode(frame, cforframe);
			player.play();

			if (displ)
			{
				// The window is created lazily, so it opens only once the first frame has arrived.
				if (display == null) display = new Display(state, player);
				display.repaint();
				if (display.aborted) 
				{
					run = false;
					break;
				}
			}

			ping++;
			if (ping > 255) ping = 0;
		}
		
		state.printscore();
		// quit(false) ends with System.exit(0), which runs the shutdown hook; by then the flag is
		// already set, so the hook does nothing.
		quit(false, display);
	}
	
	
	// private ////////////////////////////////////////////////////////////////
	
	
	private int loadKeysForFrame(int ping)
	{
		int n = ping - 1;
		if (n < 0) n = 255;
		
		return keys[n];
	}
	
	
	private Frame receive()
	{
		try
		{
			socket.receive(recvpaket);
			byte[] data = recvpaket.getData();
			
			// The first-byte test skips the Util.arraybegin call for most frames; both text
			// replies end the loop because they return null.
			if (data[0] == GAMEOVER[0] && Util.arraybegin(data, GAMEOVER))
			{
				System.out.println("Received: game over");
				return null;
			}
			else if (data[0] == BUSY[0] && Util.arraybegin(data, BUSY))
			{
				System.out.println("Received: busy");
				return null;
			}
			
			recvframe.data(data);
			// No gap is reported while lastframe is still 0 or when the new number is 0; with
			// lastframe 5 and number 8 it prints "between 5 and 8".
			if (recvframe.number != lastframe + 1 && recvframe.number != 0 &&
				lastframe != 0)
			{
				System.out.println("lost frame(s) between " + lastframe + 
					" and " + recvframe.number);
			}
			
			lastframe = recvframe.number;
			return recvframe;
		}
		catch (IOException e)
		{
			// Errors are printed only while running, so a receive that fails because quit closed
			// the socket stays silent.
			if (run)
			{
				System.out.println("Failed to receive from " + addr +
					":" + port);
				System.out.println(e.getMessage());
			}
			
			return null;
		}
	}
	

	private void saveKeysForFrame(int ping, Control control)
	{
		keys[ping] = control.getKeys();
	}	
	
	
	private void send(int ping, Control control)
	{
		sendpaket.setData(control.getData(ping));
		
		try
		{
			socket.send(sendpaket);
		}
		catch (IOException e)
		{
			if (run)
			{
				System.out.println("Failed to send to " + addr + 
					":" + port);
				System.out.println(e.getMessage());
			}
		}
	}
	

	// end of player
	void quit(boolean shutdown, Display display)
	{
		try
		{
			// May be reached from both the loop and the shutdown hook; the flag is taken atomically,
			// so the second call does nothing.
			if (quit.compareAndSet(false, true))
			{
				run = false;
				Display.dispose(display);
				// Sends one last packet with all keys cleared and ping 0 before the socket closes;
				// run is already false, so a failure here prints nothing.
				send(0, new Control());
				socket.close();
				System.out.println("Quit playing, connection closed");
				// The hook path passes true because calling System.exit inside a shutdown hook
				// would block.
				if (!shutdown) System.exit(0);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Sets the flag even when a step above threw, so no later call runs the shutdown steps
			// again.
			quit.set(true);
		}
	}

	
	// static /////////////////////////////////////////////////////////////////
	
	
	private static final byte[] GAMEOVER = {(byte) 'g', (byte) 'a', (byte) 'm',
		(byte) 'e', (byte) ' ', (byte) 'o', (byte) 'v', (byte) 'e', 
		(byte) 'r'};
	
	
	public static void main(String[] args)
	{
		boolean displ = false;
		boolean to = false;
		
		if (args.length > 0)
		{
			// Each leading option is consumed by shifting the array left and nulling the freed
			// last slot, so ["-d", "host"] becomes ["host", null] and the null ends the loop.
			while (args[0] != null && args[0].charAt(0) == '-')
			{
				if (args[0].equals("-d")) displ = true;
				else if (args[0].equals("-t")) to = true;
				else
				{
					System.out.println("Unknown option '" + args[0] + "'");
					usage();
					return;
				}
				
				System.arraycopy(args, 1, args, 0, args.length - 1);
				args[args.length - 1] = null;
			}
		}
		
		if (args.length < 1 || args[0] == null)
		{
			usage();
			return;
		}
		
		// Used when no port argument follows the host.
		int port = 1979;
		if (args.length >= 2 && args[1] != null) port = Integer.parseInt(args[1]);
		
		try
		{
			// Resolving the host or opening the socket can throw; both are IOExceptions and are
			// reported below.
			final Client client = new Client(args[0], port, displ, to);

			Runtime.getRuntime().addShutdownHook(
				new Thread()
				{
					public void run()
					{
						client.quit(true, null);
					}
				});
			
			client.start();
			
			try
			{
				DataInputStream din = new DataInputStream(System.in);
				// Any input, EOF or read error ends play; the loop sees the cleared flag only
				// after its current receive returns. One byte, as ENTER alone sends one.
				din.readByte();
			}
			catch (Exception e)
			{
			}
			
			client.run = false;
		}
		catch (IOException e)
		{
			System.out.println("Unable to connect to " + 
				args[0] + ":" + port);
		}
	}
	
	
	private static void usage()
	{
		System.out.println();
		System.out.println("Usage: java de.alsator.asteroids.Client [-d] [-t] " +
			"host [port]");
		System.out.println("       -d  Show display");
		System.out.println("       -t  Socket operations should time out (1s)");
	}
}
