/*
 * Holds the event-reporting switch parsed from a string map, starting at "0".
 */
package com.xy.group.xysdk.model.init;

import android.content.Context;

import java.util.HashMap;

/**
 * Event-report settings from assets XYgame_event.json: "isEvent" "1" turns event reporting on.
 */
public class InitEvent {
    private String isEvent = "0";

    /** null when the file gave nothing. */
    public static InitEvent inEventBean(Context context, HashMap<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        InitEvent event = new InitEvent();
        // A missing key keeps "0", but any present value, even "true" or "", is stored unchecked.
        // A caller comparing with "1" therefore treats every other value as off.
        if (map.get("isEvent") != null) {
            event.setIsEvent(map.get("isEvent"));
        }
        return event;
    }

    public String getIsEvent() {
        return isEvent;
    }

    public void setIsEvent(String isEvent) {
        this.isEvent = isEvent;
    }
}
