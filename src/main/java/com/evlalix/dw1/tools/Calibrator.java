package com.evlalix.dw1.tools;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.Parameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 *  Calibrator is a command line program that calibrates a dwM4-S device
 *  reached over the network by its IP address.
 */
public abstract class Calibrator extends ProductionTest2
{
    /**
     *  Set the "cal-nowait" variable to false if you want the calibrator to
     *  pause for human response while running. Set it to true if you want the
     *  calibrator to go on without waiting.
     */
    private static final boolean noWait = Toolbox.prefs.getBoolean(
        "cal-nowait", true);
    /**
     * Defaults to true. Unless the preference is set to false, logLine also writes to standard
     * error and averageReading prints a progress dot there.
     */
    private static final boolean stderrEcho = Toolbox.prefs.getBoolean(
        "cal-stderr-msgs", true);
    
    /**
     * averageReading takes this many raw samples of a register and returns their mean.
     */
    private static final int sampleCount = 51;
    /**
     * Every relay change is followed by this pause, so no sample is taken in the first second
     * after a switch.
     */
    private static final long pauseMillis = 1000;

    /**
     * These values are case labels in setCalRelays, so they must stay distinct compile-time
     * constants. setCalMode maps the command line names onto them.
     */
    private static final int modeIdle = 0;
    private static final int mode0V = 1;
    private static final int modePos100mV = 2;
    private static final int modeNeg100mV = 3;
    private static final int modePos10V = 4;
    private static final int modeNeg10V = 5;
    private static final int modePos200V = 6;
    private static final int modeNeg200V = 7;
    private static final int modePos100mVDiff = 8;
    private static final int modeNeg100mVDiff = 9;
    private static final int modePos10VDiff = 10;
    private static final int modeNeg10VDiff = 11;
    private static final int mode10VRef = 12;
    private static final int modeAop1 = 13;
    private static final int modeAop2 = 14;
    private static final int refOffsetReg = 3975;
    private static final int aop1GainReg = 3976;
    private static final int aop2GainReg = 3977;
    private static final int six = 6;
    /**
     * Each input owns six consecutive gain registers. Input n uses 3978 + 6n for low negative
     * through 3983 + 6n for high positive, so input 0 has 3978..3983 and input 1 has 3984..3989.
     */
    private static final int lowNegGainBase = 3978;
    private static final int lowNegGainBaseAlt = lowNegGainBase;
    private static final int lowPosGainBase = 3979;
    private static final int midNegGainBase = 3980;
    private static final int midPosGainBase = 3981;
    private static final int highNegGainBase = 3982;
    private static final int highPosGainBase = 3983;
    /**
     * setDefaultCalValues writes this value to every gain register. A calibrated gain is this
     * value times applied over measured volts, and it must stay within nominalScale of it.
     */
    private static final double nominalGain = 2871;
    private static final double nominalScale = 1000;

    /**
     *  Signed output format with one digit past the decimal point, used for millivolts.
     */
    private static final DecimalFormat fmtMilliVolts = new DecimalFormat(
        "+#0.0;-#0.0");

    /**
     *  Signed output format with three digits past the decimal point, e.g. +10.000V
     */
    private static final DecimalFormat fmtVolts3 = new DecimalFormat(
        "+#0.000;-#0.000");

    /**
     *  Signed output format with one digit past the decimal point, used for high voltages.
     */
    private static final DecimalFormat fmtVolts = new DecimalFormat(
        "+#0.0;-#0.0");

    /**
     *  Signed percent output format with two digits past the decimal point.
     */
    private static final DecimalFormat fmtPercent = new DecimalFormat(
        "+#0.00%;-#0.00%");

    /**
     *  Cal cal reference file.
     */
    private static final String calFileName = "dwM4Scalcal.txt";

    /**
     *  Set the calibrator reference to a magnitude +.10V (+ or -) that can be
     *  corrected be a cal cal measurement. The field is initialized to the
     *  nominal values, and then possibly read in again from the ref cal file.
     */
    private static double posMilliVolt = 0.100;
    /**
     * Both 100 mV references are held in volts, as are the cal file values, so 0.100 is 100 mV.
     * loadCalFile overwrites these fields only when the file exists and has the matching key.
     */
    private static double negMilliVolt = -0.100;

    /**
     *  Set the calibrator to a magnitude +10V (+ or -) that can be corrected
     *  be a cal cal measurement. The field is initialized to nominal values,
     *  and then possibly read in again from the ref cal file.
     */
    private static double posTenVolt = 10.0;
    private static double negTenVolt = -10.0;

    /**
     *  Set the calibrator to a magnitude +200V (+ or -) that can be corrected
     *  be a cal cal measurement. The field is initialized to nominal values,
     *  and then possibly read in again from the ref cal file.
     */
    private static double posTwoHundredVolt = 200.0;
    private static double negTwoHundredVolt = -200.0;

    /**
     *  Field used when reporting progress on the calibration.
     */
    private static char progressChar = '.';



    /**
     *  @param  args   Arguments to the program. args[1] is the IP address of
     *          the device; args[2], if given, is one of "check", "help",
     *          "debug" or "setMode", and for "setMode" args[3] is the mode.
     *          If args[1] is "help" the help is printed.
     *<p>
     *
     *  The modes supported by "setMode" are:
     *
     *<Code>
     *  idle<br>
     *  0V<br>
     *  +100mV<br>
     *  -100mV<br>
     *  +10V<br>
     *  -10V<br>
     *  +200V<br>
     *  -200V<br>
     *  +100mVdiff<br>
     *  -100mVdiff<br>
     *  +10Vdiff<br>
     *  -10Vdiff<br>
     *  10Vref<br>
     *  AOP1<br>
     *  AOP2
     *</Code>
     */
    public static void main(
        String[] args)
        throws Exception
    {
        // At least two arguments are needed, since args[1] is read in both branches, and setMode
        // also reads args[3]. The exit codes are -2 for a bad command or mode, 1 for calibration
        // errors and 0 for success.
        if(args.length > 2)
        {
            if(args[2].equalsIgnoreCase("check") == true)
            {
                checkCalibration(args[1]);
            }
            else if(args[2].equalsIgnoreCase("help") == true)
            {
                printHelp();
            }
            else if(args[2].equalsIgnoreCase("debug") == true)
            {
                debugDevice(args[1]);
            }
            else if(args[2].equalsIgnoreCase("setMode") == true)
            {
                setCalMode(args[1], args[3]);
            }
            else
            {
                System.err.println("unknown command: " + args[2]);
                printHelp();
                System.exit(-2);
            }
        }
        else
        {
            if(args[1].equalsIgnoreCase("help") == true)
            {
                printHelp();
            }
            else
            {
                calibrate(args[1]);
            }
        }
    }



