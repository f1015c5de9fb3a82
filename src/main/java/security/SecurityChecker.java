/*
 * Guards string encryption and decryption behind checks on the running app. Loading the class
 * throws if a debugger is attached; each encrypt or decrypt call then ends the process if the app
 * is marked debuggable, or if the Base64 SHA digest of its first signing certificate is not among
 * the accepted values. Once the checks pass, one shared AesCipher turns text into dash-separated
 * upper-case hex and back, returning the input unchanged when the cipher step fails. prepare runs
 * the checks early by calling encrypt and decrypt with null.
 */
package security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Process;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 应用安全校验
 */
public class SecurityChecker {

    /**
     * Base64 SHA digests of accepted signing certificates, matched as exact strings against
     * getSignatureHash.
     */
    private static final Collection<String> validSignatures = new ArrayList<>(10);

    static {
        validSignatures.add("eNKBXU2Mb8D89sxLHKEbThXrz/8=");
        validSignatures.add("CLPtLXy6JBLxX7PJN5DjX5v/Pso=");
        validSignatures.add("A4RgKS4lGIlYgirtEr57toC+bQ8=");
        validSignatures.add("xPULaKiIdz5hQ8cRLSGGQSX0CoU=");
        validSignatures.add("ayX1Af40SyUNjdPTs7j2Z4B2Fn4=");
        validSignatures.add("LQST0wDjo1CViJHVOlQGYxS5BFI=");
        // Runs once when the class loads; the exception then surfaces as an initialization error
        // and the class cannot be used afterwards.
        if (Debug.isDebuggerConnected()) {
            throw new RuntimeException();
        }
    }

    private static void checkEnvironment(Context context) {
        //check that the package is not debuggable and is signed correctly
        checkDebuggable(context);
        // Runs after the debuggable check, so a debuggable build ends before its signature is
        // read.
        checkSignature(context);
    }

    private static void checkDebuggable(Context context) {
        // With a null context nothing is checked.
        if (context != null) {
            Context context1 = context.getApplicationContext();
            ApplicationInfo appInfo = context1.getApplicationInfo();
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        }
    }

