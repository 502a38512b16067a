// Stand-in for android.support.v4.preference.PreferenceFragment (a support-library preference
// fragment that no Maven Central artifact holds under this name): a one-class bridge to the same
// class and API served as com.github.machinarius:preferencefragment.
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
