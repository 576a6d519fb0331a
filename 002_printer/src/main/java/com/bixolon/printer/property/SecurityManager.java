package com.bixolon.printer.property;

/**
 * The security code goes before text and 1D bar codes in standard mode. It is the vendor command
 * GS ( B fn 0x53, which the printer takes as the start of a print job from this library.
 */
public final class SecurityManager {
	private static final byte[] SECURITY_CODE = { 0x1D, 0x28, 0x42, 0x01, 0x00, 0x53 };

	private SecurityManager() {
	}

	public static byte[] getSecurityCode() {
		return SECURITY_CODE.clone();
	}
}