    /**
     *  Prints help
     */
    private static void printHelp()
    {
        System.out.println("valid commands:");
        System.out.println("  dwM4Scal <ip-address>");
        System.out.println("  dwM4Scal <ip-address> check");
        System.out.println("  dwM4Scal <ip-address> debug");
        System.out.println("  dwM4Scal <ip-address> setMode <mode>");
    }



    /**
     *  Set the calibration relays of the device into a fixed mode of
     *          operation - really just a debug function.
     */
    private static void setCalMode(
        String address,
        String name)
        throws Exception
    {
        int mode = modeIdle;

        if(name.equalsIgnoreCase("idle"))
        {
            mode = modeIdle;
        }
        else if(name.equalsIgnoreCase("0V"))
        {
            mode = mode0V;
        }
        else if(name.equalsIgnoreCase("+100mV"))
        {
            mode = modePos100mV;
        }
        else if(name.equalsIgnoreCase("-100mV"))
        {
            mode = modeNeg100mV;
        }
        else if(name.equalsIgnoreCase("+10V"))
        {
            mode = modePos10V;
        }
        else if(name.equalsIgnoreCase("-10V"))
        {
            mode = modeNeg10V;
        }
        else if(name.equalsIgnoreCase("+200V"))
        {
            mode = modePos200V;
        }
        else if(name.equalsIgnoreCase("-200V"))
        {
            mode = modeNeg200V;
        }
        else if(name.equalsIgnoreCase("+100mVdiff"))
        {
            mode = modePos100mVDiff;
        }
        else if(name.equalsIgnoreCase("-100mVdiff"))
        {
            mode = modeNeg100mVDiff;
        }
        else if(name.equalsIgnoreCase("+10Vdiff"))
        {
            mode = modePos10VDiff;
        }
        else if(name.equalsIgnoreCase("-10Vdiff"))
        {
            mode = modeNeg10VDiff;
        }
        else if(name.equalsIgnoreCase("10Vref"))
        {
            mode = mode10VRef;
        }
        else if(name.equalsIgnoreCase("AOP1"))
        {
            mode = modeAop1;
        }
        else if(name.equalsIgnoreCase("AOP2"))
        {
            mode = modeAop2;
        }
        else
        {
            System.err.println("unknown cal mode: " + name);
            System.out.println("valid modes:");
            System.out.println("  idle");
            System.out.println("  0V");
            System.out.println("  +100mV");
            System.out.println("  -100mV");
            System.out.println("  +10V");
            System.out.println("  -10V");
            System.out.println("  +200V");
            System.out.println("  -200V");
            System.out.println("  +100mVdiff");
            System.out.println("  -100mVdiff");
            System.out.println("  +10Vdiff");
            System.out.println("  -10Vdiff");
            System.out.println("  10Vref");
            System.out.println("  AOP1");
            System.out.println("  AOP2");
            // An unknown mode exits here, before any connection is made to the device.
            System.exit(-2);
        }

        Device device = discoverDevice(InetAddress.getByName(
                    address), false);
        // The device is left in the chosen mode on exit, and nothing returns it to idle.
        setCalRelays(device, mode);
        System.out.println("OK, cal mode set successfully");
        System.exit(0);
    }



    /**
     *  Debug and development
     */
    private static void debugDevice(
        String address)
        throws Exception
    {
        System.out.println("Debug not implemented in this build"); 
    }



    /**
     *  Checks the calibration of the device: prints the readings of the
     *  single ended inputs, the high voltage ranges and the differential
     *  inputs against the calibrator references.
     */
    private static void checkCalibration(
        String address)
        throws Exception
    {
        System.out.println("Starting dwM4-S calibration check");

        // load the cal cal file - a warning only - not strictly required
        if(Calibrator.loadCalFile(calFileName) == false)
        {
            System.out.println("WARNING: cal cal file load failed");
        }

        // now connect to the device
        Device device = discoverDevice(InetAddress.getByName(
                    address), false);
        // Offsets, scales and relays are reset but the gains are not, so the check reports the
        // calibration stored in the device.
        setNominalControl(device);

        // verifyHighVoltage has to run before loadDifferentialTest, and verifyDifferential has to
        // run after it.
        verifyGains(device);
        verifyHighVoltage(device);
        loadDifferentialTest(device);
        System.out.println("");
        verifyDifferential(device);

        System.out.println("OK, done");
        System.exit(0);
    }



