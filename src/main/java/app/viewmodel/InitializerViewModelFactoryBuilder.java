/*
 * Collects class-to-initializer pairs and turns them into an InitializerViewModelFactory.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.KClass;

/**
 * ViewModel üretici oluşturucu.
 */
public final class InitializerViewModelFactoryBuilder {
	
	private final List initializers = new ArrayList();
	
	/**
	 * Sınıfı ekler.
	 *
	 * @param clazz Eklenecek sınıf
	 * @param initializer Başlatıcı
	 */
	public final void addInitializer(KClass clazz, Function1 initializer) {
		Intrinsics.checkNotNullParameter(clazz, "clazz");
		Intrinsics.checkNotNullParameter(initializer, "initializer");
		// The Kotlin class is turned into its Java Class here because the factory compares Java
		// classes. Duplicates are kept, and the last one added wins.
		initializers.add(new ViewModelInitializer(JvmClassMappingKt.getJavaClass(clazz), initializer));
	}
	
	/**
	 * Üreticiyi oluşturur.
	 *
	 * @return Üretici
	 */
	public final ViewModelProvider.Factory build() {
		// The factory gets its own array copy, so initializers added after build do not reach it.
		Object[] array = initializers.toArray(new ViewModelInitializer[0]);
		return new InitializerViewModelFactory(Arrays.copyOf((ViewModelInitializer[]) array, array.length));
	}
}
