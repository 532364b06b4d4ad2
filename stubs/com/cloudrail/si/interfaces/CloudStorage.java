// Stand-in for CloudRail's cloud storage interface. The Dropbox, Box, Google Drive and OneDrive
// servers can't be reached here, so Folder is a small working replacement: each service keeps its
// files in a folder of its own under the root that the system property "cloudstorage.root" names
// (default: <java.io.tmpdir>/cloudstorage).
package com.cloudrail.si.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public interface CloudStorage {
    boolean exists(String path);

    InputStream download(String path);

    void createFolder(String path);

    void upload(String path, InputStream stream, long size, boolean overwrite);

    class Folder implements CloudStorage {
        private final File root;

        public Folder(String service) {
            root = new File(System.getProperty("cloudstorage.root",
                    new File(System.getProperty("java.io.tmpdir"), "cloudstorage").getPath()), service);
            root.mkdirs();
        }

        private File file(String path) {
            return new File(root, path);
        }

        @Override
        public boolean exists(String path) {
            return file(path).exists();
        }

        @Override
        public InputStream download(String path) {
            try {
                return new FileInputStream(file(path));
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException("not found: " + path, e);
            }
        }

        @Override
        public void createFolder(String path) {
            if (!file(path).mkdirs()) throw new IllegalArgumentException("cannot create folder: " + path);
        }

        @Override
        public void upload(String path, InputStream stream, long size, boolean overwrite) {
            File target = file(path);
            if (target.exists() && !overwrite) throw new IllegalArgumentException("exists: " + path);
            if (!target.getParentFile().isDirectory()) throw new IllegalArgumentException("no folder: " + target.getParent());
            try {
                Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
