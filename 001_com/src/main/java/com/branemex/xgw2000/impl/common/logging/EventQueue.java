/*
 * Extends the framework Queue, a circular array tracked by first, last and count, with in-place
 * removal of every entry whose element at index 1 equals a given object. Entries are cast to
 * Object[], and the listener is taken from slot 1. The wrapped and unwrapped layouts are handled
 * separately.
 */
package com.branemex.xgw2000.impl.common.logging;

import com.zalnoren.mbs.framework.event.Queue;

/**
 * This class holds the log listeners and is extension of the <code>Queue<code> class.
 */
public class EventQueue extends Queue {

	public EventQueue(int size){
		super(size);
	}

	/**
	 * Starts the scan at the head of the queue.
	 */
	public void removeBadListener(Object bad){
		removeBadListener(bad,super.first);
	}
	private void removeBadListener(Object bad,int off){

		if(super.count == 0) return;

		// Wrapped layout: the occupied slots run from first to the array end, then from 0 to last.
		// lastOccupied tracks the end of the upper run as removals shrink it.
		if(super.first > super.last){
			int lastOccupied = super.queue.length-1;
			for(int i=super.first;i<=lastOccupied;){
				if(((Object[])super.queue[i])[1].equals(bad)){
					if(i==super.first){
						super.queue[i]=null;
						if(super.first == lastOccupied){
							super.first=0;
							lastOccupied++;
							super.count--;
							break;
						}
						super.first++;
						i++;
					}
					else if (i==lastOccupied){
						super.queue[i]=null;
						lastOccupied--;
						i++;
					}
					else {
						// A removal in the middle shifts later slots down. i is not advanced
						// because slot i now holds the next entry.
						for (int j=i; j < lastOccupied;j++){
							super.queue[j]=super.queue[j+1];
						}
						super.queue[lastOccupied]=null;
						lastOccupied--;
					}
					super.count--;
				}
				else i++;
			}

			for(int i=0;i<=super.last;){
				if(((Object[])super.queue[i])[1].equals(bad)){
					if(i==super.last){
						super.queue[i]=null;
						super.last--;
					}
					else {
						for (int j=i; j < super.last;j++){
							super.queue[j]=super.queue[j+1];
						}
						super.queue[super.last]=null;
						super.last--;
					}
					super.count--;
				}
				else {
					// A kept entry in the lower run moves up into a slot freed at the end of the
					// upper run. For example, with length 8, first=6 and last=1, removing the
					// entry at 7 frees it; the entry at 0 then moves to 7, and the entry at 1
					// shifts to 0, leaving last=0.
					if(lastOccupied < super.queue.length-1){
						super.queue[++lastOccupied] = super.queue[i];
						for (int j=i; j < super.last;j++){
							super.queue[j]=super.queue[j+1];
						}
						super.queue[super.last]=null;
						super.last--;
					}
					else {
						if(lastOccupied == super.queue.length){
							super.first = 0;
							removeBadListener(bad,i+1);
							return;
						}
						else i++;
					}
				}
			}
			if(super.last == -1 && lastOccupied < super.queue.length) super.last = lastOccupied;

		}
		else {
			for(int i=off;i<=super.last;){
				if(((Object[])super.queue[i])[1].equals(bad)){
					// remove the first element
					if(i == super.first ){
						super.queue[i]=null;
						// Removing the only entry resets to the empty state, last=-1 and first=0.
						if(super.first == super.last){
							super.last = -1;
							super.first=0;
						}
						else {
							super.first++;
							i++;
						}
					} // end if the element to be removed is the first one
					else if(i == super.last){
						super.queue[i]=null;
						super.last--;
					} // end if the element to be removed is the last one
					else {
						for (int j=i; j < super.last;j++){
							super.queue[j]=super.queue[j+1];
						}
						super.queue[super.last]=null;
						super.last--;
					}
					super.count--;
				}
				else i++;
			}
		}
	}
}
