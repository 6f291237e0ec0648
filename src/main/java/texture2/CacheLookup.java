/*
 * Singleton whose findCache returns TxdRepository.Companion.getInstance for the given context; the
 * private constructor makes INSTANCE the only instance.
 */
package texture2;

import android.content.Context;

import app.txd3.TxdRepository;

/**
 * Gives access to the shared TxdRepository.
 */
public final class CacheLookup {
   public static final CacheLookup INSTANCE = new CacheLookup();

   private CacheLookup() {
   }

   public final TxdRepository findCache(Context context) {
      return TxdRepository.Companion.getInstance(context);
   }
}
