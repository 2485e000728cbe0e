/*
 * Encrypts and decrypts files and byte arrays with AES in CBC mode with PKCS5 padding. A Key comes
 * from makeHashKey, which takes the SHA-256 of a string, or from makeKey, which takes the string's
 * raw UTF-8 bytes; the IV is built from a string by makeIV. Decryption succeeds only with the same
 * key and IV that were used to encrypt. Each public method checks its arguments, passes the work
 * to one of two private crypt overloads, and reports any failure as false instead of throwing. The
 * file overload streams through file channels in chunks, while the byte overload makes one doFinal
 * call.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Encryption;

import android.text.TextUtils;

import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
        暗号化情報

        1.　CBC
            パディング：　PKCS5Padding
        ３．Size
            Key Size:　256
            Block Size:　128　(Init Vector Size)
 */
public class AESHelper {
    private final static String algorithm = "AES";
    private final static String transformation = algorithm+ "/CBC/PKCS5Padding";

    /**
     * Block Size ( 128bit, 16byte )
     */
    private static AlgorithmParameterSpec makeIV (String iv) throws UnsupportedEncodingException {
        // AES/CBC needs exactly 16 IV bytes, counted in UTF-8, so 16 ASCII characters fit but one
        // Hangul syllable takes 3 bytes; any other length makes cipher.init throw
        // InvalidAlgorithmParameterException, which the public methods report as false.
        return new IvParameterSpec(iv.getBytes(Charset.forName("UTF-8")));
    }

    // Key Size ( SHA-256 : 256bit = 32byte )
    public static Key makeHashKey(String key) {
        try {
            // SHA-256 yields 32 bytes for any non-null string, so every key built here is a
            // 256-bit AES key whatever the string's length.
            byte[] keyBytes = Hashing.sha256().hashString(key, Charset.forName("UTF-8")).asBytes(); // byte[] にする
            return new SecretKeySpec(keyBytes, algorithm); // Keyを作る
        }catch (IllegalArgumentException e) {
            return null;
        }

    }

    public static Key makeKey(String key) {
        try {
            // The bytes are used unchanged, so the string must encode to 16, 24 or 32 UTF-8 bytes.
            // Other lengths pass here but are rejected by cipher.init with InvalidKeyException. A
            // zero-length array makes SecretKeySpec throw, which returns null.
            byte[] keyBytes = key.getBytes(Charset.forName("UTF-8")); // byte[] にする
            return new SecretKeySpec(keyBytes, algorithm); // バイト配列からKeyを作る
        }catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 暗号化
     */
    public static boolean encrypt(Key key, String iv, File src, File dst) {

        try {

            // A missing source file returns false before crypt runs, so dst is not created or
            // truncated in that case.
            if(key == null || TextUtils.isEmpty(iv) || !src.exists() || dst == null) {
                return false;
            }

            crypt(Cipher.ENCRYPT_MODE, src, dst, key, iv);

            return true;

        }catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidAlgorithmParameterException | IllegalBlockSizeException |
                BadPaddingException | IOException | ShortBufferException ex) {
            return false;
        }
    }

    /**
     * 復号化
     */
    public static boolean decrypt(Key key, String iv, File src, File dst) {

        try {

            if(key == null || TextUtils.isEmpty(iv) || !src.exists() || dst == null) {
                return false;
            }

            crypt(Cipher.DECRYPT_MODE, src, dst, key, iv);

            return true;

        }catch (InvalidKeyException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException |
                BadPaddingException | IOException | ShortBufferException | NoSuchPaddingException ex) {
            return false;
        }
    }


    /**
     * byte暗号化
     */
    public static boolean encrypt(Key key, String iv, byte[] input, ByteArrayOutputStream dstOutputStream) {
        try{
            // Empty input is refused before any Cipher is built, so a zero-length array gives
            // false instead of a lone padding block.
            if(key == null || TextUtils.isEmpty(iv) || input == null || input.length < 1 || dstOutputStream == null) {
                return false;
            }

            byte[] output = crypt(Cipher.ENCRYPT_MODE, input, key, iv);

            if(output != null && output.length > 0) {
                dstOutputStream.write(output);
                return true;
            } else {
                return false;
            }
        }catch (InvalidKeyException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException |
                BadPaddingException | IOException | ShortBufferException |NoSuchPaddingException ex) {
            return false;
        }
    }

