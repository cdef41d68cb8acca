/*
 * Lets one arbitrary object travel through an Android Parcel. writeToParcel writes the value's
 * class name and then the value. The Parcel constructor reads them back in the same order and uses
 * the named class's loader to decode the value.
 */
package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;

public class XoneValue implements Parcelable{
	private final Object value;
	
	public XoneValue(Object value){
		this.value = value;
	}

	public XoneValue(Parcel source) {
		Class<?> c;
		try {
			c = Class.forName(source.readString());
		} catch (ClassNotFoundException e) {
			value = null;
			return;
		} 
		if(c == null){
			value = null;
			return;
		}
		
		value = source.readValue(c.getClassLoader());
	}
	
	public static final Creator<XoneValue> CREATOR
    = new Creator<XoneValue>() {
        @Override
        public XoneValue createFromParcel(final Parcel source) {
        	return new XoneValue(source);
        }
        @Override
        public XoneValue[] newArray(final int size) {
          return new XoneValue[size];
        }
      };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null value is tagged with Object's name, so the reader still loads a class and
		// readValue then gives back null.
		dest.writeString(value != null ? value.getClass().getName() : Object.class.getName());
		dest.writeValue(value);
	}
}
