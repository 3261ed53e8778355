/*
 * Subclass of UserData1000 that changes only toString, which names the class and its device.
 */
package com.evlalix.dw1.tools.model;

public class UserData2000 extends UserData1000
{
    public UserData2000(Firmware firmware)
    {
        super(firmware);
    }

    public String toString()
    {
        return "UserData2000 " + getDevice();
    }

}
