/*
 * Turns objects into bytes with encoders registered per class through SerializerBuilder, and build
 * copies the builder's maps so later registrations leave a built Serializer unchanged. Each
 * writeTo call wraps the stream, the encoder map, the cache map and the fallback encoder in a new
 * TextureSource and passes it the value, and toBytes does the same into an in-memory buffer. The
 * encoder and cache maps are shared by every writeTo call on one Serializer. The builder's
 * fallback encoder throws EncodingException naming the value's class.
 */
package app.serial;

import app.encoding.Encoder;
import app.encoding.EncodingException;
import app.encoding.TextureScanner;

import app.config.Builder;
import app.config.Configurator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Serializer {
    private final Map encoders;
    private final Map cache;
    private final Encoder defaultEncoder;

    Serializer(Map prepMap, Map map, Encoder encoder) {
        this.encoders = prepMap;
        this.cache = map;
        this.defaultEncoder = encoder;
    }

    public static SerializerBuilder newBuilder() {
        return new SerializerBuilder();
    }

    public void writeTo(Object value, OutputStream out) throws IOException {
        // A new TextureSource is made for every call, so nothing but the two maps carries over
        // between writes.
        var encoder = new TextureSource(out, encoders, cache, defaultEncoder);
        encoder.write(value);
    }

    public byte[] toBytes(Object value) {
        var out = new ByteArrayOutputStream();
        try {
            writeTo(value, out);
        } catch (IOException e) {
            // This exception should never be thrown, as the ByteArrayOutputStream never throws IOException.
        }
        return out.toByteArray();
    }

    public static final class SerializerBuilder
            implements Builder {
        private final Map encoders;
        private final Map cache;
        private Encoder defaultEncoder;

        public SerializerBuilder() {
            this.encoders = new HashMap();
            this.cache = new HashMap();
            this.defaultEncoder = DEFAULT_ENCODER;
        }

        private static final Encoder DEFAULT_ENCODER = (value, out) -> encodeRejected(value, (TextureScanner) out);

        public static void encodeRejected(Object o, TextureScanner textureScanner) {
            reject(o, textureScanner);
        }

        private static void reject(Object value, TextureScanner out) {
            // The message uses the canonical name of the value's runtime class; a null value makes
            // getClass throw NullPointerException before this exception is built.
            throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        }

        public Serializer build() {
            return new Serializer(new HashMap<>(encoders), new HashMap<>(cache), defaultEncoder);
        }

        public SerializerBuilder configure(Configurator configurator) {
            // The configurator receives this same builder and can register encoders on it;
            // returning this allows chained calls before build.
            configurator.configure(this);
            return this;
        }

        @Override
        public SerializerBuilder registerEncoder(Class cls, Encoder encoder) {
            encoders.put(cls, encoder);
            // Dropping any cache entry keyed by the class keeps the cache from holding an entry
            // for a class whose encoder was just set or replaced.
            cache.remove(cls);
            return this;
        }
    }
}
