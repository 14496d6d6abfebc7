/*
 * Device stand-ins (test scope): the card-side cryptography, written with javax.crypto on its own so that the
 * stand-ins check the SDK's DES code instead of sharing it.
 */
package standin;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    private Crypto() {
    }

    /** DES (8-byte key) or 2-key 3DES (16-byte key), ECB, no padding. */
    public static byte[] tdes(boolean encrypt, byte[] key, byte[] data) {
        try {
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (key.length == 8) {
                Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(mode, new SecretKeySpec(key, "DES"));
                return c.doFinal(data);
            }
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(Hex.cat(key, Arrays.copyOf(key, 8)), "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * PBOC MAC: 80 00.. padding, DES-CBC under the key's first 8 bytes from a zero IV (or the given one); a 16-byte key
     * ends with D(K2) E(K1) on the last block. First 4 bytes.
     */
    public static byte[] mac(byte[] key, byte[] data) {
        return mac(key, new byte[8], data);
    }

    public static byte[] mac(byte[] key, byte[] iv, byte[] data) {
        try {
            byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
            padded[data.length] = (byte) 0x80;
            Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"), new IvParameterSpec(iv));
            byte[] out = c.doFinal(padded);
            byte[] last = Arrays.copyOfRange(out, out.length - 8, out.length);
            if (key.length == 16) {
                last = tdes(true, Arrays.copyOf(key, 8), tdes(false, Arrays.copyOfRange(key, 8, 16), last));
            }
            return Arrays.copyOf(last, 4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
