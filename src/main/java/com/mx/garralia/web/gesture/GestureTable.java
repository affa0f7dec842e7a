package com.mx.garralia.web.gesture;

import com.mx.garralia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The page gestures and their commands. A gesture is the sequence of strokes drawn with one finger:
 * U (up), D (down), L (left), R (right).
 */
public class GestureTable {

    public static class GestureItem {
        public final String gestureName;
        public final int commandId;

        public GestureItem(String gestureName, int commandId) {
            this.gestureName = gestureName;
            this.commandId = commandId;
        }
    }

    private static final List<GestureItem> GESTURES;

    static {
        List<GestureItem> list = new ArrayList<>();
        list.add(new GestureItem("UL", R.id.gesture_prev_tab));
        list.add(new GestureItem("UR", R.id.gesture_next_tab));
        list.add(new GestureItem("DR", R.id.gesture_close_tab));
        list.add(new GestureItem("DL", R.id.gesture_redo_close_tab));
        GESTURES = Collections.unmodifiableList(list);
    }

    public static List<GestureItem> getAllGestures() {
        return GESTURES;
    }
}
