package com.mx.garralia.quickdial.core;

/**
 * Posted on the bus when a quick-dial drag starts (action 0) or ends (action 1) in a workspace.
 */
public class DragEvent {
    private final int action;
    private final int workspaceNum;

    public DragEvent(int action, int workspaceNum) {
        this.action = action;
        this.workspaceNum = workspaceNum;
    }

    public int getAction() {
        return action;
    }

    public int getWorkspaceNum() {
        return workspaceNum;
    }
}
