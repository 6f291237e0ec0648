/*
 * Calls the delegate once, on the first get, and returns that cached result afterwards, including
 * null.
 */
package app.util;

import supplier.Supplier;

public class LazySupplier
	implements Supplier
{

	private static final Object UNINITIALIZED = new Object();
	private volatile Object value;
	private volatile Supplier delegate;

	public LazySupplier(Supplier delegate)
	{
		value = UNINITIALIZED;
		this.delegate = delegate;
	}

	@Override
	public Object get()
	{
		Object obj = value;
		if (obj == UNINITIALIZED)
		{
			synchronized (this)
			{
				obj = value;
				// Re-checked under the lock so only one thread ever calls the delegate.
				if (obj == UNINITIALIZED)
				{
					obj = this.delegate.get();
					value = obj;
					delegate = null;
				}
			}
		}
		return obj;
	}
}
