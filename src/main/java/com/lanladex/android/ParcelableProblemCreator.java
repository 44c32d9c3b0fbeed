package com.lanladex.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ParcelableProblem from a parcel written by writeToParcel.
 */
final class ParcelableProblemCreator implements Parcelable.Creator<ParcelableProblem> {

    @Override
    public final ParcelableProblem createFromParcel(Parcel parcel) {
        return new ParcelableProblem(parcel);
    }

    @Override
    public final ParcelableProblem[] newArray(int size) {
        return new ParcelableProblem[size];
    }
}
