/*
 * Base for certificate values that compare by content: a hash is fixed at construction from a
 * 25-byte key, and subclasses supply the full bytes through getBytes. equals accepts any
 * CertificateData and checks the cheap hash before fetching and unwrapping the other side's bytes,
 * so every implementation has to derive its hash from the same key.
 */
package app.certificates;

import app.certdata.CertificateData;
import app.certdata.CertificateDataStub;
import app.certdata.Checks;
import app.wrapper.ObjectHandle;
import app.wrapper.ObjectHandles;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertificateHolder extends CertificateDataStub {
    private final int hash;

    /**
     * Only the bytes passed here feed the hash, and subclasses may pass a prefix; equality still
     * compares the full results of getBytes.
     */
    protected CertificateHolder(byte[] bytes) {
        Checks.checkArgument(bytes.length == 25);
        hash = Arrays.hashCode(bytes);
    }

    /**
     * Every Java platform must support ISO-8859-1, so the AssertionError marks an impossible state
     * rather than a recoverable one.
     */
    protected static byte[] toLatin1Bytes(String isoString) {
        try {
            return isoString.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    abstract byte[] getBytes();

    @Override
    public final int getHashCode() {
        return hash;
    }

    @Override
    public final ObjectHandle getCertificateWrapper() {
        return ObjectHandles.wrap(this.getBytes());
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof CertificateData) {
            try {
                CertificateData certificate = (CertificateData) obj;
                // A hash mismatch rejects without any remote call, and equal hashes still require
                // identical bytes.
                if (certificate.getHashCode() != hash) {
                    return false;
                } else {
                    ObjectHandle wrapper = certificate.getCertificateWrapper();
                    if (wrapper == null) {
                        return false;
                    } else {
                        // The unwrapped object must be a byte array; any other type fails this
                        // cast with ClassCastException.
                        byte[] certificateBytes = (byte[]) ObjectHandles.unwrap(wrapper);
                        return Arrays.equals(this.getBytes(), certificateBytes);
                    }
                }
            } catch (RemoteException e) {
                // A failing remote lookup counts as not equal instead of propagating.
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
