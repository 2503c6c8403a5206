/*
 * Saves or restores a list of Period entries as an int count followed by time, tariff and blocked
 * for each, in the same order on both sides; readObject builds a new list that getArray then
 * returns.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 
 * load/save an arraylist of periods
 * 
 */
public class ExternalizablePeriodArray implements Externalizable {

	private ArrayList arrayList;
	
	public ExternalizablePeriodArray(ArrayList arrayList){
		this.arrayList = arrayList;
	}
	
	public ArrayList getArray(){
		return arrayList;
	}
	
	public void readObject(InputStream is) throws Exception {
		
		DataInputStream in = new DataInputStream(is);
		int arrayListSize = in.readInt();
		this.arrayList = new ArrayList(arrayListSize);		
		for(int i=0;i<arrayListSize;i++){
			Period tmp = new Period();
			tmp.setTime(in.readInt());
			tmp.setTariff(in.readInt());
			tmp.setBlocked(in.readBoolean());
			this.arrayList.add(tmp);
		}
	}

	
	public void writeObject(OutputStream os) throws Exception {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(this.arrayList.size());
		for(int i=0;i<this.arrayList.size();i++){
			// Every element must be a Period; any other type throws ClassCastException after the
			// count and earlier entries are already written.
			Period tmp = (Period) this.arrayList.get(i);
			out.writeInt(tmp.getTime());
			out.writeInt(tmp.getTariff());
			out.writeBoolean(tmp.isBlocked());
		}
	}

}
