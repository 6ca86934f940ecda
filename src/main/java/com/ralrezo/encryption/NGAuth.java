/*
 * Generates and stores the secret key behind the plugin's actions. A random AES key is saved under
 * a password in a key store file in app private storage and returned as Base64. Optionally a
 * second AES key that needs user authentication is made in the Android Keystore and used, after a
 * fingerprint scan, to encrypt the first. The fingerprint flows are asynchronous:
 * createSecretKeyBio or getSecretKeyBio set creating and keyVal and start authenticate with this
 * object as the callback. The callback methods then finish through authSuccessCreate,
 * authSuccessGet, retryAuth, success or failure. The CBC IV from encryption is saved in shared
 * preferences for later decryption.
 */
package com.ralrezo.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

/**
 * Each instance serves one callback context; apart from the keep-alive help hints, success or
 * failure sends its final result.
 */
class NGAuth extends FingerprintManager.AuthenticationCallback {
    /**
     * Provider name of the system Android Keystore, which holds the fingerprint-bound key; it is
     * separate from the file-backed keystore field.
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Used both as the file name in app private storage and as the password that protects that key
     * store file.
     */
    private final String KEYNAME = "keystore";

    // Device key store
    private KeyStore keystore;

    // Biometric API objects
    private FingerprintManager fingerprintMgr;
    /**
     * A single AES/CBC/PKCS7 cipher serves both encryption and decryption; initCipher
     * re-initialises it each time, and it stays null if the algorithm is unavailable.
     */
    private Cipher fpCipher;

    // Application context
    private Context appContext;

    // Calling Cordova plugin objects
    private EncryptionService plugin = null;
    private CordovaInterface cordova = null;
    private CallbackContext callback = null;

    // Name of the key in the device key store
    private String storeKeyPassword = null;
    /**
     * Alias of the Android Keystore key, made from the password alias plus "-bio": "main" becomes
     * "main-bio".
     */
    private String storeKeyBio = null;

    // Authentication parameters
    private boolean creating = false;
    /**
     * Carried across the asynchronous scan: the plain key to encrypt when creating, or the Base64
     * text passed in as the password argument when getting.
     */
    private String keyVal = null;
    /**
     * Counts the calls to retryAuth made by this instance.
     */
    private int retries = 0;
    /**
     * Once set, a later CANCELED error is ignored instead of sending a second result.
     */
    private boolean ignoreCancel = false;

    /**
     * A null storeKey leaves both aliases null, as for the availability and cancel actions.
     */
    public NGAuth(EncryptionService plugin, CordovaInterface cordova, CallbackContext callback, String storeKey) {
        this.plugin = plugin;
        this.cordova = cordova;
        this.callback = callback;

        // Set the key aliases
        if (storeKey != null) {
            this.storeKeyPassword = storeKey;
            this.storeKeyBio = storeKey.concat("-bio");
        }
        
        // Get the context and fingerprint manager
        appContext = cordova.getActivity().getApplicationContext();
        this.fingerprintMgr = appContext.getSystemService(FingerprintManager.class);

        // Open device key store
        // Generate ciphers
        FileInputStream fo = null;
        try {
            // A missing file is normal on first use: fo stays null and an empty store is loaded
            // instead.
            fo = this.cordova.getActivity().openFileInput(KEYNAME);
        } catch (FileNotFoundException e) {
            // do nothing
        }
        try {
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (fo != null) {
                keystore.load(fo, KEYNAME.toCharArray());
                fo.close();
            } else {
                // load(null) initialises an empty in-memory store, which must happen before
                // setKeyEntry can be used.
                keystore.load(null);
            }
            // A missing algorithm leaves only fpCipher null and keystore usable; any other
            // exception sets keystore to null.
            fpCipher = Cipher.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException e) {
            fpCipher = null;
        } catch (Exception e) { 
            e.printStackTrace();
            keystore = null;
        }
    }

