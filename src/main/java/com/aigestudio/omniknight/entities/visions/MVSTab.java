/*
 * Pairs a tab id with its display name as a Parcelable; writeToParcel writes id then name, and the
 * private constructor, reached through CREATOR, reads them back in that order.
 */
package com.aigestudio.omniknight.entities.visions;

import android.os.Parcel;
import android.os.Parcelable;

public final class MVSTab implements Parcelable {
    /**
     * createFromParcel goes through fromParcel to the private constructor; newArray returns an
     * array of nulls.
     */
    public static final Parcelable.Creator<MVSTab> CREATOR = new Parcelable.Creator<MVSTab>() {
        public MVSTab fromParcel(Parcel in) {
            return new MVSTab(in);
        }

        public MVSTab[] createTabArray(int size) {
            return new MVSTab[size];
        }

        @Override
        public MVSTab createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public MVSTab[] newArray(int size) {
            return createTabArray(size);
        }
    };

    public String id;
    public String name;

    private MVSTab(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public MVSTab(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
