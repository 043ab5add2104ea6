/*
 * One byte-array operation whose behavior depends on mode and may throw GeneralSecurityException.
 */
package crypto;

import java.security.GeneralSecurityException;

public interface ByteTransform {
	byte[] transform(int mode, byte[] array) throws GeneralSecurityException;
}
