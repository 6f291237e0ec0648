package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Değiştirilebilir parametre olarak kullanılacak değerlerin tutulduğu sınıf.
 */
public final class MutableCreationExtras extends CreationExtras {
	
	public MutableCreationExtras(CreationExtras initialExtras) {
		super();
		Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
		// The entries are copied once. Later changes to initialExtras are not seen here, and keys
		// set here do not reach it.
		getValues().putAll(initialExtras.getValues());
	}
	
	public MutableCreationExtras() {
		this(CreationExtras.Empty.INSTANCE);
	}
	
	/**
	 * Değeri döndürür.
	 *
	 * @param key Anahtar
	 * @return Mevcut değeri döndürür
	 */
	@Override
	public Object get(Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return getValues().get(key);
	}
	
	/**
	 * Değeri ayarlar.
	 *
	 * @param key Anahtar
	 * @param t Değer
	 */
	public final <T> void set(Key key, T t) {
		Intrinsics.checkNotNullParameter(key, "key");
		// A null value is stored as is, so get returns null both for it and for a missing key.
		getValues().put(key, t);
	}
}
