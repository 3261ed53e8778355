package com.evlalix.dw1.tools.model;

import java.net.InetAddress;

/**
 * Where a device is reached: an internet address (AddressKey), or a USB address (USBPort).
 * Instances are the keys of the DeviceDirectory, so subclasses define equals and hashCode.
 * <p>
 * Text form (getAddressText, parse): "a.b.c.d" for an internet address; a USB address is one
 * prefix character and its text: '@' + "a.b.c.d" for an internet address reached over USB
 * (USBPort.parseInetAddress), '#' + id for a plain USB address (USBPort.parseUsbAddress).
 */
public abstract class DeviceAddress
{
	public static final char USB_INET_PREFIX = '@';
	public static final char USB_PREFIX = '#';

	protected DeviceAddress()
	{
	}

	/** Parse the text form of an address (see the class comment). */
	public static DeviceAddress parse(String text) throws Exception
	{
		String s = text.trim();
		if (s.length() > 0 && s.charAt(0) == USB_INET_PREFIX)
		{
			return USBPort.parseInetAddress(s);
		}
		if (s.length() > 0 && s.charAt(0) == USB_PREFIX)
		{
			return USBPort.parseUsbAddress(s);
		}
		return new AddressKey(InetAddress.getByName(s));
	}

	/** The internet address, or null when the address has none. */
	public InetAddress getInetAddress()
	{
		return null;
	}

	/** The address as stored (USB addresses: prefix character and text). */
	public String getAddress()
	{
		return toString();
	}

	/** The text form that parse reads back. */
	public String getAddressText()
	{
		return getAddress();
	}

	/** True for an address reached over USB. */
	public boolean isUsbAddress()
	{
		return false;
	}

	/** True when the device is reached through a USB bridge, which passes the extended parameter range. */
	public boolean isExtended()
	{
		return isUsbAddress();
	}

	/** The 32-bit id a USB frame is routed by: the internet address as a big-endian int, or the USB id. */
	public int getRoutingId()
	{
		InetAddress a = getInetAddress();
		if (a != null)
		{
			return Device.addressToInt(a);
		}
		String s = getAddress();
		try
		{
			return (int) Long.parseLong(s.substring(1), 16);
		}
		catch (Exception e)
		{
			return s.hashCode();
		}
	}

	/** Display text of a USB address text (prefix character and text). */
	public static String formatAddress(String address)
	{
		if (address == null || address.length() < 1)
		{
			return "";
		}
		return address.substring(1) + " via USB";
	}

	/**
	 * An internet address; a map key (equals/hashCode on the address).
	 * Reads and writes parameter values with UDP frames built by the ParameterTransferType.
	 */
	public static class AddressKey extends DeviceAddress
	{
		public final InetAddress inetAddress;

		public AddressKey(InetAddress inetAddress)
		{
			this.inetAddress = inetAddress;
		}

		public InetAddress getInetAddress()
		{
			return inetAddress;
		}

		public String getAddress()
		{
			return inetAddress == null ? "" : inetAddress.getHostAddress();
		}

		public String toString()
		{
			return getAddress();
		}

		/** "a.b.c.d", or '@' + "a.b.c.d" for an internet address reached over USB. */
		public String getAddressText()
		{
			return (this instanceof USBPort.InetUsbAddress ? String.valueOf(USB_INET_PREFIX) : "") + getAddress();
		}

		public boolean equals(Object o)
		{
			if (o == null || o.getClass() != getClass())
			{
				return false;
			}
			AddressKey that = (AddressKey) o;
			return inetAddress == null ? that.inetAddress == null : inetAddress.equals(that.inetAddress);
		}

		public int hashCode()
		{
			return inetAddress == null ? 0 : inetAddress.hashCode();
		}

		/** Read the raw value at a parameter address; null when the device gives none. */
		public byte[] readValue(Device device, int paddr, ParameterTransferType xtype) throws Exception
		{
			byte[] response = device.transact(xtype.readRequest(paddr));
			if (response == null)
			{
				throw new Exception(device.getName() + ": no reply reading parameter " + paddr);
			}
			return xtype.parseResponse(response);
		}

		/** Read a parameter with its own transfer type and update it; returns its raw value (-1: none). */
		public int readParameter(Device device, Parameter param) throws Exception
		{
			if (param == null)
			{
				return -1;
			}
			if (device.isOffline())
			{
				param.fetchDoubleValue();
				return -1;
			}
			return Device.readParameterValue(param.info.transferType, device, param);
		}

		/** Write a raw value at a parameter address. */
		public void writeValue(Device device, int paddr, ParameterTransferType xtype, byte[] value) throws Exception
		{
			byte[] response = device.transact(xtype.writeRequest(device, paddr, value));
			if (response == null)
			{
				throw new Exception(device.getName() + ": no reply writing parameter " + paddr);
			}
			if ((response[5] & 0x20) != 0)
			{
				throw new Exception(device.getName() + ": " + device.getErrorMessage(response[6] & 0xff));
			}
		}
	}
}
