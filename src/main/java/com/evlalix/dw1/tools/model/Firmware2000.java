package com.evlalix.dw1.tools.model;

/**
 * Network interface firmware of the 2000 series (versions 0x20xx): the 1000 series' interface
 * (configuration pages, change counters, range reads and block writes) with the 2000 series'
 * function block engine (Fbe2000) and user data (UserData2000).
 */
public class Firmware2000 extends Firmware1000 {

    protected Firmware2000(Device dev, int version) throws Exception{
        super(dev, version);
    }

    public String toString(){
        return "Firmware2000 "+ device;
    }

    protected FBE createBlockEngine(){
        return new Fbe2000(this);
    }

    protected UserData createUserData(){
        return new UserData2000(this);
    }
}