    private static void checkSignature(Context context) {
        if (context != null) {
            // A null hash from a failed lookup is never in the list, so the process is ended in
            // that case too.
            String hash = getSignatureHash(context);
            if (!validSignatures.contains(hash)) {
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        }
    }

    private static String getSignatureHash(Context context) {
        if (context != null) {
            try {
                PackageInfo info = context.getApplicationContext()
                        .getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                // Only the first signature is hashed.
                messageDigest.update(info.signatures[0].toByteArray());
                // trim drops the line break that Base64.DEFAULT appends, so the result can equal a
                // stored entry exactly.
                return android.util.Base64.encodeToString(messageDigest.digest(), android.util.Base64.DEFAULT).trim();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        // Reached when the context is null or the package lookup or digest fails.
        return null;
    }

    public static void prepare(Context context, boolean debugMode) {
        if (debugMode) {
            // Both calls run the environment checks; with null input they return null without
            // touching the cipher.
            encrypt(context, null);
            decrypt(context, null);
        }
    }

    public static String encrypt(Context context, String plainText) {
        // The check comes before the null test, so even a null input can end the process.
        checkEnvironment(context);
        if (plainText != null) {
            AesCipher cipher = AesCipher.getInstance();
            return cipher.encrypt(plainText);
        } else {
            return null;
        }
    }

    public static String decrypt(Context context, String cipherText) {
        checkEnvironment(context);
        if (cipherText != null) {
            AesCipher cipher = AesCipher.getInstance();
            return cipher.decrypt(cipherText);
        } else {
            return null;
        }
    }

    /**
     * One instance is created on the first getInstance call and then shared by every encrypt and
     * decrypt call.
     */
    protected static class AesCipher {

        private Cipher cipher;
        private SecretKeySpec key;
        private String charset = "UTF-8";
        private static AesCipher instance;

        private AesCipher() {
        }

        public static AesCipher getInstance() {
            if (instance == null) {
                instance = new AesCipher();
                // The seed's UTF-8 bytes become the AES key, so its length must be 16, 24 or 32
                // bytes.
                instance.init("AES", "AES_KEY_16_BYTES", "UTF-8");
            }
            return instance;
        }

        private void init(String algorithm, String seed, String charset) {
            setup(algorithm, seed, charset);
        }

        /**
         * Joins hex in pairs with dashes, e.g. "A1B2C3" gives "A1-B2-C3"; it expects an even
         * length of at least two, as toHex gives for non-empty input.
         */
        private String addDashes(String data) {
            if (data != null) {
                StringBuilder stringBuilder = new StringBuilder();
                int i = 0;
                while (i + 2 < data.length()) {
                    stringBuilder.append(data.substring(i, i + 2));
                    stringBuilder.append('-');
                    i += 2;
                }
                int length = data.length();
                return stringBuilder.append(data.substring(length - 2, length)).toString();
            }
            return null;
        }

        private String toHex(byte[] bytes) {
            String retValue = null;
            if (bytes != null) {
                StringBuilder retBuff = new StringBuilder();
                for (int i = 0; i < bytes.length; i++) {
                    // Masking with 0xFF maps negative bytes into 0 to 255, e.g. -1 becomes "ff"; a
                    // single digit gets a leading zero so each byte is two characters.
                    String hex = Integer.toHexString(0xFF & bytes[i]);
                    if (1 == hex.length()) {
                        hex = '0' + hex;
                    }
                    retBuff.append(hex.toUpperCase(Locale.ENGLISH));
                }
                retValue = retBuff.toString();
            }
            return retValue;
        }

        private String removeDashes(String shrinkedData) {
            String result = null;
            if (shrinkedData != null) {
                // Input without dashes is returned unchanged.
                if (-1 == shrinkedData.indexOf("-")) {
                    result = shrinkedData;
                } else {
                    StringBuilder retValue = new StringBuilder();
                    String[] data = shrinkedData.split("-");
                    for (int i = 0; i < data.length; i++) {
                        retValue.append(data[i]);
                    }
                    result = retValue.toString();
                }
            }
            return result;
        }

        private byte[] fromHex(String value) {
            byte[] retValue = null;
            // Each byte is the high digit times 16 plus the low digit, e.g. "7F" gives 7*16+15 =
            // 127. An empty string gives null, which makes doFinal throw, so decrypt returns its
            // input.
            if (0 != value.length()) {
                retValue = new byte[value.length() / 2];
                for (int i = 0; i < value.length() / 2; i++) {
                    retValue[i] = (byte) (Integer.parseInt(value.substring(i * 2, i * 2 + 1), 16) * 16 +
                            Integer.parseInt(value.substring(i * 2 + 1, i * 2 + 2), 16));
                }
            }
            return retValue;
        }

        private void setup(String algorithm, String seed, String charset) {
            try {
                // Both branches build the same AES/ECB/PKCS5Padding cipher; if setup throws,
                // cipher stays null and later calls land in their catch and return the input
                // unchanged.
                if ("AES".equalsIgnoreCase(algorithm)) {
                    key = new SecretKeySpec(seed.getBytes(this.charset), "AES");
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                } else {
                    key = new SecretKeySpec(seed.getBytes(this.charset), "AES");
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String decrypt(String data) {
            if (data != null) {
                try {
                    byte[] ciphertext = fromHex(removeDashes(data));
                    // init is called on every use because the one Cipher object is shared by
                    // decrypt and encrypt.
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    byte[] utf8 = cipher.doFinal(ciphertext);
                    data = new String(utf8, charset);
                } catch (Exception e) {
                    // 失败时返回原数据
                }
            }
            return data;
        }

        public String encrypt(String data) {
            if (data != null) {
                try {
                    // PKCS5 padding grows the output to the next multiple of 16 bytes, e.g. 5
                    // bytes of text give 16 bytes, then 32 hex digits and 47 characters with
                    // dashes.
                    byte[] paddedCleartext = data.getBytes(charset);
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    byte[] ciphertext = cipher.doFinal(paddedCleartext);
                    data = addDashes(toHex(ciphertext));
                } catch (Exception e) {
                    // 失败时返回原数据
                }
            }
            return data;
        }

    }
}
