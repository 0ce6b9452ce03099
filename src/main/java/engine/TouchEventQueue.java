package engine;

/**
 * Touch Event Queue (gesture)
 */
public final class TouchEventQueue {

    /**
     * Each event takes three ints: action, x, y. Head and tail count ints and only grow until
     * reset().
     */
    private static int[] events = new int[128];
    private static int events_head = 0;
    private static int events_tail = 0;
    private static int pos_x = -1;
    private static int pos_y = -1;
    private static int down_x = -1;
    private static int down_y = -1;

    // 0: up, 1: down, 2: drag
    private static int state;

    // action 0: up, 1: down, 2: move
    public static synchronized void enqueue(int x, int y, int action) {
        // overwrite the newest pending event if it has the same action, to avoid burst input
        int i = (events_tail - 3) % (events.length - 3);
        // Coalesces only into the last event enqueued, and only while it is still pending, so
        // events keep their order.
        if (events_head < events_tail && events[i] == action) {
            events[i + 1] = x;
            events[i + 2] = y;
            return;
        }

        i = events_tail % (events.length - 3);
        events_tail += 3;
        events[i++] = action;
        events[i++] = x;
        events[i++] = y;
    }

    public static synchronized void dispatch() {
        if (events_head >= events_tail) {
            return;
        }

        int i = events_head % (events.length - 3);
        events_head += 3;

        int action = events[i++];
        int x = events[i++];
        int y = events[i++];
        pos_x = x;
        pos_y = y;

        // diff under the threshold will not regard as drag
        if (action == 2 && state == 1 && (Math.abs(down_x - x) >= 15 || Math.abs(down_y - y) >= 15)) {
            // Needs 15 on either axis from the down point. From (100,100), a move to (110,114)
            // stays down, while (100,115) becomes drag.
            state = 2;
            return;
        }

        // Other action and state pairs change nothing but the current position.
        if (action == 0 && state != 0) {
            state = 0;
            return;
        }

        if (action == 1 && state == 0) {
            state = 1;

            // save the latest down position as drag compare bench mark.
            down_x = x;
            down_y = y;
        }
    }

    public static int getState() {
        return state;
    }

    public static int getCurrentX() {
        return pos_x;
    }

    public static int getCurrentY() {
        return pos_y;
    }

    public static synchronized void reset() {
        // Leaves the current and down positions as they were.
        state = 0;
        events_head = 0;
        events_tail = 0;
    }

}
