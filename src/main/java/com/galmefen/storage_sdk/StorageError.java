/*
 * Represents the outcome of a storage operation as one ErrorCode. The code is built either through
 * the package-private factories, such as ok() or notFound(), or from a raw ordinal, and it crosses
 * process boundaries as a Parcelable that carries only that ordinal. Callers test the result with
 * the is... predicates, turn it into text with localizedMessage, toString or toIOException, and
 * compare instances by code alone. The int constructor, the Parcel constructor and writeToParcel
 * all map through ErrorCode ordinals, so reordering the enum changes which code a given integer
 * decodes to.
 */
package com.galmefen.storage_sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.IOException;

import com.torvibex.tcplugins_ntfs_rp.R;

public final class StorageError implements Parcelable
{

    /**
     * The enum order is the integer encoding, running from ERROR_UNKNOWN at 0 to ERROR_USER_LIMIT
     * at 21, so new codes belong at the end.
     */
    enum ErrorCode
    {
        ERROR_UNKNOWN,
        ERROR_NO,
        ERROR_NO_PERMISSION,
        ERROR_INVALID_ARGUMENT,
        ERROR_INVALID_DEVICE,
        ERROR_NOT_IMPLEMENTED,
        ERROR_CANT_LOAD_LIBRARY,
        ERROR_CANT_CONNECT_TO_SERVICE,
        ERROR_NOT_FOUND,
        ERROR_CANCEL,
        ERROR_READ,
        ERROR_WRITE,
        ERROR_EXIST,
        ERROR_IS_EMPTY,
        ERROR_NOT_EMPTY,
        ERROR_NOT_DIRECTORY,
        ERROR_IS_DIRECTORY,
        ERROR_RO_VOLUME,
        ERROR_UNKNOWN_FS,
        ERROR_NO_FREE_SPACE,
        ERROR_DIFFERENT_VOLUMES,
        ERROR_USER_LIMIT;

        /**
         * The range check turns a bad integer into ERROR_UNKNOWN instead of throwing; with 22
         * values, both -1 and 22 give ERROR_UNKNOWN, while 8 gives ERROR_NOT_FOUND.
         */
        static ErrorCode fromOrdinal(int i)
        {
            if (i >= 0 && i < values().length)
            {
                return values()[i];
            }
            else
            {
                return ERROR_UNKNOWN;
            }
        }

        /**
         * Mapping null to ERROR_UNKNOWN means a null code encodes as 0 instead of failing on
         * ordinal().
         */
        static int toOrdinal(ErrorCode f)
        {
            return (f == null ? ERROR_UNKNOWN : f).ordinal();
        }
    }

