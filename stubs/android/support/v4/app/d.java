/*
 * Stand-in for the shipped build's short name of the support library's DialogFragment. Each short
 * member hands on to the real android.support.v4.app.DialogFragment, and the framework callbacks
 * are routed to the short names that the app's dialogs override.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class d extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** onCreateDialog */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        v();
    }

    /** onStart */
    public void v() {
        super.onStart();
    }

    /** setArguments */
    public void g(Bundle arguments) {
        setArguments(arguments);
    }

    /** getArguments */
    public Bundle l() {
        return getArguments();
    }

    /** getActivity */
    public FragmentActivity p() {
        return getActivity();
    }

    /** getTheme */
    public int f() {
        return getTheme();
    }

    /** getDialog */
    public Dialog e() {
        return getDialog();
    }

    /** dismiss */
    public void c() {
        dismiss();
    }

    /** dismiss */
    public void d() {
        dismiss();
    }

    /** getFragmentManager */
    public FragmentManager r() {
        return getFragmentManager();
    }

    /** show */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    /** getString */
    public String a(int resId) {
        return getString(resId);
    }

    /** getString with format arguments */
    public String a(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }
}
