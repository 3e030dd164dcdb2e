/*
 * Builds a TLS socket factory for mutual authentication from three files: a CA certificate, a
 * client certificate and a PEM client key pair. getFactory is the entry point: it calls
 * Utils.putCertificateData with the ApiData fields, builds fixed paths under the app's files
 * directory, and passes them to getSocketFactory. That method fills a trust store and a key store,
 * then joins them in one TLSv1.2 context. Failures raise exceptions; getFactory turns any
 * exception into a logged null.
 */
package com.lanvelin.mts.utils

import android.content.Context
import com.lanvelin.mts.model.registration.ApiData
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.Reader
import java.security.KeyPair
import java.security.KeyStore
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

object SSLUtil {
    private val TAG = "MTS_SSLUtil"
    fun getSocketFactory(
        caCrtFile: String?, crtFile: String?, keyFile: String?, password: String
    ): SSLSocketFactory {

        Tracer.debug("MTS", " getSocketFactory  ")
        // loading CA certificate
        Security.addProvider(BouncyCastleProvider())
        Tracer.debug("MTS", " getSocketFactory load CA certificate ")
        // A null path makes FileInputStream throw, so the three file parameters are nullable only
        // in type.
        val caInput = BufferedInputStream(FileInputStream(caCrtFile))
        val caCf = CertificateFactory.getInstance("X.509")
        val caCert: Certificate
        try {
            caCert = caCf.generateCertificate(caInput)
            println("ca=" + (caCert as X509Certificate).subjectDN)
        } finally {
            caInput.close()
        }

        // CA certificate is used to authenticate server
        val caKs = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null sets up an empty in-memory store; setting entries before any load
        // throws KeyStoreException.
        caKs.load(null, null)
        caKs.setCertificateEntry("ca", caCert)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Only this single CA is trusted, so the server chain must lead to it.
        tmf.init(caKs)

        // loading client certificate
        Tracer.debug("MTS", " getSocketFactory  load client certificate")
        val crtInput = BufferedInputStream(FileInputStream(crtFile))
        val crtCf = CertificateFactory.getInstance("X.509")
        val crtCert: Certificate
        // use closes the stream even if parsing throws, as the finally block above does for the CA
        // file.
        crtInput.use { cis ->
            crtCert = crtCf.generateCertificate(cis)
            println("crtCf=" + (crtCert as X509Certificate).subjectDN)
        }

        // client key and certificates are sent to server so it can authenticate the client

        val clientKeyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        clientKeyStore.load(null, null)
        clientKeyStore.setCertificateEntry("certificate", crtCert)

        // loading client private key
        val reader: Reader = InputStreamReader(BufferedInputStream(FileInputStream(keyFile)))
        val pp = PEMParser(reader)
        // The cast throws if the first PEM object is not a key pair, for example a bare private
        // key or nothing at all.
        val pemObject: PEMKeyPair = pp.readObject() as PEMKeyPair
        val kp: KeyPair = JcaPEMKeyConverter().getKeyPair(pemObject)
        pp.close()
        val key = kp.private
        // The chain holds only the client certificate; the password here must match the one given
        // to kmf.init below.
        clientKeyStore.setKeyEntry(
            "private-key", key, password.toCharArray(), arrayOf<java.security.cert.Certificate>(crtCert)
        )

        val kmf: KeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(clientKeyStore, password.toCharArray())

        // finally, create SSL socket factory
        val context = SSLContext.getInstance("TLSv1.2")
        // A null SecureRandom makes the context use its default source of randomness.
        context.init(kmf.keyManagers, tmf.trustManagers, null)
        Tracer.debug("MTS", " getSocketFactory created SSL socket")
        return context.socketFactory
    }

    @JvmStatic
    fun getFactory(context: Context, apiData: ApiData): SSLSocketFactory? {
        return try {
            // Runs before the paths below are read.
            Utils.putCertificateData(
                context,
                apiData.rootCa,
                apiData.certificate,
                apiData.privateKey
            )

            val caCrtFile: String = context.filesDir.absolutePath + "/MTS/AmazonRootCA1.cer"
            val crtFile: String = context.filesDir.absolutePath + "/MTS//certificatePem"
            val keyFile = context.filesDir.absolutePath + "/MTS//private"
            val password = ""

            getSocketFactory(caCrtFile, crtFile, keyFile, password)
        } catch (ex: Exception) {
            Tracer.debug(TAG, "getFactory ${ex.message}")
            null
        }
    }
}
