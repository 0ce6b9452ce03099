/*
 * Bridges the game to a channel SDK agent. The constructor builds and initializes the agent, wires
 * its user listener, and posts an InitializeConfig action back to the game once initialization
 * answers. doAction parses script parameters on the caller's thread, marks Login, Logout and Pay
 * as busy, then switches on the name inside a runnable posted to the UI thread. The listeners fill
 * result and state through answer, which writes result before state, so a poller that sees the new
 * state also reads the matching values. Both fields are volatile because the game thread reads
 * them while the SDK callbacks write them.
 */
package platform;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import com.sdk.PackInitializeConfig;
import com.sdk.agent.Agent_impl;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.NPCUserListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.manage.NPCSdkManager;

/**
 * Joins the game to the channel SDK agent (com.sdk.agent.Agent_impl): creates and starts it, runs
 * actions on it, and keeps its last answer for scripts to poll.
 *
 * doAction names. From the activity: "Pause", "Resume", "Destroy", "Exit" (the channel's exit
 * dialog; the agent finishes the activity itself on confirm); "Start", "Stop", "Result", "Intent"
 * go to the agent's doAction. From scripts, with string parameters:
 * <ul>
 * <li>"Login" () and "Logout" () — logout also restarts the game (RestartGame);</li>
 * <li>"Pay" (total in fen, order JSON {cpOrder, roleId, money, ext, cpSign}, serverId, serverName, roleName);</li>
 * <li>"SubmitGameInfo" (cmd, serverId, serverName, roleId, roleName, roleLevel);</li>
 * <li>"LevelUp" (serverId, serverName, roleId, roleName, roleLevel);</li>
 * <li>any other name goes to the agent's doAction.</li>
 * </ul>
 * The SDK work runs on the UI thread. getState(): STATE_BUSY from a Login, Logout or Pay until its
 * answer, then STATE_READY (success) or STATE_FAILED. getResult(), all strings: {uid, token} after a
 * login, {msg} after a failed one, {code} after a payment (0 paid), {} after a logout.
 */
public class Platform
{
    public static final int STATE_INIT = 0;
    public static final int STATE_BUSY = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_FAILED = 3;
    /** The channel build's settings Agent and Channel, and the account SDK's app id. */
    public static final String AGENT = "500";
    public static final String CHANNEL = "1";
    public static final String APP_ID = "YOUR_APP_ID";

    /** The parameters of the action the agent is running. */
    public Object[] curArgs;
    private final Activity activity;
    private final Actionable actionable;
    private final SdkInterface sdk;
    /**
     * Stays STATE_INIT until the init callback sets it to READY or FAILED.
     */
    private volatile int state = STATE_INIT;
    /**
     * Starts empty, so getResult never returns null before the first answer.
     */
    private volatile String[] result = new String[0];

    private final NPCUserListener userListener = new NPCUserListener()
    {
        public void onLoginSuccess(NPCUser user, Object extra)
        {
            // A null uid or token becomes an empty string through text, so a login result always
            // holds two non-null strings.
            answer(STATE_READY, text(user.getUid()), text(user.getToken()));
        }

        public void onLoginFailed(String msg, Object extra)
        {
            answer(STATE_FAILED, text(msg));
        }

        public void onLogout(Object extra)
        {
            // The logout answer carries no values, which gives getResult an empty array.
            answer(STATE_READY);
            // The restart is queued through Actionable, so it runs on the game thread before the
            // next frame.
            actionable.putAction(new Object[]{ "RestartGame" });
        }
    };

    private final NPCPayResultListener payListener = new NPCPayResultListener()
    {
        public void onPayResult(int code, String msg)
        {
            // Any nonzero code counts as a failure, and the code itself is returned as a string.
            answer(code == 0 ? STATE_READY : STATE_FAILED, String.valueOf(code));
        }
    };

    private final NPCExitListener exitListener = new NPCExitListener() {};

