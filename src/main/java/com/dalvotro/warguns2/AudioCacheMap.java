/*
 * One HashMap from URI to CacheItem backs every AudioCache call. Getters read through getItem,
 * which gives CacheItem.empty() for an unknown URI without storing it, while setters go through
 * obtainItem, which stores a new item first. Only setStatus and setProgressStatus tell the
 * listener. The five fields of each item are written in two forms: toBytes and read for the cache
 * file, and writeToParcel and CREATOR for Intent extras. Each reader must match its writer field
 * for field, in the same order.
 */
package com.dalvotro.warguns2;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache kept in memory: a CacheItem per URI. It travels whole in an Intent extra; its
 * listener does not travel with it.
 */
public final class AudioCacheMap
        implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the URI string exactly as given, so two spellings of the same URI make two items.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    // not parcelled: whoever takes the map in sets its own listener
    private transient CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The item of the URI, added with status NONE if the map does not hold it yet.
     */
    private CacheItem obtainItem(final String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(final String fromUri, final CacheStatus status) {
        if (this.listener != null) {
            this.listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        final CacheItem item = this.items.get(fromUri);
        // The empty item is not stored, so reading an unknown URI leaves contains false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean contains(final String fromUri) {
        return this.items.containsKey(fromUri);
    }

    @Override
    public final boolean isCached(final String fromUri) {
        return getItem(fromUri).finished;
    }

    @Override
    public final CacheStatus getStatus(final String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public final void setStatus(final String fromUri, final CacheStatus status) {
        // The value is stored before notifying, so a listener that calls getStatus sees the new
        // value.
        obtainItem(fromUri).status = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public final String getFilePath(final String fromUri) {
        return getItem(fromUri).filePath;
    }

    /**
     * A file in the cache folder named by a UUID made from the URI (so it is unique and safe as a
     * file name), with the URI's file extension.
     */
    @Override
    public final String createFilePath(final String fromUri) {
        // nameUUIDFromBytes makes a name-based (MD5) UUID, so the same URI always maps to the same
        // name, and two calls with one URI give one path.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // With an extension such as mp3 the name ends in .mp3; when none is found the name is the
        // UUID alone.
        if (extension.length() > 0) {
            name = name + "." + extension;
        }
        // Only the path is built: neither the folder nor the file is created, and the item is not
        // updated, so storing the path is left to setFilePath.
        return new File(getCachePath(), name).getAbsolutePath();
    }

    /**
     * The folder of the item's file, "" when it has none.
     */
    @Override
    public final String getDirectory(final String fromUri) {
        final String parent = new File(getFilePath(fromUri)).getParent();
        return parent != null ? parent : "";
    }

    /**
     * The "audio" folder in the app's cache directory. The map has no Context of its own: it uses
     * the application context that AppStartup gives ConnectivityChecker.setContext.
     */
    @Override
    public final String getCachePath() {
        // Depends on AppStartup.onCreate having set ConnectivityChecker's context.
        return new File(ConnectivityChecker.context.getCacheDir(), "audio").getAbsolutePath();
    }

    @Override
    public final void setFilePath(final String fromUri, final String filePath) {
        obtainItem(fromUri).filePath = filePath;
    }

    @Override
    public final void setProgress(final String fromUri, final int progress) {
        obtainItem(fromUri).progress = progress;
    }

    @Override
    public final void setProgressStatus(final String fromUri, final int progress, final CacheStatus status) {
        final CacheItem item = obtainItem(fromUri);
        // Both fields change before the one notification, so a listener never sees the new status
        // with the old progress.
        item.progress = progress;
        item.status = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public final void setFinished(final String fromUri, final boolean finished) {
        // The finished flag is kept apart from the status; nothing here ties one to the other.
        obtainItem(fromUri).finished = finished;
    }

    /**
     * The cache file's content (AudioCacheSaver): the items in DataOutputStream form.
     */
    final byte[] toBytes() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Layout: an int count, then for each item the URI, status name, progress int, file
            // path and finished boolean; each writeUTF string is preceded by a 2-byte length.
            out.writeInt(this.items.size());
            for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeUTF(item.filePath);
                out.writeBoolean(item.finished);
            }
        } catch (final IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a cache file written from toBytes (AudioCacheLoader). Bytes that do not make exactly
     * such a map end in an IOException or an IllegalArgumentException (unknown status).
     */
    static AudioCacheMap read(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        final AudioCacheMap map = new AudioCacheMap();
        // A file cut short fails inside the loop with EOFException, which is an IOException.
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // A repeated URI reuses the item obtained earlier, so its later fields win.
            final CacheItem item = map.obtainItem(in.readUTF());
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.finished = in.readBoolean();
        }
        // Trailing bytes after the last item mean the file is not exactly one map, so it is
        // refused rather than half-accepted.
        if (in.read() != -1) {
            throw new IOException("Not an audio cache file");
        }
        return map;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        // Same field order as toBytes, but the finished flag goes as an int 1 or 0, and strings go
        // through writeString, which also carries null.
        parcel.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            parcel.writeString(entry.getKey());
            parcel.writeString(item.status.name());
            parcel.writeInt(item.progress);
            parcel.writeString(item.filePath);
            parcel.writeInt(item.finished ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel parcel) {
            final AudioCacheMap map = new AudioCacheMap();
            final int size = parcel.readInt();
            for (int i = 0; i < size; i++) {
                // Reads in writeToParcel's order; an unknown status name throws
                // IllegalArgumentException from valueOf.
                final CacheItem item = map.obtainItem(parcel.readString());
                item.status = CacheStatus.valueOf(parcel.readString());
                item.progress = parcel.readInt();
                item.filePath = parcel.readString();
                item.finished = parcel.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
