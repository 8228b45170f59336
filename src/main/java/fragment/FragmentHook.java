package fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.quatetec.common.log.AppLog;

/** Watches the fragments attached to the React Native screen's fragment manager (logs each). */
public class FragmentHook implements FragmentOnAttachListener {
    @Override
    public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
        AppLog.debug("FragmentHook", "attach: " + fragment.getClass().getName() + " tag=" + fragment.getTag());
    }
}
