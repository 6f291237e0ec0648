package app.certificates;

import java.util.Arrays;

final class ByteArrayCertificate extends CertificateHolder {
    private final byte[] bytes;

    ByteArrayCertificate(byte[] bytes) {
        // Only the 25-byte prefix goes into the hash; the full array is kept for comparison.
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    final byte[] getBytes() {
        // The constructor's array is returned as is, without a copy.
        return this.bytes;
    }
}
