/*
 * Builds keystores for TLS checks from two raw app resources. The outer class loads a bundled BKS
 * store of CA certificates only when asked, and leaves it null if it was not requested or cannot
 * be read. PinnedCertificate reads a certificate text resource, parses it, checks its validity
 * dates and keeps its public key. loadCertificate must succeed before addToKeyStore can copy the
 * parsed certificates into a keystore, such as the one from getKeyStore.
 */
package com.vk.core.network;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.AppResources;
import com.vk.core.files.FileUtils;
import com.vk.core.util.AppContextHolder;
import com.vk.core.util.ContextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

import okio.Buffer;
import sova.app.utils.L;

public class TrustStoreLoader {
    private static final String TAG;

    /**
     * Null when no CA store was requested, when loading failed, or when the constructor caught an
     * exception.
     */
    private KeyStore keyStore;

    public final KeyStore getKeyStore() {
        return keyStore;
    }

    public TrustStoreLoader(Context context, boolean includeCa) {
        try {
            this.keyStore = loadKeyStore(context, includeCa);
        }
        catch(Exception error) {
            L.d(TAG, "can't init error=" + error);
        }
    }

    static {
        TAG = "a";
    }

    private static KeyStore loadKeyStore(Context context, boolean needCa) {
        if(!needCa) {
            return null;
        }

        try {
            final char[] EMPTY_PASSWORD = "changeit".toCharArray();

            final KeyStore keyStore = KeyStore.getInstance("BKS");

            // A 256 KiB (262144-byte) buffer, so the raw resource is read in large chunks.
            final BufferedInputStream in = new BufferedInputStream(context.getResources().openRawResource(AppResources.RawResources.cacerts), 256 * 1024);
            try {
                keyStore.load(in, EMPTY_PASSWORD);
            }
            catch(final Throwable error) {
                L.e(TAG, "can't load cert " + error);
                return null;
            }
            finally {
                FileUtils.StreamUtils.closeQuietly(in);
            }

            return keyStore;
        }
        catch(final Exception error) {
            // Reached when the BKS type is unavailable or opening the raw resource throws, and
            // both cases are turned into an AssertionError.
            throw new AssertionError(error);
        }
    }

    public static final class PinnedCertificate {
        /**
         * All three stay null until loadCertificate parses the resource. publicKey is set only
         * after the validity check passes, so hasPublicKey means the certificate was parsed and is
         * in date.
         */
        private String certificateText = null;
        private PublicKey publicKey = null;
        private X509Certificate certificate = null;

        public final boolean loadCertificate(Context context) {
            // The result is cached, so once a key is held, later calls return true without reading
            // the resource again.
            if(hasPublicKey()) {
                return true;
            }

            certificateText = readCertificateText(context);

            if(certificateText != null) {
                try {
                    // certificate is assigned before checkValidity so the date handler below can
                    // read its notBefore and notAfter.
                    certificate = X509Certificate.getInstance(certificateText.getBytes());

                    certificate.checkValidity();
                    publicKey = certificate.getPublicKey();
                }
                catch(CertificateNotYetValidException | CertificateExpiredException invalidDateException) {
                    // The device clock is outside the certificate's validity period: ask the user to fix the date
                    if((System.currentTimeMillis() < certificate.getNotBefore().getTime()) ||
                       (System.currentTimeMillis() > certificate.getNotAfter().getTime())) {
                        ContextUtils.showToastRes(AppContextHolder.appContext, AppResources.StringResources.error_invalid_date, Toast.LENGTH_LONG);
                        final Intent settingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                        // Needed because the settings screen is started from the application
                        // context rather than from an activity.
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppContextHolder.appContext.startActivity(settingsIntent);
                    }
                    else {
                        // Reached when a fresh clock reading lies inside the validity period, so
                        // only the exception is logged.
                        VkTracker.INSTANCE.logException(invalidDateException);
                    }
                }
                catch(final Exception error) {
                    VkTracker.INSTANCE.logException(error);
                }
            }

            // Any failure above leaves publicKey null, so false is returned.
            return hasPublicKey();
        }

        public final PublicKey getPublicKey() {
            return publicKey;
        }

        public final boolean hasPublicKey() {
            return (publicKey != null);
        }

        public final boolean addToKeyStore(KeyStore keyStore) {
            if(keyStore == null || !hasPublicKey()) {
                return false;
            }

            try {
                // The stored text is parsed again with java.security.cert because
                // setCertificateEntry takes java.security.cert.Certificate, not the javax type
                // held in certificate.
                final InputStream inputStream = (!TextUtils.isEmpty(certificateText) ? new Buffer().writeUtf8(certificateText).inputStream() : null);

                final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                final Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(inputStream);

                if(!certificates.isEmpty()) {
                    int i = 0;
                    for(final Certificate cert: certificates) {
                        // Aliases are the indexes "0", "1" and so on, so a repeat call overwrites
                        // entries under the same aliases.
                        keyStore.setCertificateEntry(Integer.toString(i), cert);
                        i++;
                    }

                    return true;
                }

                return false;
            }
            catch(final Exception error) {
                VkTracker.INSTANCE.logException(error);
                return false;
            }
        }

        private static String readCertificateText(Context context) {
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = null;

            try {
                inputStream = context.getResources().openRawResource(AppResources.RawResources.cert);
                outputStream = new ByteArrayOutputStream();

                // Reads one byte at a time, and toString then decodes the whole buffer with the
                // platform default charset.
                int data = inputStream.read();
                while (data != -1) {
                    outputStream.write(data);
                    data = inputStream.read();
                }

                return outputStream.toString();
            }
            catch(final Exception ignored) {}
            finally {
                FileUtils.StreamUtils.closeQuietly(outputStream);
                FileUtils.StreamUtils.closeQuietly(inputStream);
            }

            return null;
        }
    }
}
