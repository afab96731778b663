/*
 * Overrides the byte step to invert every 219th byte from offset 1174, stopping 1091 bytes before
 * the end.
 */
package air.Novinarnica.download;

public class NovDecoder extends Decoder {
	private static final int OFFSET = 1174, LIMIT = 1091, MODULUS = 219;
	
	@Override
	protected byte[] decodeBytes(byte[] bytes) {
		for (int i = OFFSET, end = bytes.length - LIMIT; i < end; i += MODULUS)
			bytes[i] = (byte) (255 - bytes[i]);
		
		return bytes;
	}
}
