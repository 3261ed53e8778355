package com.evlalix.dw1.tools;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDiscovery;

import java.net.InetAddress;

/**
 * Production test for a dwM5-S module, the counterpart of ProductionTest2
 * (dwM4-S): the module is discovered, its type checked and its status
 * parameter (DeviceM5S: 0x1000) read back; a sound module reports 0.
 */
public abstract class M5STest extends ProductionTest2
{
	/** The dwM5-S status parameter. */
	final static int STATUS_PARAMETER = 0x1000;

	public static void main( String argv[] ) throws Exception
	{
		DeviceDiscovery.init();

		System.out.println( "Starting dwM5-S production test" );

		InetAddress addr = InetAddress.getByName( argv.length >= 2 ? argv[1] : Toolbox.prefs.get( "production-test-host", DEFAULT_HOST ) );

		Device device = findDevice( addr, Device.Type.M5 );

		if (checkChannel( device, "status", STATUS_PARAMETER, 0.0, 0.0 ))
		{
			System.out.println( "WARNING: production test completed with errors" );
			System.exit(1);
		}
		System.out.println( "OK, production test completed successfully!" );
		System.exit(0);
	}
}
