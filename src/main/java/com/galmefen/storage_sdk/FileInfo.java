package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Parcelable description of one directory entry. It holds a type, name strings, numeric fields and
 * attribute booleans, plus optional validity masks for the numeric fields and for the attributes.
 */
public final class FileInfo implements Parcelable
{
    /**
     * These arrays are passed as the default arguments to ParcelHelper when the parcel constructor
     * reads each array.
     */
    private static final long[] defaultLongs = new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final boolean[] defaultLongFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false};
    private static final boolean[] defaultAttributeFlags = new boolean[]{false, false, false, false, false, false, false, false, false};
    private static final boolean[] defaultAttributeValid = new boolean[]{false, false, false, false, false, false, false, false, false};
    private static final String[] defaultStrings = new String[]{"", "", ""};

    /**
     * Parceled as an ordinal, so the constant order must not change. Ordinals outside the range
     * decode to FT_UNKNOWN.
     */
    public enum FileType
    {
        FT_UNKNOWN,
        FT_ROOT,
        FT_VOLUME,
        FT_DIRECTORY,
        FT_REGULAR_FILE,
        FT_SYMLINK,
        FT_BLOCK_DEVICE,
        FT_CHAR_DEVICE,
        FT_SOCKET,
        FT_FIFO,
        FT_UPPER_DIRECTORY;

        static FileType fromOrdinal(int i)
        {
            if (i >= 0 && i < values().length)
            {
                return values()[i];
            }
            else
            {
                return FT_UNKNOWN;
            }
        }

        static int toOrdinal(FileType f)
        {
            return (f == null ? FT_UNKNOWN : f).ordinal();
        }
    }

    /**
     * Ordinals index the strings array directly. UNKNOWN is the last slot, and a null field is
     * mapped to it.
     */
    public enum StringField
    {
        FILE_NAME,
        LINK_PATH,
        UNKNOWN;

        static int indexOf(StringField field)
        {
            return (field == null ? UNKNOWN : field).ordinal();
        }
    }

    /**
     * Ordinals index longs and the longs validity mask directly. UNKNOWN is the last slot, and a
     * null field is mapped to it.
     */
    public enum LongField
    {
        TIME_CREATION,
        TIME_MODIFICATION,
        TIME_REFF,
        TIME_CHANGE,
        SIZE_FILE,
        SIZE_VALID,
        SIZE_ALLOC,
        SIZE_TOTAL_ALLOC,
        PERMISSION_UGM_UID,
        PERMISSION_UGM_GID,
        PERMISSION_UGM_MODE,
        DEVICE_ID,
        DEVICE_TYPE,
        UNKNOWN;

        static int indexOf(LongField field)
        {
            return (field == null ? UNKNOWN : field).ordinal();
        }
    }

    /**
     * Ordinals index attributes and the attribute validity mask. This order is unrelated to the
     * bit values used by AttributeFlags.
     */
    public enum AttributeFlag
    {
        HIDDEN,
        ARCHIVE,
        NORMAL,
        SYSTEM,
        SUB_DIR,
        LINK,
        COMPRESSED,
        ENCRYPTED,
        READ_ONLY,
        UNKNOWN;

        static int indexOf(AttributeFlag field)
        {
            return (field == null ? UNKNOWN : field).ordinal();
        }
    }

    /**
     * Bit values used here: Hidden 0x01, Link 0x02, Normal 0x04, System 0x08, Subdir 0x10, Archive
     * 0x20, Compressed 0x40, Readonly 0x80, Encrypted 0x100.
     */
    public static class AttributeFlags
    {
        private final long bits;

        public AttributeFlags(long bits)
        {
            this.bits = bits;
        }

        // POSIX mode bits (PERMISSION_UGM_MODE): owner 0400/0200/0100, group 040/020/010, others 04/02/01.
        public boolean isOwnerReadable() { return (bits & 0400) != 0; }
        public boolean isOwnerWritable() { return (bits & 0200) != 0; }
        public boolean isOwnerExecutable() { return (bits & 0100) != 0; }
        public boolean isGroupReadable() { return (bits & 040) != 0; }
        public boolean isGroupWritable() { return (bits & 020) != 0; }
        public boolean isGroupExecutable() { return (bits & 010) != 0; }
        public boolean isOthersReadable() { return (bits & 04) != 0; }
        public boolean isOthersWritable() { return (bits & 02) != 0; }
        public boolean isOthersExecutable() { return (bits & 01) != 0; }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code System}.
         *
         * @param bits Перменная, в которой может быть установлен бит.
         * @see FileInfo.AttributeFlags#isSystem()
         */
        public static boolean hasSystemBit(long bits)
        {
            return (bits & (long) 0x08) != 0;
        }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code Archive}
         *
         * @param bits Перменная, в которой может быть установлен бит.
         * @see FileInfo.AttributeFlags#isArchive()
         */
        public static boolean hasArchiveBit(long bits)
        {
            return (bits & (long) 0x20) != 0;
        }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code Subdir}
         *
         * @param bits Перменная, в которой может быть установлен бит.
         * @see FileInfo.AttributeFlags#isSubDir()
         */
        public static boolean hasSubDirBit(long bits)
        {
            return (bits & (long) 0x10) != 0;
        }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code Hidden}
         *
         * @param bits Перменная, в которой может быть установлен бит.
         * @see FileInfo.AttributeFlags#isHidden()
         */
        public static boolean hasHiddenBit(long bits)
        {
            return (bits & (long) 0x01) != 0;
        }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code Normal}
         *
         * @param bits Перменная, в которой может быть установлен бит.
         * @see FileInfo.AttributeFlags#isNormal()
         */
        public static boolean hasNormalBit(long bits)
        {
            return (bits & (long) 0x04) != 0;
        }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code Link}
         *
         * @param bits Перменная, в которой может быть установлен бит
         * @see FileInfo.AttributeFlags#isLink()
         */
        public static boolean hasLinkBit(long bits)
        {
            return (bits & (long) 0x02) != 0;
        }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code Compressed}
         *
         * @param bits Перменная, в которой может быть установлен бит.
         * @see FileInfo.AttributeFlags#isCompressed()
         */
        public static boolean hasCompressedBit(long bits)
        {
            return (bits & (long) 0x40) != 0;
        }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code Encrypted}
         *
         * @param bits Перменная, в которой может быть установлен бит.
         * @see FileInfo.AttributeFlags#isEncrypted()
         */
        public static boolean hasEncryptedBit(long bits)
        {
            return (bits & (long) 0x100) != 0;
        }

        /**
         * Возвращает {@code true}, если указанная переменная имеет установленный бит {@code Readonly}
         *
         * @param bits Перменная, в которой может быть установлен бит.
         * @see FileInfo.AttributeFlags#isReadOnly()
         */
        public static boolean hasReadOnlyBit(long bits)
        {
            return (bits & (long) 0x80) != 0;
        }

        /**
         * Возвращает {@code true}, если текущий файл защищён (установлен бит {@code Compressed}, {@code System}
         * или {@code Hidden})
         * @see FileInfo.AttributeFlags#isStandard()
         */
        public boolean isProtected()
        {
            // The groups overlap. For example, bits 0x21 (Hidden plus Archive) make an entry both
            // protected and standard.
            return isCompressed() || isSystem() || isHidden();
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code System}.
         */
        public boolean isSystem()
        {
            return hasSystemBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code Archive}
         */
        public boolean isArchive()
        {
            return hasArchiveBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code Subdir}
         */
        public boolean isSubDir()
        {
            return hasSubDirBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code Hidden}
         */
        public boolean isHidden()
        {
            return hasHiddenBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code Normal}
         */
        public boolean isNormal()
        {
            return hasNormalBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code Link}
         */
        public boolean isLink()
        {
            return hasLinkBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл является стандартным файлом (установлен бит {@code Encrypted}, {@code Archive} или {@code Normal}
         *
         * @see FileInfo.AttributeFlags#isProtected()
         */
        public boolean isStandard()
        {
            return isEncrypted() || isArchive() || isNormal();
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code Compressed}
         *
         * @see FileInfo.AttributeFlags#isProtected()
         */
        public boolean isCompressed()
        {
            return hasCompressedBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code Encrypted}
         *
         * @see FileInfo.AttributeFlags#isStandard()
         */
        public boolean isEncrypted()
        {
            return hasEncryptedBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл имеет установленный бит {@code Readonly}
         */
        public boolean isReadOnly()
        {
            return hasReadOnlyBit(bits);
        }

        /**
         * Возвращает {@code true}, если текущий файл невозможно изменить (установлен один из битов {@code Readonly}, {@code Link} или {@code Subdir}).
         */
        public boolean isUnwritable()
        {
            // For example, bits 0x10 alone (Subdir) already count as unwritable, even without
            // Readonly.
            return isReadOnly() || isSubDir() || isLink();
        }
    }

    /**
     * Each setLong or setAttribute call also marks that field valid. Fields never set stay 0 or
     * false and remain invalid; strings never set stay null.
     */
    public static class Builder
    {
        private final int type;
        private final String[] strings;
        private final long[] longs;
        private final boolean[] attributes;
        private final boolean[] fieldSet = new boolean[LongField.values().length];
        private final boolean[] attributeSet = new boolean[AttributeFlag.values().length];

        private Builder(FileType type)
        {
            this.type = FileType.toOrdinal(type);
            this.strings = new String[StringField.values().length];
            this.longs = new long[LongField.values().length];
            this.attributes = new boolean[AttributeFlag.values().length];
            // New Java arrays are already all false, so these fills only make the all-invalid
            // starting state explicit.
            Arrays.fill(fieldSet, false);
            Arrays.fill(attributeSet, false);
        }

        @NonNull
        public static Builder empty()
        {
            return new Builder(FileType.FT_UNKNOWN);
        }

        @NonNull
        public static Builder forType(FileType type)
        {
            return new Builder(type);
        }

        /**
         * The builder's own arrays are handed over without copying. Calling a setter after build
         * therefore also changes every FileInfo already built from this builder.
         */
        @NonNull
        public FileInfo build()
        {
            return new FileInfo(type, longs, fieldSet, attributes, attributeSet, strings);
        }

        @NonNull
        public Builder setAttribute(AttributeFlag field, boolean value)
        {
            // A null field writes into the UNKNOWN slot rather than throwing, because the arrays
            // are sized to values().length.
            attributes[AttributeFlag.indexOf(field)] = value;
            attributeSet[AttributeFlag.indexOf(field)] = true;
            return this;
        }

        @NonNull
        public Builder setString(StringField field, String value)
        {
            strings[StringField.indexOf(field)] = value;
            return this;
        }

        @NonNull
        public Builder setLong(LongField field, long value)
        {
            longs[LongField.indexOf(field)] = value;
            fieldSet[LongField.indexOf(field)] = true;
            return this;
        }
    }

    @NonNull
    private final FileType      type;
    @NonNull
    private final long[]        longs;
    /**
     * A null mask means every numeric field counts as valid; see isLongValid.
     */
    @Nullable
    private final boolean[]     longsValid;
    @NonNull
    private final boolean[]     attributes;
    /**
     * A null mask means every attribute counts as valid; see isAttributeValid.
     */
    @Nullable
    private final boolean[]     attributesValid;
    @NonNull
    private final String[]      strings;
    /**
     * A value of 0 means the hash has not been computed yet. A hash that really is 0 is simply
     * recomputed on each call, with the same result.
     */
    private int                 hashCache = 0;

    /**
     * The arrays are kept by reference, not copied, so later changes made by the caller show
     * through in this object.
     */
    FileInfo(int type, @NonNull long[] longs, @Nullable boolean[] longsValid, @NonNull boolean[] attributes, @Nullable boolean[] attributesValid, @NonNull String[] strings)
    {
        this.type = FileType.fromOrdinal(type);
        this.longs = longs;
        this.longsValid = longsValid;
        this.attributes = attributes;
        this.attributesValid = attributesValid;
        this.strings = strings;
    }

    /**
     * Reads in exactly the order writeToParcel writes: type, longs, longs mask, attributes,
     * attributes mask, strings.
     */
    private FileInfo(Parcel src)
    {
        this.type = FileType.fromOrdinal(ParcelUtils.readInt(src, FileType.toOrdinal(FileType.FT_UNKNOWN)));
        this.longs = ParcelUtils.readLongArray(src, defaultLongs);
        this.longsValid = ParcelUtils.readBooleanArray(src, defaultLongFlags);
        this.attributes = ParcelUtils.readBooleanArray(src, defaultAttributeFlags);
        this.attributesValid = ParcelUtils.readBooleanArray(src, defaultAttributeValid);
        this.strings = ParcelUtils.readStringArray(src, defaultStrings);
    }

    public boolean  getAttribute(AttributeFlag variable)
    {
        return this.attributes[AttributeFlag.indexOf(variable)];
    }

    @NonNull
    public String getName()
    {
        // An upper-directory entry is always named "..", whatever name is stored for it.
        return this.type == FileType.FT_UPPER_DIRECTORY ? ".." : this.strings[StringField.indexOf(StringField.FILE_NAME)];
    }

    @NonNull
    public String getString(StringField variable)
    {
        // For FT_UPPER_DIRECTORY every field reads as "..", including LINK_PATH.
        return this.type == FileType.FT_UPPER_DIRECTORY ? ".." : this.strings[StringField.indexOf(variable)];
    }

    public long getLong(LongField variable)
    {
        return this.longs[LongField.indexOf(variable)];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    // Copy whose creation, modification, access and change times are all marked valid.
    @NonNull FileInfo   withTimesValid()
    {
        boolean[] newValid = new boolean[this.longs.length];
        // Flags already set for the non-time fields are carried over unchanged.
        if (this.longsValid != null)
        {
            System.arraycopy(this.longsValid, 0, newValid, 0, this.longsValid.length);
        }
        else
        {
            Arrays.fill(newValid, false);
        }
        newValid[LongField.indexOf(LongField.TIME_CREATION)]        = true;
        newValid[LongField.indexOf(LongField.TIME_REFF)]            = true;
        newValid[LongField.indexOf(LongField.TIME_CHANGE)]          = true;
        newValid[LongField.indexOf(LongField.TIME_MODIFICATION)]    = true;
        // Only the validity mask is new. The longs, attributes and strings arrays are shared with
        // this instance.
        return new FileInfo(FileType.toOrdinal(type), this.longs, newValid, this.attributes, this.attributesValid, this.strings);
    }

    /**
     * Identity is the type plus the file name (strings[0], which is FILE_NAME); sizes, times and
     * attributes are ignored. Root, unknown and upper-directory entries equal any entry of the
     * same type.
     */
    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof FileInfo)
        {
            FileInfo fileInfo = (FileInfo)o;
            if (this.type != fileInfo.type)
            {
                return false;
            }
            switch (this.type)
            {
                case FT_BLOCK_DEVICE:
                case FT_CHAR_DEVICE:
                case FT_DIRECTORY:
                case FT_REGULAR_FILE:
                case FT_SYMLINK:
                case FT_VOLUME:
                case FT_FIFO:
                case FT_SOCKET:
                {
                    return this.strings[0] == null ? fileInfo.strings[0] == null : this.strings[0].equals(fileInfo.strings[0]);
                }
                case FT_ROOT:
                case FT_UNKNOWN:
                case FT_UPPER_DIRECTORY:
                default:
                {
                    return true;
                }
            }
        }
        else
        {
            return false;
        }
    }


    @NonNull
    public FileType   getType()
    {
        return type;
    }

    /**
     * Root, volume and upper-directory entries count as directories, alongside FT_DIRECTORY.
     */
    public boolean  isDirectory()
    {
        return FileType.FT_ROOT == this.type || FileType.FT_VOLUME == this.type || FileType.FT_DIRECTORY == this.type || FileType.FT_UPPER_DIRECTORY == this.type;
    }

    public boolean  isAttributeValid(AttributeFlag attributeFlag)
    {
        // A null mask makes every attribute valid; otherwise the flag at the attribute's ordinal
        // decides.
        return this.attributesValid == null || this.attributesValid[AttributeFlag.indexOf(attributeFlag)];
    }

    @Override
    public int hashCode()
    {
        if (hashCache == 0)
        {
            // Built from the type and, for types compared by name, strings[0], the file name. For
            // example, an FT_DIRECTORY entry named "a" gets 7 + 7*type.hashCode() + 13*97.
            boolean nameIgnored = type == FileType.FT_ROOT || type == FileType.FT_UNKNOWN || type == FileType.FT_UPPER_DIRECTORY;
            hashCache = 7 + 7 * type.hashCode() + 13 * (nameIgnored || strings[0] == null ? 0 : strings[0].hashCode());
        }
        return hashCache;
    }

    public boolean  isLongValid(LongField field)
    {
        return this.longsValid == null || this.longsValid[LongField.indexOf(field)];
    }

    @Override
    public String toString()
    {
        switch (type)
        {
            case FT_BLOCK_DEVICE:
            {
                return "BLOCK: " + strings[StringField.FILE_NAME.ordinal()];
            }
            case FT_CHAR_DEVICE:
            {
                return "CHAR: " + strings[StringField.FILE_NAME.ordinal()];
            }
            case FT_DIRECTORY:
            {
                return "DIR: " + strings[StringField.FILE_NAME.ordinal()];
            }
            case FT_REGULAR_FILE:
            {
                return "REG: " + strings[StringField.FILE_NAME.ordinal()];
            }
            case FT_ROOT:
            {
                // The root always prints as "/", whatever name is stored for it.
                return "Root: /";
            }
            case FT_SYMLINK:
            {
                return "SLINK: " + strings[StringField.FILE_NAME.ordinal()] + " -> " + strings[StringField.LINK_PATH.ordinal()];
            }
            case FT_VOLUME:
            {
                return "Volume: " + strings[StringField.FILE_NAME.ordinal()];
            }
            case FT_FIFO:
            {
                return "FIFO: " + strings[StringField.FILE_NAME.ordinal()];
            }
            case FT_SOCKET:
            {
                return "SOCKET: " + strings[StringField.FILE_NAME.ordinal()];
            }
            case FT_UPPER_DIRECTORY:
            {
                return "Upper folder";
            }
            default:
            {
                return "UNKNOWN: " + strings[StringField.FILE_NAME.ordinal()];
            }
        }
    }

    /**
     * The write order must match the parcel constructor's read order exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(FileType.toOrdinal(type));
        dest.writeLongArray(longs);
        dest.writeBooleanArray(longsValid);
        dest.writeBooleanArray(attributes);
        dest.writeBooleanArray(attributesValid);
        dest.writeStringArray(strings);
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>()
    {
        @NonNull
        @Override
        public FileInfo createFromParcel(Parcel in)
        {
            return new FileInfo(in);
        }

        @NonNull
        @Override
        public FileInfo[] newArray(int size)
        {
            return new FileInfo[size];
        }
    };
}
