package com.evlalix.dw1.tools;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.Parameter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Production test for a dwM4-S module.  The module's I/O lines are
 * driven and read back, and each reading is compared against an
 * expected value within a tolerance.
 */
public abstract class ProductionTest2
{
	/** Default host to discover module uses (pref "production-test-host" overrides it). */
	final static String DEFAULT_HOST = "10.189.189.189";

	/** Delay between discovery polls. */
	final static long DISCOVERY_POLL_MS = 300;

	/** Time to allow for I/O lines to change. */
	final static long SETTLE_DELAY_MS = 500;

	/** Maximal time to wait for host to discover. */
	final static long DISCOVERY_TIMEOUT_MS = 20 * 1000;

	/** Maximal time to wait for host to rediscover after being configured. */
	final static long REDISCOVERY_TIMEOUT_MS = 20 * 1000;

	/** Tolerance used when checking analogue readings. */
	private final static double VOLTAGE_SCALE = 1000.0;

	/**
	 * Exits with status 1 if any check fails and 0 otherwise. Discovery, type or download failures
	 * end the test by throwing instead.
	 */
	public static void main( String argv[] ) throws Exception 
	{
		DeviceDiscovery.init();

		System.out.println( "Starting dwM4-S production test" );

		Device device;
		InetAddress addr;

		// Only the second argument is read as the host, and the first is not used here. With fewer
		// than two arguments, the preference or DEFAULT_HOST is used.
		if (argv.length >= 2) {
			addr = InetAddress.getByName(argv[1]);
		} else {
			addr = InetAddress.getByName(Toolbox.prefs.get("production-test-host", DEFAULT_HOST));
		}

		// discover device
		device = discoverDevice(addr, true);

		// configure device
		System.out.print( "  setting I/O configuration values..." );
		// These values are all written before any check runs. The parameters set to 0.0 here are
		// the starting states that later steps change and read back, so each "now 1" check sees a
		// real change.
		device.setValue( 5116, Parameter.TRANSFER_RAW, 4.0 );
		device.setValue( 5111, Parameter.TRANSFER_RAW, 4.0 );
		device.setValue( 5106, Parameter.TRANSFER_RAW, 4.0 );
		device.setValue( 5101, Parameter.TRANSFER_RAW, 4.0 );
		device.setValue( 5096, Parameter.TRANSFER_RAW, 4.0 );
		device.setValue( 5091, Parameter.TRANSFER_RAW, 4.0 );
		device.setValue( 5086, Parameter.TRANSFER_RAW, 4.0 );
		device.setValue( 5083, Parameter.TRANSFER_RAW, 0.0 );
		device.setValue( 5081, Parameter.TRANSFER_RAW, 0.0 );
		device.setValue( 5078, Parameter.TRANSFER_RAW, 0.0 );
		device.setValue( 5075, Parameter.TRANSFER_RAW, 0.0 );
		device.setValue( 5072, Parameter.TRANSFER_RAW, 0.0 );
		device.setValue( 5079, Parameter.TRANSFER_RAW, 1.0 );
		device.setValue( 5076, Parameter.TRANSFER_RAW, 1.0 );
		device.setValue( 5073, Parameter.TRANSFER_RAW, 1.0 );
		System.out.println( "OK" );

		// Each result is OR-ed in instead of returning early, so every channel is still tested and
		// reported after a failure.
		boolean error = false;
		// check low value correctness
		error |= checkChannel( device, "UIP1 (0V)", 5117, 0, 1000 );
		error |= checkChannel( device, "UIP2 (0V)", 5112, 0, 1000 );
		error |= checkChannel( device, "UIP3 (0V)", 5107, 0, 1000 );
		error |= checkChannel( device, "UIP4 (0V)", 5102, 0, 1000 );
		error |= checkChannel( device, "UIP5 (0V)", 5097, 0, 1000 );
		error |= checkChannel( device, "UIP6 (0V)", 5092, 0, 1000 );
		error |= checkChannel( device, "UIP7 (0V)", 5087, 0, 1000 );

		// toggle DIO1 and check state change
		device.setValue( 5078, Parameter.TRANSFER_RAW, 1.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check DIO1 now 1
		error |= checkChannel( device, "DIO1", 5080, 1.0, 0.0 );

		// also check UIP1..UIP7 (+10V)
		error |= checkChannel( device, "UIP1 (+10V)", 5117, 10000.0,
							   VOLTAGE_SCALE );
		error |= checkChannel( device, "UIP2 (+10V)", 5112, 10000.0,
							   VOLTAGE_SCALE );
		error |= checkChannel( device, "UIP3 (+10V)", 5107, 10000.0,
							   VOLTAGE_SCALE );
		error |= checkChannel( device, "UIP4 (+10V)", 5102, 10000.0,
							   VOLTAGE_SCALE );
		error |= checkChannel( device, "UIP5 (+10V)", 5097, 10000.0,
							   VOLTAGE_SCALE );
		error |= checkChannel( device, "UIP6 (+10V)", 5092, 10000.0,
							   VOLTAGE_SCALE );
		error |= checkChannel( device, "UIP7 (+10V)", 5087, 10000.0,
							   VOLTAGE_SCALE );

		// toggle DIO1 and check state change
		device.setValue( 5078, Parameter.TRANSFER_RAW, 0.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check DIO1 now 0
		error |= checkChannel( device, "DIO1", 5080, 0.0, 0 );

		// turn DIO2 on
		device.setValue( 5075, Parameter.TRANSFER_RAW, 1.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check DIO2 now 1
		error |= checkChannel( device, "DIO2", 5077, 1.0, 0 );

		// check AOP1 at 0V
		error |= checkChannel( device, "AOP1 (0V)", 5117,
							   0.0, VOLTAGE_SCALE );

		// set AOP1 to 5V
		device.setValue( 5083, Parameter.TRANSFER_RAW, 5000.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check AOP1
		error |= checkChannel( device, "AOP1 (+5V)", 5117,
							   5000.0, VOLTAGE_SCALE );

		// set AOP1 to 10V
		device.setValue( 5083, Parameter.TRANSFER_RAW, 10000.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check AOP1
		error |= checkChannel( device, "AOP1 (+10V)", 5117,
							   10000.0, VOLTAGE_SCALE );

		// turn DIO2 off
		device.setValue( 5075, Parameter.TRANSFER_RAW, 0.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check DIO2 now 0
		error |= checkChannel( device, "DIO2", 5077, 0.0, 0 );

		// turn DIO3 on
		device.setValue( 5072, Parameter.TRANSFER_RAW, 1.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check DIO3 now 1
		error |= checkChannel( device, "DIO3", 5074, 1.0, 0 );


		// check AOP2 at 0V
		error |= checkChannel( device, "AOP2 (0V)", 5117,
							   0.0, VOLTAGE_SCALE );

		// set AOP2 to 5V
		device.setValue( 5081, Parameter.TRANSFER_RAW, 5000.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check AOP2
		error |= checkChannel( device, "AOP2 (+5V)", 5117,
							   5000.0, VOLTAGE_SCALE );

		// set AOP2 to 10V
		device.setValue( 5081, Parameter.TRANSFER_RAW, 10000.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check AOP2
		error |= checkChannel( device, "AOP2 (+10V)", 5117,
							   10000.0, VOLTAGE_SCALE );

		// turn DIO3 off
		device.setValue( 5072, Parameter.TRANSFER_RAW, 0.0 );

		// wait to allow setting to happen
		Thread.sleep( SETTLE_DELAY_MS );

		// check DIO3 now 0
		error |= checkChannel( device, "DIO3", 5074, 0, 0 );

		// announce result
		if (error)
		{
			System.out.println("WARNING: production test completed "
							   + "with errors");
			// A nonzero status lets a calling script tell a failed unit from a passed one.
			System.exit(1);
		}
		else
		{
			System.out.println( "OK, production test completed successfully!" );
			System.exit(0);
		}
	}


	/**
	 * Discovers the device at the given address, checks its type,
	 * optionally writes its capabilities and rediscovers it, then loads
	 * the test program into it.
	 */
	static Device discoverDevice(InetAddress repIa, boolean configureIo)
		throws Exception
	{
		// device must be a dwM4-S
		Device device = findDevice(repIa, Device.Type.DWM4_S);

		// The capabilities are written and the module restarted, then looked up again before
		// loading, so the program goes into the restarted module.
		if (configureIo) 
		{
			System.out.print("  setting device capabilities ");
			byte[] caps = new byte[8];
			caps[0] = (byte) 0x00;
			caps[1] = (byte) 0x01;
			caps[2] = (byte) 0x00;
			caps[3] = (byte) 0x00;
	
			caps[4] = (byte) 0x00;
	
			caps[5] = (byte) 0x0E;
	
			caps[6] = (byte) 0x00;
			caps[7] = (byte) 0x00;

			device.getController().writeCapabilities(caps);
	
			// After the restart the old reference is dropped. The loop accepts only a device that
			// the directory returns as ready at the same address.
			device.restart();
	
			// rediscover module after the restart
			device = null;
			long start = System.currentTimeMillis();
			while (device == null || !device.isReady())
			{
				System.out.print(".");
	
				// The timeout is checked before each sleep and discovery call, so the total wait
				// can exceed REDISCOVERY_TIMEOUT_MS by one poll plus one discovery call.
				if (System.currentTimeMillis() 
					> (start + REDISCOVERY_TIMEOUT_MS))
				{
					throw new Exception("rediscovery failed!");
				}
	
				Thread.sleep(DISCOVERY_POLL_MS);
		
				// Discovery is sent again on every poll here, unlike in findDevice, which sends it
				// once before polling.
				DeviceDiscovery.discover(new DeviceAddress.AddressKey(repIa));
				device = DeviceDirectory.
					getDevice(new DeviceAddress.AddressKey(repIa));
			}
			System.out.println("OK");
		}

		// download test program
		System.out.print("  loading test program into device...");
		device.getController().downloadProgram(buildTestProgram());
		System.out.println("OK");

		return device;
	}

	/**
	 * Discovers the device at the given address and checks its type.
	 */
	static Device findDevice(InetAddress repIa, Device.Type type)
		throws Exception
	{
		Device device;
		System.out.print("  looking for " + repIa.getHostAddress());

		// Discovery is sent once, and the loop below only polls the directory for the result.
		DeviceDiscovery.discover(new DeviceAddress.AddressKey(repIa));

		device = null;
		long start = System.currentTimeMillis();
		while (device == null || !device.isReady())
		{
			System.out.print(".");

			if (System.currentTimeMillis() 
				> (start + DISCOVERY_TIMEOUT_MS))
			{
				throw new Exception("discovery failed!");
			}

			Thread.sleep(DISCOVERY_POLL_MS);
	
			device = DeviceDirectory.
				getDevice(new DeviceAddress.AddressKey(repIa));
		}
		System.out.println("OK");

		System.out.print("  checking device type...");
		// The type is checked only once the device is ready. A mismatch throws instead of
		// returning.
		if (device.getTypeId() != type.getId())
		{
			throw new Exception( "wrong device type!" );
		}
		System.out.println("OK");

		return device;
	}

	/**
	 * Each call builds a new list, and the steps appear in the order they are added.
	 */
	static List buildTestProgram() throws Exception
	{
		List program = new ArrayList();
		program.add( FBE.ProgramStep.newExecute( 1, 4096 ) );
		program.add( FBE.ProgramStep.newSet( 4097, 30 ) );
		program.add( FBE.ProgramStep.newExecute( 33, 5115 ) ); 
		program.add( FBE.ProgramStep.newExecute( 34, 5110 ) ); 
		program.add( FBE.ProgramStep.newExecute( 35, 5105 ) ); 
		program.add( FBE.ProgramStep.newExecute( 36, 5100 ) ); 
		program.add( FBE.ProgramStep.newExecute( 37, 5095 ) ); 
		program.add( FBE.ProgramStep.newExecute( 38, 5090 ) ); 
		program.add( FBE.ProgramStep.newExecute( 39, 5085 ) ); 
		program.add( FBE.ProgramStep.newExecute( 40, 5083 ) ); 
		program.add( FBE.ProgramStep.newExecute( 41, 5081 ) ); 
		program.add( FBE.ProgramStep.newExecute( 42, 5078 ) ); 
		program.add( FBE.ProgramStep.newExecute( 43, 5075 ) ); 
		program.add( FBE.ProgramStep.newExecute( 44, 5072 ) ); 
		return program;
	}

	/**
	 * Returns true when the reading is out of limits, so the result can be OR-ed into an error
	 * flag. The limits are inclusive: value 5000 with tolerance 1000 accepts 4000 to 6000, and
	 * tolerance 0 demands exact equality.
	 */
	static boolean checkChannel( Device device, String name, int chan, 
								 double value, double tolerance )
		throws Exception
	{
		System.out.print( "  checking " + name + "..." );
		double onval = device.readValue( chan, Parameter.TRANSFER_RAW );

		if (onval < (value - tolerance) || onval > (value + tolerance))
		{
			System.out.println("out of limits: " + onval + ", should be "
							   + value + " +/-" + tolerance);
			return true;
		}
		else
		{
			System.out.println("OK");
			return false;
		}
	}
}
