/*
 * Saves or restores a list of ExceptionDay entries as an int count followed by day, month and year
 * ints and the annual flag for each; readObject and writeObject must keep that field order in
 * step.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.branemex.xgw2000.services.gateway.smartgrid.ExceptionDay;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
*
* load/save an arraylist of exception days
* 
*/
public class ExternalizableExcDay implements Externalizable {

private ArrayList arrayList;

public ExternalizableExcDay(ArrayList arrayList){
	this.arrayList = arrayList;
}

public ArrayList getArray(){
	return arrayList;
}

public void readObject(InputStream is) throws Exception {
	
	DataInputStream in = new DataInputStream(is);
	int arrayListSize = in.readInt();
	// The list given to the constructor is replaced, so callers must fetch the result through
	// getArray after reading.
	this.arrayList = new ArrayList(arrayListSize);		
	for(int i=0;i<arrayListSize;i++){
		ExceptionDay tmp = new ExceptionDay();
		tmp.setDay(in.readInt());
		tmp.setMonth(in.readInt());
		tmp.setYear(in.readInt());
		tmp.setAnnual(in.readBoolean());
		this.arrayList.add(tmp);
	}
}


public void writeObject(OutputStream os) throws Exception {
	DataOutputStream out = new DataOutputStream(os);
	out.writeInt(this.arrayList.size());
	for(int i=0;i<this.arrayList.size();i++){
		// Every element must be an ExceptionDay, or the cast throws ClassCastException partway
		// through the write.
		ExceptionDay tmp = (ExceptionDay) this.arrayList.get(i);
		out.writeInt(tmp.getDay());
		out.writeInt(tmp.getMonth());
		out.writeInt(tmp.getYear());
		out.writeBoolean(tmp.isAnnual());
	}
}


}
