/*
 * Shows a live view of heap blocks reported from outside this frame. add queues each block as a
 * text entry and marks its cells in a byte map, and a Swing timer moves queued entries into the
 * list and repaints the map. start must run first, since it creates the model, buffers and tabs
 * that add, removeAll, initMap and flushList use; initMap sets the heap range before any block can
 * appear on the map. The model object is the lock that add, removeAll, initMap, the timer and the
 * painter share for the list, the buffers and the map array. Start, Stop and Refresh forward to
 * debugProxy, and Sort orders the list by address.
 */
package com.valrolix.kdwp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//////////////////////////////////////////////////////////////////////////////
//              MemoryMapFrame Class
//////////////////////////////////////////////////////////////////////////////

public class MemoryMapFrame extends JFrame implements ActionListener {
	/**
	 * Receives Start, Stop and Refresh; while it is null those buttons do nothing and the button
	 * states stay unchanged.
	 */
	public MemoryMapFrameInterface debugProxy = null;

	/**
	 * Each label is also the button's action command, because a JButton uses its text as its
	 * default command, so actionPerformed dispatches by comparing against these strings; changing
	 * one changes both.
	 */
	final String strStart = new String("Start");
	final String strStop = new String("Stop");
	final String strRefresh = new String("Refresh");
	final String strSort = new String("Sort by Address");
	final String strLogName = new String ("MemoryLog.txt");
	/**
	 * Prefix of every list entry; extractAddress only reads an address from strings that begin
	 * with it.
	 */
	final String strAddress = new String("Address:");

	// 1ピクセルは4バイトに対応（マップはFREEで初期化される）
	final int cellSize = 4;
	final int repaintInterval = 100; // 100ミリ秒ごとに再描画
	/**
	 * Number of entries add queues before it forces a flush into the list itself; the timer
	 * usually flushes sooner.
	 */
	final int listBufferSize = 1000;

	// Memory Type
	final String strTypeList[] = {
		"FREE",
		"NOPOINTERS",
		"INSTANCE",
		"ARRAY",
		"OBJECTARRAY",
		"METHODTABLE",
		"POINTERLIST",
		"EXECSTACK",
		"THREAD",
		"MONITOR",
		"WEAK POINTERLIST",
		"PERMANENT",
		"JBALLOC"
	};

	// Memory Map List Color
	// strTypeListに準ずる。
	final Color color[] = {
		Color.blue,			// Free
		Color.red,			// No Pointer
		Color.magenta,		// Instance
		Color.magenta,		// Array
		Color.magenta,		// Object Array
		Color.green,		// Method Table
		Color.cyan, 		// Pointer List
		Color.cyan,			// Exec Stack
		Color.cyan,			// Thread
		Color.cyan,			// Monitor
		Color.gray,			// Weak Pointer List
		Color.red,			// Permanent
		Color.red,			// JBAlloc
		Color.black			// Other
	};

	// Help Category
	final String strHelp[][] = {
		{"Blue",	 "Free Area"},
		{"Red",	 	"Objects which have no pointers"},
		{"Magenta", "Java-level objects"},
		{"Green",	 "For static roots"},
		{"Cyan",  	"Internal VM objects"},
		{"Gray",		"Weak pointer list"},
		{"White",	"Out of heap"} // これだけは変更するな！
	};

	// Help Color
	final Color colorHelp[] = {
		Color.blue,
		Color.red,
		Color.magenta,
		Color.green,
		Color.cyan,
		Color.gray,
		Color.white // これだけは変更するな！
	};

	JButton startButton, stopButton, refreshButton, sortButton;
	DefaultListModel model;
	JList list;
	JPanel mapPanel;
	JTabbedPane tabbedPane;
	JCheckBox logCheckBox;

	/**
	 * One byte per 4-byte cell, holding an index into color; 0 is FREE.
	 */
	byte abHeap[];
	/**
	 * Parallel arrays: slot n of dateBuffer holds the time and use count for the entry in slot n
	 * of listBuffer, and listBufferNum counts the filled slots.
	 */
	String[] listBuffer;
	String[] dateBuffer;
	/**
	 * Maps each strTypeList name to its index, which is also its index into color.
	 */
	Map typeToColor; // valueは文字列型integerが入る

