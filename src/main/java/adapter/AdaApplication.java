/*
 * Runs a game inside a full-screen activity. The game's view (AdaContext) draws each frame from a
 * background thread, and an input box, a web page or a video can be laid over it. The show and
 * hide methods post their work to the handler built with the activity, so every overlay change
 * runs on the thread that created the activity. The field showView names the overlay that gets the
 * back key, or null when the game has it. Overlays hand a result back through viewData, and
 * getViewData returns it once and then clears it. Subclasses supply initModule, which runs before
 * the frame loop starts, and getAdaManager.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.net.URLDecoder;

public abstract class AdaApplication extends Activity implements AdaSupport {
    private static String RuleString = "[^\\u0020-\\u007E\\u00A0-\\u00BE\\u2E80-\\uA4CF\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFFEF\\u0080-\\u009F\\u2000-\\u201f\\u0E00-\\u0E80]";
    /**
     * The platform line separator. The input view turns "\n" into it when it opens and turns it
     * back into "\n" on confirm, so the result the game gets uses "\n".
     */
    private static final String LineBreak = System.getProperty("line.separator");
    /**
     * Built as a field, so it is bound to the thread that creates the activity. Every overlay
     * change is posted through it.
     */
    protected Handler handler = new Handler();
    private AdaContext adaContext;
    private PowerManager.WakeLock wakeLock;
    private GameThread gameThread;
    /**
     * The overlay result slot, which the show methods set to null. It becomes the typed or
     * original text for the input view, a decoded non-http link for the web view, or "" when the
     * web view's back button is pressed or a video closes.
     */
    private String viewData;
    /**
     * The overlay that currently takes the back key. The hide methods check it, so a view that is
     * already closed ignores a second hide.
     */
    private View showView;
    private GameWebView webView;
    private GameVideoView videoView;
    private FrameLayout layout;
    private InputView inputView;
    private String originalText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without mounted external storage, only the exit dialog is shown and layout stays null.
        // onResume, onPause and onDestroy test layout for null and then skip their work.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
            cardNotify();
            return;
        }
        
        System.out.println("========================================");
        try {
            // A failure to load the native library is printed and startup goes on.
            System.loadLibrary("gl-android");
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        layout = new FrameLayout(this);
        // requestWindowFeature has to run before setContentView, which is the last step below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "Adapter");
        // The resources are set up before AdaContext is built, and initModule runs before the
        // frame thread starts. Subclass setup is therefore done before the first frameProcess.
        AdaResource.initialize(this);
        adaContext = new AdaContext(this);
        layout.addView(adaContext);
        initModule();
        gameThread = new GameThread();
        gameThread.setPriority(Thread.MAX_PRIORITY);
        gameThread.start();
        // Added after adaContext, so it sits above the game in the FrameLayout. Its constructor
        // has already hidden it.
        inputView = new InputView(this);
        layout.addView(inputView);
        setContentView(layout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the open overlay if there is one. With no overlay it asks whether to quit.
        // The input view takes back earlier, in dispatchKeyEventPreIme.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showView != null)
                return showView.onKeyDown(keyCode, event);
            exitConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (layout != null) {
            // The loop is stopped and joined before the music and the context are torn down, so
            // frameProcess is not running while they are destroyed. System.exit then ends the
            // process.
            gameThread.exitAndWait();
            AdaMusic.destroy();
            adaContext.destroy();
        }
        System.exit(0);
    }
    
    public void onResume() {
        super.onResume();
        if (layout != null) {
            // Without reference counting, one release undoes any number of acquires. onResume can
            // therefore run again after exitConfirm's cancel without piling up holds.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            adaContext.showNotify();
        }
    }
    
    public void onPause() {
        super.onPause();
        if (layout != null) {
            wakeLock.release();
            adaContext.hideNotify();
        }
    }
    
    /**
     * Called on the game thread before each frame. It does nothing here, and subclasses may
     * override it.
     */
    public void beforeFrameProcess() {
        
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Pauses the game (releasing the wake lock and calling hideNotify) before showing a dialog
     * that cannot be cancelled. "No" calls onResume by hand to undo that, and "Yes" finishes the
     * activity, which leads to onDestroy.
     */
    protected void exitConfirm() {
        OnClickListener exit = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        OnClickListener cancel = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onResume();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString("app_info_exit", "string"));
        builder.setPositiveButton(getString("app_info_y", "string"), exit);
        builder.setNegativeButton(getString("app_info_n", "string"), cancel);
        adaContext.skipSwap(2);
        onPause();
        builder.create().show();
    }
    
    /**
     * Runs before layout exists, so its onPause call skips the wake lock and the context. The only
     * button finishes the activity.
     */
    protected void cardNotify() {
        OnClickListener exit = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString("app_info_card", "string"));
        builder.setPositiveButton(getString("app_info_y", "string"), exit);
        onPause();
        builder.create().show();
    }
    
    abstract public void initModule();
    
    abstract public AdaManager getAdaManager(AdaContext adaContext);
    
    /**
     * Looks the resource up by name at run time. getIdentifier returns 0 for an unknown name, and
     * getString(0) then throws Resources.NotFoundException.
     */
    protected String getString(String name, String type) {
        return getString(getResources().getIdentifier(name, type, getPackageName()));
    }

    /**
     * Returns false for every name here. Subclasses may override it.
     */
    public boolean invokeFunction(String name, Object arguments, Object result) {
        return false;
    }
    
    /**
     * Calls beforeFrameProcess and then frameProcess back to back, with no sleep, until running is
     * cleared.
     */
    class GameThread extends Thread {
        private boolean running = true;
        
        public void run() {
            while (running) {
                beforeFrameProcess();
                adaContext.frameProcess();
            }
        }
        
        /**
         * Clears the flag and joins, so the frame that is running finishes before the caller goes
         * on. An exception from join is swallowed.
         */
        public void exitAndWait() {
            try {
                running = false;
                join();
            }
            catch (Exception e) {    }
        }
    }
    
    /**
     * A full-screen text editor with confirm and cancel buttons. hide records the result in
     * viewData.
     */
    class InputView extends LinearLayout implements OnEditorActionListener {
        private EditText editText;
        private Button confirmButton;
        private Button cancelButton;
        private InputMethodManager imm;
        /**
         * The limit measured in the filter's units, where a char above 0xFF counts 2 and any other
         * counts 1.
         */
        private int length;
        
        public InputView(Context context) {
            super(context);
            imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            // showView is set first because hide(2) returns early unless this view is the one
            // shown. That call makes the view GONE and puts showView back to null.
            showView = this;
            setFocusableInTouchMode(true);
            setFocusable(true);
            setBackgroundColor(Color.WHITE);
            LayoutParams viewParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            viewParam.topMargin = 10;
            setLayoutParams(viewParam);
            setOrientation(LinearLayout.VERTICAL);
            hide(2);
            LinearLayout linearLayout = new LinearLayout(AdaApplication.this);
            linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(linearLayout);
            LinearLayout front = new LinearLayout(AdaApplication.this);
            LayoutParams frontParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // Both columns ask for the full width, so the weights share out the shortfall. For row
            // width W, the row is short by W. The edit box loses 2/10 of that and keeps 0.8W, and
            // the buttons keep 0.2W.
            frontParam.weight = 2f;
            front.setLayoutParams(frontParam);
            linearLayout.addView(front);
            LinearLayout back = new LinearLayout(AdaApplication.this);
            LayoutParams backParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            backParam.weight = 8f;
            back.setLayoutParams(backParam);
            back.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(back);
            
            editText = new EditText(AdaApplication.this);
            LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            editText.setLayoutParams(param);
            front.addView(editText);
            editText.setOnEditorActionListener(this);
            confirmButton = new Button(AdaApplication.this);
            param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            confirmButton.setLayoutParams(param);
            confirmButton.setText(getString("app_info_y", "string"));
            back.addView(confirmButton);
            cancelButton = new Button(AdaApplication.this);
            param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            cancelButton.setLayoutParams(param);
            cancelButton.setText(getString("app_info_n", "string"));
            back.addView(cancelButton);
            
            InputFilter inputFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // The whole insertion is dropped if it would push the weighted count of the
                    // current text plus the new text past length. Example with length 4: "ab"
                    // counts 2, and typing one char above 0xFF makes 4, which is allowed. One more
                    // "c" would make 5, so it is refused.
                    if (count(source) + count(dest) > length)
                        return "";
                    return source;
                }
                
                private int count(CharSequence string) {
                    int result = 0;
                    for (int i=0; i<string.length(); i++)
                        result += string.charAt(i) > 0xFF ? 2 : 1;
                    return result;
                }
            };
            editText.setFilters(new InputFilter[]{inputFilter});
            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(0);
                }
            });
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(1);
                }
            });
        }
        
        public void show(String text, String hint, int type, int maxLength) {
            // Showing an input view that is already open does nothing, so the first call's text
            // and limit stay.
            if (showView == this)
                return;
            showView = this;
            setVisibility(View.VISIBLE);
            // A limit below 1 means no limit.
            if (maxLength < 1)
                maxLength = Integer.MAX_VALUE;
            // originalText keeps the text the view opened with. A cancel returns it unchanged.
            originalText = text.replaceAll("\n", LineBreak);
            // length is set before setText, because setText runs the filter and has to be checked
            // against the new limit.
            length = maxLength;
            editText.setText(text);
            editText.setHint(hint);
            // A type outside 0 to 2 keeps the input type and line mode left by the previous show.
            switch (type) {
                case 0: // 单行输入
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setSingleLine(true);
                    break;
                case 1: // 多行输入
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                    editText.setSingleLine(false);
                    break;
                case 2: // 密码输入
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    editText.setSingleLine(true);
                    break;
            }
            editText.requestFocus();
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // SHOW_FORCED raises the keyboard at once, without waiting for a touch.
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
        
        /**
         * 隐藏输入视图
         * @param type 关闭类型 0普通关闭 1取消关闭 2静默关闭
         */
        public void hide(int type) {
            if (showView != this)
                return;
            // Type 2 leaves viewData as it is, so a silent close after showInputView gives the
            // game null.
            switch (type) {
                case 0:
                    String result = editText.getText().toString();
                    viewData = result == null ? originalText : result.replaceAll(LineBreak, "\n");
                    break;
                case 1:
                    viewData = originalText;
                    break;
            }
            showView = null;
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            setVisibility(View.GONE);
        }
        
        /**
         * The keyboard's Done key confirms. Every action is reported as handled.
         */
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE)
                hide(0);
            return true;
        }
        
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            // Back is caught before the keyboard sees it and cancels the input. Both the down and
            // the up event arrive here, and the second hide returns early because showView is
            // already null.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                hide(1);
                return true;
            }
            return super.dispatchKeyEventPreIme(event);
        }
    }
    
    /**
     * A page viewer under a title bar, with a back button and a thin progress bar, all inside one
     * scroll view.
     */
    class GameWebView extends LinearLayout {
        private WebView browser;
        private ScrollView scrollView;
        private TextView titleView;
        private Button backButton;
        
        public GameWebView(Context context, String title) {
            super(context);
            AdaApplication.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            setFocusableInTouchMode(true);
            setFocusable(true);
            setVisibility(View.GONE);
            setBackgroundColor(Color.WHITE);
            setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            setOrientation(LinearLayout.VERTICAL);
            LinearLayout back = new LinearLayout(AdaApplication.this);
            back.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            back.setOrientation(LinearLayout.VERTICAL);
            scrollView = new ScrollView(AdaApplication.this);
            LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            scrollView.setLayoutParams(param);
            scrollView.addView(back);
            addView(scrollView);
            RelativeLayout titleBar = new RelativeLayout(AdaApplication.this);
            param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            // The bar is 42 units scaled by the font density. For example, a scaledDensity of 1.5
            // gives 63 pixels.
            param.height = (int)(42 * dm.scaledDensity);
            titleBar.setLayoutParams(param);
            titleBar.setBackgroundColor(Color.DKGRAY);
            back.addView(titleBar);
            titleView = new TextView(AdaApplication.this);
            RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textParam.addRule(RelativeLayout.CENTER_VERTICAL);
            titleView.setLayoutParams(textParam);
            titleView.setPadding(4, 0, 0, 0);
            titleView.setText(title == null ? "" : title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTextColor(Color.YELLOW);
            titleBar.addView(titleView);
            backButton = new Button(AdaApplication.this);
            RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            buttonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonParam.addRule(RelativeLayout.CENTER_VERTICAL);
            backButton.setBackgroundColor(Color.TRANSPARENT);
            backButton.setLayoutParams(buttonParam);
            backButton.setPadding(0, 0, 4, 0);
            backButton.setText("返回游戏");
            backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            backButton.setTextColor(Color.WHITE);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing with the back button reports "" and not null, so the game can tell
                    // the page was left.
                    viewData = "";
                    hide();
                }
            });
            titleBar.addView(backButton);
            final ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            pb.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 7));
            back.addView(pb);
            browser = new WebView(AdaApplication.this);
            WebSettings webSettings = browser.getSettings();
            webSettings.setJavaScriptEnabled(true);
            browser.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar shows while loading is below 100 and is hidden once loading reaches
                    // 100.
                    if (newProgress != 100) {
                        if (pb.getVisibility() == View.GONE)
                            pb.setVisibility(View.VISIBLE);
                        pb.setProgress(newProgress);
                    }
                    else {
                        pb.setVisibility(View.GONE);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
            back.addView(browser);
            browser.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A link whose text does not start with "http" (https does start with it) is
                    // taken as the result. For example, "game:ok%20x" is stored as "game:ok x" and
                    // the overlay closes. If decoding fails, viewData keeps its earlier value.
                    if (!url.startsWith("http")) {
                        try {
                            viewData = URLDecoder.decode(url, "UTF-8");
                        } catch (Exception e) {}
                        hide();
                        return false;
                    }
                    // An http or https link loads in the same browser, so it does not leave the
                    // app.
                    view.loadUrl(url);
                    return true;
                }
                
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Each new page starts scrolled to the top, where the title bar is.
                    GameWebView.this.scrollView.smoothScrollTo(0, 0);
                    super.onPageStarted(view, url, favicon);
                }
            });
            browser.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            // The browser takes focus on touch, so a field in the page can get
                            // keystrokes. The method returns false, so the touch is still handled
                            // by the browser.
                            if (!view.hasFocus())
                                view.requestFocus();
                            break;
                    }
                    return false;
                }
            });
        }
        
        public void show(String url) {
            // The game view is made GONE while the page is shown and is restored in hide.
            adaContext.setVisibility(View.GONE);
            showView = this;
            setVisibility(View.VISIBLE);
            AdaApplication.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            browser.loadUrl(url);
        }
        
        public void hide() {
            adaContext.setVisibility(View.VISIBLE);
            showView = null;
            // The browser is destroyed, so this instance cannot be shown again. showWebView builds
            // a new one each time. The field lets go of it, so a later hideWebView or showWebView
            // does not close it again over another overlay.
            if (webView == this)
                webView = null;
            browser.destroy();
            layout.removeView(this);
        }
        
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK)
                return super.onKeyDown(keyCode, event);
            
            // Back steps back through the page history. With no history, back is used up and
            // nothing happens, so only the back button or a non-http link closes the page.
            if (browser.canGoBack())
                browser.goBack();
            return true;
        }
    }
    
    /**
     * A full-screen video. If exit is true, a touch or the back key closes it before it ends.
     */
    class GameVideoView extends VideoView implements OnCompletionListener {
        private boolean exit;
        
        public GameVideoView(Context context, boolean exit) {
            super(context);
            this.exit = exit;
            setFocusableInTouchMode(true);
            setFocusable(true);
            setVisibility(View.GONE);
            setOnCompletionListener(this);
        }
        
        public void show(String name) {
            // A video not yet on disk is copied there from the resource content, because
            // setVideoPath below takes a file path. If the copy fails, the method returns with the
            // view still GONE and the game still visible.
            if (AdaResource.fileIsExist(name) == false) {
                try {
                    DataInputStream dis = new DataInputStream(AdaResource.getResourceContent(name));
                    byte[] content = new byte[dis.available()];
                    dis.readFully(content);
                    dis.close();
                    AdaResource.setFileContent(name, content, false);
                }
                catch (Exception e) {
                    System.err.println("Don't find video " + name);
                    return;
                }
            }
            adaContext.setVisibility(View.GONE);
            showView = this;
            setVisibility(View.VISIBLE);
            setVideoPath(AdaResource.getBaseDirectory() + name);
            start();
        }
        
        public void hide() {
            // Any close, whether at the end or by a skip, reports "".
            viewData = "";
            adaContext.setVisibility(View.VISIBLE);
            showView = null;
            // Let go as the web view does, so a later hideVideoView or showVideoView does not
            // close it again.
            if (videoView == this)
                videoView = null;
            layout.removeView(this);
        }
        
        public void onCompletion(MediaPlayer mp) {
            hide();
        }
        
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && exit) {
                hide();
                return true;
            }
            return super.onTouchEvent(event);
        }
        
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && exit) {
                hide();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * viewData is cleared at once, before the post runs, so getViewData reads null until the input
     * view closes with a result.
     */
    public void showInputView(final String text, final String hint, final int type, final int maxLength) {
        viewData = null;
        handler.post(new Runnable() {
            public void run() {
                inputView.show(text, hint, type, maxLength);
            }
        });
    }

    /**
     * Closes the input with type 2, which leaves viewData untouched.
     */
    public void hideInputView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                inputView.hide(2);
            }
        });
    }

    public void showWebView(final String url, final String title) {
        viewData = null;
        handler.post(new Runnable() {
            public void run() {
                // A destroyed browser cannot be used again, so the old page is closed and a new
                // view is built for each call.
                if (webView != null)
                    webView.hide();
                webView = new GameWebView(AdaApplication.this, title);
                layout.addView(webView);
                webView.show(url);
            }
        });
    }

    @Override
    public void hideWebView() {
        // Closes the page without setting viewData, so the game reads whatever was stored, or
        // null.
        handler.post(new Runnable() {
            public void run() {
                if (webView != null) {
                    webView.hide();
                    webView = null;
                }
            }
        });
    }

    public void showVideoView(final String name, final boolean exit) {
        viewData = null;
        handler.post(new Runnable() {
            public void run() {
                // An earlier video is closed first, which restores the game view before the new
                // one is added. Its "" is dropped, so getViewData reads null until this video
                // ends or is skipped.
                if (videoView != null)
                    videoView.hide();
                viewData = null;
                videoView = new GameVideoView(AdaApplication.this, exit);
                // Fills the layout, and the video is centred across the width.
                videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL));
                layout.addView(videoView);
                videoView.show(name);
            }
        });
    }
    
    public void hideVideoView() {
        handler.post(new Runnable() {
            public void run() {
                if (videoView != null) {
                    videoView.hide();
                    videoView = null;
                }
            }
        });
    }

    /**
     * Hands each result over once. For example, a stored "abc" is returned and cleared, and the
     * next call returns null. A null result means the overlay has not closed yet, or it closed
     * without storing a result.
     */
    public String getViewData() {
        String result = viewData;
        if (result != null)
            viewData = null;
        return result;
    }
}
