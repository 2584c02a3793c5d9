// Stand-in for the runtime-permission library's request builder (com.yanzhenjie.permission.b_2,
// named as the callers call it): b_2.a(activity).a().a(permissions).a(granted).b(denied).start()
// asks Android for the permissions not yet granted, through a headless fragment of the activity,
// and then calls the granted action (with all the permissions) or the denied action (with the
// ones still refused) by Android's answer.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b_2 {
    private final Activity activity;
    private String[] permissions = new String[0];
    private a_2<List<String>> granted;
    private a_2<List<String>> denied;

    private b_2(Activity activity) {
        this.activity = activity;
    }

    public static b_2 a(Activity activity) {
        return new b_2(activity);
    }

    /** A runtime-permission request. */
    public b_2 a() {
        return this;
    }

    public b_2 a(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public b_2 a(a_2<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    public b_2 b(a_2<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    public void start() {
        if (refused().isEmpty()) {
            deliver();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        activity.getFragmentManager().beginTransaction().add(fragment, "permission_request").commitAllowingStateLoss();
    }

    private List<String> refused() {
        List<String> refused = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                refused.add(permission);
            }
        }
        return refused;
    }

    private void deliver() {
        List<String> refused = refused();
        if (refused.isEmpty()) {
            if (granted != null) {
                granted.a(Arrays.asList(permissions));
            }
        } else if (denied != null) {
            denied.a(refused);
        }
    }

    /** Asks for the permissions once it is attached and hands Android's answer back to its request. */
    public static class RequestFragment extends Fragment {
        b_2 request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (request == null) {
                // Brought back after the process ended: the request it served is gone.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(request.refused().toArray(new String[0]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.deliver();
        }
    }
}
