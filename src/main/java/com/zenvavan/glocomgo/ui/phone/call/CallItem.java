/*
 * Mutable holder for one row of ActiveCallAdapter: call id, display name, number, hold flag and
 * avatar, all set through setters with no checks.
 */
package com.zenvavan.glocomgo.ui.phone.call;

public class CallItem
{
    private int callId;
    private String name;
    private String number;
    private boolean onHold;
    /**
     * Typed as Object: ActiveCallAdapter treats an Integer as a drawable resource id and hands any
     * other value to Glide.
     */
    private Object avatar;

    public Object getAvatar()
    {
        return avatar;
    }

    public int getCallId()
    {
        return callId;
    }

    public String getName()
    {
        return name;
    }

    public String getNumber()
    {
        return number;
    }

    public boolean isOnHold()
    {
        return onHold;
    }

    public void setAvatar(Object avatar)
    {
        this.avatar = avatar;
    }

    public void setCallId(int callId)
    {
        this.callId = callId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public void setOnHold(boolean onHold)
    {
        this.onHold = onHold;
    }
}
