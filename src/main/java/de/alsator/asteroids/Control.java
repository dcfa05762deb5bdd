/*
 * Builds the client's control packet: a fixed six-byte header, then a key bitmask byte and a ping
 * byte. The key bits are hyperspace 0x01, fire 0x02, thrust 0x04, right 0x08 and left 0x10. Every
 * method locks the instance, so setting a bit and building the packet never interleave.
 */
package de.alsator.asteroids;

final class Control
{
	private final byte[] data;
	private int keys;

	
	Control()
	{
		data = new byte[] {(byte) 'c', (byte) 't', (byte) 'm', (byte) 'a', 
			(byte) 'm', (byte) 'e', 0, 0};
	}
	
	
	synchronized void clear()
	{
		keys = 0;
	}

	
	synchronized void fire(boolean press)
	{
		if (press) keys |= 0x02;
		else keys &= ~0x02;
	}
	
	
	/**
	 * Returns the same internal array on every call, so the next call overwrites what an earlier
	 * caller holds; keys 0x06 and ping 5 give bytes 6 and 7 the values 6 and 5.
	 */
	synchronized byte[] getData(int ping)
	{
		data[6] = (byte) keys;
		data[7] = (byte) ping;
		return data;
	}
	
	
	synchronized int getKeys()
	{
		return keys;
	}
	
	
	synchronized void hyperspace(boolean press)
	{
		if (press) keys |= 0x01;
		else keys &= ~0x01;
	}

	
	synchronized boolean isHyper()
	{
		if ((keys & 0x01) == 0x01) return true;
		else return false;
	}

	
	synchronized boolean isLeft()
	{
		if ((keys & 0x10) == 0x10) return true;
		else return false;
	}

	
	synchronized boolean isRight()
	{
		if ((keys & 0x08) == 0x08) return true;
		else return false;
	}

	
	synchronized void left(boolean press)
	{
		if (press) keys |= 0x10;
		else keys &= ~0x10;
	}

	
	synchronized void right(boolean press)
	{
		if (press) keys |= 0x08;
		else keys &= ~0x08;
	}

	
	/**
	 * Replaces every bit at once; Client uses it to restore the keys stored for an earlier ping.
	 */
	synchronized void setKeys(int keys)
	{
		this.keys = keys;
	}
	
	
	synchronized void thrust(boolean press)
	{
		if (press) keys |= 0x04;
		else keys &= ~0x04;
	}
}
