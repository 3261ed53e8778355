package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DiagramTool;

import java.util.StringTokenizer;

/**
 * Base class for those data that are not directly readable from the device, 
 * but can be derived from other parameters
 */
public abstract class SyntheticData extends DiagramTool implements DEvent.EventListener, DEvent.EventListener2 {

   //cache
   protected double cachedValue = Double.NaN;
   //dispatcher for listener notification
   protected DEvent.EventDispatcher eventHub = new DEvent.EventDispatcher(this);
   //true while the parameter subscriptions are released
   private boolean unsubscribed = false;


   /**
    * Create a new SyntheticData object given a StringTokenizer
    * @param context dcontext
    * @param st tokenizer
    * @return SyntheticData object
    * @throws Exception 
    */
   public static SyntheticData parseSyntheticData(DContext context, StringTokenizer st)
      throws Exception {
      SyntheticData sd;

      // The first token picks the type. An empty tokenizer throws NoSuchElementException.
      String sdID = st.nextToken();

      if (sdID.equals("AND")) {
         sd = createAnd(context, st);
      } else if (sdID.equals("OR")) {
         sd = createOr(context, st);
      } else if (sdID.equals("XOR")) {
         sd = createXor(context, st);
      } else if (sdID.equals("PLCrawl")) {
         sd = createPlCrawl(context, st);
      } else if (sdID.equals("PLLatch")) {
         sd = createPlLatch(context, st);
      } else if (sdID.equals("ODPMode")) {
         sd = createOdpMode(context, st);
      } else if (sdID.equals("ODPEncoderEnable")) {
         sd = createOdpEncoderEnable(context, st);
      } else {
         // Any other type name is rejected, and the match is case-sensitive.
         throw new Exception("unknown SyntheticData type: " + sdID);
      }

      // May be null when the context or its device is missing.
      return sd;
   }


   /**
    * Being private, this constructor lets only the classes nested in this file extend
    * SyntheticData.
    */
   private SyntheticData() {
   // nothing to do
   }


   /** {@inheritDoc} */
   protected void releaseListeners() {
   // nothing to do
   }


   /**
    * Subscribes again to the parameters released by releaseListeners()
    */
   protected void restoreListeners() {
   // nothing to do
   }


   /**
    * Returns the value
    * @return value
    */
   public double getValue() {
      // NaN marks "not computed yet". If computeValue itself yields NaN, every call computes
      // again.
      if (Double.isNaN(cachedValue)) {
         cachedValue = computeValue();
      }

      return cachedValue;
   }


   /**
    * Computes the value
    * @return value
    */
   protected abstract double computeValue();

   // (begin) dispatch interface


   /**
    * Adds a listener
    * @param l Listener
    * @return result of the dispatcher
    */
   public boolean addListener(DEvent.EventListener2 l) {
      // The parameter subscriptions were dropped when the last listener left. They are taken up
      // again before the new listener is added.
      if (unsubscribed) {
         unsubscribed = false;
         restoreListeners();
         // The parameters went unobserved while released, so the old cache may be stale. NaN makes
         // the next getValue recompute.
         cachedValue = Double.NaN;
      }
      return eventHub.addListener(l);
   }


   /**
    * Removes a listener
    * @param l Listener
    * @return true if the listener was removed
    */
   public boolean removeListener(DEvent.EventListener2 l) {
      if (eventHub.removeListener(l)) {
         // Removing the last listener releases the parameter subscriptions. The flag makes the
         // next addListener restore them.
         if (eventHub.isEmpty()) {
            releaseListeners();
            unsubscribed = true;
         }

         return true;
      }

      return false;
   }


   /**
    * Fires an event
    * @param evt Event
    */
   public void fireEvent(DEvent evt) {
      eventHub.fireEvent(evt);
   }


   /**
    * Fires a change event (type 26)
    */
   public void fireUpdate() {
      // Unlike handleEvent, this fires even when the value has not changed, and the cache is left
      // as it is.
      fireEvent(new DEvent(this, 26));
   }


