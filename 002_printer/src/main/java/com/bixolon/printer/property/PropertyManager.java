package com.bixolon.printer.property;

/**
 * Print speed and density live in memory switch 1: b1 b2 the density, b3 b4 the speed, each as a
 * two-digit binary number ('0'/'1' characters).
 */
public final class PropertyManager {
	private PropertyManager() {
	}

	/** @param memorySwitch b1..b8 of memory switch 1 */
	public static int getSpeed(byte[] memorySwitch) {
		return (memorySwitch[2] - '0') * 2 + (memorySwitch[3] - '0');
	}

	/** @param memorySwitch b1..b8 of memory switch 1 */
	public static int getDensity(byte[] memorySwitch) {
		return (memorySwitch[0] - '0') * 2 + (memorySwitch[1] - '0');
	}

	/**
	 * @return a, b1..b8 for GS ( E fn 3: the given switch with density and speed set and the other
	 *         bits kept ('2')
	 */
	public static byte[] getMemorySwitch(int number, int speed, int density) {
		return new byte[] { (byte) number, bit(density, 1), bit(density, 0), bit(speed, 1), bit(speed, 0),
				'2', '2', '2', '2' };
	}

	private static byte bit(int value, int bit) {
		return (byte) (((value >> bit) & 1) == 1 ? '1' : '0');
	}
}