    // Cordova functions
    public void createSecretKey(String password, boolean useBio) {
        String key = null;
        
        try {
            // A scan still running from an earlier request is cancelled before the new key
            // replaces the stored one.
            if (this.isBioAuthAvailable() && plugin.cancelSig != null) plugin.cancelSig.cancel();
            key = createSecretKeyPassword(password);
            // The password entry is written to the file before any fingerprint step, so it stays
            // even if the scan later fails.
            updateStore();

            // When biometrics are requested and available, the result comes later from the
            // fingerprint callbacks; otherwise it is sent here at once.
            if (useBio && isBioAuthAvailable()) {
                if (fpCipher == null) success(key);
                else createSecretKeyBio(key);

            } else success(key);

        } catch(Exception e) {
            Log.e("EncryptionService", e.getMessage(), e);
            failure(e.getMessage());
        }
    }
    public void getSecretKey(String password, boolean isBio) {
        // An empty password is refused before either path, including the bio path, where this
        // argument carries the ciphertext.
        if (password == null || password.isEmpty()) {
            failure("Password required");
            return;
        }

        String key = null;
        try {
            if (isBio) {
                if (fpCipher == null) {
                    failure("Authentication impossible");
                    return;
                }
                else {
                    // Returns at once; the request finishes through onAuthenticationSucceeded or
                    // one of the error callbacks.
                    getSecretKeyBio(password);
                    return;
                }
            } else {
                if (this.isBioAuthAvailable() && plugin.cancelSig != null) plugin.cancelSig.cancel();
                key = getSecretKeyPassword(password);
            }
        } catch (Exception e) {
            Log.e("EncryptionService", e.getMessage(), e);
            failure(e.getMessage());
            return;
        }

        // A null key means getSecretKeyPassword has already sent a failure, so nothing more is
        // sent.
        if (key != null) success(key);
    }
    public void checkBioAuthAvailable() {
        if (this.isBioAuthAvailable())
            success("fingerprint");
        else 
            failure("No bio available");
    }
    /**
     * Both branches report success, so the status alone does not tell the caller whether a scan
     * was stopped.
     */
    public void cancelBioAuth() {
        if (!this.isBioAuthAvailable() || plugin.cancelSig == null || plugin.cancelSig.isCanceled())
            success("Nothing to cancel");
        else {
            // The scanning NGAuth then gets FINGERPRINT_ERROR_CANCELED, and if it was creating it
            // returns its plain key.
            plugin.cancelSig.cancel();
            success("Cancelled");
        }
    }

    // Cordova status responses
    private void success(String key) {
        // Clearing the shared signal lets the next request create a fresh one.
        plugin.cancelSig = null;
        callback.success(key);
    }
    private void failure(String e) {
        // Set before calling cancel, because cancelling raises FINGERPRINT_ERROR_CANCELED on this
        // same callback, which would otherwise send a second result.
        ignoreCancel = true;
        if (plugin.cancelSig != null) {
            plugin.cancelSig.cancel();
            plugin.cancelSig = null;
        }
        callback.error(e);
    }

    // Check if biometric authentication is available
    private boolean isBioAuthAvailable() {
        // Needs fingerprint hardware and at least one enrolled finger; a device without the
        // service gives a null manager.
        return this.fingerprintMgr != null
            && this.fingerprintMgr.isHardwareDetected()
            && this.fingerprintMgr.hasEnrolledFingerprints();
    }

    // Create a secret key using a custom password
    private String createSecretKeyPassword(String password) throws Exception {
        // A software AES key from the default provider, so its raw bytes can be exported by
        // keyToString.
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
        final SecretKey key = keyGenerator.generateKey();
        // Replaces any entry already under this alias; the password guards this entry only, while
        // the file as a whole is guarded by KEYNAME.
        keystore.setKeyEntry(storeKeyPassword, key, password.toCharArray(), null);
        if (key == null) throw new UnrecoverableKeyException("No such key");
        else return keyToString(key);
    }