   /**
    * Recomputes the value and notifies the listeners if it changed
    * @param evt Event
    * @return true;
    */
   public boolean handleEvent(DEvent evt) {
      // The value is recomputed on every incoming event, even if nobody has read it through
      // getValue.
      double val = computeValue();

      // NaN never equals itself, so the first event after a cache reset always fires. A
      // computeValue that yields NaN fires on every event.
      if (val != cachedValue) {
         cachedValue = val;

         /* lets everybody know */
         fireEvent(new DEvent(this, 26));
      }

      return true;
   }


   /**
    * Returns the kind of event this object listens to (type 20)
    * @return event kind
    */
   public DEvent.EventKind getEventType() {
      return new DEvent.EventKind(20);
   }

   // (end) dispatch interface


   /**
    * Create a new SyntheticData and object given a StringTokenizer, fills in the attributes
    * @param context dcontext
    * @param st tokenizer
    * @return AndData object
    * @throws Exception 
    */
   public static SyntheticData createAnd(DContext context, StringTokenizer st)
      throws Exception {
      AndData sd = null;

      // Both IDs are read before the context check, so the tokens are consumed even when null is
      // returned. A non-integer token throws NumberFormatException.
      int p1AccessID = Integer.parseInt(st.nextToken());
      int p2AccessID = Integer.parseInt(st.nextToken());

      if (context != null) {
         Device dev = context.getDevice();

         int offset = 0;

         // The function block id shifts both IDs. For example, IDs 4 and 7 with block id 100
         // become 104 and 107.
         if (context.hasFunctionBlock()) {
            offset = context.getFunctionBlock().getBlockId();
         }

         // A missing context or device yields null rather than an exception.
         if (dev != null) {
            sd = new AndData(dev, p1AccessID + offset, p2AccessID + offset);
         }
      }

      return sd;
   }


   /**
    * Create a new SyntheticData and object given a StringTokenizer, fills in the attributes
    * @param context dcontext
    * @param st tokenizer
    * @return OrData object
    * @throws Exception 
    */
   public static SyntheticData createOr(DContext context, StringTokenizer st)
      throws Exception {
      OrData sd = null;

      int p1AccessID = Integer.parseInt(st.nextToken());
      int p2AccessID = Integer.parseInt(st.nextToken());

      if (context != null) {
         Device dev = context.getDevice();

         int offset = 0;

         if (context.hasFunctionBlock()) {
            offset = context.getFunctionBlock().getBlockId();
         }

         if (dev != null) {
            sd = new OrData(dev, p1AccessID + offset, p2AccessID + offset);
         }
      }

      return sd;
   }


   /**
    * Create a new SyntheticData and object given a StringTokenizer, fills in the attributes
    * @param context dcontext
    * @param st tokenizer
    * @return XorData object
    * @throws Exception 
    */
   public static SyntheticData createXor(DContext context, StringTokenizer st)
      throws Exception {
      XorData sd = null;

      int p1AccessID = Integer.parseInt(st.nextToken());
      int p2AccessID = Integer.parseInt(st.nextToken());

      if (context != null) {
         Device dev = context.getDevice();

         int offset = 0;

         // As in createAnd, the function block id is added to both parameter IDs.
         if (context.hasFunctionBlock()) {
            offset = context.getFunctionBlock().getBlockId();
         }

         if (dev != null) {
            sd = new XorData(dev, p1AccessID + offset, p2AccessID + offset);
         }
      }

      return sd;
   }


   /**
    * Create a new SyntheticData and object given a StringTokenizer, fills in the attributes
    * @param context dcontext
    * @param st tokenizer
    * @return PlCrawlData object
    * @throws Exception 
    */
   public static SyntheticData createPlCrawl(DContext context, StringTokenizer st)
      throws Exception {
      PlCrawlData sd = null;

      // Reads no tokens, so anything after the type name stays in the tokenizer.
      if (context != null) {
         Device dev = context.getDevice();

         if (dev != null) {
            sd = new PlCrawlData(dev);
         }
      }

      return sd;
   }


   /**
    * Create a new SyntheticData and object given a StringTokenizer, fills in the attributes
    * @param context dcontext
    * @param st tokenizer
    * @return PlLatchData object
    * @throws Exception 
    */
   public static SyntheticData createPlLatch(DContext context, StringTokenizer st)
      throws Exception {
      PlLatchData sd = null;

      // Reads no tokens, and the parameter ID is fixed, with no function block offset.
      if (context != null) {
         Device dev = context.getDevice();

         if (dev != null) {
            sd = new PlLatchData(dev);
         }
      }

      return sd;
   }


