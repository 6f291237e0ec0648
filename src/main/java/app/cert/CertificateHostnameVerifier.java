package app.cert;

import util.HostUtils;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Verifies SSL certificate hostname.
 */
public final class CertificateHostnameVerifier implements HostnameVerifier {

    /**
     * Shared instance; the private constructor stops others being made.
     */
    public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();

    private CertificateHostnameVerifier() {}

    /**
     * Returns the IP address and DNS name Subject Alternative Names of this certificate.
     *
     * @param certificate X509Certificate with possible subject alternative names in ext.
     * @return the IP address names followed by the DNS names.
     */
    public static List allSubjectAltNames(X509Certificate certificate) {
        // Type codes are X.509 GeneralName tags: 7 is iPAddress and 2 is dNSName.
        List ips = subjectAltNamesOfType(certificate, 7); // ip
        List uris = subjectAltNamesOfType(certificate, 2); // DNS names
        List subjectAltNames = new ArrayList<>(ips.size() + uris.size());
        subjectAltNames.addAll(ips);
        subjectAltNames.addAll(uris);

        return subjectAltNames;
    }

    private static List subjectAltNamesOfType(X509Certificate certificate, int type) {
        List result = new ArrayList<>();
        try {
            Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) return Collections.emptyList(); // 无SANs的证书

            // Subject Alternative Names.
            for (List<?> subjectAltName : subjectAltNames) {
                // Each entry is [Integer type, value]. Short entries or ones with a null type are
                // skipped; for types 2 and 7 the value is a String.
                if (subjectAltName == null || subjectAltName.size() < 2) continue;
                Integer altNameType = (Integer)subjectAltName.get(0);
                if (altNameType == null) continue;
                if (altNameType == type) {
                    String altName = (String)subjectAltName.get(1);
                    if (altName != null) result.add(altName);
                }
            }
            return result;

        } catch (CertificateParsingException e) {
            // An unparsable extension counts as having no names, so verification returns false
            // instead of throwing.
            return Collections.emptyList();
        }
    }


    /**
     * Returns true if certificate contains hostName.
     */
    private boolean verifyDnsName(String hostName, X509Certificate certificate) {
        // matchesHostPattern lower-cases only the pattern, so a host must be lower-cased before it
        // is compared.
        hostName = hostName.toLowerCase(Locale.US);
        List subjectAltNames = subjectAltNamesOfType(certificate, 2); // DNS
        for (int i = 0, size = subjectAltNames.size(); i < size; i++) {
            String cn = (String)subjectAltNames.get(i);
            if (matchesHostPattern(hostName, cn)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns true if certificate contains ipAddress.
     */
    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        X509Certificate c = certificate;
        List subjectAltNames = subjectAltNamesOfType(c, 7);
        for (int i = 0, size = subjectAltNames.size(); i < size; i++) {
            String cn = (String)subjectAltNames.get(i);
            // Compared as text with case ignored, so IPv6 hex digits match in either case.
            if (ipAddress.equalsIgnoreCase(cn)) return true;
        }

        return false;
    }

    /**
     * Returns true if the cert matches the given host.
     * @param host   String ip/hostname to test
     * @param cert  X509Certificate with Subject Alt Names in extensions.
     * @return true or false.
     */
    public boolean verifyCertificate(String host, X509Certificate cert) {
        // IP hosts are checked only against IP names and other hosts only against DNS names. The
        // subject common name is never consulted.
        return HostUtils.isIpAddress(host) ? verifyIpAddress(host, cert) : verifyDnsName(host, cert);
    }


    /**
     * Returns true if hostName matches pattern. A pattern may only hold a single leading "*." wildcard,
     * which matches exactly one label.
     *
     * @param hostName String host name to verify.
     * @param pattern String name from the certificate.
     * @return true or false.
     */
    public boolean matchesHostPattern(String hostName, String pattern) {
        // Make sure both hostName and pattern are valid.
        if (hostName == null || hostName.length() == 0 || hostName.startsWith(".")
                || hostName.endsWith("..") || pattern == null || pattern.length() == 0
                || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }

        // Both sides are made absolute, so "example.com" and "example.com." compare equal.
        if (!hostName.endsWith(".")) hostName += '.';
        if (!pattern.endsWith(".")) pattern += '.';
        pattern = pattern.toLowerCase(Locale.US);

        // Without a wildcard, hostName and pattern must match exactly.
        if (!pattern.contains("*")) return hostName.equals(pattern);

        // Only a single leading "*." wildcard is supported.
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) return false;

        // A host shorter than the pattern can't fill the wildcard label.
        if (hostName.length() < pattern.length()) return false;

        // A bare "*." would match any single-label host.
        if ("*.".equals(pattern)) return false;

        String suffix = pattern.substring(1);
        if (!hostName.endsWith(suffix)) return false;

        // The wildcard must not span more than one label.
        int suffixStartIndexInHostname = hostName.length() - suffix.length();
        // With pattern "*.example.com.", suffix is ".example.com.". Host "a.example.com." leaves
        // "a" before the suffix and matches. Host "a.b.example.com." leaves "a.b", which contains
        // a dot, so it doesn't match.
        if (suffixStartIndexInHostname > 0
                && hostName.lastIndexOf('.', suffixStartIndexInHostname - 1) != -1) {
            return false;
        }

        return true;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // Only the first peer certificate, the leaf, is checked; chain trust is handled
            // elsewhere. SSLPeerUnverifiedException is an SSLException, so an unverified peer
            // returns false.
            return verifyCertificate(host, (X509Certificate)certificates[0]);
        } catch (SSLException e) {
            return false;
        }
    }

}
