/*
 * Combines the results of many suppliers into one set that get returns as a read-only view.
 * Suppliers given before the first get are called during it; later ones are called as they are
 * added.
 */
package app.util;

import supplier.Supplier;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class CombinedSetSupplier
	implements Supplier
{

	private volatile Set resolved;
	private volatile Set pending;

	CombinedSetSupplier(Collection collection)
	{
		resolved = null;
		pending = Collections.newSetFromMap(new ConcurrentHashMap());
		pending.addAll(collection);
	}

	static CombinedSetSupplier create(Collection collection)
	{
		// The collection must be a Set; anything else fails this cast with ClassCastException.
		Set set = (Set) collection;
		return new CombinedSetSupplier(set);
	}

	private synchronized void resolve()
	{
		for (Supplier supplier : (Set<Supplier>) pending)
		{
			resolved.add(supplier.get());
		}

		pending = null;
	}

	synchronized void addSupplier(Supplier supplier)
	{
		if (resolved == null)
		{
			pending.add(supplier);
		} else
		{
			resolved.add(supplier.get());
		}
	}

	@Override
	public Set get()
	{
		// pending is cleared only once resolve() has filled resolved, so no caller sees it half
		// filled.
		if (pending != null)
		{
			synchronized (this)
			{
				if (pending != null)
				{
					resolved = Collections.newSetFromMap(new ConcurrentHashMap());
					resolve();
				}
			}
		}
		// Each call wraps the same live set, so results added later show through earlier views.
		return Collections.unmodifiableSet(resolved);
	}
}
