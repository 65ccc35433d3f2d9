/*
 * Builds a single-choice ListView of every file found recursively under the root folder. The
 * constructor collects the files, sorts them and shows each by its path relative to the root. The
 * displayed names and the files list share one order, so the checked row's position indexes
 * straight back into files. The Builder setters must be called before build, which does all the
 * work.
 */
package app.util;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files under a root folder in a ListView (one row each, by its path under the root) and
 * keeps the one the user checks.
 */
public final class FilePicker {
    private final ListView listView;
    private final List<File> files;

    private FilePicker(Builder builder) {
        listView = (ListView) builder.view;
        files = new ArrayList<>();
        collect(builder.rootDirectory, files);
        // Sorting the File list before the names are made keeps row positions and list indexes
        // matched; File ordering compares paths.
        Collections.sort(files);

        String root = builder.rootDirectory.getAbsolutePath();
        List<String> names = new ArrayList<>(files.size());
        for (File file : files) {
            // Strips the root path and the separator after it: with root /sdcard/img, the file
            // /sdcard/img/a/b.img shows as a/b.img.
            names.add(file.getAbsolutePath().substring(root.length() + 1));
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(builder.activity, builder.layoutResId, names));
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir != null ? dir.listFiles() : null;
        // listFiles returns null for a path that is not a readable directory; such a folder adds
        // nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    /** The checked file, or null when none is checked. */
    public File getSelectedFile() {
        int position = listView.getCheckedItemPosition();
        return position >= 0 && position < files.size() ? files.get(position) : null;
    }

    public static final class Builder {
        private final View view;
        private Activity activity;
        private File rootDirectory;
        private int layoutResId;

        public Builder(View view) {
            this.view = view;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setRootDirectory(File rootDirectory) {
            this.rootDirectory = rootDirectory;
            return this;
        }

        public Builder setLayoutResId(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public FilePicker build() {
            return new FilePicker(this);
        }
    }
}
