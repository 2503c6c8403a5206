/*
 * Wraps a list of Period objects and saves or restores it as an int count followed by, per period,
 * time and tariff ints and the blocked flag; the layout matches ExternalizablePeriodArray, so each
 * can read the other's output.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ExternArray implements Externalizable {
	
	private ArrayList arrayList;
	
	public ExternArray(ArrayList arrayList){
		this.arrayList = arrayList;
	}
	
	public ArrayList getArray(){
		return arrayList;
	}
	
	public void readObject(InputStream is) throws Exception {
		
		DataInputStream in = new DataInputStream(is);
		int arrayListSize = in.readInt();
		// readObject replaces the list passed to the constructor, so getArray returns the freshly
		// read list afterwards.
		this.arrayList = new ArrayList(arrayListSize);		
		for(int i=0;i<arrayListSize;i++){
			Period tmp = new Period();
			int time = in.readInt();
			tmp.setTime(time);
			tmp.setTariff(in.readInt());
			tmp.setBlocked(in.readBoolean());
			this.arrayList.add(tmp);
		}
	}

	
	public void writeObject(OutputStream os) throws Exception {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(this.arrayList.size());
		for(int i=0;i<this.arrayList.size();i++){
			Period tmp = (Period) this.arrayList.get(i);
			out.writeInt(tmp.getTime());
			out.writeInt(tmp.getTariff());
			out.writeBoolean(tmp.isBlocked());
		}
	}

}
