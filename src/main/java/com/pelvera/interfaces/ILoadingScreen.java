package com.pelvera.interfaces;

/**
 * The "loading" indicator of a screen.
 */
public interface ILoadingScreen {
	public abstract void show();

	public abstract void dismiss();

	public abstract int getVisibility();

	public abstract void setLoadingText(CharSequence sText);

	public abstract void setLoadingText(int nResourceId);
}