   /**
    * Create a new SyntheticData and object given a StringTokenizer, fills in the attributes
    * @param context dcontext
    * @param st tokenizer
    * @return OdpModeData object
    * @throws Exception 
    */
   public static SyntheticData createOdpMode(DContext context, StringTokenizer st)
      throws Exception {
      OdpModeData sd = null;

      if (context != null) {
         Device dev = context.getDevice();

         if (dev != null) {
            sd = new OdpModeData(dev);
         }
      }

      return sd;
   }


   /**
    * Create a new SyntheticData and object given a StringTokenizer, fills in the attributes
    * @param context dcontext
    * @param st tokenizer
    * @return OdpEncoderEnableData object
    * @throws Exception 
    */
   public static SyntheticData createOdpEncoderEnable(DContext context, StringTokenizer st)
      throws Exception {
      OdpEncoderEnableData sd = null;

      if (context != null) {
         Device dev = context.getDevice();

         if (dev != null) {
            sd = new OdpEncoderEnableData(dev);
         }
      }

      return sd;
   }

   // SUB-CLASSES

   /**
    * Class for getting the and value of two inputs
    */
   public static class AndData extends SyntheticData {

      private Parameter p1;
      private Parameter p2;


      /** {@inheritDoc} */
      protected void restoreListeners() {
         // Must register the same parameters the constructor does and releaseListeners removes.
         p1.addListener(this);
         p2.addListener(this);
      }


      /**
       * Constructor for AndData object
       * @param device device
       * @param p1AccessID id of the first parameter
       * @param p2AccessID id of the second parameter
       * @throws Exception 
       */
      private AndData(Device device, int p1AccessID, int p2AccessID)
         throws Exception {

         p1 = device.getParameter(p1AccessID);
         p2 = device.getParameter(p2AccessID);

         // auto-registration
         p1.addListener(this);
         p2.addListener(this);
      }


      /** {@inheritDoc} */
      protected void releaseListeners() {
         p1.removeListener(this);
         p2.removeListener(this);
      }


      /**
       * Returns the value
       * @return value
       */
      protected double computeValue() {
         // Any nonzero value counts as true, including negatives and NaN. The result is always 1
         // or 0.
         boolean pb1 = p1.getDoubleValue() != 0d;
         boolean pb2 = p2.getDoubleValue() != 0d;

         // The non-short-circuit & is harmless here because both inputs are already read.
         return (pb1 & pb2) ? 1d : 0d;
      }

   }

   /**
    * Class for getting the or value of two inputs
    */
   public static class OrData extends SyntheticData {

      private Parameter p1;
      private Parameter p2;


      /** {@inheritDoc} */
      protected void restoreListeners() {
         p1.addListener(this);
         p2.addListener(this);
      }


      /**
       * Constructor for OrData object
       * @param device device
       * @param p1AccessID id of the first parameter
       * @param p2AccessID id of the second parameter
       * @throws Exception 
       */
      private OrData(Device device, int p1AccessID, int p2AccessID)
         throws Exception {

         p1 = device.getParameter(p1AccessID);
         p2 = device.getParameter(p2AccessID);

         // auto-registration
         p1.addListener(this);
         p2.addListener(this);
      }


      /** {@inheritDoc} */
      protected void releaseListeners() {
         p1.removeListener(this);
         p2.removeListener(this);
      }


      /**
       * Returns the value
       * @return value
       */
      protected double computeValue() {
         boolean pb1 = p1.getDoubleValue() != 0d;
         boolean pb2 = p2.getDoubleValue() != 0d;

         // 1 if either input is nonzero, else 0.
         return (pb1 | pb2) ? 1d : 0d;
      }

   }

   /**
    * Class for getting the xor value of two inputs
    */
   public static class XorData extends SyntheticData {

      private Parameter p1;
      private Parameter p2;


      /** {@inheritDoc} */
      protected void restoreListeners() {
         p1.addListener(this);
         p2.addListener(this);
      }