    /**
     * Each factory creates a new instance by encoding its constant to an ordinal and decoding it
     * in the constructor, so instances are not shared and must be compared with equals or the
     * is... methods, not ==. ERROR_IS_EMPTY, ERROR_RO_VOLUME and ERROR_UNKNOWN_FS have no factory
     * and arise only from the int constructor or a Parcel.
     */
    static StorageError noFreeSpace()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_NO_FREE_SPACE));
    }

    static StorageError noPermission()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_NO_PERMISSION));
    }

    static StorageError notDirectory()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_NOT_DIRECTORY));
    }

    static StorageError notEmpty()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_NOT_EMPTY));
    }

    static StorageError notFound()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_NOT_FOUND));
    }

    static StorageError notImplemented()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_NOT_IMPLEMENTED));
    }

    static StorageError readError()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_READ));
    }

    static StorageError cantConnectToService()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_CANT_CONNECT_TO_SERVICE));
    }

    static StorageError unknown()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_UNKNOWN));
    }

    static StorageError userLimit()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_USER_LIMIT));
    }

    static StorageError writeError()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_WRITE));
    }

    static StorageError invalidArgument()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_INVALID_ARGUMENT));
    }

    /**
     * ERROR_NO marks success; isOk is the test for it, and the other predicates return false for
     * it.
     */
    static StorageError ok()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_NO));
    }

    static StorageError cancel()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_CANCEL));
    }

    static StorageError cantLoadLibrary()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_CANT_LOAD_LIBRARY));
    }

    static StorageError invalidDevice()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_INVALID_DEVICE));
    }

    static StorageError differentVolumes()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_DIFFERENT_VOLUMES));
    }

    static StorageError isDirectory()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_IS_DIRECTORY));
    }

    static StorageError exist()
    {
        return new StorageError(ErrorCode.toOrdinal(ErrorCode.ERROR_EXIST));
    }

    /**
     * Accepts any int; for example, 19 yields ERROR_NO_FREE_SPACE, and an out-of-range value such
     * as 99 yields ERROR_UNKNOWN.
     */
    StorageError(int code)
    {
        this.code = ErrorCode.fromOrdinal(code);
    }

    /**
     * This is never null, because fromOrdinal always returns a constant; the switches and hashCode
     * rely on that.
     */
    private final ErrorCode code;

    /**
     * Reads exactly the single int that writeToParcel writes, so the two must stay in step.
     */
    private StorageError(Parcel in)
    {
        this.code = ErrorCode.fromOrdinal(in.readInt());
    }

    /**
     * Fixed English text used by toString, by toIOException and by localizedMessage when it has no
     * Context; ERROR_UNKNOWN reaches the default branch and gives "Error unknown".
     */
    private String messageText()
    {
        switch (code)
        {
            case ERROR_NOT_FOUND:
            {
                return "Not found";
            }
            case ERROR_NO_PERMISSION:
            {
                return "No permission";
            }
            case ERROR_INVALID_ARGUMENT:
            {
                return "Invalid argument";
            }
            case ERROR_NOT_IMPLEMENTED:
            {
                return "Not implemented";
            }
            case ERROR_CANT_LOAD_LIBRARY:
            {
                return "Can't load JNI library";
            }
            case ERROR_CANT_CONNECT_TO_SERVICE:
            {
                return "Can't connect to service";
            }
            case ERROR_NO:
            {
                return "OK";
            }
            case ERROR_INVALID_DEVICE:
            {
                return "Device not support";
            }
            case ERROR_CANCEL:
            {
                return "Cancel";
            }
            case ERROR_READ:
            {
                return "Read error";
            }
            case ERROR_WRITE:
            {
                return "Write error";
            }
            case ERROR_EXIST:
            {
                return "Is exist";
            }
            case ERROR_IS_EMPTY:
            {
                return "Is empty";
            }
            case ERROR_NOT_EMPTY:
            {
                return "Not empty";
            }
            case ERROR_NOT_DIRECTORY:
            {
                return "Is not a directory";
            }
            case ERROR_IS_DIRECTORY:
            {
                return "Is directory";
            }
            case ERROR_RO_VOLUME:
            {
                return "Volume is read only";
            }
            case ERROR_UNKNOWN_FS:
            {
                return "Unknown file system";
            }
            case ERROR_NO_FREE_SPACE:
            {
                return "No free space";
            }
            case ERROR_DIFFERENT_VOLUMES:
            {
                return "File operation between different volumes not supported";
            }
            case ERROR_USER_LIMIT:
            {
                return "User limit";
            }
            default:
            {
                return "Error unknown";
            }
        }
    }

    public boolean isNotFound()
    {
        return ErrorCode.ERROR_NOT_FOUND == code;
    }

    public boolean isNotImplemented()
    {
        return ErrorCode.ERROR_NOT_IMPLEMENTED == code;
    }

    public boolean isReadError()
    {
        return ErrorCode.ERROR_READ == code;
    }

    /**
     * Groups four codes as write-side failures: ERROR_WRITE, ERROR_NO_PERMISSION,
     * ERROR_NO_FREE_SPACE and ERROR_EXIST. An ERROR_READ or ERROR_CANCEL result returns false
     * here.
     */
    public boolean isWriteProblem()
    {
        return (isWriteError() || isNoPermission() || isNoFreeSpace() || isExist());
    }

    public boolean isUserLimit() {
        return ErrorCode.ERROR_USER_LIMIT == code;
    }

    public boolean isWriteError()
    {
        return ErrorCode.ERROR_WRITE == code;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Equality depends only on code, so two separately created notFound() results are equal; any
     * non-StorageError, including null, gives false.
     */
    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object o)
    {
        return o instanceof StorageError && ((StorageError)o).code == code;
    }

    /**
     * Depends only on code, matching equals; for example, ERROR_NOT_FOUND with ordinal 8 hashes to
     * 21, and each code gets a distinct value.
     */
    @Override
    public int hashCode()
    {
        return 13 + code.ordinal();
    }

    /**
     * With a null Context this falls back to the English messageText; otherwise it picks a string
     * resource per code and reads it from the Context's resources.
     */
    @NonNull
    public String localizedMessage(Context context)
    {
        if (context == null)
        {
            return messageText();
        }
        // Every branch, the default included, assigns stringId once, which lets it stay final and
        // definitely assigned before the lookup.
        final int stringId;
        switch (code)
        {
            case ERROR_NOT_FOUND:
            {
                stringId = R.string.sdk_error_not_found;
                break;
            }
            case ERROR_NO_PERMISSION:
            {
                stringId = R.string.sdk_error_no_permission;
                break;
            }
            case ERROR_INVALID_ARGUMENT:
            {
                stringId = R.string.sdk_error_invalid_argument;
                break;
            }
            case ERROR_NOT_IMPLEMENTED:
            {
                stringId = R.string.sdk_error_not_implemented;
                break;
            }
            case ERROR_CANT_LOAD_LIBRARY:
            {
                stringId = R.string.sdk_error_cant_load_library;
                break;
            }
            case ERROR_CANT_CONNECT_TO_SERVICE:
            {
                stringId = R.string.sdk_error_cant_connect_to_service;
                break;
            }
            case ERROR_NO:
            {
                stringId = R.string.sdk_error_no;
                break;
            }
            case ERROR_INVALID_DEVICE:
            {
                stringId = R.string.sdk_error_invalid_device;
                break;
            }
            case ERROR_CANCEL:
            {
                stringId = R.string.sdk_error_cancel;
                break;
            }
            case ERROR_READ:
            {
                stringId = R.string.sdk_error_read;
                break;
            }
            case ERROR_WRITE:
            {
                stringId = R.string.sdk_error_write;
                break;
            }
            case ERROR_EXIST:
            {
                stringId = R.string.sdk_error_exist;
                break;
            }
            case ERROR_IS_EMPTY:
            {
                stringId = R.string.sdk_error_is_empty;
                break;
            }
            case ERROR_NOT_EMPTY:
            {
                stringId = R.string.sdk_error_not_empty;
                break;
            }
            case ERROR_NOT_DIRECTORY:
            {
                stringId = R.string.sdk_error_not_directory;
                break;
            }
            case ERROR_IS_DIRECTORY:
            {
                stringId = R.string.sdk_error_is_directory;
                break;
            }
            case ERROR_RO_VOLUME:
            {
                stringId = R.string.sdk_error_ro_volume;
                break;
            }
            case ERROR_UNKNOWN_FS:
            {
                stringId = R.string.sdk_error_unknown_fs;
                break;
            }
            case ERROR_NO_FREE_SPACE:
            {
                stringId = R.string.sdk_error_no_free_space;
                break;
            }
            case ERROR_DIFFERENT_VOLUMES:
            {
                stringId = R.string.sdk_error_different_volumes;
                break;
            }
            // Codes without a case of their own here, ERROR_UNKNOWN and ERROR_USER_LIMIT, both
            // take the sdk_error_unknown resource.
            default:
            {
                stringId = R.string.sdk_error_unknown;
            }
        }
        return context.getResources().getString(stringId);
    }

    /**
     * The exception carries only the English messageText, so the code itself cannot be recovered
     * from the IOException.
     */
    @NonNull
    public IOException toIOException()
    {
        return new IOException(messageText());
    }

    public boolean isCancel()
    {
        return ErrorCode.ERROR_CANCEL == code;
    }

    public boolean isDifferentVolumes()
    {
        return ErrorCode.ERROR_DIFFERENT_VOLUMES == code;
    }

    public boolean isExist()
    {
        return ErrorCode.ERROR_EXIST == code;
    }

    public boolean isInvalidArgument()
    {
        return ErrorCode.ERROR_INVALID_ARGUMENT == code;
    }

    public boolean isInvalidDevice()
    {
        return ErrorCode.ERROR_INVALID_DEVICE == code;
    }

    public boolean isOk()
    {
        return ErrorCode.ERROR_NO == code;
    }

    /**
     * The "Error: " prefix applies to every code, so a success result prints as "Error: OK".
     */
    @Override
    public String toString()
    {
        return "Error: " + messageText();
    }

    public boolean isNoFreeSpace()
    {
        return ErrorCode.ERROR_NO_FREE_SPACE == code;
    }

    public boolean isNoPermission()
    {
        return ErrorCode.ERROR_NO_PERMISSION == code;
    }

    /**
     * Writes only the ordinal and ignores flags; the reading side decodes it with fromOrdinal, so
     * an unknown value becomes ERROR_UNKNOWN.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(ErrorCode.toOrdinal(code));
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances; it delegates to the private
     * Parcel constructor.
     */
    public static final Creator<StorageError> CREATOR = new Creator<StorageError>()
    {
        @Override
        public StorageError createFromParcel(Parcel in)
        {
            return new StorageError(in);
        }

        @Override
        public StorageError[] newArray(int size)
        {
            return new StorageError[size];
        }
    };

    public boolean isNotDirectory()
    {
        return ErrorCode.ERROR_NOT_DIRECTORY == code;
    }

}
