/*
 * Stand-in for the login message client of the account SDK (a client of the login server, whose
 * wire format is not in this tree). It sends nothing: each request is recorded and answered on the
 * main thread with what a test or run set for its message id (answer); without that, -20 (timeout).
 */
package platform.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageManager {
    private static final MessageManager instance = new MessageManager();
    /** Every request, as {msgId, params}. */
    public final List<Object[]> sent = new ArrayList<>();
    /** How many times the socket was restarted. */
    public int restarts;
    private final Map<Integer, Object[]> answers = new HashMap<>();

    public static MessageManager getInstance() {
        return instance;
    }

    public static MessageManager getInstance(Context context) {
        return instance;
    }

    /** What later requests with msgId are answered: error 200 with data (JSON text), or an error code. */
    public void answer(int msgId, int error, String data) {
        answers.put(msgId, new Object[]{error, data});
    }

    public void waitMessage(final int msgId, Object[] params, final MessageCallback callback) {
        sent.add(new Object[]{msgId, params});
        final Object[] reply = answers.containsKey(msgId) ? answers.get(msgId) : new Object[]{-20, null};
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.operate(msgId, (Integer) reply[0], reply[1]);
            }
        });
    }

    public void restatSocket() {
        restarts++;
    }
}
