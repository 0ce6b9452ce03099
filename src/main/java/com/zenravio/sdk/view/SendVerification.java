/*
 * A login view takes the SMS verification code for a phone number, limits resending with a
 * countdown and logs in through two server requests. It must be created with a LoginActivity as
 * its context, because init casts the context. Each time the view becomes visible it clears the
 * code and starts a 60-second countdown on handler; hiding or detaching the view removes the
 * pending tick. A completed code triggers do_phoneLogin (message 4001), and a reply with code 200
 * passes its attach to do_phoneLogin_step2 (message 2012). That step hands the returned username
 * and password to loginSuccessSocket. The resend link sends message 4000 for nowPhone.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenravio.caui.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.RegUtil;
import com.zenravio.sdk.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import platform.network.MessageCallback;
import platform.network.MessageManager;

public class SendVerification  extends FrameLayout implements View.OnClickListener{
    VerificationCodeInput verificationCodeInput;
    TextView txtView_resend;
    ImageView imageView_back;
    ImageView imageView_close;
    private LoginActivity loginActivity;
    private ViewManager manager;
    private TextView textView_nowPhone;

    /**
     * Seconds that must pass before the resend link is enabled again.
     */
    public static final int  INIT_DOWNCOUNT = 60;
    /**
     * Decremented once per tick by runnable, and reset to INIT_DOWNCOUNT on becoming visible and
     * on each resend.
     */
    int downcount = INIT_DOWNCOUNT;
    String verifyCode = "";
    String nowPhone = "";
    public SendVerification(@NonNull Context context) {
        super(context);
        init();
    }

    public SendVerification(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SendVerification(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /**
     * All countdown ticks are posted and removed through this one handler, so
     * removeCallbacks(runnable) cancels any pending tick.
     */
    Handler handler = new Handler();
    // Counts down once per second until the code may be resent
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The link stays unclickable while counting and becomes clickable only when the count
            // reaches zero.
            txtView_resend.setClickable(false);
            downcount --;
            txtView_resend.setText(downcount+"S后重新发送");
            Log.i(LoginActivity.TAG,""+downcount);
            // Example: starting from 60, the first tick a second later shows 59, and the sixtieth
            // tick reaches 0, shows the resend text and posts nothing more.
            if(downcount == 0){//reset
                txtView_resend.setText("重新发送验证码");
                txtView_resend.setClickable(true);
                txtView_resend.setTextColor(getResources().getColor(R.color.focus));
                // Drops any other pending posting of this runnable, so nothing keeps ticking after
                // the reset.
                handler.removeCallbacks(this);
            }else{
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_send_verfication_login, this);
        // Throws ClassCastException if the view is inflated in any context other than a
        // LoginActivity.
        loginActivity = (LoginActivity) getContext();
        manager = ViewManager.getInstance(loginActivity);
        verificationCodeInput = findViewById(R.id.verificationCodeInput);
        txtView_resend = findViewById(R.id.text_sendveri_resend);
        txtView_resend.setOnClickListener(this);
        imageView_back = findViewById(R.id.image_sendveri_back);
        imageView_close = findViewById(R.id.image_sendveri_close);
        textView_nowPhone = findViewById(R.id.text_sendveri_phone);
        imageView_back.setOnClickListener(this);
        imageView_close.setOnClickListener(this);
        verificationCodeInput.setOnCompleteListener(new VerificationCodeInput.Listener() {
            @Override
            public void onComplete(String code) { //当验证码全部填写后的回调事件
                verifyCode = code;
                LogUtil.info(LoginActivity.TAG,"verifyCode:"+verifyCode);
                // Login starts as soon as the last digit is entered, using whatever phone was set
                // through setNowPhone.
                do_phoneLogin();
            }
        });
        // Resending is disabled from construction until a countdown finishes.
        txtView_resend.setClickable(false);
    }

    public void setNowPhone(String nowPhone){
        this.nowPhone = nowPhone;
        // Prefixing "" means a null phone is displayed as the text "null".
        textView_nowPhone.setText(""+nowPhone);
    }

    @Override
    public void setVisibility(int visibility){
        super.setVisibility(visibility);
        if(visibility == View.VISIBLE) {
            // Each time the view is shown, any old code is cleared and the full 60-second wait
            // restarts.
            resetCodeInput();
            downcount = INIT_DOWNCOUNT;
            txtView_resend.setText(downcount+"S后重新发送");
            txtView_resend.setTextColor(Color.parseColor("#BBBBBB"));
            LogUtil.info(LoginActivity.TAG, "sendverication visibility:" + visibility);
            handler.postDelayed(runnable, 1000);
        }else
            handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        LogUtil.info(LoginActivity.TAG,"onDetachedFromWindow: sendverification");
        // Stops the countdown so ticks do not keep updating a detached view.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == txtView_resend.getId()){
            LogUtil.info(LoginActivity.TAG,"textView resend");
            // Reached only after the countdown has ended, since run keeps the link unclickable
            // until then.
            resendVerifyCode(view);
        }else if(view.getId() == imageView_back.getId()){
            // Back returns to the previous view in the ViewManager; close clears all views and
            // finishes the login activity.
            manager.popView();
        }else if(view.getId() == imageView_close.getId()){
            manager.clear();
            loginActivity.finish();
        }
    }

    public void resendVerifyCode( View view){
        // The countdown restarts before the phone is validated, so an invalid number still imposes
        // a new 60-second wait.
        downcount = INIT_DOWNCOUNT;
        txtView_resend.setText(downcount+"S后重新发送");
        txtView_resend.setTextColor(Color.parseColor("#BBBBBB"));
        handler.postDelayed(runnable, 1000);

        // An invalid number shows a toast and sends no request.
        if(!RegUtil.pattern_mobile(nowPhone)){
            String toastText = CAConstants.getString(loginActivity, "sdk_tip_mReg_phone", "string");
            ToastUtil.show(getContext(),toastText,0);
            return;
        }
        loginActivity.show_popwindow(view);
        // Rebuilds Http_CA.params from the "args" array kept in NPCSdkManager's stackMap before
        // its values are read.
        Http_CA.initparams((String[]) NPCSdkManager.getInstance().stackMap.get("args"));
        // Order sent: appid, agent, channel, model, the phone number and the fixed value 2012.
        final Object params[] = {Http_CA.params.get("appid"),Http_CA.params.get("agent")
                ,Http_CA.params.get("channel"),Http_CA.params.get("model"),nowPhone,2012};

        // On error 200 the reply's msg is toasted whatever its code, and the early return skips
        // dealError; every other result goes to dealError, after the socket is restarted when the
        // error is -20.
        MessageManager.getInstance().waitMessage(4000, params, new MessageCallback() {
            @Override
            public void operate(int socketID, int error, Object data) {
                loginActivity.close_popwindow();
                if(error == 200){
                    try {
                        JSONObject json = new JSONObject((String) data);
                        String code = json.getString("code");
                        final String info = json.getString("msg");
                        loginActivity.runInThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(loginActivity,""+info,0);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }else if(error == -20){
                    MessageManager.getInstance().restatSocket();
                }
                loginActivity.dealError(socketID,error,(String)data);

            }
        });
    }

    private void do_phoneLogin(){
        loginActivity.show_popwindow(this);
        Http_CA.initparams((String[]) NPCSdkManager.getInstance().stackMap.get("args"));
        final Object params[] = {Http_CA.params.get("appid"),Http_CA.params.get("agent")
                ,Http_CA.params.get("channel"),Http_CA.params.get("model"),nowPhone,verifyCode,"","codeLogin"};

        // Sends the phone, the entered code, an empty string and "codeLogin" after the four
        // Http_CA values.
        MessageManager.getInstance().waitMessage(4001, params, new MessageCallback() {
            @Override
            public void operate(int socketID, int error, Object data) {
                loginActivity.close_popwindow();
                String tip = null;
                if(error == 200){
                    try{
                        JSONObject json = new JSONObject((String) data);
                        int code = json.getInt("code");
                        String attach = json.getString("attach");
                        // The code inside the JSON is separate from the transport result in error;
                        // only code 200 continues to step two, with the reply's attach value.
                        if(code != 200){
                            LogUtil.info(LoginActivity.TAG,tip+"");
                            tip = json.getString("msg");
                        }else{//success
                            // phone login step2
                            do_phoneLogin_step2(nowPhone,verifyCode,attach);
                        }
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{ //failed
                    // Clears the entered code after a failed request so the user can type it
                    // again.
                    resetCodeInput();
                }
                // Runs after either branch. On -20 the socket is restarted and a timeout text is
                // shown. For any other result the msg is read again from data and overwrites tip,
                // so a msg is toasted even after a successful step one.
                if( error == -20){
                    MessageManager.getInstance(null).restatSocket();
                    tip = "请求超时， 请稍后再试";
                }else{
                    try{
                        JSONObject json = new JSONObject((String) data);
                        LogUtil.info(LoginActivity.TAG,tip+"");
                        tip = json.getString("msg");
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The toast is posted through runInThread, as other UI updates from these
                // callbacks are.
                if(tip!=null){
                    final String toastMessage = tip;
                    loginActivity.runInThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(loginActivity,""+toastMessage,0);
                        }
                    });

                }

            }
        });
    }

    private void do_phoneLogin_step2(final String mobile, String code,String attach) {
        loginActivity.show_popwindow(this);
        Http_CA.initparams((String[]) NPCSdkManager.getInstance().stackMap.get("args"));
        final Object params[] = {Http_CA.params.get("appid"), Http_CA.params.get("agent"), Http_CA.params.get("channel")
                , mobile, code, attach};
        // Step two sends appid, agent, channel, the phone, the code and the attach value returned
        // by step one.
        MessageManager.getInstance().waitMessage(2012, params, new MessageCallback() {
            @Override
            public void operate(int socketID, int error, Object data) {
                loginActivity.close_popwindow();
                String tip = null;
                if (error == 200) {
                    // 登录游戏
                    try {
                        JSONObject json = new JSONObject((String) data);
                        json = json.getJSONObject("extra");
                        String userName = json.getString("username");
                        String pwd = json.getString("password");
                        // Passes false, the username, the password, the marker "isVerifyLogin" and
                        // the phone, together with the raw reply.
                        loginActivity.loginSuccessSocket(new Object[]{false, userName, pwd, "isVerifyLogin", mobile}, (String) data);
                    } catch (Exception e) {
                        // A missing extra, username or password key ends up here, and the
                        // exception message becomes the toast.
                        tip = e.getMessage();
                        e.printStackTrace();
                    }
                }else{//验证码错误也刷新
                    resetCodeInput();
                }
                // Unlike the other requests, a -20 here sets the timeout text without restarting
                // the socket. Every other result, including 200, is also passed to dealError.
                if(error == -20){
                    tip = "请求超时，请稍后再试";
                }else {
                    loginActivity.dealError(socketID, error, (String) data);
                }
                if(tip!=null){
                    // Shown directly, not through runInThread as in the other callbacks.
                    ToastUtil.show(loginActivity, tip, 0);
                }
            }
        });
    }

    /**
     * Called from network callbacks as well as from setVisibility, so the input is reached only
     * through loginActivity.runInThread.
     */
    public void resetCodeInput(){
        loginActivity.runInThread(new Runnable() {
            @Override
            public void run() {
                verificationCodeInput.onKeyDelete();
            }
        });
    }
}
