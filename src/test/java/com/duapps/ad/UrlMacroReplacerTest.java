/*
 * Tests how UrlMacroReplacer rewrites query parameters of matching URLs using rules sent in the ad
 * config. setUp binds a Binder to the Play services advertising-id intent, returning GAID for
 * transaction 1 and an int 0 for any other, so the replacer can read the id. serveRules encrypts
 * rules the way the config carries them and stores them with AdConfig.update. The test waits until
 * the id shows up, then checks replacement, deletion, appending to a URL without a query, and
 * leaving other hosts untouched.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static com.duapps.ad.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.duapps.adserver.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlMacroReplacerTest {
    private static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        // Play services' advertising-id service, answering the id the way its binder does.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString(GAID);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"), service);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The rules as the ad server sends them: a JSON array, DES-encrypted, in hex. */
    private static void serveRules(String... rules) throws Exception {
        // The rules go as one JSON array of strings, encoded in UTF-8.
        byte[] plain = new JSONArray(Arrays.asList(rules)).toString().getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("onlineSt".getBytes("UTF-8"), "DES"),
                new IvParameterSpec("stOnline".getBytes("UTF-8")));
        // NoPadding needs whole 8-byte blocks, so the text is zero-filled up to the next multiple
        // of 8: 13 bytes become (13 + 7) / 8 * 8 = 16, and 16 stays 16.
        byte[] encrypted = cipher.doFinal(Arrays.copyOf(plain, (plain.length + 7) / 8 * 8));
        AdConfig.update(app(), new JSONObject().put("url_exchange_rules", CommonUtils.bytesToHex(encrypted)));
    }

    @Test
    public void rewritesParametersWithTheAdvertisingId() throws Exception {
        final UrlMacroReplacer replacer = UrlMacroReplacer.getInstance(app());
        // Each rule is a URL pattern followed by @name=value pairs. As the assertions show, {gaid}
        // and {gaid_md5} are filled from the advertising id and its MD5, and {null} deletes the
        // parameter.
        serveRules("https?://track\\.example/.*@id={gaid}@ref={null}@sig={gaid_md5}");
        // The id comes through the bound service, so the test polls until a rewritten URL contains
        // it.
        await(() -> replacer.getExchangeUrl("http://track.example/c?ref=x&uid=5&id=1", null).contains(GAID));

        // "id" is replaced, not the "uid" holding it; the first parameter is deleted with its '&'.
        assertEquals("http://track.example/c?uid=5&id=" + GAID + "&sig=" + CommonUtils.md5Hex(GAID),
                replacer.getExchangeUrl("http://track.example/c?ref=x&uid=5&id=1", null));
        // A URL without a query gets one.
        assertEquals("http://track.example/p?id=" + GAID + "&sig=" + CommonUtils.md5Hex(GAID),
                replacer.getExchangeUrl("http://track.example/p", null));
        // Other hosts are left alone.
        assertEquals("http://other.example/c?id=1", replacer.getExchangeUrl("http://other.example/c?id=1", null));
    }
}