      /**
       * Constructor for XorData object
       * @param device device
       * @param p1AccessID id of the first parameter
       * @param p2AccessID id of the second parameter
       * @throws Exception 
       */
      private XorData(Device device, int p1AccessID, int p2AccessID)
         throws Exception {

         p1 = device.getParameter(p1AccessID);
         p2 = device.getParameter(p2AccessID);

         // auto-registration
         p1.addListener(this);
         p2.addListener(this);
      }


      /** {@inheritDoc} */
      protected void releaseListeners() {
         p1.removeListener(this);
         p2.removeListener(this);
      }


      /**
       * Returns the value
       * @return value
       */
      protected double computeValue() {
         boolean pb1 = p1.getDoubleValue() != 0d;
         boolean pb2 = p2.getDoubleValue() != 0d;

         // 1 when exactly one input is nonzero. For example, 5 and 0 give 1, while 5 and 2 give 0.
         return (pb1 ^ pb2) ? 1d : 0d;
      }

   }

   /**
    * Class for PL_Crawl status signal
    */
   public static class PlCrawlData extends SyntheticData {

      private Parameter crawlPara;


      /**
       * Constructor for PlCrawlData object
       * @param device device
       * @throws Exception 
       */
      private PlCrawlData(Device device)
         throws Exception {

         crawlPara = device.getParameter(168);

         // auto-registration
         crawlPara.addListener(this);
      }


      /** {@inheritDoc} */
      protected void releaseListeners() {
         crawlPara.removeListener(this);
      }


      /** {@inheritDoc} */
      protected void restoreListeners() {
         crawlPara.addListener(this);
      }


      /**
       * Returns the value
       * @return value
       */
      protected double computeValue() {
         // Only an exact 3 gives 1. For example, 3.0 gives 1 and 2.9 gives 0.
         boolean crawl = crawlPara.getDoubleValue() == 3d ? true : false;

         return (crawl) ? 1d : 0d;
      }


      /** 
       * {@inheritDoc}
       */
      public String toString() {
         return "PL Crawl Synthetic Data Object";
      }
   }

   /**
    * Class for the PL_Latch quantity
    */
   public static class PlLatchData extends SyntheticData {

      private Parameter latchSetPara;
      private Parameter latchResetPara;
      private Parameter latchHoldPara;


      /**
       * Constructor for PlLatchData object
       * @param device device
       * @throws Exception 
       */
      private PlLatchData(Device device)
         throws Exception {

         latchSetPara = device.getParameter(563);
         latchResetPara = device.getParameter(561);
         latchHoldPara = device.getParameter(564);

         // auto-registration
         latchSetPara.addListener(this);
         latchResetPara.addListener(this);
         latchHoldPara.addListener(this);
      }


      /** {@inheritDoc} */
      protected void releaseListeners() {
         latchSetPara.removeListener(this);
         latchResetPara.removeListener(this);
         latchHoldPara.removeListener(this);
      }


      /** {@inheritDoc} */
      protected void restoreListeners() {
         latchSetPara.addListener(this);
         latchResetPara.addListener(this);
         latchHoldPara.addListener(this);
      }


      /**
       * Returns the value
       * 0 = off
       * 1 = reset
       * 2 = hold
       * 3 = set
       * @return value
       */
      protected double computeValue() {
         // latch = 0 is off, 1 = reset, 2 = hold, 3 = set
         // --> 1st priority on SET
         if (latchSetPara.getDoubleValue() != 0) {
            return 3d;
         }
         if (latchHoldPara.getDoubleValue() != 0) {
            return 2d;
         }
         if (latchResetPara.getDoubleValue() != 0) {
            return 1d;
         }

         // All three inputs are zero.
         return 0d;
      }


      /** 
       * {@inheritDoc}
       */
      public String toString() {
         return "PL Latch Synthetic Data Object";
      }

   }

   /**
    * Class for the ODP mode quantity
    */
   public static class OdpModeData extends SyntheticData {

      private final static int MODE_ZERO = 0;
      private final static int MODE_ONE = 1;
      private final static int MODE_TWO = 2;
      private final static int MODE_THREE = 3;
      private final static int MODE_FOUR = 4;

