/*
 * Holds one view id, read from the generated R class when this class is initialised.
 */
package app.viewmodel;

public abstract class ResourceIds
{
	public static int resId = R.id.txtdirectory;
}
