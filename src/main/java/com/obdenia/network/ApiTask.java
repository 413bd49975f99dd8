/*
 * Runs one ApiRequest on an AsyncTask background thread, retrying failed attempts, while an
 * animated progress dialog covers the screen, then hands the JSON result to overridable success
 * and error handlers on the main thread. onPreExecute shows the dialog and starts the "in"
 * animation. The animation end listeners then restart the spin animation until
 * m_hideProgressRequested is set, and at that point the "out" animation runs and dismisses the
 * dialog. doInBackground sets that flag when the request ends and blocks on m_lock until onDismiss
 * clears m_progressDialog, so onPostExecute only runs once the dialog is gone.
 */
package com.obdenia.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract, so it is used through subclasses, which can set the protected flags before
 * execute() and override the processSuccessOnMainThread and processErrorOnMainThread hooks.
 */
public abstract class ApiTask extends AsyncTask<Void, Void, JSONObject> {
    private final String TAG = "ApiTask";
    /**
     * Loaded once in init. Their end listeners chain in, then spin, then spin again, so the dialog
     * keeps animating until a hide is requested.
     */
    protected Animation m_inAnimation;
    protected Animation m_spinAnimation;
    
    protected ApiRequest m_apiRequest;
    protected Context m_context;
    /**
     * Null whenever no dialog is up, and the background thread waits for that. The dismiss
     * listener and the failure path of showProgressDialog both clear it under m_lock and signal
     * the condition.
     */
    protected Dialog m_progressDialog;
    /**
     * When false, no dialog is created, m_progressDialog stays null and waitForProgressDialog
     * returns at once.
     */
    protected boolean m_showProgressDialog = true;
    protected String m_progressText;
    protected boolean m_toastMessageAutomatically = true;
    /**
     * Created by the no-argument Handler constructor in init, so it posts to the looper of the
     * thread that constructs the task. Retry toasts and the out animation reach the UI through it.
     */
    protected Handler m_handler;
    /**
     * Suppresses the toasts from the error and success handlers only; retry toasts in
     * doInBackground ignore it.
     */
    protected boolean m_silent = false;

    /**
     * m_lock and its condition hand the dialog's lifetime from the UI thread to the waiting
     * background thread.
     */
    private final Lock m_lock = new ReentrantLock();
    private final Condition m_progressDialogCondition = m_lock.newCondition();
    /**
     * Volatile because the background thread or cancel() writes it while animation callbacks on
     * the UI thread read it.
     */
    private volatile boolean m_hideProgressRequested = false;