      private Parameter modePara;
      private Parameter eventTypePara;
      private Parameter eventSubTypePara;


      /**
       * Constructor for OdpModeData object
       * @param device device
       * @throws Exception 
       */
      private OdpModeData(Device device)
         throws Exception {

         modePara = device.getParameter(140);
         eventTypePara = device.getParameter(143);
         eventSubTypePara = device.getParameter(177);

         // auto-registration
         modePara.addListener(this);
         eventTypePara.addListener(this);
         eventSubTypePara.addListener(this);
      }


      /** {@inheritDoc} */
      protected void releaseListeners() {
         modePara.removeListener(this);
         eventTypePara.removeListener(this);
         eventSubTypePara.removeListener(this);
      }


      /** {@inheritDoc} */
      protected void restoreListeners() {
         modePara.addListener(this);
         eventTypePara.addListener(this);
         eventSubTypePara.addListener(this);
      }


      /**
       * Returns the value, encoded from mode, event type and event sub type
       * @return value
       */
      protected double computeValue() {
         // The casts truncate toward zero. For example, 1.9 becomes mode 1 and -0.5 becomes 0.
         int mode = ((int) modePara.getDoubleValue());
         int eventType = ((int) eventTypePara.getDoubleValue());

         // Every branch under modes 1 and 2 returns. A branch that did not return would fall
         // through into mode 3.
         switch (mode) {
            case MODE_ONE:
            case MODE_TWO:
               // The sub type is only read in modes 1 and 2.
               int eventSubType = ((int) eventSubTypePara.getDoubleValue());

               // In modes 1 and 2 the result is 1000 + 10 * group + sub type, with sub types other
               // than 1 to 3 giving 0. For some groups, mode 2 adds 4 when the sub type is 1 or
               // other. For example, mode 2, event type 11, sub type 1 gives 1115, while mode 1
               // gives 1111.
               switch (eventType) {
                  case 1: {
                     switch (eventSubType) {
                        case 1:
                           return 1011d;
                        case 2:
                           return 1012d;
                        case 3:
                           return 1013d;
                        default:
                           return 1010d;
                     }
                  }

                  case 2: {
                     switch (eventSubType) {
                        case 1:
                           return (mode == MODE_ONE) ? 1021d : 1025d;
                        case 2:
                           return 1022d;
                        case 3:
                           return 1023d;
                        default:
                           return (mode == MODE_ONE) ? 1020d : 1024d;
                     }
                  }

                  // These event types share one group. For example, event types 4 and 16 both give
                  // 1030 in mode 1 with sub type 0.
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 13:
                  case 14:
                  case 16:
                     switch (eventSubType) {
                        case 1:
                           return (mode == MODE_ONE) ? 1031d : 1035d;
                        case 2:
                           return 1032d;
                        case 3:
                           return 1033d;
                        default:
                           return (mode == MODE_ONE) ? 1030d : 1034d;
                     }

                  case 10: {
                     switch (eventSubType) {
                        case 1:
                           return 1101d;
                        case 2:
                           return 1102d;
                        case 3:
                           return 1103d;
                        default:
                           return 1100d;
                     }
                  }

                  case 11: {
                     switch (eventSubType) {
                        case 1:
                           return (mode == MODE_ONE) ? 1111d : 1115d;
                        case 2:
                           return 1112d;
                        case 3:
                           return 1113d;
                        default:
                           return (mode == MODE_ONE) ? 1110d : 1114d;
                     }
                  }

                  case 12: {
                     switch (eventSubType) {
                        case 1:
                           return (mode == MODE_ONE) ? 1121d : 1125d;
                        case 2:
                           return 1122d;
                        case 3:
                           return 1123d;
                        default:
                           return (mode == MODE_ONE) ? 1120d : 1124d;
                     }
                  }

                  case 15: {
                     switch (eventSubType) {
                        case 1:
                           return 1151d;
                        case 2:
                           return 1152d;
                        case 3:
                           return 1153d;
                        default:
                           return 1150d;
                     }
                  }

                  case 17: {
                     switch (eventSubType) {
                        case 1:
                           return 1171d;
                        case 2:
                           return 1172d;
                        case 3:
                           return 1173d;
                        default:
                           return 1170d;
                     }
                  }

                  case 18: {
                     switch (eventSubType) {
                        case 1:
                           return 1181d;
                        case 2:
                           return 1182d;
                        case 3:
                           return 1183d;
                        default:
                           return 1180d;
                     }
                  }

                  case 19: {
                     switch (eventSubType) {
                        case 1:
                           return 1191d;
                        case 2:
                           return 1192d;
                        case 3:
                           return 1193d;
                        default:
                           return 1190d;
                     }
                  }

                  // Event types 20 and 21 share the 1200 group.
                  case 20:
                  case 21:
                     switch (eventSubType) {
                        case 1:
                           return (mode == MODE_ONE) ? 1201d : 1205d;
                        case 2:
                           return 1202d;
                        case 3:
                           return 1203d;
                        default:
                           return (mode == MODE_ONE) ? 1200d : 1204d;
                     }

                  case 22: {
                     switch (eventSubType) {
                        case 1:
                           return (mode == MODE_ONE) ? 1221d : 1225d;
                        case 2:
                           return 1222d;
                        case 3:
                           return 1223d;
                        default:
                           return (mode == MODE_ONE) ? 1220d : 1224d;
                     }
                  }

                  // Unlisted event types use group 0. For example, event type 99 with sub type 2
                  // gives 1002.
                  default: {
                     switch (eventSubType) {
                        case 1:
                           return 1001d;
                        case 2:
                           return 1002d;
                        case 3:
                           return 1003d;
                        default:
                           return 1000d;
                     }
                  }
               }

            case MODE_THREE:
               // In mode 3 the sub type does not matter. Event types 20 to 22 all give 2200.
               switch (eventType) {
                  case 11:
                     return 2110d;

                  case 12:
                     return 2120d;

                  case 17:
                     return 2170d;

                  case 19:
                     return 2190d;

                  case 20:
                  case 21:
                  case 22:
                     return 2200d;

                  default:
                     return 2000d;
               }

            case MODE_FOUR:
               switch (eventType) {
                  case 3:
                     return 3030d;

                  case 5:
                     return 3050d;

                  case 10:
                     return 3100d;

                  case 11:
                     return 3110d;

                  case 12:
                     return 3120d;

                  case 17:
                     return 3170d;

                  case 19:
                     return 3190d;

                  // In mode 4, event types 20 and 21 share 3200, while 22 has its own 3220.
                  case 20:
                  case 21:
                     return 3200d;

                  case 22:
                     return 3220d;

                  default:
                     return 3000d;
               }

            default:
               // Mode 0, negative modes and modes above 4 land here. For example, mode 0 with
               // event type 7 gives 70.
               return 10 * eventType;

         }
      }


