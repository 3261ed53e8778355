package com.evlalix.dw1.tools.model;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** DEvent dispatch: each listener once, no duplicates, and listeners may leave while an event is passed on. */
public class DEventTest {

	final List<String> seen = new ArrayList<String>();
	final DEvent.EventDispatcher dispatcher = new DEvent.EventDispatcher("test");

	DEvent.EventListener2 listener(final String name, final boolean leaves) {
		return new DEvent.EventListener2() {
			public boolean handleEvent(DEvent e) {
				seen.add(name + e.getType());
				if (leaves) {
					dispatcher.removeListener(this);
				}
				return true;
			}

			public DEvent.EventKind getEventType() {
				return DEvent.GENERAL;
			}
		};
	}

	@Test
	public void everyListenerGetsEachEventOnceAndLeaversGetNoMore() {
		DEvent.EventListener2 a = listener("a", true);
		DEvent.EventListener2 b = listener("b", false);
		assertTrue(dispatcher.addListener(a));
		assertFalse(dispatcher.addListener(a));
		assertFalse(dispatcher.addListener(null));
		assertTrue(dispatcher.addListener(b));

		dispatcher.fireEvent(new DEvent(this, 20));
		dispatcher.fireEvent(new DEvent(this, 7));
		assertEquals("[a20, b20, b7]", seen.toString());

		assertTrue(dispatcher.removeListener(b));
		assertTrue(dispatcher.isEmpty());
		dispatcher.fireEvent(new DEvent(this, 1));
		assertEquals(3, seen.size());
	}
}