    /**
     *  Check the gains of each of the 7 analog inputs.
     */
    private static void verifyGains(
        Device device)
        throws Exception
    {
        int diAdjust = 0;
        // Zero reference condition
        // ------------------------

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            diAdjust = 5086 + 5 * uipNum;
            // Value 0 goes with the 100 mV readings, 2 with the 10 V readings and 4 with the 200 V
            // readings. Each range step writes its value to the select registers before the relays
            // switch.
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 0);
        }

        System.out.println("");
        Calibrator.setCalRelays(device, mode0V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            // The read register runs downward as 5117 - 5n, so UIP1 reads 5117 and UIP7 reads
            // 5087. The select register 5086 + 5n runs upward.
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            // In this range 10000 counts is 0.100 V, one count per 10 microvolts.
            double volts = dac / 100000;
            // The error is a fraction of full scale rather than of the applied value, so the 0 V
            // step still gives a finite figure.
            printUipResult(uipNum, volts, 0, 0.100);
        }

        // +100mV reference condition
        // --------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, modePos100mV);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 100000;
            printUipResult(uipNum, volts, posMilliVolt, 0.100);
        }

        // -100mV reference condition
        // --------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, modeNeg100mV);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 100000;
            printUipResult(uipNum, volts, negMilliVolt, 0.100);
        }

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int diUI = 5086 + 5 * uipNum;
            device.setValue(diUI, Parameter.TRANSFER_RAW, 2);
        }

        // Zero reference condition
        // ------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, mode0V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            // In this range 10000 counts is 10 V, one count per millivolt.
            double volts = dac / 1000;
            printUipResult(uipNum, volts, 0.0, 10.0);
        }

        // +10V reference condition
        // --------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, modePos10V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 1000;
            printUipResult(uipNum, volts, posTenVolt, 10.0);
        }

        // -10V reference condition
        // --------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, modeNeg10V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 1000;
            printUipResult(uipNum, volts, negTenVolt, 10.0);
        }

        // +10V reference value
        // --------------------

        
            System.out.println("");
            Calibrator.setCalRelays(device, mode10VRef);
            Thread.sleep(pauseMillis);

            // The reference and AOP readings come from 5087, the same register UIP7 is read from
            // in the loops above.
            double dac = Calibrator.averageReading(device, 5087);
            double volts = dac / 1000;
            System.out.println(
                "  +10V "
                + fmtPercent.format((volts - 10.0) / 10.0)
                + " read "
                + fmtVolts3.format(volts) + "V");
        

        // AOP1
        // ----

        
            Calibrator.setCalRelays(device, modeAop1);
            // Here 5083 is written after the relays switch, the reverse of the order in calibrate.
            // Either order works because setCalRelays does not touch 5083.
            device.setValue(5083, Parameter.TRANSFER_RAW, 10000);
            Thread.sleep(pauseMillis);

            dac = Calibrator.averageReading(device, 5087);
            volts = dac / 1000;
            System.out.println(
                "  AOP1 "
                + fmtPercent.format((volts - 10.0) / 10.0)
                + " read "
                + fmtVolts3.format(volts) + "V with +100.0% applied");
        

        // AOP2
        // ----


            Calibrator.setCalRelays(device, modeAop2);
            // This must follow setCalRelays, which writes 5081 for every mode. The AOP2 mode
            // already writes 10000 there itself.
            device.setValue(5081, Parameter.TRANSFER_RAW, 10000);
            Thread.sleep(pauseMillis);

            dac = Calibrator.averageReading(device, 5087);
            volts = dac / 1000;
            System.out.println(
                "  AOP2 "
                + fmtPercent.format((volts - 10.0) / 10.0)
                + " read "
                + fmtVolts3.format(volts) + "V with +100.0% applied");
        

        // Idle from here
        // --------------

        System.out.println("");
        Calibrator.setCalRelays(device, modeIdle);
    }

    

    // high voltage ranges
    // check each channel

    private static void verifyHighVoltage(
        Device device)
    throws Exception
    {
        int diAdjust = 0;
        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            diAdjust = 5086 + 5 * uipNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 4);
        }

        Calibrator.setCalRelays(device, modeIdle);
        // The operator is prompted with the relays idle. With noWait set, the prompt is skipped.
        String msg = "Press enter when ready for +200V";
        waitForEnter(msg);

        System.out.println("");
        Calibrator.setCalRelays(device, mode0V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            // In this range 10000 counts is 200 V, one count per 20 mV.
            double volts = dac / 50;
            printUipResult(uipNum, volts, 0, 200.0);
        }
        System.out.println("");
        Calibrator.setCalRelays(device, modePos200V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 50;
            printUipResult(uipNum, volts, posTwoHundredVolt, 200.0);
        }

        Calibrator.setCalRelays(device, modeIdle);
        msg = "Press enter when ready for -200V";
        waitForEnter(msg);

        System.out.println("");
        Calibrator.setCalRelays(device, modeNeg200V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int readRegister = 5117 - 5 * uipNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 50;
            printUipResult(uipNum, volts, negTwoHundredVolt, 200.0);
        }

        // Idle from here
        // --------------

        System.out.println("");
        Calibrator.setCalRelays(device, modeIdle);

    }



    // differential ranges

    private static void verifyDifferential(
        Device device)
    throws Exception
    {

        int diAdjust = 0;
        // Zero reference condition
        // ------------------------

        // check each differential pair of channels

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            // Only the select registers of the first three inputs are written here. The other four
            // keep the value set before.
            diAdjust = 5086 + 5 * diffNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 0);
        }

        System.out.println("");
        Calibrator.setCalRelays(device, mode0V);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            // The pairs are read from 5097, 5092 and 5087. The last of these is the register UIP7
            // is read from in the single-ended loops.
            int readRegister = 5097 - 5 * diffNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 100000;
            printDiffResult(diffNum, volts, 0, 0.100);
        }

        // +100mV reference condition
        // --------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, modePos100mVDiff);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int readRegister = 5097 - 5 * diffNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 100000;
            printDiffResult(diffNum, volts, posMilliVolt, 0.100);
        }

        // -100mV reference condition
        // --------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, modeNeg100mVDiff);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int readRegister = 5097 - 5 * diffNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 100000;
            printDiffResult(diffNum, volts, negMilliVolt, 0.100);
        }

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            diAdjust = 5086 + 5 * diffNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 2);
        }

        // Zero reference condition
        // ------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, mode0V);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int readRegister = 5097 - 5 * diffNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 1000;
            printDiffResult(diffNum, volts, 0.0, 10.0);
        }

        // +10V reference condition
        // --------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, modePos10VDiff);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int readRegister = 5097 - 5 * diffNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 1000;
            printDiffResult(diffNum, volts, posTenVolt, 10.0);
        }

        // -10V reference condition
        // --------------------------

        System.out.println("");
        Calibrator.setCalRelays(device, modeNeg10VDiff);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int readRegister = 5097 - 5 * diffNum;
            double dac = Calibrator.averageReading(device, readRegister);
            double volts = dac / 1000;
            printDiffResult(diffNum, volts, negTenVolt, 10.0);
        }

        // Idle from here
        // --------------

        System.out.println("");
        Calibrator.setCalRelays(device, modeIdle);

    }

    

    // print a single ended input reading against the applied value

    private static void printUipResult(
        int uipNum,
        double volts,
        double applied,
        double scale)
    {
        // The error printed is (volts - applied) / scale, and fmtPercent multiplies by 100, so
        // 0.1005 V read against 0.100 V on the 0.100 scale prints +0.50%. The scale also picks the
        // format: below 1 prints millivolts, above 100 prints volts with one decimal, and 1 to 100
        // inclusive prints three decimals. Callers pass 0.100, 10 and 200.
        if(scale < 1.0) // print millivolts with 1 digit right of decimal point
        {
            System.out.println(
                "  UIP"
                + (uipNum + 1)
                + " "
                + fmtPercent.format((volts - applied) / scale)
                + " read "
                + fmtMilliVolts.format(volts * 1000) + "mV with "
                + fmtMilliVolts.format(applied * 1000) + "mV applied");
        }
        else if(scale > 100.0) // print volts with 1 digit right of decimal point
        {
            System.out.println(
                "  UIP"
                + (uipNum + 1)
                + " "
                + fmtPercent.format((volts - applied) / scale)
                + " read "
                + fmtVolts.format(volts) + "V with "
                + fmtVolts.format(applied) + "V applied");
        }
        else // print volts with 3 digits right of decimal point
        {
            System.out.println(
                "  UIP"
                + (uipNum + 1)
                + " "
                + fmtPercent.format((volts - applied) / scale)
                + " read "
                + fmtVolts3.format(volts) + "V with "
                + fmtVolts3.format(applied) + "V applied");
        }
    }



    private static void printDiffResult(
        int diffNum,
        double volts,
        double applied,
        double scale)
    {
        // Pair n covers inputs 2n+1 and 2n+2, so pair 0 prints as UIP1&2.
        if(scale < 1.0) // print millivolts with 1 digit right of decimal point
        {
            System.out.println(
                "  UIP"
                + (2 * diffNum + 1)
                + "&"
                + (2 * diffNum + 2)
                + " "
                + fmtPercent.format((volts - applied) / scale)
                + " read "
                + fmtMilliVolts.format(volts * 1000) + "mV with "
                + fmtMilliVolts.format(applied * 1000) + "mV applied");
        }
        else if(scale > 100.0) // print volts with 1 digit right of decimal point
        {
            System.out.println(
                "  UIP"
                + (2 * diffNum + 1)
                + "&"
                + (2 * diffNum + 2)
                + " "
                + fmtPercent.format((volts - applied) / scale)
                + " read "
                + fmtVolts.format(volts) + "V with "
                + fmtVolts.format(applied) + "V applied");
        }
        else // print volts with 3 digits right of decimal point
        {
            System.out.println(
                "  UIP"
                + (2 * diffNum + 1)
                + "&"
                + (2 * diffNum + 2)
                + " "
                + fmtPercent.format((volts - applied) / scale)
                + " read "
                + fmtVolts3.format(volts) + "V with "
                + fmtVolts3.format(applied) + "V applied");
        }
    }



    // check result, print, throw exception if bad

    private static void checkUipResult(
        int uipNum,
        double volts,
        double applied,
        double scale)
        throws Exception
    {
        if((applied != 0.0) && (volts == 0.0))
        {
            throw(new Exception("zero result on UIP " + (uipNum + 1)));
        }

        printUipResult(uipNum, volts, applied, scale);
    }



    /**
     * Calibrates the device: low and mid range gains, the +10V reference
     * offset, the AOP1 and AOP2 gains, the differential gains and the high
     * voltage gains, checking each part after it was calibrated.
     * <p>
     * @param  address the IP address of the device to calibrate.
     * @throws Exception Thrown when there are unexpected problems that require program termination.
     */
    private static void calibrate(
        String address)
        throws Exception
    {
        logLine("Starting dwM4-S calibration");

        // load the cal cal file - a warning only - not strictly required
        if(Calibrator.loadCalFile(calFileName) == false)
        {
            logLine("INFO: cal cal file load failed");
        }

        // now connect to the device
        Device device = discoverDevice(InetAddress.getByName(
                    address), true);
        // Every gain must be at nominal while measuring, because each new gain is worked out from
        // nominalGain and the reading alone. checkCalibration skips this step and so measures with
        // whatever gains are stored.
        setDefaultCalValues(device);
        setNominalControl(device);

        // fail is only ever ORed into and never cleared. Each part exits with code 1 when fail is
        // true, so every later part starts with it false.
        boolean fail = false;

        // Calibrate low range gains
        // -------------------------

        Calibrator.setCalRelays(device, mode0V);
        Thread.sleep(pauseMillis);

        setProgressChar('L');

        System.out.println("");
        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int diAdjust = 5086 + 5 * uipNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 0);
        }

        Calibrator.setCalRelays(device, modePos100mV);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int slaveIndex = 5117 - 5 * uipNum; // dac register
            double scaleVolts = posMilliVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 100000;
            // The new gain scales nominalGain, not the gain now stored in the device, so it is
            // only right because setDefaultCalValues wrote nominal gains before any reading. With
            // +0.100 V applied and an average of 10100 counts, volts is 0.101 and the gain is 2871
            // * 0.100 / 0.101, about 2843.
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (uipNum + 1)
                + " low range positive gain set to "
                + Math.round(newGain));
            device.setValue(lowPosGainBase + six * uipNum, Parameter.TRANSFER_RAW, newGain);
            // The limits are nominalGain plus or minus nominalScale, so a gain from 1871 to 3871
            // passes. The gain is written to the device before this check, so an out of range gain
            // stays written when the program exits. An average of exactly zero gives an infinite
            // gain, and that is reported as outside the limits.
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }
        System.out.println("");

        Calibrator.setCalRelays(device, modeNeg100mV);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int slaveIndex = 5117 - 5 * uipNum; // dac register
            double scaleVolts = negMilliVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 100000;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (uipNum + 1)
                + " low range negative gain set to "
                + Math.round(newGain));
            device.setValue(lowNegGainBase + six * uipNum, Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }
        System.out.println("");

        // Calibrate mid range gains
        // -------------------------

        setProgressChar('M');

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int diAdjust = 5086 + 5 * uipNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 2);
        }

        Calibrator.setCalRelays(device, modePos10V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int slaveIndex = 5117 - 5 * uipNum; // dac register
            double scaleVolts = posTenVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 1000;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (uipNum + 1)
                + " mid range positive gain set to "
                + Math.round(newGain));
            device.setValue(midPosGainBase + six * uipNum, Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }
        System.out.println("");

        Calibrator.setCalRelays(device, modeNeg10V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int slaveIndex = 5117 - 5 * uipNum; // dac register
            double scaleVolts = negTenVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 1000;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (uipNum + 1)
                + " mid range negative gain set to "
                + Math.round(newGain));
            device.setValue(midNegGainBase + six * uipNum, Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }
        System.out.println("");

        /*
         *  Set the +10V reference offset and the AOP1 and AOP2 gains.
         */

        setProgressChar('O');

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int diAdjust = 5086 + 5 * uipNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 2);
        }

        {
            Calibrator.setCalRelays(device, mode10VRef);
            Thread.sleep(pauseMillis);

            int slaveIndex = 5087; // dac register

            // calculate the new offset, clamped to 0..511
            double dac = Calibrator.averageReading(device, slaveIndex);
            // Each count the reading falls short of 10000 raises the offset by 123/256, about
            // 0.48. A reading of 9990 gives 256 + 10 * 123 / 256, about 260.8, printed as 261. A
            // reading above 10000 lowers the offset in the same way.
            double newOffset = 256.0 + (10000.0 - dac) * 123.0 / 256.0;
            // The offset is clamped to 0..511 before it is written. The check below accepts
            // 6..506, so a value that needed clamping is always flagged.
            if(newOffset < 0)
            {
                newOffset = 0;
            }
            else if(newOffset > 511)
            {
                newOffset = 511;
            }

            System.out.println(
                "    +10V Reference offset set to "
                + Math.round(newOffset)
                + " (nominal 256)");
            // The unrounded value is written, and only the printed figure is rounded. The gains
            // below are handled the same way.
            device.setValue(refOffsetReg, Parameter.TRANSFER_RAW, newOffset);
            // The offset passes from 6 to 506.
            fail |= outsideLimits(newOffset, 256, 250);

            slaveIndex = 5087; // dac register
            // 5083 is set before the relays switch to AOP1. setCalRelays never writes 5083, so it
            // keeps 10000 after this step, idle included.
            device.setValue(5083, Parameter.TRANSFER_RAW, 10000);

            Calibrator.setCalRelays(device, modeAop1);
            
            Thread.sleep(pauseMillis);

            // calculate the new gain, do the work
            dac = Calibrator.averageReading(device, slaveIndex);

            // Each count below 10000 adds 1 / 0.617865, about 1.618, to the gain, so a reading of
            // 9990 gives about 16201. The accepted range is 16185 plus or minus 1619, which is
            // 14566 to 17804.
            double newGain = 16185.0 + (10000.0 - dac) / 0.617865;
            System.out.println(
                "    AOP1 gain set to "
                + Math.round(newGain)
                + " (nominal 16185)");
            device.setValue(aop1GainReg, Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, 16185, 1619);

            slaveIndex = 5087; // dac register

            // setCalRelays writes 5081 again for AOP2 with the same 10000, so this earlier write
            // is not lost.
            device.setValue(5081, Parameter.TRANSFER_RAW, 10000);

            Calibrator.setCalRelays(device, modeAop2);
            Thread.sleep(pauseMillis);

            // calculate the new gain, do the work
            dac = Calibrator.averageReading(device, slaveIndex);

            newGain = 16185.0 + (10000.0 - dac) / 0.617865;
            System.out.println(
                "    AOP2 gain set to "
                + Math.round(newGain)
                + " (nominal 16185)");
            device.setValue(aop2GainReg, Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, 16185, 1619);
        }

        System.out.println("");

        // Verify what was just calibrated
        // -------------------------------

        if(fail == true)
        {
            logLine("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            logLine("WARNING: calibration errors");
            logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            setCalRelays(device, modeIdle);
            System.exit(1);
        }
        else // do a verify
        {
            logLine("\nCalibration part 1 successful, doing checks");
            setProgressChar('C');
            // This check covers the single-ended ranges plus the reference and the AOP outputs,
            // and it leaves the relays idle.
            verifyGains(device);
        }

        // Start differential calibration
        // ------------------------------

        setCalRelays(device, mode0V);
        Thread.sleep(pauseMillis);

        loadDifferentialTest(device);
        System.out.println("");
        setProgressChar('D');

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int diAdjust = 5086 + 5 * diffNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 0);
        }

        Calibrator.setCalRelays(device, modePos100mVDiff);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int slaveIndex = 5097 - 5 * diffNum; // dac register
            double scaleVolts = posMilliVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 100000;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (2 * diffNum + 1)
                + "&"
                + (2 * diffNum + 2)
                + " differential low range positive gain set to "
                + Math.round(newGain));
            // Differential pairs use gain slots 7..9, after the seven single-ended inputs. The low
            // positive gain of pair 0 is 3979 + 6 * 7 = 4021.
            device.setValue(lowPosGainBase + six * (diffNum + 7), Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }
        System.out.println("");

        Calibrator.setCalRelays(device, modeNeg100mVDiff);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int slaveIndex = 5097 - 5 * diffNum; // dac register
            double scaleVolts = negMilliVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 100000;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (2 * diffNum + 1)
                + "&"
                + (2 * diffNum + 2)
                + " differential low range negative gain set to "
                + Math.round(newGain));
            device.setValue(lowNegGainBase + six * (diffNum + 7), Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }
        System.out.println("");

        // Only the first three inputs move to 2 for the differential 10 V steps.
        for(int uipNum = 0; uipNum < 3; uipNum++)
        {
            int diAdjust = 5086 + 5 * uipNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 2);
        }

        Calibrator.setCalRelays(device, modePos10VDiff);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int slaveIndex = 5097 - 5 * diffNum; // dac register
            double scaleVolts = posTenVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 1000;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (2 * diffNum + 1)
                + "&"
                + (2 * diffNum + 2)
                + " differential mid range positive gain set to "
                + Math.round(newGain));
            device.setValue(midPosGainBase + six * (diffNum + 7), Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }
        System.out.println("");

        Calibrator.setCalRelays(device, modeNeg10VDiff);
        Thread.sleep(pauseMillis);

        for(int diffNum = 0; diffNum < 3; diffNum++)
        {
            int slaveIndex = 5097 - 5 * diffNum; // dac register
            double scaleVolts = negTenVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 1000;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (2 * diffNum + 1)
                + "&"
                + (2 * diffNum + 2)
                + " differential mid range negative gain set to "
                + Math.round(newGain));
            device.setValue(midNegGainBase + six * (diffNum + 7), Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }

        // Idle from here
        // --------------

        System.out.println("");
        // Idle is set before the fail check, so part 2 exits with the relays already idle. Part 3
        // does the same at its end.
        Calibrator.setCalRelays(device, modeIdle);

        // Verify what was just calibrated
        // -------------------------------

        if(fail == true)
        {
            logLine("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            logLine("WARNING: calibration errors");
            logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            System.exit(1);
        }
        else // do a verify
        {
            logLine("\nCalibration part 2 successful, doing checks");
            setProgressChar('C');
            // verifyDifferential rewrites the select registers of the first three inputs and ends
            // with the relays idle.
            verifyDifferential(device);
        }

        // High voltage cal
        // ----------------

        String msg = "Set calibrator to High Voltage mode and press enter when ready";
        // With cal-nowait at its default of true, this returns at once and the 200 V steps follow
        // with no pause.
        waitForEnter(msg);

        // This replaces the differential program downloaded earlier, before the single-ended 200 V
        // step. checkCalibration keeps the same rule by running verifyHighVoltage before it loads
        // that program.
        device.getController().downloadProgram(buildTestProgram());
        System.out.println("");
        setProgressChar('H');

        
        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int diAdjust = 5086 + 5 * uipNum;
            device.setValue(diAdjust, Parameter.TRANSFER_RAW, 4);
        }

        Calibrator.setCalRelays(device, modePos200V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int slaveIndex = 5117 - 5 * uipNum; // dac register
            double scaleVolts = posTwoHundredVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 50;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (uipNum + 1)
                + " high range positive gain set to "
                + Math.round(newGain));
            device.setValue(highPosGainBase + six * uipNum, Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }

        // The relays sit idle while the operator prompt for the -200 V step is waiting.
        Calibrator.setCalRelays(device, modeIdle);
        msg = "Press enter when ready for -200V";
        waitForEnter(msg);

        System.out.println("");
        Calibrator.setCalRelays(device, modeNeg200V);
        Thread.sleep(pauseMillis);

        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            int slaveIndex = 5117 - 5 * uipNum; // dac register
            double scaleVolts = negTwoHundredVolt;

            // calculate the new gain, do the work
            double dac = Calibrator.averageReading(device, slaveIndex);
            double volts = dac / 50;
            double newGain = nominalGain * scaleVolts / volts;
            System.out.println(
                "    UIP"
                + (uipNum + 1)
                + " high range negative gain set to "
                + Math.round(newGain));
            device.setValue(highNegGainBase + six * uipNum, Parameter.TRANSFER_RAW, newGain);
            fail |= outsideLimits(newGain, nominalGain, nominalScale);
        }
        System.out.println("");

        Calibrator.setCalRelays(device, modeIdle);

        // Verify what was just calibrated
        // -------------------------------

        if(fail == true)
        {
            logLine("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            logLine("WARNING: calibration errors");
            logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            System.exit(1);
        }
        else // do a verify
        {
            System.out.println("Calibration part 3 successful, doing checks");
            setProgressChar('C');
            verifyHighVoltage(device);
            // The success line names the device by its serial number, formatted as a MAC address.
            logLine("\nCalibration was successful for "
                    + Device.formatMacAddress(device.getSerialNumber()));
            System.exit(0);
        }
    }



    /**
     *  Log a line of text. The text is printed on standard output and, if the "cal-stderr-msgs" preference is set, also on standard error.
     */
    private static void logLine(
        String message)
    {
        System.out.println(message);
        if(stderrEcho == true)
        {
            System.err.println(message);

        }
    }



    /**
     *  Wait for the human to hit the enter key. If configured for automatic
     *          calibration no wait is performed.
     */
    private static void waitForEnter(
        String message)
        throws Exception
    {
        // noWait defaults to true, so by default no prompt is printed and no input is read.
        if(noWait == true)
        {
            return;
        }

        // The loop reads until a newline or until end of input (-1), so a closed standard input
        // does not hang the program.
        int keystroke = 0;

        logLine(message);

        // stop at the end of the line or at the end of input
        while((keystroke = System.in.read()) != '\n' && keystroke != -1)
        {
            Thread.sleep(100);
        }
    }



    private static boolean outsideLimits(
        double measured,
        double predefinedTarget,
        double scale)
    {
        // Both bounds are inclusive: a value exactly at the target plus or minus scale passes.
        if(measured > predefinedTarget + scale)
        {
            System.out.println("    WARNING: outside expected limits (high)");
            return(true);
        }
        if(measured < predefinedTarget - scale)
        {
            System.out.println("    WARNING: outside expected limits (low)");
            return(true);
        }
        return(false);
    }



    /**
     *  Set the calibration relays to the given mode by writing the control
     *  registers 5072, 5075, 5081 and 5078. Unknown modes switch all of them off.
     */
    private static void setCalRelays(
        Device device,
        int mode)
        throws Exception
    {
        // Every case writes all four registers, so no setting carries over from the previous mode,
        // and an unknown mode gets the same values as idle. 5081 takes 10000 where the other
        // registers take 1.0.
        switch(mode)
        {
            // All off
            case modeIdle:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }

            // 0V reference
            case mode0V:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 1.0);
                break;
            }

            // +100mV reference
            case modePos100mV:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 10000);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }

            // -100mV reference
            case modeNeg100mV:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 10000);
                device.setValue(5078, Parameter.TRANSFER_RAW, 1.0);
                break;
            }

            // +10V reference
            case modePos10V:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }

            // -10V reference
            case modeNeg10V:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 1.0);
                break;
            }

            // +200V ref
            case modePos200V:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 10000);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }

            // -200V ref
            case modeNeg200V:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 10000);
                device.setValue(5078, Parameter.TRANSFER_RAW, 1.0);
                break;
            }

            // differential +100mV reference
            case modePos100mVDiff:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 1.0);
                break;
            }

            // differential -100mV reference
            case modeNeg100mVDiff:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }

            // differential +10V reference
            case modePos10VDiff:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 10000);
                device.setValue(5078, Parameter.TRANSFER_RAW, 1.0);
                break;
            }

            // differential -10V reference
            case modeNeg10VDiff:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 10000);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }

            // 10V reference
            case mode10VRef:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }

            // AOP1
            case modeAop1:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 1.0);
                break;
            }

            // AOP2
            case modeAop2:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 1.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 10000);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }

            // default to all off
            default:
            {
                device.setValue(5072, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5075, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5081, Parameter.TRANSFER_RAW, 0.0);
                device.setValue(5078, Parameter.TRANSFER_RAW, 0.0);
                break;
            }
        }
    }



    /**
     *  Set the default calibration values.
     */
    private static void setDefaultCalValues(
        Device device)
        throws Exception
    {
        System.out.print("  setting default calibration values...");
        device.setValue(3968, Parameter.TRANSFER_RAW, 5.0);
        device.setValue(refOffsetReg, Parameter.TRANSFER_RAW, 256.0);
        device.setValue(aop1GainReg, Parameter.TRANSFER_RAW, 16185);
        device.setValue(aop2GainReg, Parameter.TRANSFER_RAW, 16185);

        // Ten slots are set: the seven single-ended inputs and the three differential pairs,
        // registers 3978..4037. Pairs get no high range calibration, so their high gains keep this
        // nominal value.
        for(int uipNum = 0; uipNum < 10; uipNum++)
        {
            device.setValue(lowNegGainBase + six * uipNum, Parameter.TRANSFER_RAW, nominalGain);
            device.setValue(lowPosGainBase + six * uipNum, Parameter.TRANSFER_RAW, nominalGain);
            device.setValue(midNegGainBase + six * uipNum, Parameter.TRANSFER_RAW, nominalGain);
            device.setValue(midPosGainBase + six * uipNum, Parameter.TRANSFER_RAW, nominalGain);
            device.setValue(highNegGainBase + six * uipNum, Parameter.TRANSFER_RAW, nominalGain);
            device.setValue(highPosGainBase + six * uipNum, Parameter.TRANSFER_RAW, nominalGain);
        }

        System.out.println("OK");
    }



    /**
     *  Set the offset and scale factors to nominal values.
     */
    private static void setNominalControl(
        Device device)
        throws Exception
    {

        // Initialize adjusted offset and scale to nominal

        System.out.print(
            "  setting UIP offset and scaler values to nominal...");

        // Each of the seven inputs gets offset 0 at 5088 + 5n and scale 1000 at 5089 + 5n, next to
        // its select register at 5086 + 5n.
        for(int uipNum = 0; uipNum < 7; uipNum++)
        {
            // offset to zero
            device.setValue(5088 + 5 * uipNum, Parameter.TRANSFER_RAW, 0.0);

            // scale to nominal
            device.setValue(5089 + 5 * uipNum, Parameter.TRANSFER_RAW, 1000);
        }

        System.out.println("OK");

        // Initialize control I/O to nominal configuration
        System.out.print("  setting control I/O configuration values...");

        // The relays go idle before 5079, 5076 and 5073 are written.
        setCalRelays(device, modeIdle);

        device.setValue(5079, Parameter.TRANSFER_RAW, 1.0);
        device.setValue(5076, Parameter.TRANSFER_RAW, 1.0);
        device.setValue(5073, Parameter.TRANSFER_RAW, 1.0);

        System.out.println("OK");
    }



    /**
     *  Set the device to run the differential test program, and set the offset
     *          and scale factors to nominal values.
     */
    private static void loadDifferentialTest(
        Device device)
        throws Exception
    {
        System.out.print(
            "  loading differential inputs test program into device...");
        // The download replaces the program the device was running. verifyDifferential and the
        // differential calibration read their registers only after this step.
        device.getController().downloadProgram(buildDifferentialProgram());
        System.out.println("OK");

        // Initialize adjusted offset and scale to nominal

        System.out.print(
            "  setting UIP offset and scaler values to nominal...");

        // Only inputs 0..2 are reset, one for each of the three pairs.
        for(int uipNum = 0; uipNum < 3; uipNum++)
        {
            // offset to zero
            device.setValue(5088 + 5 * uipNum, Parameter.TRANSFER_RAW, 0.0);

            // scale to nominal
            device.setValue(5089 + 5 * uipNum, Parameter.TRANSFER_RAW, 1000);
        }

        System.out.println("OK");

        // Initialize control I/O to nominal configuration
        System.out.print("  setting control I/O configuration values...");

        setCalRelays(device, modeIdle);

        device.setValue(5079, Parameter.TRANSFER_RAW, 1.0);
        device.setValue(5076, Parameter.TRANSFER_RAW, 1.0);
        device.setValue(5073, Parameter.TRANSFER_RAW, 1.0);

        System.out.println("OK");
    }



    /**
     *  Builds the differential inputs test program that is loaded into the
     *          device.
     */
    static List buildDifferentialProgram()
        throws Exception
    {
        
  List retVal =  new ArrayList();
       
            retVal.add(FBE.ProgramStep.newExecute(1, 4096));
            retVal.add(FBE.ProgramStep.newSet(4097, 30));
            retVal.add(FBE.ProgramStep.newExecute(61, 5095));
            retVal.add(FBE.ProgramStep.newExecute(62, 5090));
            retVal.add(FBE.ProgramStep.newExecute(63, 5085));
            retVal.add(FBE.ProgramStep.newExecute(40, 5083));
            retVal.add(FBE.ProgramStep.newExecute(41, 5081));
            retVal.add(FBE.ProgramStep.newExecute(42, 5078));
            retVal.add(FBE.ProgramStep.newExecute(43, 5075));
            retVal.add(FBE.ProgramStep.newExecute(44, 5072));
            return retVal;
        
    }



    /**
     *  Average sampleCount readings of the given register. A progress dot is
     *          printed on standard error if enabled.
     */
    private static double averageReading(
        Device device,
        int index)
        throws Exception
    {
        
            double sum = 0.0;

            for(int i = 0; i < sampleCount; i++)
            {
                sum += device.readValue(index, Parameter.TRANSFER_RAW);
            }

            if(stderrEcho == true)
            {
                System.err.print(".");
            }

            // This is the plain mean of sampleCount readings, so with 51 samples a sum of 510000
            // gives 10000. Each call prints one dot on standard error when echo is on.
            return(sum / sampleCount);
        
    }



    /**
     *#Section Progress Feedback
     *  These functions are simply used to provide a progess character on
     *          standard error.
     */
    private static void setProgressChar(
        char aChar)
    {
        progressChar = aChar;
    }



    private static void printProgressChar()
    {
        if(stderrEcho == true)
        {
            System.err.print(progressChar);

        }
    }



    /**
     * Loads the cal cal reference file and stores its values in the
     * calibrator reference fields.
     * <p>
     * @param fileName The name of the file.
     * @return Returns <code>true</code> on succcess. Otherwise, <code>false</code> if there is no file.
     * @throws Exception There are problems reading or parsing the file.
     */

    private static boolean loadCalFile(
        String fileName)
        throws Exception
    {
        File file = new File(fileName);

        // A missing file is not an error. The caller prints a note and the nominal references stay
        // in place.
        if(file.exists() == false)
        {
            // is OK (just not present yet)
            return(false);
        }

        BufferedReader reader = null;
        Object resultHolder = null;

        try
        {
            String line;
            // A relative name resolves against the working directory. A read or parse error
            // propagates after the reader is closed, and values from the lines before it are
            // already stored.
            reader = new BufferedReader(new FileReader(file));

            while((line = reader.readLine()) != null)
            {
                parseCalLine(line);
            }
        }
        finally
        {
            if(reader != null)
            {
                reader.close();
            }
        }

        return(true);
    }



    /**
     *  Parse a line of the cal cal file. The lines must be of the form
     *          key=value. The field for "key" is assigned the parsed value;
     *          unknown keys produce a warning.
     */
    private static void parseCalLine(
        String line)
        throws Exception
    {
        // Only a # in the first column marks a comment. With leading blanks the line is parsed as
        // a key and then gets the unknown-key warning.
        if(line.startsWith("#") == true)
        {
            return;// comment line
        }

        // Consecutive = signs count as one separator and empty tokens are dropped, so blank lines
        // and lines with no value are skipped at the count check. Anything after the second token
        // is ignored.
        StringTokenizer tok = new StringTokenizer(line, "=");

        if(tok.countTokens() < 2)
        {
            return;// no key=value pair
        }

        String key = tok.nextToken().trim();
        // A value that is not a number throws NumberFormatException, which ends the file load and
        // the program.
        double value = Double.parseDouble(tok.nextToken().trim());

        // Store value in corresponding field
        if(key.equalsIgnoreCase("+10V"))
        {
            // Keys match ignoring case, and every value is in volts, so +100mV=0.1002 sets 100.2
            // mV. When a key appears twice, the later line wins.
            posTenVolt = value;
            System.out.println("  +10V cal cal " + value);
        }
        else if(key.equalsIgnoreCase("-10V"))
        {
            negTenVolt = value;
            System.out.println("  -10V cal cal " + value);
        }
        else if(key.equalsIgnoreCase("+100mV"))
        {
            posMilliVolt = value;
            System.out.println("  +100mV cal cal " + value);
        }
        else if(key.equalsIgnoreCase("-100mV"))
        {
            negMilliVolt = value;
            System.out.println("  -100mV cal cal " + value);
        }
        else if(key.equalsIgnoreCase("+200V"))
        {
            posTwoHundredVolt = value;
            System.out.println("  +200V cal cal " + value);
        }
        else if(key.equalsIgnoreCase("-200V"))
        {
            negTwoHundredVolt = value;
            System.out.println("  -200V cal cal " + value);
        }
        else
        {
            // An unknown key only prints a warning and changes no field.
            System.out.println("WARNING: unable to parse cal file line: "
                + line);
        }
    }
}