    public ApiTask(Context context, String method) {
        m_context = context;
        m_apiRequest = new ApiRequest(method);
        init(context);
    }
    public ApiTask(Context context, String method, String server, String accessKey) {
        m_context = context;
        m_apiRequest = new ApiRequest(method, server, accessKey);
        init(context);
    }
    /**
     * Called from both constructors. Because of new Handler(), it has to run on a thread with a
     * Looper.
     */
    protected void init(Context context) {
        m_inAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_in);
        m_inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Checked only when an animation pass ends, so a hide requested mid-pass takes
                // effect after the current in or spin cycle finishes.
                if (m_hideProgressRequested) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            spinProgressDialogOut();
                        }
                    });
                } else {
                    View view = m_progressDialog.findViewById(R.id.progress_dialog);
                    view.startAnimation(m_spinAnimation);
                }
            }
        });
        m_spinAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_spin);
        m_spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting m_spinAnimation from its own end callback is what makes the spin loop
                // until a hide is requested.
                if (m_hideProgressRequested) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            spinProgressDialogOut();
                        }
                    });
                } else {
                    View view = m_progressDialog.findViewById(R.id.progress_dialog);
                    view.startAnimation(m_spinAnimation);
                }
            }
        });
        // Set after the listeners are attached. This still works because those listeners only fire
        // after onPreExecute starts the first animation.
        m_handler = new Handler();
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (m_showProgressDialog) {
            showProgressDialog(m_context);
        }
    }
    @Override
    protected JSONObject doInBackground(Void... params) {
        // Stays null if every attempt throws or no attempt is made, and onPostExecute reports that
        // as a generic error.
        JSONObject response = null;
        try {
            boolean firstTry = true;
            // The value is the total number of attempts. With 3: the first failure toasts the
            // first-time message, the count goes to 2 and the thread sleeps; the second failure
            // leaves 1 and sleeps; the third reaches 0 and rethrows. If the value is 0 or less,
            // the loop never runs.
            int retryCount = Consts.getApiRetryCount();
            while (retryCount > 0) {
                try {
                    response = m_apiRequest.execute(m_context);
                    break;
                }
                catch (Exception ex) {
                    LLLog.e(TAG, m_apiRequest.getMethod() + " execution exception, will retry " + retryCount + " more times", ex);
                    if (firstTry) {
                        firstTry = false;
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = m_context.getResources().getString(R.string.retrying_api_first_time);
                                toast(message);
                            }
                        });
                    } else if (retryCount % 5 == 0) {
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = m_context.getResources().getString(R.string.retrying_api);
                                toast(message);
                            }
                        });
                    }
                    retryCount--;
                    if (retryCount == 0) {
                        // Rethrowing on the last failure skips the final sleep and lands in the
                        // outer catch, which only logs, so response stays null.
                        throw ex;
                    }
                    // If cancel(true) interrupts this sleep, the InterruptedException also ends in
                    // the outer catch.
                    Thread.sleep(Consts.getApiRetryDelayMs());
                }
            }
        }
        catch (Exception ex) {
            LLLog.e(TAG, ex);
        }
        finally {
            // Runs on success, failure and interruption alike. It flags the hide, then blocks this
            // thread until the dialog is dismissed, so results are never delivered while the
            // dialog is still showing.
            hideProgressDialog();
            waitForProgressDialog();
        }
        
        return response;
    }
    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (result != null) {
            try {
                // Any top-level "error" key marks failure. If its value is not a JSON object,
                // getJSONObject throws and the catch reports a generic error.
                boolean hasError = result.has("error");
                if (hasError) {                
                    JSONObject errorJSON = result.getJSONObject("error");
                    processErrorOnMainThread(errorJSON);
                } else {
                    processSuccessOnMainThread(result);
                }
            }
            catch (JSONException ex) {
                processErrorOnMainThread(null);
                LLLog.e(TAG, ex);
            }
        } else {
            processErrorOnMainThread(null);
        }
    }
    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so
        // cancellation reports like a failed request.
        super.onCancelled();
        processErrorOnMainThread(null);
    }

    /**
     * Uses LuckyActivity's own toast when the context is one, a short Toast otherwise, and does
     * nothing with a null context.
     */
    protected void toast(String message) {
        if (m_context != null) {
            if (m_context instanceof LuckyActivity) {
                ((LuckyActivity)m_context).toast(message);
            } else {
                Toast.makeText(m_context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Shows the server's "error_message" text when present and not silent, otherwise the generic
     * internet error string. A getString failure is swallowed and falls through to the generic
     * text. For example, {"error_message":"Bad"} toasts "Bad", while {} or null toasts the generic
     * message.
     */
    protected void processErrorOnMainThread(JSONObject errorJSON) {
        boolean specificErrorToasted = false;
        if (errorJSON != null) {
            try {
                boolean hasErrorMessage = errorJSON.has("error_message");
                if (hasErrorMessage && !m_silent) {
                    String errorMessage = errorJSON.getString("error_message");
                    toast(errorMessage);
                    specificErrorToasted = true;
                }
            }
            catch (JSONException ex) {
            }
        }
        if (!specificErrorToasted && !m_silent) {
            String generalErrorMessage = m_context.getResources().getString(R.string.internet_error_message);
            toast(generalErrorMessage);
        }
    }
    protected void processSuccessOnMainThread(JSONObject json) {
        if (!m_silent && m_toastMessageAutomatically) {
            // The null fallback plus the trim check mean a missing, empty or whitespace-only
            // "message" produces no toast.
            String message = json.optString("message", null);
            if (message != null && message.trim().length() > 0) {
                toast(message);
            }
        }
    }
    
    protected void showProgressDialog(final Context context) {
        try {
            m_progressDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            m_progressDialog.setContentView(R.layout.api_task_progress_dialog);
            // Cancelling the dialog (for example with Back) finishes the hosting activity rather
            // than only closing the dialog.
            m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (context instanceof Activity) {
                        ((Activity)context).finish();
                    }
                }});
            m_progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    m_lock.lock();
                    try {
                        // Clearing the field here is what releases the background thread blocked
                        // in waitForProgressDialog.
                        m_progressDialog = null;
                        m_progressDialogCondition.signalAll();
                    }
                    finally {
                        m_lock.unlock();
                    }
                }
            });
            // show() and the signal happen under the lock, so the waiting thread re-checks the
            // field consistently.
            m_lock.lock();
            try {
                m_progressDialog.show();
                m_progressDialogCondition.signalAll();
            }
            finally {
                m_lock.unlock();
            }
            View view = m_progressDialog.findViewById(R.id.progress_dialog);
            // The end of this animation starts the spin loop, or goes straight to the out
            // animation if a hide was already requested.
            view.startAnimation(m_inAnimation);
        } catch (Exception ex) {
            // Resetting the field under the lock keeps the background thread from waiting on a
            // dialog that never appeared.
            LLLog.e(TAG, "Could not display error dialog", ex);
            m_lock.lock();
            try {
                m_progressDialog = null;
                m_progressDialogCondition.signalAll();
            }
            finally {
                m_lock.unlock();
            }
        }
    }
    protected void waitForProgressDialog() {
        m_lock.lock();
        try {
            // The loop re-checks after every wake-up. An interrupt logs and returns even if the
            // dialog is still up.
            while (m_progressDialog != null) {
                m_progressDialogCondition.await();
            }
        }
        catch (InterruptedException ex) {
            LLLog.e(TAG, ex);
        }
        finally {
            m_lock.unlock();
        }
    }
    /**
     * Flags the hide before cancel(true), which interrupts the background thread, so the dialog
     * still animates out and dismisses.
     */
    public void cancel() {
        hideProgressDialog();
        cancel(true);
    }
    /**
     * Only sets the flag; the dialog actually closes after the next in or spin animation end.
     */
    protected void hideProgressDialog() {
        m_hideProgressRequested = true;
    }
    /**
     * Does nothing if the dialog is already gone. Otherwise it plays the out animation and
     * dismisses in its end callback, which triggers the dismiss listener.
     */
    protected void spinProgressDialogOut() {
        if (m_progressDialog != null) {
            Animation springOut = AnimationUtils.loadAnimation(m_context, R.anim.progress_out);
            springOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        m_progressDialog.dismiss();
                    } catch (Exception ex) {
                        LLLog.e(TAG, ex);
                    }
                }
            });
            View view = m_progressDialog.findViewById(R.id.progress_dialog);
            view.startAnimation(springOut);
        }
    }   
}
