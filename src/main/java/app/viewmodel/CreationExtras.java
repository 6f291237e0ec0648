package app.viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Parametre olarak kullanılacak değerlerin tutulduğu sınıf.
 */
public abstract class CreationExtras {
	
	/**
	 * Insertion-ordered map. Subclasses reach it only through getValues, since the field itself is
	 * private.
	 */
	private final Map values = new LinkedHashMap<>();
	
	/**
	 * Mevcut değeri döndürür.
	 *
	 * @param key Anahtar
	 * @return Döndürülecek nesne
	 */
	public abstract Object get(Key key);

	/**
	 * Değerleri döndürür.
	 *
	 * @return Değerler
	 */
	public final Map getValues() {
		// Returns the live map, not a copy, so changes made through it show in every later get.
		return values;
	}

	/**
	 * Boş değerler için sınıf.
	 */
	public static final class Empty extends CreationExtras {
		/**
		 * Shared singleton that holds no entries; its get always returns null for any non-null
		 * key.
		 */
		public static final Empty INSTANCE = new Empty();

		private Empty() {
		}

		@Override
		public Object get(Key key) {
			Intrinsics.checkNotNullParameter(key, "key");
			return null;
		}
	}
	
	/**
	 * Anahtar arabirimi.
	 */
	public interface Key {
	}
}