    // Create a secret key using fingerprint authentication
    private void createSecretKeyBio(String key) throws Exception {
        // This key lives in the Android Keystore and can be used only after the user
        // authenticates, so its cipher is wrapped in a CryptoObject for the scan.
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        final KeyGenParameterSpec.Builder pb = new KeyGenParameterSpec.Builder(storeKeyBio, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        pb.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
        pb.setUserAuthenticationRequired(true);
        pb.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
        keyGenerator.init(pb.build());
        // Replaces any earlier key under the same alias.
        keyGenerator.generateKey();

        // creating must be set before initCipher, which chooses encrypt mode from it and saves a
        // new IV.
        creating = true;
        keyVal = key;

        // A cancelled signal cannot be reused, so a new one is made; a live one already present is
        // shared.
        if (plugin.cancelSig == null || plugin.cancelSig.isCanceled())
            plugin.cancelSig = new CancellationSignal();
        final FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(initCipher());
        // Flags are 0 and the handler is null; results come back through this object's callback
        // methods.
        fingerprintMgr.authenticate(crypto, plugin.cancelSig, 0, this, null);
    }

    // Encrypt the secret key using fingerprint authentication
    private void authSuccessCreate() {
        final FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(fpCipher);
        try {
            // The result is the Base64 key, a colon, then the Base64 ciphertext of that key's
            // UTF-8 bytes; Base64 never contains a colon, so the two parts can be split apart.
            String data = Base64.encodeToString(crypto.getCipher().doFinal(keyVal.getBytes("UTF-8")), Base64.NO_WRAP);
            success(keyVal + ":" + data);
        }
        catch (Exception e) { Log.e("EncryptionService", "Exception", e); failure("Failed encrypting bio key"); }
    }

    // Get the secret key using a custom password
    private String getSecretKeyPassword(String password) throws Exception {
        // getKey returns null for an unknown alias, which the check below handles.
        Key key = keystore.getKey(storeKeyPassword, password.toCharArray());
        if (key == null) {
            // Sends the failure itself and returns null, which tells getSecretKey to send nothing
            // more.
            failure("No such key");
            return null;
        } else return keyToString(key);
    }

    // Get the secret key using fingerprint authentication
    private void getSecretKeyBio(String key) throws Exception {
        if (!isBioAuthAvailable()) {
            failure("Bio not available");
            return;
        }

        // With creating false, initCipher uses decrypt mode with the IV stored in shared
        // preferences.
        creating = false;
        keyVal = key;

        if (plugin.cancelSig == null || plugin.cancelSig.isCanceled())
            plugin.cancelSig = new CancellationSignal();
        Cipher cipher = initCipher();
        // initCipher returns null on any error, including a missing IV or key.
        if (cipher == null) { failure("No such key"); return; }
        final FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(cipher);
        fingerprintMgr.authenticate(crypto, plugin.cancelSig, 0, this, null);
    } 

    // Decrypt the secret key using fingerprint authentication
    private void authSuccessGet() {
        if (this.keyVal == null) { failure("No such key"); return; }
        final FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(fpCipher);
        try {
            // keyVal holds Base64 ciphertext; the cipher is already in decrypt mode with the
            // stored IV.
            byte[] raw = Base64.decode(keyVal, Base64.NO_WRAP);
            String data = new String(crypto.getCipher().doFinal(raw), "UTF-8");
            success(data);
        }
        catch (Exception e) { Log.e("EncryptionService", "Exception", e); failure("Failed encrypting bio key"); }
    }

    // Retry fingerprint
    private void retryAuth() {
        // Return fail if more than 3 tries
        if (retries++ > 3) {
            // The post-increment compares the old count, so calls with retries 0 to 3 start a new
            // scan and the fifth call fails: at most four retries.
            failure("Failed to scan");
            return;
        }

        try {
            if (plugin.cancelSig == null || plugin.cancelSig.isCanceled())
                plugin.cancelSig = new CancellationSignal();
            // Re-initialises the cipher for the current mode; in create mode this saves a fresh
            // IV.
            Cipher cipher = initCipher();
            if (cipher == null) { failure("Failed retrying authentication"); return; }
            final FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(cipher);
            fingerprintMgr.authenticate(crypto, plugin.cancelSig, 0, this, null);
        } catch (Exception e) { Log.e("EncryptionService", "Exception", e); failure("Failed retrying authentication"); }
    }

    // Initialise the cipher
    private Cipher initCipher() {
        // The IV is kept under one preferences key for the whole app, not per alias, so the latest
        // create sets the IV that every decrypt reads.
        SharedPreferences pref = appContext.getSharedPreferences("OCA-APP", Context.MODE_PRIVATE);
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEY_STORE);
            ks.load(null);
            SecretKey key = (SecretKey) ks.getKey(storeKeyBio, null);
            // A missing key is only logged; the init call below then throws, and the method
            // returns null.
            if (key == null) Log.e("EncryptionService", "The secret key is missing.");

            if (creating) {
                SharedPreferences.Editor editor = pref.edit();
                fpCipher.init(Cipher.ENCRYPT_MODE, key);
                // In encrypt mode the provider picks a random IV, which has to be kept so the data
                // can be decrypted later.
                byte[] iv = fpCipher.getIV();
                editor.putString("IV", new String(Base64.encode(iv, Base64.NO_WRAP)));
                // apply writes to disk asynchronously, but the in-memory preferences see the new
                // IV at once.
                editor.apply();
            } else {
                String ivB64 = pref.getString("IV", null);
                // If no IV was ever stored, decoding null throws and the method returns null.
                byte[] iv = Base64.decode(ivB64, Base64.NO_WRAP);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                fpCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            }
            return fpCipher;
        } catch (Exception e) {
            Log.e("EncryptionService", e.getMessage(), e);
            return null;
        }
    }

    // Get the secret key as a string
    private String keyToString(Key key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    // Save device key store
    private void updateStore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        // Rewrites the whole file each time with every entry held in memory, using KEYNAME as the
        // store password.
        FileOutputStream fo = this.cordova.getActivity().openFileOutput(KEYNAME, Context.MODE_PRIVATE);
        keystore.store(fo, KEYNAME.toCharArray());
        fo.close();
    }

    // On authentication error
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Timeout and unknown codes fail the request, two codes retry, and CANCELED depends on the
        // mode.
        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                failure("Authentication timed-out.");
                break;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                // A cancel started by failure is ignored, because failure has already answered.
                if (ignoreCancel) return;
                if (creating) this.success(keyVal);
                else this.failure("Authentication cancelled.");
                break;
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                // Hardware-unavailable and unable-to-process both restart the scan through
                // retryAuth, up to its limit.
                retryAuth();
                break;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                retryAuth();
                break;
            default:
                failure("Authentication error unknown: (" + Integer.toString(errMsgId) + ") " + errString.toString());
        }
    }

    // On authentication help: the hint goes to the page and the scan goes on
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Sent with ERROR status and keep-callback, so the JavaScript error handler sees the hint
        // and the callback stays open for the final result.
        PluginResult hint = new PluginResult(PluginResult.Status.ERROR, "Authentication help: " + helpString.toString());
        hint.setKeepCallback(true);
        callback.sendPluginResult(hint);
    }

    // On authentication fail
    public void onAuthenticationFailed() {
        // One non-matching scan ends the request: failure cancels the scan and sends the error.
        failure("Authentication failed");
    }

    // On authentication success
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // creating was set by whichever flow started the scan, and it chooses between encrypting
        // and returning the key or decrypting and returning it.
        if (creating) authSuccessCreate();
        else authSuccessGet();
    }
}