      /** 
       * {@inheritDoc}
       */
      public String toString() {
         return "ODP Mode Synthetic Data Object";
      }

   }

   /**
    * Class for the ODP encoder enable quantity
    */
   public static class OdpEncoderEnableData extends SyntheticData {

      private Parameter encPara;


      /**
       * Constructor for OdpEncoderEnableData object
       * @param device device
       * @throws Exception 
       */
      private OdpEncoderEnableData(Device device)
         throws Exception {

         // the encoder enable parameter is only used from version 300 on
         if (device.getSoftwareVersion().number >= 300) {

            encPara = device.getParameter(225);

            // auto-registration
            encPara.addListener(this);
         }
      }


      /** {@inheritDoc} */
      protected void releaseListeners() {
         // The null check covers devices below 300, where nothing was subscribed.
         if (encPara != null) {
            encPara.removeListener(this);
         }
      }


      /** {@inheritDoc} */
      protected void restoreListeners() {
         if (encPara != null) {
            encPara.addListener(this);
         }
      }


      /**
       * Returns the value
       * @return value
       */
      protected double computeValue() {
         if (encPara == null) {
            return 0;
         }

         // The raw parameter value is passed through unchanged.
         return encPara.getDoubleValue();
      }


      /** 
       * {@inheritDoc}
       */
      public String toString() {
         return "ODP Encoder Enable Synthetic Data Object";
      }

   }

}
