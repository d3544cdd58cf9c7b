/*
 * Checks OrderedArray as a list with a movable pointer. next and prev step a pointer that starts
 * before the first item, and a step that fails throws without moving it. truncateForward,
 * removeRange, remove, put and pop reshape the items while keeping their order.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderedArrayTest {

	private static OrderedArray<String> of(String... items) {
		OrderedArray<String> array = new OrderedArray<String>();
		for (String item : items) array.push(item);
		return array;
	}

	private static String items(OrderedArray<String> array) throws Exception {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < array.size(); i++) out.append(array.get(i));
		return out.toString();
	}

	@Test
	public void pointerMovesWithinTheItems() throws Exception {
		OrderedArray<String> array = of("a", "b", "c");
		// -1 means the pointer sits before the first item, so the first next lands on index 0.
		assertEquals(-1, array.getPointerPosition());
		assertEquals("a", array.next());
		assertEquals("b", array.next());
		assertEquals("a", array.prev());
		try {
			array.prev(); // nothing before the first
			fail();
		} catch (Exception e) {
			assertEquals(0, array.getPointerPosition());
		}
		array.next();
		array.truncateForward(); // drops what follows the pointer, as a history does
		// The pointer was on b at index 1, so c is dropped and b is now last; another next must
		// throw.
		assertEquals("ab", items(array));
		try {
			array.next();
			fail();
		} catch (Exception e) {
			assertEquals("b", array.get());
		}
	}

	@Test
	public void rangesShiftTheRestLeft() throws Exception {
		OrderedArray<String> array = of("a", "b", "c", "d", "e");
		// Both the start and the end index are removed. From abcde, removing 1 to 2 drops b and c
		// and leaves ade; in the longer list, the tail after the gap moves left.
		array.removeRange(1, 2);
		assertEquals("ade", items(array));
		array = of("a", "b", "c", "d", "e", "f", "g");
		array.removeRange(1, 2);
		assertEquals("adefg", items(array));
		array.remove(0);
		// put inserts at an index and shifts later items right. After a is removed, defg takes x
		// at index 2, giving dexfg.
		array.put("x", 2);
		assertEquals("dexfg", items(array));
		assertEquals("g", array.pop());
		try {
			array.removeRange(2, 4); // the end must exist
			fail();
		} catch (Exception e) {
			// A removeRange that fails leaves the items unchanged.
			assertEquals("dexf", items(array));
		}
	}

	@Test
	public void putAtTheFrontShiftsEverything() throws Exception {
		OrderedArray<String> array = of();
		array.put("c", 0);
		array.put("a", 0);
		array.put("b", 1);
		assertEquals("abc", items(array));
	}
}
