// Stand-in for androidx.fragment.app.DialogFragment under its shrunk name: routes the real lifecycle to the
// shrunk methods the dialogs override, and hands the shrunk calls on to the real ones.
package b.m.b;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class c_2 extends DialogFragment {
    public Dialog c0;
    public boolean C;
    public Bundle f;
    public r r;

    @Override
    public void onAttach(Context context) {
        f = getArguments();
        r = new r(getFragmentManager());
        M(context);
    }

    public void M(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        N(savedInstanceState);
    }

    public void N(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        c0 = getDialog();
        return O(inflater, container, savedInstanceState);
    }

    public View O(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Y(view, savedInstanceState);
    }

    public void Y(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        U();
    }

    public void U() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L(requestCode, resultCode, data);
    }

    public void L(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Context r() {
        return getContext();
    }

    public FragmentActivity m() {
        return getActivity();
    }

    public r w() {
        return new r(getFragmentManager());
    }

    public Fragment F() {
        return getTargetFragment();
    }

    public void l0(Fragment fragment, int requestCode) {
        setTargetFragment(fragment, requestCode);
    }

    public void m0(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void n0(boolean allowStateLoss, boolean fromOnDismiss) {
        if (!allowStateLoss && !fromOnDismiss) dismiss();
        else dismissAllowingStateLoss();
    }

    public void o0(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void g0(Bundle args) {
        setArguments(args);
    }

    public void p0(r manager, String tag) {
        show(manager.fm, tag);
    }
}
