package app.cert;

import platform.PlatformSupport;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

/**
 * Extracts the useful certificates from a chain. This may add trusted certificates if they are
 * missing, and removes certificates that aren't part of a chain to a trusted certificate.
 *
 * <p>The returned chain is ordered from the leaf certificate toward the trusted certificate.
 */
public abstract class CertificateChainCleaner {

    /**
     * @param trustManager the trust manager whose trusted certificates are used.
     * @return the cleaner built by the platform for this trust manager.
     */
    public static CertificateChainCleaner create(X509TrustManager trustManager) {
        // The concrete cleaner is picked by PlatformSupport for this trust manager, not by this
        // class. clean expects and returns X509Certificate elements: BasicChainCleaner copies the
        // raw list into a typed deque without checking.
        return PlatformSupport.get().createChainCleaner(trustManager);
    }

    /**
     * Cleans the certificate chain.
     *
     * @param chain certificates as sent by the server, to be cleaned.
     * @param hostname the host the chain was received from.
     * @return the cleaned certificates, ordered from the leaf toward the trusted certificate.
     * @throws SSLPeerUnverifiedException when the chain cannot be verified.
     */
    public abstract List clean(List chain, String hostname) throws SSLPeerUnverifiedException;

}
