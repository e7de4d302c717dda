/*
 * Builds a modal dialog on BaseSelectView that shows one of two forms, chosen by the entry point
 * called: a reviewer identity form (showIdentityView) or a remote sign-in form (showSignIn). Each
 * form inflates a layout, gives its ScrollView phone or tablet side margins, prefills fields from
 * the "ShareReviewModule" preferences and enables the confirm button only while the required
 * fields are non-empty. Confirming identity validates the email, saves every field and reports
 * onResult4(1). Confirming sign-in checks the connection on the private worker thread, and a
 * Handler on the creating thread saves credentials and reports onResult4(3), or reports
 * onDismissed(4).
 */
package com.ralderia.module.sharedreview;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.readdle.PDFExpert5.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareReviewIdentityDialog extends BaseSelectView {
    /**
     * Identity values held between the text watchers and the confirm callback; loaded from
     * preferences when the identity form is built and written back only after a valid confirm.
     */
    private String reviewerId;
    private String reviewTitle;
    private String reviewOrgName;
    private String reviewOrgUnit;
    private String reviewEmail;
    /**
     * Remote service used by the sign-in form; its concrete type, SmbFileSystem or SharePoint,
     * picks which preference keys hold the user name and password.
     */
    private RemoteFileSystem shareService;
    private View contentView;
    private String serverAddress;
    /**
     * Credentials typed into the sign-in form; loginPassword is never loaded from preferences, so
     * it stays null until the password field is edited.
     */
    private String loginUser;
    private String loginPassword;
    private ResultListener resultListener;
    private DismissListener dismissListener;
    /**
     * Background thread that runs the sign-in connection check; the field initializer creates it
     * before the constructor body starts it.
     */
    private HandlerThread workerThread = new HandlerThread("srFragmentDlg");
    private Handler workerHandler;
    /**
     * Spinner shown while the sign-in check runs; the result Handler dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Starts the worker thread before taking its Looper, because getLooper needs a started thread
     * to return one.
     */
    public ShareReviewIdentityDialog(Context context, int theme) {
        super(context, theme);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Builds the identity form; the watchers are attached only after the fields are prefilled, so
     * the setText calls do not fire them and the preference values stay in the fields.
     */
    private void initIdentityView(){
        contentView = View.inflate(AppCore.getInstance().getAppContext(),
                AppResource.getId(AppResource.R2.layout, "rv_sharereview_identity", R.layout._30500_rv_sharereview_identity), null);
        ScrollView scv_pv = (ScrollView) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_sharereview_identity_ly", R.id.rv_sharereview_identity_ly));

        // Full width and wrapping height, with only left and right margins taken from the pad or
        // phone dimension resources.
        LinearLayout.LayoutParams pParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (AppCore.getInstance().getDisplay().isPad()) {
            pParam.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_pad", AppResource.getId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0,
                    AppResource.getDimensionPixelSize("ux_horz_right_margin_pad", AppResource.getId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
        } else {
            pParam.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_phone", AppResource.getId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0,
                    AppResource.getDimensionPixelSize("ux_horz_right_margin_phone", AppResource.getId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
        }

        scv_pv.setLayoutParams(pParam);

        final EditText editTextName = (EditText) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_shareview_identity_editText_name", R.id.rv_shareview_identity_editText_name));
        final EditText editTextTitle = (EditText) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_shareview_identity_editText_title", R.id.rv_shareview_identity_editText_title));
        final EditText editTextOName = (EditText) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_shareview_identity_editText_oname", R.id.rv_shareview_identity_editText_oname));
        final EditText editTextOUnit = (EditText) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_shareview_identity_editText_ounit", R.id.rv_shareview_identity_editText_ounit));
        final EditText editTextEmail = (EditText) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_shareview_identity_editText_email", R.id.rv_shareview_identity_editText_email));

        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitleText(AppResource.getString(AppCore.getInstance().getAppContext(), "rv_sharereview_identity_dgtitle", R.string.rv_sharereview_identity_dgtitle));
        setBackButtonVisibility(8);
        // The value 5 combines the two ids that onResult tests below, 4 for confirm and 1 for
        // cancel; confirm starts disabled.
        setButtons(5L);
        setButtonEnable(false, 4L);

        reviewerId = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "ReviewerID", "");
        reviewEmail = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "ReviewEmail", "");
        // Only the stored id is checked here, so a saved id with an empty saved email still leaves
        // confirm enabled until either field is edited.
        if (reviewerId.length() > 0) {
            setButtonEnable(true, 4L);
        }
        reviewTitle = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "ReviewTitle", "");
        reviewOrgName = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "ReviewOName", "");
        reviewOrgUnit = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "ReviewOUnit", "");

        editTextName.setText(reviewerId);
        editTextEmail.setText(reviewEmail);
        editTextTitle.setText(reviewTitle);
        editTextOName.setText(reviewOrgName);
        editTextOUnit.setText(reviewOrgUnit);

        editTextName.requestFocus();
        AppUtil.showSoftInput2(editTextName);

        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Confirm is enabled only when both id and email are non-empty; title and
                // organisation fields are optional and have no watcher.
                reviewerId = s.toString();
                if (reviewerId != null && reviewEmail != null && reviewerId.length() > 0 && reviewEmail.length() > 0) {
                    setButtonEnable(true, 4L);
                } else {
                    setButtonEnable(false, 4L);
                }
            }
        });
        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The email is kept untrimmed while typing; the trim happens only on confirm, so a
                // field holding only spaces still enables the button.
                reviewEmail = s.toString();
                if (reviewerId != null && reviewEmail != null && reviewerId.length() > 0 && reviewEmail.length() > 0) {
                    setButtonEnable(true, 4L);
                } else {
                    setButtonEnable(false, 4L);
                }
            }
        });
        setListener(new DialogCallback() {

            @Override
            public void onResult(long which) {
                if(which == 4L){
                    // The trimmed email is stored back, so the saved value and the author string
                    // never carry surrounding spaces.
                    reviewEmail = reviewEmail.trim();
                    // An invalid email shows a toast and leaves the dialog open with nothing
                    // saved.
                    if (!isValidEmail(reviewEmail)) {
                        AppCore.getInstance().getToast().showToast(AppResource.getId(AppResource.R2.string, "rv_sharereview_toast_emailstring", R.string.rv_sharereview_toast_emailstring), Toast.LENGTH_SHORT);
                    }else{
                        // Title and organisation fields are read directly from their EditTexts at
                        // confirm time, because they have no watchers to keep the fields current.
                        reviewTitle = editTextTitle.getText().toString();
                        reviewOrgName = editTextOName.getText().toString();
                        reviewOrgUnit = editTextOUnit.getText().toString();
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "ReviewerID", reviewerId);
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "ReviewTitle", reviewTitle);
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "ReviewOName", reviewOrgName);
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "ReviewOUnit", reviewOrgUnit);
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "ReviewEmail", reviewEmail);
                        // The author string is set only while a document is open; for id Kim and
                        // email E it becomes "Kim(E)".
                        if(AppCore.getInstance().getReadModule().getDocViewer().getDoc() != null) {
                            AppCore.getInstance().getSettings().setAuthor(reviewerId + "(" + reviewEmail + ")");
                        }
                        // Dismisses before notifying, so the listener sees the dialog already
                        // closed.
                        dismiss();
                        if (resultListener != null) {
                            resultListener.onResult4(1);
                        }
                    }
                }else if(which == 1L){
                    // Cancelling clears the author setting but leaves the stored identity
                    // preferences untouched.
                    AppCore.getInstance().getSettings().setAuthor("");
                    dismiss();
                    if (dismissListener != null) {
                        dismissListener.onDismissed(2);
                    }
                }
            }

            @Override
            public void onBackClick() {

            }
        });

        // The form can be closed only through its buttons, neither by back nor by touching
        // outside.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
    /**
     * The local part allows letters, digits, underscore, hyphen and dot; the domain is either a
     * bracketed run of three dotted 1-3 digit groups or one or more dot-ended labels, followed by
     * 2-4 letters or 1-3 digits and an optional closing bracket. A domain with no dot therefore
     * fails.
     */
    private boolean isValidEmail(String email) {
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

        // The pattern is compiled again on each call; matches() requires the whole string to fit,
        // not just a substring.
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }
    /**
     * Builds the sign-in form; it reads serverAddress and shareService, so showSignIn sets both
     * before calling this.
     */
    private void initSignInView() {
        contentView = View.inflate(AppCore.getInstance().getAppContext(),
                AppResource.getId(AppResource.R2.layout, "rv_sharereview_sr", R.layout._30500_rv_sharereview_sr), null);

        TextView editTextServer = (TextView) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_sharereview_sr_editText_server", R.id.rv_sharereview_sr_editText_server));
        editTextServer.setText(serverAddress);
        final EditText editTextUser = (EditText) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_sharereview_sr_editText_user", R.id.rv_sharereview_sr_editText_user));
        final EditText editTextPasswd = (EditText) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_sharereview_sr_editText_passwd", R.id.rv_sharereview_sr_editText_passwd));
        // For any other service type loginUser keeps whatever value it already held.
        if (shareService instanceof SmbFileSystem){
            loginUser = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "SMB_User", "");
        }else if (shareService instanceof SharePoint){
            loginUser =  AppCore.getInstance().getPreferences().getString("ShareReviewModule", "SHP_User", "");
        }
        editTextUser.setText(loginUser);

        // With a remembered user the password field takes focus, otherwise the user field does.
        if (loginUser.length() > 0) {
            editTextPasswd.requestFocus();
            AppUtil.showSoftInput2(editTextPasswd);
        } else {
            editTextUser.requestFocus();
            AppUtil.showSoftInput2(editTextUser);
        }

        ScrollView scv_pv = (ScrollView) contentView.findViewById(AppResource.getId(AppResource.R2.id, "rv_sharereview_sr_ly", R.id.rv_sharereview_sr_ly));

        LinearLayout.LayoutParams pParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (AppCore.getInstance().getDisplay().isPad()) {
            pParam.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_pad", AppResource.getId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0,
                    AppResource.getDimensionPixelSize("ux_horz_right_margin_pad", AppResource.getId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
        } else {
            pParam.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_phone", AppResource.getId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0,
                    AppResource.getDimensionPixelSize("ux_horz_right_margin_phone", AppResource.getId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
        }

        scv_pv.setLayoutParams(pParam);

        editTextUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both credential watchers enable confirm only when user and password are
                // non-empty, and since the password starts null, confirm stays disabled until the
                // password is typed.
                if (s == null) {
                    return;
                }
                loginUser = s.toString();
                if (loginUser != null && loginPassword != null && loginUser.length() > 0 && loginPassword.length() > 0) {
                    setButtonEnable(true, 4L);
                } else {
                    setButtonEnable(false, 4L);
                }
            }
        });
        editTextPasswd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) {
                    return;
                }
                loginPassword = s.toString();
                if (loginUser != null && loginPassword != null && loginUser.length() > 0 && loginPassword.length() > 0) {
                    setButtonEnable(true, 4L);
                } else {
                    setButtonEnable(false, 4L);
                }
            }
        });

        // Created with no Looper argument, so it belongs to the thread that builds the form, and
        // the worker's result is handled there. Because the confirm callback also runs on that
        // thread, the message is handled only after progressDialog has been assigned.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                super.handleMessage(msg);
                // Fields are re-enabled on every outcome, undoing the disabling done when confirm
                // was pressed.
                editTextUser.setEnabled(true);
                editTextUser.requestFocus();
                AppUtil.showSoftInput2(editTextUser);
                editTextPasswd.setEnabled(true);
                // arg1 carries the worker's code: 0 when the connection check passes, 1 when
                // checkConnection returns false, -1 when no network is available.
                if (msg.arg1 == 0) { // ok
                    if (shareService instanceof SmbFileSystem){
                        // Credentials are persisted only after a successful check, under keys
                        // chosen by the service type.
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "SMB_User", loginUser);
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "SMB_Passwd", loginPassword);
                    }else if (shareService instanceof SharePoint){
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "SHP_User", loginUser);
                        AppCore.getInstance().getPreferences().putString("ShareReviewModule", "SHP_Passwd", loginPassword);
                    }

                    dismiss();
                    if (resultListener != null) {
                        resultListener.onResult4(3);
                    }
                } else if (msg.arg1 == 1) { //wrong username or password
                    // Clearing the password fires its watcher, which sets loginPassword to "" and
                    // disables confirm until a new password is typed.
                    editTextUser.setText(loginUser);
                    editTextPasswd.setText("");
                    editTextPasswd.requestFocus();
                } else if (msg.arg1 < 0) { //connection fail
                    // A connection failure closes the form and reports it through the same code 4
                    // as a cancel.
                    dismiss();
                    AppCore.getInstance().getToast().showToast(AppResource.getId(AppResource.R2.string, "rv_sharereview_toast_internetdisable", R.string.rv_sharereview_toast_internetdisable), Toast.LENGTH_SHORT);
                    if (dismissListener != null) {
                        dismissListener.onDismissed(4);
                    }
                }
            }
        };

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread: the network test comes first, so checkConnection is
                // called only while a network is available.
                int result = 0;
                if (!AppUtil.isNetworkAvailable(AppCore.getInstance().getAppContext())) {
                    result = -1;
                } else if (!shareService.checkConnection()) {
                    result = 1;
                }
                // Only arg1 is set; the Handler reads nothing else from the message.
                Message m = new Message();
                m.arg1 = result;
                handler.sendMessage(m);
            }
        };
        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackButtonVisibility(8);
        setTitleText(AppResource.getString(AppCore.getInstance().getAppContext(), "rv_sharereview_sr_dgtitle", R.string.rv_sharereview_sr_dgtitle));
        // Same button set as the identity form, 4 for sign in and 1 for cancel, with confirm
        // starting disabled.
        setButtons(5L);
        setButtonEnable(false, 4L);
        setListener(new DialogCallback() {

            @Override
            public void onResult(long which) {
                if(which == 4L){
                    // Fields are locked while the check runs so the credentials given to
                    // setCredentials cannot change mid-attempt.
                    editTextUser.setEnabled(false);
                    editTextPasswd.setEnabled(false);
                    shareService.setCredentials(loginUser, loginPassword);
                    // Each attempt gives the service a fresh value from PdfUtil.randomUuid before
                    // the check is queued.
                    shareService.setServerName(PdfUtil.randomUuid(null));
                    workerHandler.post(r);
                    progressDialog = new ProgressDialog(AppCore.getInstance().getReadModule().getMainFrame().getActivity());
                    progressDialog.setMessage(getContext().getString(AppResource.getId(AppResource.R2.string, "cloud_login", R.string.cloud_login)));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // The spinner can be cancelled by the user, but that neither stops the worker
                    // nor keeps the result Handler from running.
                    progressDialog.setCancelable(true);
                    progressDialog.setIndeterminate(false);
                    progressDialog.show();
                }else if(which == 1L){
                    // removeCallbacks drops only a check still waiting in the queue; one already
                    // running still posts its result, which the Handler then handles.
                    workerHandler.removeCallbacks(r);
                    dismiss();
                    if (dismissListener != null) {
                        dismissListener.onDismissed(4);
                    }
                }
            }

            @Override
            public void onBackClick() {

            }
        });

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Builds the identity form into this dialog.
     */
    public void showIdentityView(){
        initIdentityView();
    }

    /**
     * Stores the server address shown read-only and the service used for the check, then builds
     * the sign-in form.
     */
    public void showSignIn(String server, RemoteFileSystem smfs){
        serverAddress = server;
        shareService = smfs;
        initSignInView();
    }

    /**
     * Receives the success codes: 1 after an identity confirm, 3 after a successful sign-in.
     */
    public interface ResultListener {
        void onResult4(int flag);
    }

    /**
     * Receives the close codes: 2 after an identity cancel, 4 after a sign-in cancel or connection
     * failure.
     */
    public interface DismissListener {
        void onDismissed(int which);
    }
}
