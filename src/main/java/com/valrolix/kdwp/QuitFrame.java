/*
 * Shows a small window whose single button, like closing the window, ends the whole JVM through
 * System.exit(0), not just this frame. start builds the window, wires the button to
 * actionPerformed and shows it.
 */
package com.valrolix.kdwp;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

//////////////////////////////////////////////////////////////////////////////
//              QuitFrame Class
//////////////////////////////////////////////////////////////////////////////
public class QuitFrame extends JFrame implements ActionListener{
	final String strQuit = new String("Quit Debug Agent");
	JButton quitButton;

    //----------------------------------------------------------------
    //      Init
    //----------------------------------------------------------------
	public void start() {
		setTitle("Debug Agent");
		setSize(150, 60);

		// ウィンドウリスナのセット
		this.addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			}
		);

		// Button
		quitButton = new JButton(strQuit);

		// ボタンコンテナ作成
		Container bottomPanel = new JPanel();
		bottomPanel.add(quitButton);

		// フレームに成分を張り付け
		Container contentPane = getContentPane();
		contentPane.add(bottomPanel, BorderLayout.CENTER);

		// Actionリスナのセット
		quitButton.addActionListener(this);

		// 表示
		setVisible(true);
	}

    //----------------------------------------------------------------
    //      アクションリスナ
    //----------------------------------------------------------------
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();

		// The command equals the button text, since a JButton uses its text as its default action
		// command.
		if (actionCommand.equals(strQuit)) {
			// Quit
			System.exit(0);
		}
	}
}
