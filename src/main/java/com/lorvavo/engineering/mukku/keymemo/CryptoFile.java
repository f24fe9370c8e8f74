/*
 * Turns strings into AES ciphertext written as uppercase hex, and back, using a fixed key. padKey
 * fits the key to 16 bytes and bytesToHex encodes the cipher output; decrypt reverses the steps
 * through hexToBytes. A failure returns null from encrypt and the string "failed" from decrypt.
 */
package com.lorvavo.engineering.mukku.keymemo;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoFile {
    // Copies the key into a 16-byte array, zero-padding when it is shorter
    public final byte[] padKey(byte[] key) {
        byte[] b = new byte[16];
        int length = b.length;


        // Keys longer than 16 bytes are cut to 16. A 5-byte key fills positions 0 to 4 and leaves
        // 5 to 15 at zero, giving a 128-bit AES key.
        for(int i = 0; i < length; ++i) {
            if (key.length >= i + 1) {
                b[i] = key[i];
            } else {
                b[i] = (byte)0;
            }
        }



        return b;
    }
    public final String encrypt(String beforeCrypto){
        String result;
        try {
            String s = "YOUR_SECRET_KEY";
            byte[] keyBytes = s.getBytes(StandardCharsets.UTF_8);
            byte[] encodedKey = padKey(keyBytes);

            SecretKeySpec secretKey = new SecretKeySpec(encodedKey, "AES");
            // encrypt and decrypt request the same transformation with the same key, so decrypt
            // reverses encrypt's output.
            Cipher textCipher = Cipher.getInstance("AES");
            textCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] plainBytes = beforeCrypto.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = textCipher.doFinal(plainBytes);

            result = bytesToHex(encrypted);

        } catch (Exception e){
            e.printStackTrace();
            result =null;
        }
        return result;
    }

    public final String decrypt(String afterCrypto){
        String result;
        try {
            String s = "YOUR_SECRET_KEY";
            byte[] keyBytes = s.getBytes(StandardCharsets.UTF_8);
            byte[] decodedKey = padKey(keyBytes);
            SecretKeySpec keySpec = new SecretKeySpec(decodedKey, "AES");
            byte[] encrypted = hexToBytes(afterCrypto);
            Cipher textCipher = Cipher.getInstance("AES");
            textCipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] decryptedString = textCipher.doFinal(encrypted);
            result = new String(decryptedString, StandardCharsets.UTF_8);
        } catch (Exception e){
            e.printStackTrace();
            // Any exception ends here, including a NumberFormatException from invalid hex input.
            result = "failed";

        }
        return result;
    }


    public final void appendHexPair(StringBuffer sb, byte bt) {
        // The 0xf mask after the shift removes sign-extended bits, so byte -1 gives index 15 twice
        // and appends "FF".
        sb.append("0123456789ABCDEF".charAt(bt >> 4 & 0xf));
        sb.append("0123456789ABCDEF".charAt(bt & 0xf));
    }

    //バイト配列から hex へ
    public final String bytesToHex(byte[] bt) {
        if (bt == null) {
            return "";
        }
        // Each byte becomes exactly two characters, so this capacity is exact.
        StringBuffer sb = new StringBuffer(bt.length * 2);
        for (byte b : bt) {
            appendHexPair(sb, b);
        }

        return sb.toString();
    }

    //hex からバイト配列へ
    public final byte[] hexToBytes(String hexString) {
        // An odd-length string loses its last character. "FF" parses to 255, and byteValue turns
        // that into -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }


}