    public Platform(Activity activity, Actionable actionable)
    {
        this.activity = activity;
        this.actionable = actionable;
        // activity, platform and userListener are assigned before onCreate, so the agent already
        // holds them when its lifecycle starts.
        sdk = new Agent_impl();
        sdk.activity = activity;
        sdk.platform = this;
        sdk.userListener = userListener;
        sdk.onCreate();
        // The orientation and the app's debuggable flag are read once here and handed to
        // Initialize.
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean debug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        sdk.Initialize(landscape, debug, new NPCInitSDKListener()
        {
            public void onInitFinish(int code, String msg)
            {
                // An init code of 0 counts as success, and either outcome ends STATE_INIT.
                state = code == 0 ? STATE_READY : STATE_FAILED;
                // Without a working SDK the back key keeps the game's own exit dialog.
                Platform.this.actionable.putAction(new Object[]{ "InitializeConfig", "Agent", "Number", AGENT,
                        "Channel", "Number", CHANNEL, "AppWillCheckExit", "Boolean", String.valueOf(code == 0) });
            }
        });
        // The account SDK's screens read their request parameters from here.
        NPCSdkManager.getInstance().stackMap.put("args", sdk.getGlobalVarStr(new PackInitializeConfig(), AGENT, CHANNEL));
    }

    public void doAction(final String name, final Object[] params)
    {
        // Script parameters are read here, so bad ones fail in the script's own call.
        final NPCPayInfo payInfo = name.equals("Pay") ? new NPCPayInfo(Integer.parseInt((String)params[0]),
                (String)params[1], (String)params[2], (String)params[3], (String)params[4]) : null;
        // cmd and roleInfo are parsed only for their own action names; otherwise they stay 0 and
        // null, and the runnable never reads them.
        final int cmd = name.equals("SubmitGameInfo") ? Integer.parseInt((String)params[0]) : 0;
        // SubmitGameInfo reads its role fields from params[1] onward, after cmd, while LevelUp
        // reads them from params[0].
        final NPCRoleInfo roleInfo = name.equals("SubmitGameInfo") ? roleInfo(params, 1)
                : name.equals("LevelUp") ? roleInfo(params, 0) : null;
        // The busy state is set before posting to the UI thread, so a script polling right after
        // this call already sees STATE_BUSY rather than a stale READY.
        if (name.equals("Login") || name.equals("Logout") || name.equals("Pay")) state = STATE_BUSY;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // curArgs is written on the UI thread just before the agent call, so the agent can
                // read the current parameters while it runs.
                curArgs = params;
                switch (name)
                {
                case "Pause": sdk.onPause(); break;
                case "Resume": sdk.onResume(); break;
                case "Destroy": sdk.onDestroy(); break;
                case "Exit": sdk.exit(exitListener); break;
                case "Login": sdk.login(); break;
                case "Logout": sdk.logout(); break;
                case "Pay": sdk.pay(payInfo, payListener); break;
                case "SubmitGameInfo": sdk.submitGameInfo(cmd, roleInfo); break;
                case "LevelUp": sdk.onLevelUP(roleInfo); break;
                // Start, Stop, Result, Intent and any unknown name fall through to the agent with
                // params unchanged.
                default: sdk.doAction(name, params);
                }
            }
        });
    }

    public int getState()
    {
        return state;
    }

    public Object[] getResult()
    {
        return result;
    }

    /** Key/value pairs that the account SDK's launch args carry after agent and channel. */
    public String[] getGlobalvar()
    {
        // A new array is returned on every call.
        return new String[]{ "appid", APP_ID };
    }

    private void answer(int newState, String... values)
    {
        result = values;
        state = newState;
    }

    private static String text(String s)
    {
        return s == null ? "" : s;
    }

    private static NPCRoleInfo roleInfo(Object[] params, int i)
    {
        // Expects five strings from index i: server id, server name, role id, role name and a
        // numeric role level. A level that is not a number throws NumberFormatException in the
        // calling thread.
        return new NPCRoleInfo((String)params[i], (String)params[i + 1], (String)params[i + 2],
                (String)params[i + 3], Integer.parseInt((String)params[i + 4]));
    }
}
