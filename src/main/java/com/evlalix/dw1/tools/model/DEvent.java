package com.evlalix.dw1.tools.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * An event passed from a model object (the source) to the objects that
 * listen to it. The type is a number that tells what changed
 * (e.g. 20: a parameter value, 29: the parameter set of a device).
 */
public class DEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** the kinds of listeners */
    public static final EventKind GENERAL = new EventKind(0);
    public static final EventKind DEVICE_EVENT = new EventKind(4);
    public static final EventKind BROADCAST = new EventKind(5);
    public static final EventKind PARAMETER_EVENTS = new EventKind(20);
    public static final EventKind PANEL_EVENTS = new EventKind(33);
    public static final EventKind TEXT_EVENTS = new EventKind(40);
    public static final EventKind MODEL_EVENTS = new EventKind(41);
    public static final EventKind DIAGRAM_OBJECT = new EventKind(42);
    public static final EventKind CONNECTIONS = new EventKind(43);
    public static final EventKind ECOMMERCE_KIND = new EventKind(44);

    private final int type;

    /**
     * @param source the object that changed
     * @param type what changed
     */
    public DEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    /** @return what changed */
    public int getType() {
        return type;
    }

    /** @return the same as getType() */
    public int getId() {
        return type;
    }

    public String toString() {
        return "DEvent[" + type + ", " + getSource() + "]";
    }

    /**
     * The kind of events a listener is interested in.
     */
    public static class EventKind {
        private final int kind;

        public EventKind(int kind) {
            this.kind = kind;
        }

        public int getKind() {
            return kind;
        }

        public boolean equals(Object o) {
            return o instanceof EventKind && ((EventKind)o).kind == kind;
        }

        public int hashCode() {
            return kind;
        }

        public String toString() {
            return "EventKind[" + kind + "]";
        }
    }

    /**
     * An object that receives events.
     */
    public interface EventListener2 {
        /**
         * @param event the event
         * @return true if the event was handled
         */
        boolean handleEvent(DEvent event);

        /** @return the kind of events this listener takes */
        EventKind getEventType();
    }

    /**
     * An object that sends events to its listeners.
     */
    public interface EventListener {
        /** @return true if the listener was added */
        boolean addListener(EventListener2 listener);

        /** @return true if the listener was removed */
        boolean removeListener(EventListener2 listener);

        /** passes the event to every listener */
        void fireEvent(DEvent event);

        /** fires the current state (e.g. the value) to the listeners now */
        void fireUpdate();
    }

    /**
     * Keeps the listeners of one owner and passes events to them.
     */
    public static class EventDispatcher {
        private final Object owner;
        private final List listeners = new ArrayList();

        /**
         * @param owner the object (or a name) that fires through this dispatcher
         */
        public EventDispatcher(Object owner) {
            this.owner = owner;
        }

        public synchronized boolean addListener(EventListener2 listener) {
            if (listener == null || listeners.contains(listener)) {
                return false;
            }
            return listeners.add(listener);
        }

        public synchronized boolean removeListener(EventListener2 listener) {
            return listeners.remove(listener);
        }

        public synchronized boolean isEmpty() {
            return listeners.isEmpty();
        }

        /**
         * Passes the event to every listener; a listener may add or remove
         * listeners while it handles the event.
         */
        public void fireEvent(DEvent event) {
            Object[] copy;
            synchronized (this) {
                copy = listeners.toArray();
            }
            for (int i = 0; i < copy.length; i++) {
                ((EventListener2)copy[i]).handleEvent(event);
            }
        }

        public String toString() {
            return "EventDispatcher[" + owner + ", " + listeners.size() + "]";
        }
    }
}
