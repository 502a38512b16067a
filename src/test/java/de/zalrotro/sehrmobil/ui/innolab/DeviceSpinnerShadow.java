package de.zalrotro.sehrmobil.ui.innolab;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;
import android.widget.Spinner;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner calls its listener inside every setSelection, so EditorListFragment's
 * listener (which sets the selection itself) would call itself without end. Here, as on a device,
 * setSelection only asks for a layout, and the layout tells the listener (posted). (It shadows
 * Spinner, not AbsSpinner, so that a sandbox shared with other tests picks it up.)
 */
@Implements(Spinner.class)
public class DeviceSpinnerShadow extends ShadowAbsSpinner {
	/**
	 * Typed as AbsSpinner so the reflector can reach AbsSpinner's own setSelection.
	 */
	@RealObject AbsSpinner real;

	@Override
	protected void setSelection(int position) {
		// @Direct runs the framework's setSelection, so no listener call happens inside it.
		reflector(Real.class, real).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Real {
		@Direct
		void setSelection(int position);
	}
}