	int listBufferNum = 0;
	/**
	 * Base address and cell count of the mapped heap; nHeapSize stays 0 until initMap gets a
	 * length of at least cellSize, which keeps add and paintComponent away from abHeap.
	 */
	int nHeapAddress = 0;
	int nHeapSize = 0;
	/**
	 * Set by add and cleared by the timer; repaintFlag is only acted on in a tick where
	 * flushListFlag is also set.
	 */
	boolean repaintFlag = false;
	boolean flushListFlag = false;
	boolean alreadyStart = false;

	public MemoryMapFrame() {
		int i;

		typeToColor=new HashMap();
		for (i=0;i<strTypeList.length;i++){
			typeToColor.put(strTypeList[i],String.valueOf(i));
		}
	}

	//----------------------------------------------------------------
	//      Init
	//----------------------------------------------------------------
	public void start() {
		// alreadyStart makes repeated calls do nothing, so the UI and the timer are built once.
		synchronized (this) {
			if (alreadyStart == false) {
				alreadyStart = true;

				setTitle("Memory Map");
				setSize(500, 400);

				// ウィンドウリスナのセット
				this.addWindowListener(
					new WindowAdapter() {
						// Only hides the frame; the timer keeps running and entries keep arriving.
						public void windowClosing(WindowEvent e) {
							setVisible(false);
						}
					}
				);

				// Control Button
				startButton = new JButton(strStart);
				stopButton = new JButton(strStop);
				refreshButton = new JButton(strRefresh);
				sortButton = new JButton(strSort);

				// Memory List
				model = new DefaultListModel();
				list = new JList(model);

				// Map Panel
				mapPanel = new MapPanel(this);

				// Tab Pane
				tabbedPane = new JTabbedPane();

				// List Buffer
				listBuffer = new String[listBufferSize];
				dateBuffer = new String[listBufferSize];

				// Log File Save Check Box
				logCheckBox = new JCheckBox("Output '" + strLogName + "' as Log File");

				list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				JScrollPane listPane = new JScrollPane();
				listPane.getViewport().setView(list);
				logCheckBox.setHorizontalAlignment(JLabel.CENTER);
				logCheckBox.setVerticalAlignment(JLabel.CENTER);

				// Help Panel
				Container helpPanel = new JPanel();
				int i;
				helpPanel.setLayout(new BoxLayout(helpPanel,BoxLayout.Y_AXIS));
				JLabel helpLabel = new JLabel("Map View's Help");
				helpLabel.setForeground(Color.black);
				helpLabel.setHorizontalAlignment(JLabel.LEFT);
				helpPanel.add(helpLabel);
				// Help Category
				for (i=0 ; i<strHelp.length ; i++) {
					JLabel label = new JLabel(strHelp[i][0]);
					label.setForeground(colorHelp[i]);
					helpPanel.add(label);
					label = new JLabel("          " + strHelp[i][1]);
					label.setForeground(Color.black);
					helpPanel.add(label);
				}
				helpLabel = new JLabel("1 pixel = " + cellSize + " bytes");
				helpLabel.setForeground(Color.black);
				helpPanel.add(helpLabel);

				// Tab order matters: index 0 is where Sort is enabled and index 1 is the tab
				// checked before repainting the map.
				tabbedPane.addTab("List", listPane);
				tabbedPane.addTab("Map", mapPanel);
				tabbedPane.addTab("Log", logCheckBox);
				tabbedPane.addTab("Help", helpPanel);

				// ボタンコンテナ作成
				Container bottomPanel = new JPanel();
				bottomPanel.add(startButton);
				bottomPanel.add(stopButton);
				bottomPanel.add(refreshButton);
				bottomPanel.add(sortButton);
				stopButton.setEnabled(false);
				refreshButton.setEnabled(false);

				// フレームに成分を張り付け
				Container contentPane = getContentPane();
				contentPane.add(tabbedPane, BorderLayout.CENTER);
				contentPane.add(bottomPanel, BorderLayout.SOUTH);

				// Actionリスナのセット
				startButton.addActionListener(this);
				stopButton.addActionListener(this);
				refreshButton.addActionListener(this);
				sortButton.addActionListener(this);
				tabbedPane.addChangeListener(new TabbedPaneListener());

				// 再描画判定タイマ
				// repaintIntervalミリ秒毎にリペイントが必要か判定して必要ならリペイント
				new Timer(repaintInterval, new ActionListener() {
	                // Runs on the Swing event thread every repaintInterval milliseconds, so list
	                // model changes and map repaints happen there.
	                public void actionPerformed(ActionEvent e) {
	                    // Mapの再描画判定
	                    if (flushListFlag) {
	                        flushListFlag = false;
	                        synchronized (model) {
	                            // リストの更新
	                            flushList(true);
	                        } // synchronized model
	                        if (repaintFlag) {
	                            // 再描画
	                            repaintFlag = false;
	                            mapPanel.repaint();
	                        }
	                    } else {
	                        // Reached only when no flush is pending. After removeAll has disabled
	                        // Stop and Refresh while Start was already disabled, this turns them
	                        // back on, so monitoring shows as running again once the list has
	                        // drained.
	                        if (tabbedPane.isVisible() == false) {
	                            tabbedPane.setVisible(true);
	                        }
	                        if (refreshButton.isEnabled()==false
	                          && startButton.isEnabled()==false
	                          && stopButton.isEnabled()==false) {
	                              refreshButton.setEnabled(true);
	                              stopButton.setEnabled(true);
	                        }
	                    }
	                } // public void actionPerformed(ActionEvent e)
	            } // new ActionListener
         	).start();

				// 表示
				setVisible(true);
			} // !alreadyStart
		} // synchronized(this)
	} // start()

