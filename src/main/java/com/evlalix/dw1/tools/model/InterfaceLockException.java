/*
 * Exception for a failed interface lock that, at construction, tries to read lock holder data from
 * the device's firmware and adds it to its message. A failed read is only logged and leaves the
 * message without holder info; forceLock pings the device's address.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;

/**
 * Thrown when failed to get interface lock.
 */
public class InterfaceLockException extends Exception
{
      private int code;
      private Device device;

      private byte[] heldBy = null;

      public InterfaceLockException(int code, Device dev)
      {
          this.code = code;
          this.device = dev;

          if( device != null )
          {              
              Firmware fw = device.getFirmware();
              if( fw != null )
              {
                  try
                  {
                      this.heldBy = fw.readSettings();
                  }
                  catch(Exception ex)
                  {
                      Toolbox.logException(ex);
                  }
              }
          }          
      }


      public String getMessage()
      {
            String nameOrOffset = device != null ?
                device.getName() :
                "<null device>";
            // Code -126 reports that the lock could not be taken and -125 that it is not held; any
            // other code is reported by its value.
            if(code == -126)
            {
              return nameOrOffset+": unable to get interface lock " + getHolderInfo();
            }
            else if(code == -125)
            {
              return nameOrOffset+": does not hold interface lock " + getHolderInfo();
            }
            else
              return nameOrOffset+": unknown code " + code + " " + getHolderInfo();
      }

      public String getHolderInfo()
      {
          if( heldBy == null )
          {
              return "";
          }

          StringBuffer sb = new StringBuffer();
          sb.append("(held by ")
              .append(  heldBy[ 0 ] & 0xff ).append(".")
              .append(  heldBy[ 1 ] & 0xff ).append(".")
              .append(  heldBy[ 2 ] & 0xff ).append(".")
              .append(  heldBy[ 3 ] & 0xff )
              .append(":").append( Device.toInt16(heldBy[ 4 ], heldBy[ 5 ]))
              .append(")");
          return sb.toString();
      }

      public void forceLock() throws Exception
      {
          Firmware.sendPing(  device.getAddress().getInetAddress() );
      }
}
