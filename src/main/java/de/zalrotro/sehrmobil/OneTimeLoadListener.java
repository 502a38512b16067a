/*
 * Declares a single no-argument callback method, succesfullyLoaded, with no return value.
 */
package de.zalrotro.sehrmobil;

public interface OneTimeLoadListener {

	public void succesfullyLoaded();
}
