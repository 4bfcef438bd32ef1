/*
 * Parcelable voicemail record in which @SerializedName maps duration, file_name, timestamp and
 * callerid to JSON keys for Gson. splitCallerId fills fromExtension and fromName from callerId, so
 * it has to be called after callerId is populated. Equality and the hash both use timestamp and
 * fromExtension.
 */
package com.zenvavan.glocomgo.roomdb;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Voicemail implements Parcelable {
	public static final Creator<Voicemail> CREATOR = new Creator<Voicemail>() {
		@Override
		public Voicemail createFromParcel(Parcel in) {
			return new Voicemail(in);
		}

		@Override
		public Voicemail[] newArray(int size) {
			return new Voicemail[size];
		}
	};
	private long id;

	/**
	 * Start as empty strings and are overwritten by splitCallerId or the setters.
	 */
	private String fromExtension = "";
	private String fromName = "";
	@SerializedName("duration")
	private int duration;
	@SerializedName("file_name")
	private String fileName;
	@SerializedName("timestamp")
	private long timestamp;
	private int folder;
	private boolean seen = false;
	/**
	 * Stays -1 until setReadTime is called.
	 */
	private long readTime = -1;
	@SerializedName("callerid")
	private String callerId;

	public long getReadTime() {
		return readTime;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void splitCallerId(){
		fromExtension= extractAddress();
		fromName = extractDisplayName();

	}

	/**
	 * Takes the text between the first "<" and the next ">"; for "Alice <101>" it returns "101",
	 * and without "<" it returns callerId unchanged.
	 */
	private String extractAddress(){
		if (callerId == null) return "";
		if (callerId.contains("<"))
			return callerId.split("<", -1)[1].split(">", -1)[0];
		return callerId;
	}

	/**
	 * Takes everything before the first "<"; for "Alice <101>" it returns "Alice " with the
	 * trailing space kept.
	 */
	private String extractDisplayName(){
		if (callerId == null) return "";
		if (callerId.contains("<"))
			return callerId.split("<", -1)[0];
		return callerId;
	}

	public boolean isSeen() {
		return seen;
	}

	public Voicemail() {

	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFolder(int folder) {
		this.folder = folder;
	}

	public void setFromExtension(String fromExtension) {
		this.fromExtension = fromExtension;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getDuration() {
		return duration;
	}


	public String getFormattedDuration() {
		// duration is multiplied by 1000 before formatting, so a duration of 75 is passed as
		// 75000.
		return com.zenvavan.glocomgo.utils.TimeFormatUtils.formatTimeHms(duration * 1000);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Voicemail){
			// Two voicemails are equal when both timestamp and fromExtension match, regardless of
			// id or file.
			return (timestamp==((Voicemail) obj).timestamp && this.getFromExtension().equals(((Voicemail) obj).getFromExtension()));
		}else return false;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of timestamp together, then mixes in the hash of
		// fromExtension, matching the fields used by equals.
		int result = (int) (timestamp ^ (timestamp >>> 32));
		return 31 * result + (fromExtension == null ? 0 : fromExtension.hashCode());
	}

	public String getFileName() {
		return fileName;
	}

	public int getFolder() {
		return folder;
	}

	public String getFromExtension() {
		return fromExtension;
	}

	public String getFromName() {
		return fromName;
	}

	public long getId() {
		return id;
	}

	@Override
	public String toString() {
		return "Voicemail{" +
				"id=" + id +
				", fromExtension='" + fromExtension + '\'' +
				", fromName='" + fromName + '\'' +
				", duration=" + duration +
				", fileName='" + fileName + '\'' +
				", timestamp=" + timestamp +
				", folder=" + folder +
				", seen=" + seen +
				", callerId='" + callerId + '\'' +
				'}';
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, ending with readTime;
	 * changing one order without the other misassigns fields.
	 */
	protected Voicemail(Parcel in) {
		id = in.readLong();
		fromExtension = in.readString();
		fromName = in.readString();
		duration = in.readInt();
		fileName = in.readString();
		timestamp = in.readLong();
		folder = in.readInt();
		seen = in.readByte() != 0;
		callerId = in.readString();
		readTime = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(fromExtension);
		dest.writeString(fromName);
		dest.writeInt(duration);
		dest.writeString(fileName);
		dest.writeLong(timestamp);
		dest.writeInt(folder);
		// seen is written as one byte, 1 or 0, and read back as true for any nonzero byte.
		dest.writeByte((byte) (seen ? 1 : 0));
		dest.writeString(callerId);
		dest.writeLong(readTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
