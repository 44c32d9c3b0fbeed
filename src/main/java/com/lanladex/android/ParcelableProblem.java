/*
 * Carries an error's display data across Android parcels: a network-failure flag, a title, a
 * message and a retryable flag. The constructor derives these from a Throwable. It walks the cause
 * chain for DeadlineException or StorageException, takes the title from a FeedbackException when
 * none is given, and picks a message from the fault. getTitle and getMessage fill gaps with string
 * resources, and a network fault always shows the translated network message instead of the stored
 * one.
 */
package com.lanladex.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.domain.FeedbackException;
import app.resources.Messages;
import protocol.StorageException;
import rpc.errors.DeadlineException;

public class ParcelableProblem implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in the Parcel constructor; booleans go as bytes 1
        // or 0.
        parcel.writeByte(networkError ? (byte) 1 : (byte) 0);
        parcel.writeString(this.title);
        parcel.writeString(this.message);
        parcel.writeByte(retryable ? (byte) 1 : (byte) 0);
    }

    /**
     * Android reads this field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ParcelableProblem> CREATOR = new ParcelableProblemCreator();

    private final boolean networkError;
    private final String title;
    private final String message;
    private final boolean retryable;

    public ParcelableProblem(Throwable fault, String title, String message, boolean retryable) {
        this.networkError = causedByNetworkError(fault);

        if (title == null) {
            title = (fault instanceof FeedbackException) ? ((FeedbackException) fault).getFeedback() : null;
        }
        this.title = title;

        this.message = resolveMessage(fault, message);
        this.retryable = retryable;
    }

    public static boolean causedByNetworkError(Throwable fault) {
        Throwable next;
        // Stops at a null cause or a self-referencing one; a RuntimeException wrapping a
        // StorageException yields true.
        while (fault != null) {
            if (fault instanceof DeadlineException) {
                return true;
            } else if (fault instanceof StorageException) {
                return true;
            } else if ((next = fault.getCause()) == fault) {
                break;
            } else {
                fault = next;
            }
        }
        return false;
    }

    private static String resolveMessage(Throwable fault, String message) {
        // When message is null, fault must be non-null, since its message is read at once.
        if (message == null) {
            // With no message on the fault itself, a value is taken only if some deeper cause
            // carries a message; otherwise the result stays null.
            if (fault.getMessage() == null) {
                Throwable parent = fault.getCause();
                while (parent != null) {
                    if (parent.getMessage() != null) {
                        message = (fault instanceof FeedbackException)
                                ? ((FeedbackException) fault).getOwnMessage()
                                : fault.getMessage();
                        break;
                    }
                    parent = parent.getCause();
                }
            } else {
                // A FeedbackException supplies getOwnMessage instead of getMessage.
                message = (fault instanceof FeedbackException)
                        ? ((FeedbackException) fault).getOwnMessage()
                        : fault.getMessage();
            }
        }
        return message;
    }

    ParcelableProblem(Parcel parcel) {
        // Any byte other than 1 reads as false.
        this.networkError = parcel.readByte() == 1;
        this.title = parcel.readString();
        this.message = parcel.readString();
        this.retryable = parcel.readByte() == 1;
    }

    public final String getTitle(Context context) {
        return title == null ? context.getString(R.string.error_title) : title;
    }

    public final String getMessage(Context context) {
        // The network flag wins over any stored message.
        if (networkError) {
            return Messages.translate("Error.Logor.0");
        }
        if (this.message == null) {
            return context.getString(R.string.error_message_default);
        }
        return this.message;
    }

    public final boolean isNetworkError() {
        return networkError;
    }

    public final boolean isRetryable() {
        return retryable;
    }
}
