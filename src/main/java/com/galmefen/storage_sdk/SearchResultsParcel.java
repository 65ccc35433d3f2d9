/*
 * Carries a batch of per-path storage results together with a BatchProgress across a Parcel.
 * fromPairs splits a list of string and error pairs into two parallel arrays, and toPairs zips
 * them back, turning each string into a storage-SDK StoragePath. writeToParcel writes paths, then
 * results, then options, and the Parcel constructor reads them in that same order, so the two must
 * stay matched.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

final class SearchResultsParcel implements Parcelable {

    public static final Creator<SearchResultsParcel> CREATOR = new Creator<SearchResultsParcel>() {
        @Override
        public SearchResultsParcel createFromParcel(Parcel in) {
            return new SearchResultsParcel(in);
        }

        @Override
        public SearchResultsParcel[] newArray(int size) {
            return new SearchResultsParcel[size];
        }
    };
    private final BatchProgress options;
    private final StorageError[] results;
    private final String[] paths;

    private SearchResultsParcel(Parcel in) {
        this.paths = in.createStringArray();
        this.results = in.createTypedArray(StorageError.CREATOR);
        this.options = in.readParcelable(BatchProgress.class.getClassLoader());
    }

    private SearchResultsParcel(String[] paths, StorageError[] results, BatchProgress options) {
        this.paths = paths;
        this.results = results;
        this.options = options;
    }

    /**
     * The shared index i keeps the two arrays aligned, so paths[k] and results[k] always come from
     * the same pair.
     */
    static SearchResultsParcel fromPairs(List<Pair<String, StorageError>> pairs, BatchProgress options) {
        String[] paths = new String[pairs.size()];
        StorageError[] results = new StorageError[pairs.size()];
        int i = 0;

        for (Pair<String, StorageError> entry : pairs) {
            paths[i] = entry.first;
            results[i] = entry.second;
            i++;
        }

        return new SearchResultsParcel(paths, results, options);
    }

    /**
     * Assumes results is at least as long as paths, which holds for objects built by fromPairs.
     */
    List<Pair<StoragePath, StorageError>> toPairs() {
        List<Pair<StoragePath, StorageError>> pairs = new ArrayList<>(this.paths.length);
        int i = 0;

        while (i < this.paths.length) {
            pairs.add(new Pair<>(StoragePath.ofStorageSdk(this.paths[i]), this.results[i]));
            i++;
        }

        return pairs;
    }

    /**
     * Only the first result is checked, and an empty batch counts as successful. For example, [ok,
     * readError] gives true.
     */
    boolean isSuccessful() {
        return this.results.length == 0 || this.results[0].isOk();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(this.paths);
        dest.writeTypedArray(this.results, flags);
        dest.writeParcelable(this.options, flags);
    }
}
