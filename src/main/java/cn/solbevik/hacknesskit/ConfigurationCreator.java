/*
 * Parcelable creator for VisiHacknessConfiguration: createFromParcel hands the parcel to the
 * class's Parcel constructor, and newArray returns a typed array with every slot null.
 */
package cn.solbevik.hacknesskit;

import android.os.Parcel;
import android.os.Parcelable;

final class ConfigurationCreator implements Parcelable.Creator {
    ConfigurationCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        return new VisiHacknessConfiguration(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new VisiHacknessConfiguration[size];
    }
}
