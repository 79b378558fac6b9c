package app.ixnovan.utsushite.copy.ocr.mitavik.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES で暗号化されたデータを復号化する Util
 */
public class AesDecryptor {

    private static final String logTag = AesDecryptor.class.getSimpleName();
    private static String algorithm = "AES";
    /**
     * CBC with PKCS5 padding means iv must be 16 bytes, the key 16, 24 or 32 bytes, and the
     * ciphertext length a multiple of 16.
     */
    private static String transformation = "AES/CBC/PKCS5Padding";

    /**
     * 指定した InputStream の中身を ByteArrayOutputStream で読み切り、その byte 配列を返します。
     *
     * @param inputStream 読み取る InputStream
     * @return 読み取った ByteArray
     */
    private static byte[] readAll(final InputStream inputStream) {
        byte temp[] = new byte[1];
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            // Reads one byte per call and stops when read returns 0 or -1.
            while (inputStream.read(temp) > 0) {
                bos.write(temp);
            }
            bos.flush();
            return bos.toByteArray();
        } catch (final FileNotFoundException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (final IOException e) {
            Log.e(logTag, e.getMessage(), e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (final IOException e) {
                }
            }
        }
        return temp;
    }

    /**
     * 指定した InputStream を指定した key と iv で復号化した ByteArray を戻します。
     *
     * @param key         復号鍵
     * @param iv          復号過程で利用する initialisation vector
     * @param inputStream 復号化する stream
     * @return 復号化した結果を保持する ByteArray
     */
    public final static byte[] decrypt(final byte[] key, final byte[] iv, final InputStream inputStream) {
        // The stream is read to its end here but never closed; closing it is left to the caller.
        return decrypt(key, iv, readAll(inputStream));
    }

    /**
     * 指定した ByteArray 内部のデータを指定した key と iv で復号化した ByteArray を戻します。
     *
     * @param key  復号鍵
     * @param iv   復号過程で利用する initialisation vector
     * @param data 復号化するバイト配列
     * @return 復号化した結果を保持する ByteArray
     */
    public final static byte[] decrypt(final byte[] key, final byte[] iv, final byte[] data) {
        // Every checked crypto failure is logged and turns into a null return. That includes a
        // wrong key, which usually surfaces as BadPaddingException. Callers must check for null.
        try {
            final SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            // A new Cipher is created on each call, so concurrent calls share no cipher state.
            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (final InvalidKeyException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (final InvalidAlgorithmParameterException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (final NoSuchAlgorithmException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (final NoSuchPaddingException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (final IllegalBlockSizeException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (final BadPaddingException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return null;
    }

}
