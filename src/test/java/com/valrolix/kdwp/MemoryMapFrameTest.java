/*
 * Drives a real MemoryMapFrame with a recording proxy and checks its buttons, list, heap map,
 * sort, log file and help tab. Clicks and reads of Swing state go through onEdt on the event
 * thread. List rows appear only after the frame's timer flushes its buffer, so tests poll with
 * waitForRows. Each test gets a fresh frame and starts without a log file, and the frame is
 * disposed afterwards.
 */
package com.valrolix.kdwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MemoryMapFrameTest {
	/**
	 * Relative path, resolved against the working directory, where
	 * logFileGetsEntriesAndTheRefreshMarker expects the frame's log.
	 */
	final File logFile = new File("MemoryLog.txt");
	/**
	 * Names of proxy methods in the order the buttons called them.
	 */
	final List<String> calls = new ArrayList<String>();
	MemoryMapFrame frame;

	@Before
	public void setUp() {
		logFile.delete();
		frame = new MemoryMapFrame();
		frame.debugProxy = new MemoryMapFrameInterface() {
			public void startMemoryMap() { calls.add("start"); }
			public void stopMemoryMap() { calls.add("stop"); }
			public void refreshMemoryMap() { calls.add("refresh"); }
		};
		frame.start();
	}

	@After
	public void tearDown() {
		frame.dispose();
		logFile.delete();
	}

	/**
	 * Runs task on the event thread and waits for it. The one-slot array carries the result out of
	 * the Runnable. A checked exception is wrapped, and invokeAndWait then reports it as an
	 * InvocationTargetException.
	 */
	static <T> T onEdt(final Callable<T> task) throws Exception {
		final Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try { result[0] = task.call(); } catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		return (T) result[0];
	}

	// Waits for the frame's own 100 ms timer to flush the list up to rows entries.
	void waitForRows(final int rows) throws Exception {
		// At most 250 polls of 20 ms, about five seconds, before the assertion decides.
		for (int i = 0; i < 250 && size() < rows; i++) {
			Thread.sleep(20);
		}
		assertEquals(rows, size());
	}

	int size() throws Exception {
		return onEdt(new Callable<Integer>() {
			public Integer call() { return frame.model.getSize(); }
		});
	}

	void click(final JButton button) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				button.doClick();
				return null;
			}
		});
	}

	String buttons() {
		// Start, Stop and Refresh enabled flags joined into one string, for example
		// "falsetruetrue" after Start.
		return "" + frame.startButton.isEnabled() + frame.stopButton.isEnabled() + frame.refreshButton.isEnabled();
	}

	@Test
	public void buttonsCallTheProxyAndToggle() throws Exception {
		click(frame.startButton);
		assertEquals("falsetruetrue", buttons());
		click(frame.refreshButton);
		click(frame.stopButton);
		assertEquals("truefalsefalse", buttons());
		assertEquals("[start, refresh, stop]", calls.toString());

		// Without a proxy, Start changes no button.
		frame.debugProxy = null;
		click(frame.startButton);
		assertEquals("truefalsefalse", buttons());
	}

	@Test
	public void listShowsEntriesAndFollowsTheLastRow() throws Exception {
		// Row text is Address:<address> Size:<length> <class>/<attribute>; the type string does
		// not appear.
		frame.add(4096, 16, "INSTANCE", "java/lang/String", "attr", 1);
		waitForRows(1);
		assertEquals("Address:4096 Size:16 java/lang/String/attr", frame.model.getElementAt(0));

		// With the only, and so last, row selected, new rows move the selection to the new last
		// row, index 2. Once row 0 of 3 is selected it is no longer last, so it stays put.
		frame.list.setSelectedIndex(0);
		frame.add(4112, 16, "INSTANCE", "B", "attr", 2);
		frame.add(4128, 16, "INSTANCE", "C", "attr", 3);
		waitForRows(3);
		assertEquals(2, frame.list.getSelectedIndex());

		frame.list.setSelectedIndex(0);
		frame.add(4144, 16, "INSTANCE", "D", "attr", 4);
		waitForRows(4);
		assertEquals(0, frame.list.getSelectedIndex());
	}

	@Test
	public void fullBufferFlushesAtOnce() throws Exception {
		// All 1001 adds run in one event-thread task, so the timer cannot flush between them. The
		// model already holding 1000 rows shows that a buffer of 1000 flushes at once, leaving the
		// last entry for the timer.
		int rows = onEdt(new Callable<Integer>() {
			public Integer call() {
				for (int i = 0; i <= 1000; i++) {
					frame.add(i * 4, 4, "INSTANCE", "X", "a", i);
				}
				return frame.model.getSize();
			}
		});
		assertEquals(1000, rows);
		waitForRows(1001);
	}

	@Test
	public void mapDrawsOnePixelACellInTheTypeColour() throws Exception {
		// 64 bytes at 4 bytes a cell give 16 cells. On a 10-pixel-wide panel these fill row 0 and
		// six pixels of row 1. The ARRAY block at offset 8 covers cells 2 and 3; the METHODTABLE
		// block at offset 40 covers cells 10 and 11.
		frame.initMap(4096, 64);
		frame.add(4104, 8, "ARRAY", "A", "a", 1);
		frame.add(4136, 8, "METHODTABLE", "M", "a", 2);
		BufferedImage image = onEdt(new Callable<BufferedImage>() {
			public BufferedImage call() {
				BufferedImage image = new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB);
				frame.mapPanel.setSize(10, 4);
				Graphics g = image.getGraphics();
				frame.mapPanel.paint(g);
				g.dispose();
				return image;
			}
		});
		int[] expected = new int[20];
		for (int i = 0; i < 20; i++) {
			// Heap cells without a block are blue, and pixels past cell 15 are white.
			expected[i] = (i < 16 ? Color.blue : Color.white).getRGB();
		}
		expected[2] = expected[3] = Color.magenta.getRGB();
		expected[10] = expected[11] = Color.green.getRGB();
		int[] actual = new int[20];
		for (int i = 0; i < 20; i++) {
			actual[i] = image.getRGB(i % 10, i / 10);
		}
		assertArrayEquals(expected, actual);
		// Row 3 lies below every cell, so it stays white too.
		assertEquals(Color.white.getRGB(), image.getRGB(0, 3));
	}

	@Test
	public void mapKeepsBlocksOutsideTheHeapAndUnknownTypesAsLast() throws Exception {
		// Four cells span 4096 to 4111. The block at 4092 starts before the heap and the one at
		// 4110 runs past 4112, and neither marks a cell. An unknown type and a null type store the
		// same code.
		frame.initMap(4096, 16);
		frame.add(4092, 8, "ARRAY", "before", "a", 1);
		frame.add(4100, 4, "NO SUCH TYPE", "unknown", "a", 2);
		frame.add(4104, 4, null, "null", "a", 3);
		frame.add(4108, 4, "THREAD", "at the end", "a", 4);
		frame.add(4110, 4, "ARRAY", "past the end", "a", 5);
		assertArrayEquals(new byte[] {0, 13, 13, 8}, frame.abHeap);

		// A later initMap with address 0 and length 3 leaves the earlier address and cells as they
		// were.
		frame.initMap(0, 3);
		assertEquals(4096, frame.nHeapAddress);
		assertArrayEquals(new byte[] {0, 13, 13, 8}, frame.abHeap);
	}

	@Test
	public void sortOrdersByAddressAndDropsRepeats() throws Exception {
		// Both entries at address 100 come down to one row, and 2000 sorts after 300, so the order
		// is numeric rather than textual.
		frame.add(300, 4, "INSTANCE", "C", "a", 1);
		frame.add(100, 4, "INSTANCE", "A", "a", 2);
		frame.add(2000, 4, "INSTANCE", "D", "a", 3);
		frame.add(100, 4, "INSTANCE", "A", "a", 4);
		frame.add(200, 4, "INSTANCE", "B", "a", 5);
		waitForRows(5);
		click(frame.sortButton);
		assertEquals("[Address:100 Size:4 A/a, Address:200 Size:4 B/a, Address:300 Size:4 C/a, "
			+ "Address:2000 Size:4 D/a]", frame.model.toString());
	}

	@Test
	public void sortIsEnabledOnTheListTabOnly() throws Exception {
		// Tab 0 is checked last, so the frame ends on the list tab.
		for (final int tab : new int[] {1, 2, 3, 0}) {
			boolean enabled = onEdt(new Callable<Boolean>() {
				public Boolean call() {
					frame.tabbedPane.setSelectedIndex(tab);
					return frame.sortButton.isEnabled();
				}
			});
			assertEquals(tab == 0, enabled);
		}
	}

	@Test
	public void logFileGetsEntriesAndTheRefreshMarker() throws Exception {
		// Logging is off by default, so this entry writes no file.
		frame.add(4096, 16, "INSTANCE", "Unlogged", "attr", 6);
		waitForRows(1);
		assertFalse(logFile.exists());

		frame.logCheckBox.setSelected(true);
		frame.add(4096, 16, "INSTANCE", "Foo", "attr", 7);
		waitForRows(2);
		frame.removeAll();
		// Gives the timer time to apply the clear. The log then ends with a refresh marker
		// carrying count 0, address 0 and size 0.
		Thread.sleep(300);
		assertEquals(0, size());
		List<String> lines = Files.readAllLines(logFile.toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("\\d+ 7 Address:4096 Size:16 Foo/attr"));
		assertTrue(lines.get(1), lines.get(1).matches("\\d+ 0 Address:0 Size:0 Refresh/GC"));
	}

	@Test
	public void removeAllClearsAndReenablesWhenDataStops() throws Exception {
		click(frame.startButton);
		frame.initMap(4096, 16);
		frame.add(4096, 8, "THREAD", "T", "a", 1);
		waitForRows(1);
		// Runs removeAll on the event thread so the buttons are read before any timer tick. All
		// three are off, the list is empty and every map cell is zero.
		String buttons = onEdt(new Callable<String>() {
			public String call() {
				frame.removeAll();
				return buttons();
			}
		});
		assertEquals("falsefalsefalse", buttons);
		assertEquals(0, size());
		assertArrayEquals(new byte[4], frame.abHeap);

		// Polls up to about five seconds for the frame to re-enable Stop and Refresh by itself.
		for (int i = 0; i < 250 && !buttons().equals("falsetruetrue"); i++) {
			Thread.sleep(20);
		}
		assertEquals("falsetruetrue", buttons());
	}

	@Test
	public void helpListsTheColours() throws Exception {
		// Tab 3 holds the help labels. Each is recorded as its trimmed text plus its colour's RGB
		// value, unless the colour is black.
		Container help = (Container) frame.tabbedPane.getComponentAt(3);
		List<String> lines = new ArrayList<String>();
		for (Component c : help.getComponents()) {
			JLabel label = (JLabel) c;
			Color colour = label.getForeground();
			lines.add(label.getText().trim() + (colour.equals(Color.black) ? "" : " " + colour.getRGB()));
		}
		assertEquals("[Map View's Help, Blue " + Color.blue.getRGB() + ", Free Area, Red " + Color.red.getRGB()
			+ ", Objects which have no pointers, Magenta " + Color.magenta.getRGB() + ", Java-level objects, Green "
			+ Color.green.getRGB() + ", For static roots, Cyan " + Color.cyan.getRGB() + ", Internal VM objects, Gray "
			+ Color.gray.getRGB() + ", Weak pointer list, White " + Color.white.getRGB() + ", Out of heap, "
			+ "1 pixel = 4 bytes]", lines.toString());
	}
}
