/*
 * Holds an order's fee type, price and discount text, filled by fastjson from capitalised JSON
 * keys and passed between components as a Parcelable.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 订单的计费部分(ReadOrder 的 "Charging"): 价格(元)与优惠说明。
 */
public class ChargingInfo implements Parcelable {
    /**
     * The annotated names map the capitalised JSON keys onto the lower-case fields; price is a
     * double, so a fractional amount such as 0.5 survives both parsing and parcelling.
     */
    @JSONField(name = "FeeType")
    public int feeType;
    @JSONField(name = "Price")
    public double price;
    @JSONField(name = "DiscountInfo")
    public String discountInfo;

    public ChargingInfo() {
    }

    /**
     * Field order here must match writeToParcel: int, then double, then string.
     */
    protected ChargingInfo(Parcel in) {
        feeType = in.readInt();
        price = in.readDouble();
        discountInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(feeType);
        dest.writeDouble(price);
        dest.writeString(discountInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChargingInfo> CREATOR = new Creator<ChargingInfo>() {
        @Override
        public ChargingInfo createFromParcel(Parcel in) {
            return new ChargingInfo(in);
        }

        @Override
        public ChargingInfo[] newArray(int size) {
            return new ChargingInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ChargingInfo{feeType=" + feeType + ", price=" + price + ", discountInfo=" + discountInfo + "}";
    }
}
