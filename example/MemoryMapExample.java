/*
 * Loads a heap description into memory, then opens a quit window and the memory-map frame with
 * this object as the frame's proxy. The frame's buttons start, stop or restart a background thread
 * that passes the frame one block every 100 ms.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.valrolix.kdwp.ClassNameId;
import com.valrolix.kdwp.MemoryMapFrame;
import com.valrolix.kdwp.MemoryMapFrameInterface;
import com.valrolix.kdwp.QuitFrame;

//////////////////////////////////////////////////////////////////////////////
//              MemoryMapExample Class
//////////////////////////////////////////////////////////////////////////////
// Plays the debug agent's part: reports the heap in the file named by its argument
// (first line: address and length; then address, length, type, class name, attribute).
public class MemoryMapExample implements MemoryMapFrameInterface {
	MemoryMapFrame frame = new MemoryMapFrame();
	/**
	 * Each non-blank line is split on whitespace. startMemoryMap reads index 0 as the heap extent,
	 * so the list needs at least that line before Start is pressed.
	 */
	List<String[]> lines = new ArrayList<String[]>();
	Thread reporter;
	/**
	 * Count passed to each add. A refresh does not reset it, so numbering continues where the last
	 * run stopped.
	 */
	long usecount = 0;

	public static void main(String[] args) throws IOException {
		MemoryMapExample example = new MemoryMapExample();
		BufferedReader reader = new BufferedReader(new FileReader(args[0]));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() > 0) {
				example.lines.add(line.trim().split("\\s+"));
			}
		}
		reader.close();

		new QuitFrame().start();
		example.frame.debugProxy = example;
		example.frame.start();
	}

	public synchronized void startMemoryMap() {
		// As the VM reports its heap, on a thread of its own
		reporter = new Thread() {
			public void run() {
				String[] heap = lines.get(0);
				frame.initMap(Integer.parseInt(heap[0]), Integer.parseInt(heap[1]));
				for (int i = 1; i < lines.size(); i++) {
					String[] block = lines.get(i);
					try {
						// Sleeping first spaces blocks 100 ms apart. An interrupt from
						// stopMemoryMap lands here and ends the thread; one that arrives during
						// add is caught at the next sleep.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					frame.add(Integer.parseInt(block[0]), Integer.parseInt(block[1]),
						block[2], block[3], block[4], ++usecount);
					// Prints the class name with the ids it gets for hash types 1, 2 and 3 under
					// mask 0x1f.
					System.out.println(block[3]
						+ " " + new ClassNameId(block[3], 1, 0x1f).getClassId()
						+ " " + new ClassNameId(block[3], 2, 0x1f).getClassId()
						+ " " + new ClassNameId(block[3], 3, 0x1f).getClassId());
				}
			}
		};
		reporter.start();
	}

	public synchronized void stopMemoryMap() {
		reporter.interrupt();
	}

	public synchronized void refreshMemoryMap() {
		// Interrupt, clear, start again: the new thread calls initMap and replays the file from
		// its first line.
		stopMemoryMap();
		frame.removeAll();
		startMemoryMap();
	}
}
