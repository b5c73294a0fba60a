/*
 * Derives an AES key from a password with PBKDF2 and streams a source through AES in CBC mode,
 * either for DocumentFiles via a ContentResolver or for any pair of streams. The DocumentFile
 * entry points only fix the key size and call the private pair, which opens both URIs, rejects a
 * null stream and delegates to the public stream methods. Encryption writes a fresh random salt
 * and IV ahead of the ciphertext. Decryption reads those 32 bytes back first and derives the same
 * key from them.
 */
package base.crypto;

import android.content.ContentResolver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.documentfile.provider.DocumentFile;

/**
 * AES file encryption shared by both file-system modes (app.util.StorageHelpers for java.io.File, the methods here
 * for DocumentFiles). An output holds a 16-byte salt, a 16-byte IV and the AES/CBC/PKCS5Padding
 * ciphertext of the whole source; the key comes from the password by PBKDF2WithHmacSHA256 with
 * 128 or 256 bits. The target must already exist; it is written from its start.
 */
public class FileCryptor {
    /**
     * Salt and IV sizes fix the 32-byte header; changing either breaks reading every file written
     * before.
     */
    private static final int SALT_SIZE = 16;
    private static final int IV_SIZE = 16;
    /**
     * PBKDF2 round count; it must match between encryption and decryption because the header does
     * not record it.
     */
    private static final int ITERATIONS = 10000;

    public static void encryptAes256(ContentResolver cr, String password, DocumentFile source, DocumentFile target)
            throws IOException, GeneralSecurityException {
        encrypt(cr, password, source, target, 256);
    }

    public static void encryptAes128(ContentResolver cr, String password, DocumentFile source, DocumentFile target)
            throws IOException, GeneralSecurityException {
        encrypt(cr, password, source, target, 128);
    }

    public static void decryptAes256(ContentResolver cr, String password, DocumentFile source, DocumentFile target)
            throws IOException, GeneralSecurityException {
        decrypt(cr, password, source, target, 256);
    }

    public static void decryptAes128(ContentResolver cr, String password, DocumentFile source, DocumentFile target)
            throws IOException, GeneralSecurityException {
        decrypt(cr, password, source, target, 128);
    }

    private static void encrypt(ContentResolver cr, String password, DocumentFile source, DocumentFile target, int bits)
            throws IOException, GeneralSecurityException {
        // Input is opened first; if opening the output then fails, try-with-resources still closes
        // the input.
        try (InputStream in = open(cr.openInputStream(source.getUri()), source);
             OutputStream out = open(cr.openOutputStream(target.getUri()), target)) {
            encrypt(in, out, password, bits);
        }
    }

    private static void decrypt(ContentResolver cr, String password, DocumentFile source, DocumentFile target, int bits)
            throws IOException, GeneralSecurityException {
        try (InputStream in = open(cr.openInputStream(source.getUri()), source);
             OutputStream out = open(cr.openOutputStream(target.getUri()), target)) {
            decrypt(in, out, password, bits);
        }
    }

    /**
     * ContentResolver.openInputStream and openOutputStream may return null; this turns that into
     * an IOException naming the document's URI.
     */
    private static <T> T open(T stream, DocumentFile doc) throws IOException {
        if (stream == null)
            throw new IOException("Cannot open " + doc.getUri());
        return stream;
    }

    /** Writes salt, IV and the ciphertext of everything read from in. */
    public static void encrypt(InputStream in, OutputStream out, String password, int bits)
            throws IOException, GeneralSecurityException {
        // A new salt per file gives a new key even for the same password, and the random IV makes
        // two encryptions of the same bytes differ.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_SIZE];
        byte[] iv = new byte[IV_SIZE];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt, bits), new IvParameterSpec(iv));
        out.write(salt);
        out.write(iv);
        byte[] buf = new byte[8192];
        int n;
        // update may return null while fewer than 16 bytes are buffered, so output lags input by
        // up to one block.
        while ((n = in.read(buf)) != -1) {
            byte[] chunk = cipher.update(buf, 0, n);
            if (chunk != null)
                out.write(chunk);
        }
        // doFinal adds PKCS5 padding of 1 to 16 bytes, so output length is 32 + (n / 16 + 1) * 16;
        // 1050 plain bytes give 1088.
        out.write(cipher.doFinal());
    }

    /**
     * Reads what encrypt wrote and writes the plain bytes. A wrong password or an altered file ends
     * in BadPaddingException or IllegalBlockSizeException.
     */
    public static void decrypt(InputStream in, OutputStream out, String password, int bits)
            throws IOException, GeneralSecurityException {
        byte[] header = new byte[SALT_SIZE + IV_SIZE];
        try {
            readFully(in, header);
        } catch (EOFException e) {
            throw new BadPaddingException("File too short to be encrypted");
        }
        byte[] salt = new byte[SALT_SIZE];
        byte[] iv = new byte[IV_SIZE];
        System.arraycopy(header, 0, salt, 0, SALT_SIZE);
        System.arraycopy(header, SALT_SIZE, iv, 0, IV_SIZE);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt, bits), new IvParameterSpec(iv));
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            total += n;
            // Plain chunks reach out before doFinal has checked the padding, so on a wrong
            // password some bytes may already be written to out when the exception is thrown.
            byte[] chunk = cipher.update(buf, 0, n);
            if (chunk != null)
                out.write(chunk);
        }
        // Providers differ on an empty ciphertext; none is a valid output of encrypt.
        if (total == 0)
            throw new BadPaddingException("No encrypted data");
        out.write(cipher.doFinal());
    }

    private static SecretKeySpec key(String password, byte[] salt, int bits) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // The bits argument is the PBKDF2 output length, giving a 16- or 32-byte AES key.
        byte[] bytes = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, bits)).getEncoded();
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * A single read may return fewer bytes than asked, so it loops until buf is full or the stream
     * ends.
     */
    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n == -1)
                throw new EOFException();
            off += n;
        }
    }
}
