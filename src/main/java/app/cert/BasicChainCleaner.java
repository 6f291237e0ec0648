package app.cert;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Orders a certificate chain from the leaf certificate to a trusted certificate. Certificates
 * of the chain that are not needed to reach a trusted certificate are dropped.
 */
public final class BasicChainCleaner extends CertificateChainCleaner {
    /** Upper bound on the number of steps taken while building the chain. */
    private static final int MAX_SIGNERS = 9;

    /**
     * Also decides equality and hashCode.
     */
    private final TextureScanner trustRootFinder;

    /**
     * @param trustRootFinder looks up trusted certificates.
     */
    public BasicChainCleaner(TextureScanner trustRootFinder) {
        this.trustRootFinder = trustRootFinder;
    }

    /** Returns true if toVerify was issued and signed by root. */
    private boolean signedBy(X509Certificate toVerify, X509Certificate root) {
        // The issuer name is compared first, so the signature check runs only on a plausible
        // issuer.
        if (!toVerify.getIssuerDN().equals(root.getSubjectDN())) return false;

        try {
            // Any signature or key failure counts as "not signed by".
            toVerify.verify(root.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Clean chain by reordering it, then removing anything that does not belong.
     *
     * @throws SSLPeerUnverifiedException if no trusted certificate is reached or the chain is too long.
     */
    @Override
    public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {
        // A copy, so removals leave the caller's list alone. The first element is taken as the
        // leaf; an empty chain makes removeFirst throw NoSuchElementException.
        Deque<X509Certificate> queue = new ArrayDeque<>(chain);

        List<X509Certificate> result = new ArrayList<>();
        result.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;

        // Each pass adds at most one certificate, so a result can hold at most 10 before the
        // length error below.
        for (int c = 0; c < MAX_SIGNERS; c++) {
            X509Certificate toVerify = result.get(result.size() - 1);

            // Look up a trusted certificate for the last certificate of the result.
            X509Certificate trustedCert = trustRootFinder.findTrustedCertificate(toVerify);
            if (trustedCert != null) {
                // A leaf that is itself the trusted certificate isn't added twice.
                if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert); // Certificate is in the trust store; add it to the chain.
                }
                // A self-signed trusted certificate is a root and ends the chain.
                if (signedBy(trustedCert, trustedCert)) {
                    return result; // The last certificate is self-issued. We're done.
                }

                // A trusted intermediate: the next pass looks for its own issuer.
                foundTrustedCertificate = true; // We've reached a trusted cert, but haven't hit a root yet.
            } else {
                // This is not a trusted certificate. See if we can find a certificate in the
                // chain that signed it.
                boolean foundCertificateInChain = false;
                for (Iterator<X509Certificate> i = queue.iterator(); i.hasNext(); ) {
                    X509Certificate signingCert = i.next();

                    if (signedBy(toVerify, signingCert)) { // Found the issuing certificate in the chain.
                        // Removing the used certificate means none is appended twice, which
                        // prevents loops.
                        i.remove();
                        result.add(signingCert);
                        foundCertificateInChain = true;
                        break;
                    }
                }
                if (!foundCertificateInChain) {
                    // No certificate in the chain signed this certificate.
                    // If no trusted certificate has been found, we have failed to validate the certificate.
                    if (foundTrustedCertificate) {
                        return result; // We hit a trust root but have no idea what's further down.
                    }

                    throw new SSLPeerUnverifiedException("Failed to find a trusted cert that " +
                            "signed " + toVerify);
                }
            }
        }

        throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof BasicChainCleaner)) {
            return false;
        }

        // Two cleaners are equal exactly when their finders are equal.
        return ((BasicChainCleaner) other).trustRootFinder.equals(trustRootFinder);
    }

    @Override
    public int hashCode() {
        return trustRootFinder.hashCode();
    }

}
