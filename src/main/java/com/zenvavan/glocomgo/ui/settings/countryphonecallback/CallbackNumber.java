/*
 * Parcelable holder for one callback phone entry: a number, its label, an icon resource id, a
 * numeric id and a selection flag, so entries can be passed in intents and bundles and bound to
 * list rows. The public constructor leaves id at 0 and selected false; callers set those
 * afterwards through the setters.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.os.Parcel;
import android.os.Parcelable;

public class CallbackNumber implements Parcelable {
   private int iconResId;
   private String label;
   private String number;
   private int id;
   private boolean selected;
   /**
    * Android uses this to rebuild instances from a parcel through the protected constructor, which
    * reads fields in the same order writeToParcel writes them.
    */
   public static final Creator<CallbackNumber> CREATOR = new Creator<CallbackNumber>() {
      public CallbackNumber createFromParcel(Parcel in) {
         return new CallbackNumber(in);
      }

      public CallbackNumber[] newArray(int size) {
         return new CallbackNumber[size];
      }
   };

   /**
    * An icon id of 0 makes the list adapter show a question-mark image instead.
    */
   public CallbackNumber(String number, String label, int iconResId) {
      this.number = number;
      this.label = label;
      this.iconResId = iconResId;
   }

   public int describeContents() {
      return 0;
   }

   /**
    * Must match the read order in the Parcel constructor: number, label, icon id, id, then selected
    * as one byte, 1 or 0.
    */
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.number);
      dest.writeString(this.label);
      dest.writeInt(this.iconResId);
      dest.writeInt(this.id);
      dest.writeByte((byte)(this.selected ? 1 : 0));
   }

   protected CallbackNumber(Parcel in) {
      this.number = in.readString();
      this.label = in.readString();
      this.iconResId = in.readInt();
      this.id = in.readInt();
      this.selected = in.readByte() != 0;
   }

   public int getIconResId() {
      return this.iconResId;
   }

   public int getId() {
      return this.id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getLabel() {
      return this.label;
   }

   public String getNumber() {
      return this.number;
   }

   public boolean isSelected() {
      return this.selected;
   }

   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setNumber(String number) {
      this.number = number;
   }
}
