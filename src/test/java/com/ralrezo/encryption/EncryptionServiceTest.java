/*
 * Drives the EncryptionService plugin through Cordova's exec path on a Robolectric-started
 * MainActivity and checks the encoded answers it queues for the page. call and answer poll the
 * queue until the callback id appears. Fingerprint calls stay pending until touch makes the shadow
 * sensor accept or reject the stored request. touch then clears that request, so each later one is
 * waited for afresh.
 */
package com.ralrezo.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import com.ralrezo.oca.Page;

import java.lang.reflect.Field;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class EncryptionServiceTest {

    private Page page;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        // The device has its key store provider; the host gets the stand-in.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Hardware plus one enrolled fingerprint makes isBioAuthAvailable answer fingerprint until
        // a test clears enrolment.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        page = new Page(new Intent(Intent.ACTION_MAIN));
    }

    /** Sends the call and waits for its answer, which comes from Cordova's thread pool. */
    private String call(String action, String args) throws Exception {
        return answer(page.exec("EncryptionService", action, args));
    }

    /** The encoded answer to a call, from its status on. */
    private String answer(String id) throws Exception {
        // The trailing space keeps an id such as EncryptionService1 from matching inside
        // EncryptionService10.
        String all = page.await(id + " ");
        // Backs up four characters to take in the status and code before the id, so an answer
        // reads as S01 EncryptionService2 s followed by the payload, with the length prefix
        // dropped.
        return all.substring(all.indexOf(id + " ") - 4);
    }

    /** Waits until NGAuth asks the sensor for a fingerprint; gives the shadow's field that holds the request. */
    private static Field awaitFingerprintRequest() throws Exception {
        // The shadow holds the pending callback in a static field, so it is read and cleared with
        // a null target.
        Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        // Polls at most 200 times 50 ms, ten seconds, and hands the field back whether or not a
        // request arrived.
        for (int i = 0; i < 200 && pending.get(null) == null; i++) {
            Thread.sleep(50);
        }
        return pending;
    }

    /** Has the sensor accept or reject the fingerprint asked for, and gives the answer to the call. */
    private String touch(String id, boolean accepted) throws Exception {
        Field pending = awaitFingerprintRequest();
        if (accepted) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        // Clearing the callback makes the next awaitFingerprintRequest wait for a new request
        // instead of returning at once on this one.
        pending.set(null, null);
        return answer(id);
    }

    @Test
    public void isRootedAnswersZero() throws Exception {
        assertTrue(call("isRooted", "[]").endsWith(" n0"));
    }

    @Test
    public void passwordKeyComesBackWithItsPassword() throws Exception {
        String created = call("createSecretKey", "[\"store1\",\"pw\",\"false\"]");
        assertTrue(created, created.startsWith("S01 "));
        // The key is everything after the first " s", where the string payload starts.
        String key = created.substring(created.indexOf(" s") + 2);

        assertTrue(call("getSecretKey", "[\"store1\",\"pw\",\"false\"]").endsWith(" s" + key));
        // A wrong password fails with status code 9, while an empty one is answered with a message
        // instead.
        assertTrue(call("getSecretKey", "[\"store1\",\"wrong\",\"false\"]").startsWith("F09 "));
        assertTrue(call("getSecretKey", "[\"store1\",\"\",\"false\"]").endsWith(" sPassword required"));
    }

    @Test
    public void bioAvailabilityFollowsEnrolment() throws Exception {
        assertTrue(call("isBioAuthAvailable", "[]").endsWith(" sfingerprint"));
        sensor.setHasEnrolledFingerprints(false);
        assertTrue(call("isBioAuthAvailable", "[]").endsWith(" sNo bio available"));
    }

    @Test
    public void bioKeyIsEncryptedAndDecryptedBehindTheFingerprint() throws Exception {
        assertTrue(call("getSecretKey", "[\"store2\",\"x\",\"true\"]").endsWith(" sNo such key"));
        String id = page.exec("EncryptionService", "createSecretKey", "[\"store2\",\"pw\",\"true\"]");
        String created = touch(id, true);
        assertTrue(created, created.startsWith("S01 "));
        // The created answer has two parts joined by a colon; the second is passed where the
        // password goes, and the first is what getSecretKey gives back.
        String[] parts = created.substring(created.indexOf(" s") + 2).split(":");
        assertEquals(2, parts.length);

        String get = page.exec("EncryptionService", "getSecretKey", "[\"store2\",\"" + parts[1] + "\",\"true\"]");
        assertTrue(touch(get, true).endsWith(" s" + parts[0]));

        String hinted = page.exec("EncryptionService", "getSecretKey", "[\"store2\",\"" + parts[1] + "\",\"true\"]");
        ((FingerprintManager.AuthenticationCallback) awaitFingerprintRequest().get(null)).onAuthenticationHelp(1, "Try again");
        assertTrue(touch(hinted, true).endsWith(" s" + parts[0]));

        String rejected = page.exec("EncryptionService", "getSecretKey", "[\"store2\",\"" + parts[1] + "\",\"true\"]");
        assertTrue(touch(rejected, false).endsWith(" sAuthentication failed"));
    }

    @Test
    public void cancelBioAuthCancelsAWaitingAuthentication() throws Exception {
        assertTrue(call("cancelBioAuth", "[]").endsWith(" sNothing to cancel"));
        page.exec("EncryptionService", "createSecretKey", "[\"store3\",\"pw\",\"true\"]");
        awaitFingerprintRequest();
        assertTrue(call("cancelBioAuth", "[]").endsWith(" sCancelled"));
    }
}