	//----------------------------------------------------------------
	//      アクションリスナ
	//----------------------------------------------------------------
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();

		if (actionCommand.equals(strStart)) {
			// Start
			if (debugProxy != null) {
				debugProxy.startMemoryMap();
				startButton.setEnabled(false);
				stopButton.setEnabled(true);
				refreshButton.setEnabled(true);
			}
		} else if (actionCommand.equals(strStop)) {
			// Stop
			if (debugProxy != null) {
				debugProxy.stopMemoryMap();
				startButton.setEnabled(true);
				stopButton.setEnabled(false);
				refreshButton.setEnabled(false);
			}
		} else if (actionCommand.equals(strRefresh)) {
			// Refresh
			if (debugProxy != null) {
				debugProxy.refreshMemoryMap();
			}
		} else if (actionCommand.equals(strSort)) {
			// アドレスソート
			synchronized (model) {
				// もし2個未満なら不要
				int end = model.getSize();
				// An empty or single-item list is already sorted.
				if (end < 2) return;
				// String型配列にデータを移す
				String[] sortList = new String[end];
				for (int i=0 ; i<end ; i++) {
					sortList[i] = (String)model.getElementAt(i);
				}
				// ソート
				sort(0, end - 1, sortList);
				// リスト再生成（重複は除く）
				model.clear();
				// Keeps an entry only if it differs from the last kept one, so only duplicates
				// left next to each other by the sort are removed.
				int lastKept=-1;
				int i;
				for (i=0 ; i<end ; i++){
					if(lastKept<0 || (sortList[i].equals(sortList[lastKept])==false)){
						model.addElement(sortList[i]);
						lastKept=i;
					}
				}
			}
		}
	} // actionPerformed (ActionEvent e)

	//----------------------------------------------------------------
	//      クイックソート
	//----------------------------------------------------------------
	// リストのソート（クイックソート）
	private void sort(int top, int end, String[] data) {
		// The pivot is the address of the middle element, read before any swap. Scanning from both
		// ends, i stops at an address not below the pivot and j at one not above it, and that pair
		// is swapped.
		int mid = extractAddress(data[(top + end) / 2]);
		int i = top;
		int j = end;
		scan:
		while (i <= j) {
			// ピボット以上の値を探す
			while (mid > extractAddress(data[i])) {
				if (++i > j) {
					// ピボット以上の値が無かった
					break scan;
				}
			}
			// ピボット以下の値を探す
			while (mid < extractAddress(data[j])) {
				if (--j < i) {
					// ピボット以下の値が無かった
					break scan;
				}
			}
			if (i < j) {
				// 交換
				String temp = data[i];
				data[i++] = data[j];
				data[j--] = temp;
			}
			// When both scans meet on an element equal to the pivot it is already in place, so the
			// loop ends and the recursion below leaves it out.
			if ((i == j) && (mid == extractAddress(data[i]))) {
				// 異ならない（ピボットと等しい）
				break;
			}
		}
		if (top < (i - 1)) { // 前半
			sort(top, i - 1, data);
		}
		if (j + 1 < end) { // 後半
			sort(j + 1, end, data);
		}
	}

	//----------------------------------------------------------------
	//      アドレス抜き出し
	//----------------------------------------------------------------
	// 文字列からアドレスを抜き出す
	private int extractAddress(String str) {
		// Reads the decimal number between the prefix and the next space: "Address:1024 Size:16
		// ..." gives 1024. A string without the prefix, or without a space after it, counts as
		// address 0.
		int address = 0;
		int si;
		if (str.indexOf(strAddress) == 0) {
			si = str.indexOf(" ",strAddress.length());
			if (si > 0) {
				address = Integer.parseInt(str.substring(strAddress.length(), si));
			}
		}
		return address;
	}

	//----------------------------------------------------------------
	//      リストへの追加
	//----------------------------------------------------------------
	public void add(int addr, int len, String type, String liststr, String attribute, long usecount) {
		synchronized (model) {
			// 1000個以上でリストにフラッシュ
			if (listBufferNum >= listBufferSize) {
				flushList(true);
			}

			// リストバッファに追加（時間とシーケンスカウントも記録）
			dateBuffer[listBufferNum] = new StringBuffer().append(System.currentTimeMillis()).append(" ").append(usecount).toString();
			listBuffer[listBufferNum++] = new StringBuffer().append(strAddress).append(addr).append(" Size:").append(len).append(" ").append(liststr).append("/").append(attribute).toString();

			// Only blocks lying wholly inside the mapped heap are drawn. Example: base 0x1000 and
			// a block at 0x1028 with length 12 mark cells 10, 11 and 12; a length that is not a
			// multiple of cellSize loses its remainder.
			if (nHeapSize > 0 && addr >= nHeapAddress && addr + len <= nHeapAddress + nHeapSize * cellSize) {
				// マップ配列にも追加
				int ii = (addr - nHeapAddress) / cellSize; // 現在のメモリの開始位置
				int tmptype = convStrIntoType(type);
				// 代入処理
				// Map
				for (int jj = len / cellSize; jj > 0; jj--) {
					// 範囲外のTypeは全て最後の色（Other）として表示する
					if (tmptype < color.length - 1 && tmptype >= 0)
						abHeap[ii++] = (byte) tmptype;
					else
						abHeap[ii++] = (byte) (color.length - 1);
				}
			}
		}
		// 再描画
		if (tabbedPane.getSelectedIndex() == 1) {
			repaintFlag = true;
		}
		// These flags are set outside the lock; the timer picks them up on its next tick.
		flushListFlag = true;
	}

	//----------------------------------------------------------------
	//      リストのクリア
	//----------------------------------------------------------------
	public void removeAll() {
		// Log用
		if (logCheckBox.isSelected()) {
			// With logging on, a marker entry "Address:0 Size:0 Refresh/GC" is queued before the
			// clear; its null type is not in typeToColor and its zero length covers no cells.
			this.add(0,0,null,strRefresh,"GC",0);
		}
		synchronized (model) {
			// リストの更新
			flushList(false);

			// Stop and Refresh stay disabled until the timer turns them back on.
			if (refreshButton.isEnabled()) {
				stopButton.setEnabled(false);
				refreshButton.setEnabled(false);
			}
			// リストクリア
			model.clear();
			// HEAP消去
			for (int i = 0; i < nHeapSize; i++) {
				abHeap[i] = 0;
			}
		}
		// 再描画
		if (tabbedPane.getSelectedIndex() == 1) {
			mapPanel.repaint();
		}
	}

	//----------------------------------------------------------------
	//      マップの初期化
	//----------------------------------------------------------------
	public void initMap(int address, int len) {
		// Cells are cellSize bytes: a 65536-byte heap gives 16384 cells. A length under cellSize
		// leaves the previous map untouched, while a new array starts all FREE and drops earlier
		// marks.
		int size = len / cellSize;
		if (size > 0) {
			synchronized (model) {
				nHeapAddress = address;
				nHeapSize = size;
				abHeap = new byte[nHeapSize];
			}
		}
		// 再描画
		if (tabbedPane.getSelectedIndex() == 1) {
			mapPanel.repaint();
		}
	}

  //----------------------------------------------------------------
  //      リストバッファのフラッシュ
  //----------------------------------------------------------------
	void flushList(boolean toList) {
		// The caller must hold the model lock. With toList false the buffer still goes to the log
		// file but not to the list, and it is discarded either way.
		int size, index, i;

		if (toList == true) {
			size = model.getSize();
			index = list.getSelectedIndex();
			// リストバッファのダンプ
			for (i = 0; i < listBufferNum; i++) {
				model.addElement(listBuffer[i]);
			}
			// Auto-follow: only if the last row was selected does the selection move to the new
			// last row; for example 10 rows with row 9 selected and 5 added selects row 14.
			if (index >= 0 && index == size - 1) {
				// スクロール
				index += listBufferNum;
				list.setSelectedIndex(index);
				list.ensureIndexIsVisible(index);
			}
		}

		// ログファイルへの出力
		if (logCheckBox.isSelected()==true) {
			OutputStreamWriter writer = null;
			try {
				// Opened in append mode in the working directory on each flush; each line is time,
				// use count, then the list text. A failed write is reported on stderr and the
				// buffer is still emptied below.
				writer = new FileWriter(strLogName, true);
				for(i=0 ; i<listBufferNum ; i++) {
					String tmp = dateBuffer[i] + " " + listBuffer[i] + "\n";
					writer.write(tmp,0,tmp.length());
				}
			} catch(Exception e) {
				System.err.println("com.valrolix.kdwp.MemoryMapFrame.flushList(): " +
					"Cannot output '" + strLogName + "'!");
			} finally {
				if (writer != null) {
					try { writer.close(); } catch(Exception e) { }
				}
			}
		}

		// バッファ開放
		listBufferNum = 0;
	} // flushList(boolean toList)

  //----------------------------------------------------------------
  //      文字列から内部用Typeに変換
  //----------------------------------------------------------------
	private int convStrIntoType(String str) {
		// Unknown names, and null, map to the last color index, Other.
		String retstr=(String)typeToColor.get(str);
		if(retstr!=null)
			return Integer.parseInt(retstr);
		else //not found
			return color.length-1; //Unknown Record
	}

	// マップ描画パネル
	static class MapPanel extends JPanel {
		private final MemoryMapFrame owner; // メインクラス

		MapPanel(MemoryMapFrame owner) {
			this.owner = owner;
		}

		// 描画
		public void paintComponent(Graphics g) {
			// The white background is what remains past the last heap cell, which the Help tab
			// labels as out of heap.
			super.paintComponent(g);

			int x = 0, y = 0;
			int nSizeX = getWidth();
			int nSizeY = getHeight();
			byte cellType;
			g.setColor(Color.white);
			g.fillRect(0, 0, nSizeX, nSizeY);
			synchronized (owner.model) {
				// ブロックの色別に塗っていく
				int max = nSizeX * nSizeY;
				int i=0;
				while (i < max && i < owner.nHeapSize) {
					cellType = owner.abHeap[i];

					// 同じTypeが続く間は1本の線にまとめる
					int j = 0;
					// Extends the run while the next cell has the same type, stopping at the row's
					// last pixel and the heap's last cell, so one drawLine covers the run; with
					// cells 0 to 4 FREE and cell 5 of another type it draws x 0 to 4 and resumes
					// at cell 5.
					while (x + j < nSizeX - 1 && i + j < owner.nHeapSize - 1) {
						if (cellType == owner.abHeap[i + j + 1]) {
							j++;
						} else {
							break;
						}
					}
					i += j;
					x += j;


					// フィルイン
					g.setColor(owner.color[cellType]);
					g.drawLine(x - j, y, x, y);

					// 1画素ずつ塗るのでジャンプ
					i++;
					x++;
					if (x >= nSizeX) {
						x = 0;
						y++;
					}
				} // while (i < max && i < owner.nHeapSize)
			} // synchronized (owner.model)
		} // paintComponent(Graphics g)
	} // class MapPanel

	/**
	 * Sort is enabled only while the List tab, index 0, is shown.
	 */
	class TabbedPaneListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			sortButton.setEnabled(
				tabbedPane.getSelectedIndex()==0 ? true : false);
		}
	}

} // class MemoryMapFrame
