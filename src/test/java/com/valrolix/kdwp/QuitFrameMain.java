package com.valrolix.kdwp;

import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

// Run in a child JVM by QuitFrameTest: presses Quit, or with "close" closes the window.
public class QuitFrameMain {
	public static void main(final String[] args) throws Exception {
		final QuitFrame frame = new QuitFrame();
		frame.start();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (args.length > 0) {
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				} else {
					frame.quitButton.doClick();
				}
			}
		});
		System.exit(3);
	}
}
