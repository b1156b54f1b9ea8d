// Stand-in for the ExFilePicker library's ru.bartwell.exfilepicker.ExFilePickerParcelObject (this
// package is served by no registry): what ExFilePickerActivity returns, the folder path (ending
// in "/"), the names chosen in it and their count.
package ru.bartwell.exfilepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExFilePickerParcelObject implements Parcelable {

	public String path;
	public ArrayList<String> names;
	public int count;

	public ExFilePickerParcelObject(String path, ArrayList<String> names) {
		this.path = path;
		this.names = names;
		this.count = names.size();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(path);
		out.writeStringList(names);
	}

	public static final Parcelable.Creator<ExFilePickerParcelObject> CREATOR = new Parcelable.Creator<ExFilePickerParcelObject>() {
		@Override
		public ExFilePickerParcelObject createFromParcel(Parcel in) {
			String path = in.readString();
			ArrayList<String> names = new ArrayList<String>();
			in.readStringList(names);
			return new ExFilePickerParcelObject(path, names);
		}

		@Override
		public ExFilePickerParcelObject[] newArray(int size) {
			return new ExFilePickerParcelObject[size];
		}
	};
}
