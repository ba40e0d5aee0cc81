package com.valrolix.kdwp;

//////////////////////////////////////////////////////////////////////////////
//              MemoryMapFrameInterface Interface
//////////////////////////////////////////////////////////////////////////////
// The debug agent implements this and hands it in through MemoryMapFrame.debugProxy;
// MemoryMapFrame's Start, Stop and Refresh buttons call it.
public interface MemoryMapFrameInterface {
	void startMemoryMap();
	void stopMemoryMap();
	void refreshMemoryMap();
}