    /**
     * byte復号化
     */
    public static boolean decrypt(Key key, String iv, byte[] input, ByteArrayOutputStream dstOutputStream) {
        try{
            if(key == null || TextUtils.isEmpty(iv) || input == null || input.length < 1 || dstOutputStream == null) {
                return false;
            }

            byte[] output = crypt(Cipher.DECRYPT_MODE, input, key, iv);

            // A ciphertext that holds only a padding block decrypts to zero bytes, which this
            // check reports as false.
            if(output != null && output.length > 0) {
                dstOutputStream.write(output);
                return true;
            } else {
                return false;
            }
        }catch (InvalidKeyException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException |
                BadPaddingException | IOException | ShortBufferException | NoSuchPaddingException ex) {
            return false;
        }
    }

    private static void crypt(
            int mode,
            File src,
            File dst,
            Key key,
            String iv
    ) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, BadPaddingException, ShortBufferException {

        Cipher cipher = Cipher.getInstance(transformation);

        cipher.init(mode, key, makeIV(iv));

        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos;
        // If dst cannot be opened, fis is closed here before rethrowing, because the finally block
        // that would close it has not been entered yet.
        try {
            fos = new FileOutputStream(dst);
        } catch (IOException ex) {
            fis.close();
            throw ex;
        }

        // Cipher.update emits at most the new input plus one buffered 16-byte block, so 8192
        // output bytes always cover a full 4096-byte read.
        ByteBuffer inBuffer = ByteBuffer.allocate(4096);
        ByteBuffer outBuffer = ByteBuffer.allocate(8192);  // 암호화된 문서이므로 길이를 미리 파악할 수 없다. 해서 original 보다 큰 size 로 해주자.

        FileChannel srcFileChannel = fis.getChannel();
        FileChannel dstFileChannel = fos.getChannel();

        inBuffer.clear();
        outBuffer.clear();

        try {
            int r;
            while ((r = srcFileChannel.read(inBuffer)) != -1) { // read byte array stream from source file
                if (r == 0) continue;
                inBuffer.flip();

                // update writes from position 0 and returns the byte count, so setting the limit
                // to that count and flipping leaves outBuffer spanning exactly the new bytes.
                // Bytes not yet forming a complete block stay inside the cipher until the next
                // read or until doFinal.
                outBuffer.limit(cipher.update(inBuffer, outBuffer));
                outBuffer.flip();
                while (outBuffer.hasRemaining()) dstFileChannel.write(outBuffer);

                inBuffer.clear();
                outBuffer.clear();
            }
            // doFinal flushes the buffered tail. When encrypting it adds padding: a 10000-byte
            // file is 625 whole blocks, so one full extra block is added and the output is 10016
            // bytes. When decrypting it strips the padding, and a wrong key or IV usually fails
            // here with BadPaddingException.
            byte[] outArrays = cipher.doFinal();
            outBuffer.limit(outArrays.length);
            outBuffer.put(outArrays);
            outBuffer.flip();
            while (outBuffer.hasRemaining()) {
                dstFileChannel.write(outBuffer);
            }

            inBuffer.clear();
            outBuffer.clear();

        } catch (IOException | BadPaddingException | ShortBufferException | IllegalBlockSizeException ex) {
            // encrypt and decrypt report the failure as false.
            throw ex;
        } finally {
            // dst is opened before any data is processed, so a failure after that point leaves
            // whatever was already written in it.
            srcFileChannel.close();
            dstFileChannel.close();
            fis.close();
            fos.close();
        }
    }

    private static byte[] crypt(int mode, byte[] input, Key key, String iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, BadPaddingException, ShortBufferException {

        Cipher cipher = Cipher.getInstance(transformation);

        cipher.init(mode, key, makeIV(iv));

        return cipher.doFinal(input);
    }

}
