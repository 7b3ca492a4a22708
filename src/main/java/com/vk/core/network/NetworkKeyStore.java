/*
 * Supplies TLS trust material. The outer class loads a BKS key store of CA certificates from a raw
 * resource. CertificatePinner reads a PEM certificate from another raw resource, checks its dates,
 * keeps its public key and can copy the certificate into a key store. validate has to succeed
 * before installInto, which refuses any pinner that is not pinned. Failures are logged to
 * VkTracker rather than thrown, leaving the affected fields null.
 */
package com.vk.core.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.analytics.AnalyticsSettings;
import com.vk.analytics.RemoteConfig;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.R;
import com.vk.core.io.utils.IoUtils;
import com.vk.core.util.AppContextHolder;
import com.vk.core.util.ToastUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

import okio.Buffer;
import sova.x.mods.SOVA;
import sova.app.utils.L;

public class NetworkKeyStore {
   private static final String TAG = "NetworkKeyStore";
   /**
    * Stays null when trustCA is false or loading fails; getKeyStore then returns null.
    */
   private KeyStore keyStore;

   public NetworkKeyStore(Context context, boolean trustCA) {
      if(trustCA) {
         KeyStore localKeyStore;
         try {
            localKeyStore = KeyStore.getInstance("BKS");
         } catch (Exception e) {
            L.logException("can't load key store.", e);
            return;
         }

         // 262144 bytes is a 256 KiB read buffer.
         BufferedInputStream caInput = new BufferedInputStream(context.getResources().openRawResource(R.raw.cacerts), 262144);

         try {
            // The store is assigned only after load returns, so a store whose load threw is not
            // exposed.
            localKeyStore.load(caInput, "changeit".toCharArray());
            this.keyStore = localKeyStore;
         } catch (Throwable e) {
            L.e(TAG, "can't load cert " + e);
            VkTracker.INSTANCE.logException(new SSLKeyStoreException((byte)0));
            AnalyticsSettings settings = AnalyticsSettings.INSTANCE;
            // Remote config may demand terminating the process when the bundled key store is broken
            if(AnalyticsSettings.getConfig() != null && RemoteConfig.hasValue("config_network_key_store_check", "true")) {
               System.exit(0);
            }
         } finally {
            IoUtils.closeQuietly(caInput);
         }

      }
   }

   public final KeyStore getKeyStore() {
      return this.keyStore;
   }

   /**
    * Keeps pemText, certificate and publicKey across calls; once the pinner is pinned, validate
    * returns at once without rereading the resource.
    */
   public static final class CertificatePinner {
      private String pemText = null;
      private PublicKey publicKey = null;
      private X509Certificate certificate = null;

      public final boolean validate(Context context) {
         if(this.isPinned()) {
            return true;
         } else {
            this.pemText = readCertificateText(context);
            if(this.pemText != null) {
               try {
                  this.certificate = X509Certificate.getInstance(this.pemText.getBytes());
                  // checkValidity compares the certificate dates with the current clock and throws
                  // one of the two date exceptions caught below.
                  this.certificate.checkValidity();
                  this.publicKey = this.certificate.getPublicKey();
               } catch (CertificateNotYetValidException | CertificateExpiredException e) {
                  // Outside the certificate's validity window the device clock is likely wrong
                  if(System.currentTimeMillis() >= this.certificate.getNotBefore().getTime() && System.currentTimeMillis() <= this.certificate.getNotAfter().getTime()) {
                     VkTracker.INSTANCE.logException(e);
                  } else {
                     ToastUtils.show(AppContextHolder.appContext, R.string.error_invalid_date, 1);
                     Intent intent = new Intent("android.settings.DATE_SETTINGS");
                     // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required when starting
                     // an activity from the application context.
                     intent.addFlags(268435456);
                     AppContextHolder.appContext.startActivity(intent);
                  }
               } catch (Exception e) {
                  VkTracker.INSTANCE.logException(e);
               }
            }

            // publicKey is set only after checkValidity passes, so a parse or date failure leaves
            // this false.
            return this.isPinned();
         }
      }

      public final PublicKey getPublicKey() {
         return this.publicKey;
      }

      public final boolean isPinned() {
         // While the SOVA.useCertPinning switch is false, no pinner counts as pinned, validate
         // rereads the resource on each call, and installInto adds nothing.
         if(!SOVA.useCertPinning()) {
            return false;
         } else {
            return this.publicKey != null;
         }
      }

      public final boolean installInto(KeyStore keyStore) {
         if(keyStore != null && this.isPinned()) {
            try {
               Object stream = null;
               if(!TextUtils.isEmpty(this.pemText)) {
                  stream = new Buffer().writeUtf8(this.pemText).inputStream();
               }

               CertificateFactory factory = CertificateFactory.getInstance("X.509");
               Collection certificates = factory.generateCertificates((InputStream)stream);
               if(!certificates.isEmpty()) {
                  // Certificates are stored under aliases 0, 1, 2 and so on, in parse order;
                  // setCertificateEntry replaces an existing trusted-certificate entry with the
                  // same alias.
                  int index = 0;
                  Iterator iterator = certificates.iterator();

                  while(iterator.hasNext()) {
                     Certificate certificate = (Certificate)iterator.next();
                     keyStore.setCertificateEntry(Integer.toString(index), certificate);
                     ++index;
                  }

                  // true means at least one certificate was added; an empty parse result or any
                  // exception gives false.
                  return true;
               }
            } catch (Exception e) {
               VkTracker.INSTANCE.logException(e);
            }

            return false;
         } else {
            return false;
         }
      }

      private static String readCertificateText(Context context) {
         InputStream resource = null;
         ByteArrayOutputStream result = null;

         String certificateText;
         try {
            String text = null;
            resource = context.getResources().openRawResource(R.raw.cert);
            result = new ByteArrayOutputStream();

            // Copies the resource one byte at a time until read returns -1 at the end of the
            // stream.
            for(int i = resource.read(); i != -1; i = resource.read()) {
               result.write(i);
            }

            // toString decodes the bytes with the platform default charset.
            text = result.toString();
            certificateText = text;
         } catch (Exception e) {
            // Any read failure yields null, and the finally block still closes both streams before
            // the method returns.
            return null;
         } finally {
            IoUtils.closeQuietly(result);
            IoUtils.closeQuietly(resource);
         }

         return certificateText;
      }
   }

   /**
    * Exception reported to VkTracker when the bundled key store cannot be loaded.
    */
   private static class SSLKeyStoreException extends Exception {
      private SSLKeyStoreException() {
      }

      /**
       * The byte argument is not read; this constructor only lets the enclosing class create the
       * exception through the private one.
       */
      SSLKeyStoreException(byte ignored) {
         this();
      }
   }
}
