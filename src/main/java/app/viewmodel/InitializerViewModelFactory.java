/*
 * Creates a ViewModel by finding the initializer registered for exactly the requested class and
 * calling it with the creation extras.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

/**
 * ViewModel üreticisi.
 */
public final class InitializerViewModelFactory implements ViewModelProvider.Factory {
	
	private final ViewModelInitializer[] initializers;
	
	public InitializerViewModelFactory(ViewModelInitializer... initializers) {
		Intrinsics.checkNotNullParameter(initializers, "initializers");
		this.initializers = initializers;
	}
	
	// Ek bilgi olmadan oluşturma, arayüzün varsayılan davranışına bırakılır.
	@Override
	public ViewModel create(Class modelClass) {
		return ViewModelProvider.Factory.super.create(modelClass);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ViewModel create(Class modelClass, CreationExtras extras) {
		Intrinsics.checkNotNullParameter(modelClass, "modelClass");
		Intrinsics.checkNotNullParameter(extras, "extras");
		ViewModel viewModel = null;
		// Every initializer whose class equals modelClass is invoked, and the last one wins. A
		// subclass or superclass of a registered class does not match.
		for (ViewModelInitializer initializer : initializers) {
			if (Intrinsics.areEqual(initializer.getClazz(), modelClass)) {
				final Object invoke = initializer.getInitializer().invoke(extras);
				// A result that is not a ViewModel counts as missing and ends in the exception
				// below, unless a later match replaces it.
				viewModel = invoke instanceof ViewModel ? (ViewModel) invoke : null;
			}
		}
		if (viewModel == null) {
			throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
		}
		return viewModel;
	}
}
