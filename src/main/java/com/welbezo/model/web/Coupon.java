/*
 * Holds one coupon from the API: Gson fills the public fields by the JSON keys given in each
 * SerializedName, Android passes it between components as a Parcelable, and Java serialization can
 * also store it. writeToParcel and the Parcel constructor must handle the fields in the same
 * order. Two coupons are equal exactly when their ids match, whatever their other fields hold.
 * getExpiresAsDate turns the expires text into a Date, using a fallback date when the text is
 * missing or invalid.
 */
package com.welbezo.model.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class used to report the information received from api containing information about the coupon
 */
public class Coupon implements Parcelable, Serializable {
	@SerializedName("id")
	public long couponId;
	@SerializedName("name")
	public String name;
	@SerializedName("desc")
	public String description;
	@SerializedName("content")
	public String image;
	@SerializedName("type")
	public int type;
	@SerializedName("url")
	public String couponURL;
	@SerializedName("typeText")
	public String typeText;
	@SerializedName("contentThumb")
	public String imageThumb;
	@SerializedName("msg")
	public String message;

	public boolean delivered = false;

	@SerializedName("expires")
	public String expires;

	/**
	 * The pattern letter Z expects a numeric offset such as +0100, so an expiry text ending in a
	 * literal Z does not parse and takes the fallback in getExpiresAsDate.
	 */
	private transient SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
		@Override
		public Coupon createFromParcel(Parcel in) {
			return new Coupon(in);
		}

		@Override
		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel has no field names, so this order must match the constructor read for read;
		// delivered is not written, so a copy rebuilt from a Parcel starts with delivered false.
		dest.writeLong(couponId);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeString(description);
		dest.writeString(message);
		dest.writeString(couponURL);
		dest.writeInt(type);
		dest.writeString(typeText);
		dest.writeString(imageThumb);
		dest.writeString(image);
		dest.writeString(expires);
	}

	protected Coupon(Parcel in) {
		couponId = in.readLong();
		name = in.readString();
		image = in.readString();
		description = in.readString();
		message = in.readString();
		couponURL = in.readString();
		type = in.readInt();
		typeText = in.readString();
		imageThumb = in.readString();
		image = in.readString();
		expires = in.readString();
	}

	public Coupon() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Coupon coupon = (Coupon) o;

		// Identity is the id alone, so name, text or expiry changes do not affect set or map
		// membership.
		if (couponId != coupon.couponId) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XORing its high and low halves, matching equals; for
		// example id 0x100000002 gives 1 ^ 2 = 3.
		return (int) (couponId ^ (couponId >>> 32));
	}

	public boolean isDelivered() {
		return delivered;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	/**
	 * Return the coupon expiry date as a date object
	 * @return Date as Date
	 */
	public Date getExpiresAsDate() {
		Date date = null;
		try {
			if (expires != null) {
				// A coupon read back by Java serialization has no formatter (it is transient).
				if (dateFormat == null) {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				}
				date = dateFormat.parse(expires);
			} else {
				// A missing expiry, like an unparseable one below, becomes the earliest Date a
				// long can hold, so it falls before every real date in comparisons.
				date = new Date(Long.MIN_VALUE);
			}
		} catch (ParseException e) {
			date = new Date(Long.MIN_VALUE);
		}
		return date;
	}
}
