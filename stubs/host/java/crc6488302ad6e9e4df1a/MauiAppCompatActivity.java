/*
 * Stand-in for the .NET MAUI host's activity base class. The real one is a managed AppCompat
 * activity; here it is a plain Activity that keeps the layout id it is given.
 */
package crc6488302ad6e9e4df1a;

public class MauiAppCompatActivity extends android.app.Activity {
	protected final int contentLayoutId;

	public MauiAppCompatActivity ()
	{
		this (0);
	}

	public MauiAppCompatActivity (int contentLayoutId)
	{
		this.contentLayoutId = contentLayoutId;
	}
}
