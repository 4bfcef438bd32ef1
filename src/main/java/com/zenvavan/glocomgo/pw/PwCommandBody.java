/*
 * Builds the JSON for one action: it starts as {"action": name} and gains an "actionid" property
 * when setActionId is called.
 */
package com.zenvavan.glocomgo.pw;

import com.google.gson.JsonObject;

public class PwCommandBody {
    private String actionName;
    private JsonObject action;
    /**
     * Defaults to "", so in PwCommand no timeout is scheduled and responses that lack an actionid
     * still match.
     */
    private String actionId = "";

    public PwCommandBody(String actionName) {
        this.actionName = actionName;
        this.action = new JsonObject();
        this.action.addProperty("action", actionName);
    }

    public JsonObject getAction() {
        return action;
    }

    public String getActionId() {
        return actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionId(String id) {
        this.actionId = id;
        if (action != null)
            action.addProperty("actionid", id);
    }

    @Override
    public String toString() {
        return "PwCommandBody{" +
                "actionName='" + actionName + '\'' +
                ", action=" + action +
                ", actionId='" + actionId + '\'' +
                '}';
    }
}
