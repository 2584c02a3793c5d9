/*
 * Implements the account registration screen and its no-account login path. onCreateView inflates
 * the layout and then calls initViews, initData and setListeners in that order, because the later
 * two use the views the first one finds. doRegister reads the four fields and runs local checks,
 * stopping at the first failure with a toast. If every check passes, it sends a LoginRequest
 * through the shared LoginManager, and on success it replaces the login container with a
 * LoginFragment prefilled with the new credentials. Agreement dialogs load per-language HTML from
 * assets and write the user's choice back to checkboxes, which in turn enable or disable the
 * register button.
 */
package com.taltalia.eye.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.play.model.LoginRequest;
import listener.ui.ProgressDialogListener;
import listener.ui.ThrottledClickListener;

import com.velvelix.mvpart.util.EmailUtil;
import com.taltalia.eye.app.BaseFrg;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.ClickGuard;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.LanguageUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.LoginManager;
import com.taltalia.eye.widget.dialog.AgreementDialog;
import com.tvviewer.eye.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RegisterFragment extends BaseFrg implements View.OnTouchListener, View.OnClickListener {
    /**
     * Static, so one flag is shared by every instance; onDestroyView sets it to true and it can be
     * read without a reference to the fragment.
     */
    public static boolean viewDestroyed;
    private View rootView;
    private LoginManager loginManager;
    private Button registerButton;
    private EditText emailEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private Button freeLoginButton;
    private Button policyButton;
    /**
     * Filled from CommonUtils.getAndroidId, not from the SIM, and sent as the imsi field of both
     * the register and the no-account requests.
     */
    private String imsi;
    private String username;
    private String password;
    private String confirmPassword;
    private String email;
    /**
     * Only the no-account request carries this path; doRegister never sets it.
     */
    private String configPath;
    private LinearLayout serviceAgreementLayout;
    private LinearLayout privacyPolicyLayout;
    private CheckBox serviceAgreementCheckBox;
    private CheckBox privacyPolicyCheckBox;
    private TextView serviceAgreementText;
    private TextView privacyPolicyText;

    /**
     * Fetched in the constructor, so the manager is available before any view exists.
     */
    public RegisterFragment() {
        loginManager = LoginManager.getInstance();
    }

    /**
     * The no-login flag is written to AppSettings before the request is built. The request uses a
     * fixed username and password shared by every device, together with this device's ID and
     * config path, and checkNetworkThenLogin takes it from there.
     */
    private void loginWithoutAccount() {
        AppSettings.getInstance(getActivity()).setNoLoginMode(true);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setUsername("nologinuser");
        loginRequest.setPwd("nologinuser");
        loginRequest.setImsi(imsi);
        loginRequest.setConfigPath(configPath);
        checkNetworkThenLogin(loginRequest);
    }

    /**
     * Must run after initViews, since it touches the layouts and registerButton. Both agreement
     * rows start hidden and register starts enabled, so registering does not depend on the
     * checkboxes while the rows stay gone.
     */
    private void initData() {
        imsi = CommonUtils.getAndroidId(getActivity());
        configPath = CommonUtils.getConfigPath(getActivity());
        serviceAgreementLayout.setVisibility(View.GONE);
        privacyPolicyLayout.setVisibility(View.GONE);
        setRegisterEnabled(true);
    }

    private void initViews() {
        usernameEdit = (EditText) rootView.findViewById(R.id.et_username_register);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd_register);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.et_pwd_confirm_register);
        emailEdit = (EditText) rootView.findViewById(R.id.et_email_register);
        registerButton = (Button) rootView.findViewById(R.id.bt_regist_in_regist);
        freeLoginButton = (Button) rootView.findViewById(R.id.bt_free_log_register);
        policyButton = (Button) rootView.findViewById(R.id.account_bt_policy);
        serviceAgreementLayout = (LinearLayout) rootView.findViewById(R.id.account_ll_service_agreement);
        privacyPolicyLayout = (LinearLayout) rootView.findViewById(R.id.account_ll_privacy_policy);
        serviceAgreementCheckBox = (CheckBox) rootView.findViewById(R.id.account_cb_service_agreement);
        privacyPolicyCheckBox = (CheckBox) rootView.findViewById(R.id.account_cb_privacy_policy);
        serviceAgreementText = (TextView) rootView.findViewById(R.id.account_tv_service_agreement);
        privacyPolicyText = (TextView) rootView.findViewById(R.id.account_tv_privacy_policy);
    }

    /**
     * Checks run in a fixed order and the first failure wins. For example, username "bob" with
     * password "12345" stops at the length check with the pwd_length toast, so the confirm field
     * is never examined. The network check comes last, after every local check has passed.
     */
    private void doRegister() {
        email = emailEdit.getText().toString();
        confirmPassword = confirmPasswordEdit.getText().toString();
        username = usernameEdit.getText().toString();
        password = passwordEdit.getText().toString();
        if (isEmpty(username)) {
            showToast(getString(R.string.input_username));
            return;
        }
        if (isEmpty(password)) {
            showToast(getString(R.string.input_pwd));
            return;
        }
        // Compares the length in Java chars, so six characters is the minimum accepted.
        if (password.length() < 6) {
            showToast(getString(R.string.pwd_length));
            return;
        }
        if (isEmpty(confirmPassword)) {
            showToast(getString(R.string.input_confirm_pass));
            return;
        }
        if (isEmpty(email)) {
            showToast(getString(R.string.input_email));
            return;
        }
        // This only runs once both passwords are known to be non-empty, so an empty confirm field
        // gets its own message rather than this mismatch message.
        if (!password.equals(confirmPassword)) {
            showToast(getString(R.string.different_password));
            return;
        }
        if (!EmailUtil.isEmail(email)) {
            showToast(getString(R.string.email_error));
            return;
        }
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            showToast(getString(R.string.networkerro));
            return;
        }
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setImsi(imsi);
        loginRequest.setUsername(username);
        loginRequest.setPwd(password);
        loginRequest.setEmail(email);
        Logger.info("注册-userRegist");
        try {
            // Any exception thrown synchronously by register is only printed, and the user gets no
            // toast for it; server-side results arrive through the listener below.
            loginManager.register(loginRequest, new ProgressDialogListener(getActivity()) {

                @Override
                public void onSuccess(Object t) {
                    super.onSuccess(t);
                    // The callback can arrive after the fragment has been detached, and
                    // getActivity would then be null.
                    if (getActivity() == null) {
                        return;
                    }
                    // LoginFragment must read these exact keys, including the flag key spelled
                    // "isFromeRegister", to prefill its fields.
                    Fragment fragment = new LoginFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("username", username);
                    bundle.putBoolean("isFromeRegister", true);
                    bundle.putString("password", password);
                    fragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.relativlayout_login, fragment).commit();
                    showToast(getString(R.string.keep_your_account) + "\n" + getString(R.string.username) + username + " " + getString(R.string.pwd_register) + password);
                }

                @Override
                public void onError(Object t) {
                    super.onCancel();
                    // Assumes the error payload is a String; any other type would throw
                    // ClassCastException here.
                    String msg = (String) t;
                    showToast(msg);
                }
            }, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog opens showing the checkbox's current state. Agree and disagree set the checkbox,
     * which fires its change listener and so updates the register button. Because the dialog
     * cannot be cancelled or closed by touching outside, only these two buttons close it.
     */
    private void showPrivacyPolicy() {
        if (getActivity()==null){
            return;
        }
        final AgreementDialog dialog = new AgreementDialog(getActivity());
        dialog.setTitle(R.string.ST_Privacy_Policy);
        dialog.setContent(readAssetHtml("PrivacyPolicy_neutral"));
        dialog.setOnDisagreeListener(new AgreementDialog.OnDisagreeListener() {
            @Override
            public void onDisagree() {
                privacyPolicyCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });
        dialog.setOnAgreeListener(new AgreementDialog.OnAgreeListener() {
            @Override
            public void onAgree() {
                privacyPolicyCheckBox.setChecked(true);
                dialog.dismiss();
            }
        });
        dialog.setAgreed(privacyPolicyCheckBox.isChecked());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Same flow as showPrivacyPolicy, bound to the service-agreement checkbox and asset file.
     */
    private void showServiceAgreement() {
        if (getActivity()==null){
            return;
        }
        final AgreementDialog dialog = new AgreementDialog(getActivity());
        dialog.setTitle(R.string.account_service_agreement);
        dialog.setContent(readAssetHtml("ServiceAgreement"));
        dialog.setOnDisagreeListener(new AgreementDialog.OnDisagreeListener() {
            @Override
            public void onDisagree() {
                dialog.dismiss();
                serviceAgreementCheckBox.setChecked(false);
            }
        });
        dialog.setOnAgreeListener(new AgreementDialog.OnAgreeListener() {
            @Override
            public void onAgree() {
                dialog.dismiss();
                serviceAgreementCheckBox.setChecked(true);
            }
        });
        dialog.setAgreed(serviceAgreementCheckBox.isChecked());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // ClickGuard debounces by view ID, so a quick second tap on the same text view is dropped
        // before any dialog opens.
        if (ClickGuard.isRepeatedClick(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.account_tv_service_agreement:
                showServiceAgreement();
                break;
            case R.id.account_tv_privacy_policy:
                showPrivacyPolicy();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_register, container, false);
        rootView.setOnTouchListener(this);
        setupTitleBar(rootView, getString(R.string.regist), 9);
        initViews();
        initData();
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        viewDestroyed = true;
        super.onDestroyView();
    }

    /**
     * Enabling restores the selector drawable and disabling swaps it for a flat color; setEnabled
     * is what actually blocks clicks.
     */
    private void setRegisterEnabled(boolean enabled) {
        if (enabled) {
            registerButton.setBackground(getResources().getDrawable(R.drawable.selector_bt_topreview));
        } else {
            registerButton.setBackgroundColor(getResources().getColor(R.color.general_btn_unusable_bg));
        }
        registerButton.setEnabled(enabled);
    }

    private void setListeners() {
        freeLoginButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                loginWithoutAccount();
            }
        });
        registerButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                doRegister();
            }
        });
        // The button is hidden, but the listener stays attached. It opens the policy URL with
        // ACTION_VIEW, and a failure to start the activity, such as no app handling the URL, is
        // caught and printed.
        policyButton.setVisibility(View.GONE);
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) return;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.prevacy_policy_url)));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        serviceAgreementText.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        // Each checkbox sets the register state on its own, so the button follows whichever box
        // changed last rather than requiring both to be checked.
        serviceAgreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setRegisterEnabled(true);
                } else {
                    setRegisterEnabled(false);
                }
            }
        });
        privacyPolicyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setRegisterEnabled(true);
                } else {
                    setRegisterEnabled(false);
                }
            }
        });
    }

    /**
     * Builds text/<language>/<name>.html; for example, language "en" and "ServiceAgreement" give
     * text/en/ServiceAgreement.html. It returns an empty string when detached and null on any
     * IOException, including a file missing for that language.
     */
    private String readAssetHtml(String fileName) {
        if (getActivity() == null) {
            return "";
        }
        String language = LanguageUtils.getLanguage();
        try {
            String dirPath = "text" + File.separator + language;
            String fpath = dirPath + File.separator + fileName + ".html";
            InputStream inputStream = getActivity().getAssets().open(fpath);
            byte buffer[] = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String content;
            // Arabic documents are stored in UTF-16, all others in UTF-8
            if (language.equals("ar")) {
                content = new String(buffer, "unicode");
            } else {
                content = new String(buffer, "utf-8");
            }
            return content;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
